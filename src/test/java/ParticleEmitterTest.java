/*
 * Checks that ParticleEmitter ages and moves its particles and removes spent ones, writing where
 * they ended into the board's splashSize array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParticleEmitterTest extends GameTestBase {

    @Test
    public void particlesMoveAgeAndAreRemovedReportingWhereTheyEnded() throws Exception {
        newGame();
        ParticleEmitter rain = new ParticleEmitter(4, 0, 0, 0, 0, 0, true);
        rain.emitRadial(6, 10, 20, 8, 0, 100, 0);
        assertEquals(3, rain.lastIndex);
        rain.lifetimes[0] = 10;
        int x1 = rain.xPositions[1];
        rain.updateParticles(20);
        assertEquals(2, rain.lastIndex);
        // Particle 0 ran out within the 20 ms, and its slot now holds a live particle with 80
        // left, while lastIndex drops from 3 to 2.
        assertEquals(80, rain.lifetimes[0]);
        assertTrue(rain.xPositions[1] != x1);
        int[] ends = (int[]) get(BoardRenderer.class, "splashSize");
        // -7 marks the entry, so the test can see it rewritten when the last particles expire.
        ends[0] = -7;
        rain.updateParticles(80);
        assertEquals(-1, rain.lastIndex);
        assertTrue(ends[0] != -7);
    }
}
