/*
 * Drives the game board through key presses and reflection to check level loading, movement
 * against the clock, and a fight. Each test starts from newGame or freeWalk in GameTestBase,
 * changes state by pressing numbered keys or writing BoardRenderer's static fields, then reads the
 * results back, some from private fields. The second test writes a changed level file next to the
 * compiled classes and must delete it afterwards so later loads see the shipped one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest extends GameTestBase {

    private static int angle() throws Exception {
        // Reflection returns the private clock field boxed as an Integer; one successful step
        // raises it by one, as the movement test shows.
        return (Integer) get(BoardRenderer.class, "angleDegrees");
    }

    @Test
    public void aNewGameLoadsTheShippedLevelAndAddsTheTowersPeople() {
        newGame();
        assertEquals(28, BoardRenderer.mapWidth);
        assertEquals(40, BoardRenderer.mapHeight);
        assertEquals(26, BoardRenderer.cursorX);
        assertEquals(39, BoardRenderer.cursorY);
        // Seven slots come before the level's fifteen entities, so entities take indexes 7 to 21;
        // 7 to 11 all start on 19,17, and 12 is free.
        assertEquals(7 + 15, BoardRenderer.entityTypes.length);
        assertEquals(4, BoardRenderer.entityTypes[7]);
        for (int i = 7; i < 12; i++) {
            assertEquals(19, BoardRenderer.entityX[i]);
            assertEquals(17, BoardRenderer.entityY[i]);
            assertTrue(BoardRenderer.cellUsed[i]);
        }
        assertEquals(5, BoardRenderer.entityTypes[11]);
        assertFalse(BoardRenderer.cellUsed[12]);
    }

    @Test
    public void aLevelWithMoreThanAByteOfGroundCellsLoads() throws Exception {
        byte[] level = new byte[2545];
        new java.io.DataInputStream(BoardTest.class.getResourceAsStream("/59.dat")).readFully(level);
        int ground = 24;
        // Each cell takes two bytes from offset 4, so the loop covers 28 * 40 = 1120 cells and
        // stops early once 200 cells have been flipped, lifting the count from 24 to 224, which is
        // past 127, the top of Java's signed byte.
        for (int at = 4; at < 4 + 2 * 28 * 40 && ground < 224; at += 2) {
            if ((level[at] & 0xE0) == 0x60) {
                level[at] ^= 0x40;
                ground++;
            }
        }
        // Ahead of the shipped level on the class path while this test runs.
        java.io.File file = new java.io.File(BoardTest.class.getResource("/").toURI().resolve("59.dat"));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(level);
        }
        try {
            newGame();
        } finally {
            // Deleting in finally keeps the changed level away from later tests even when loading
            // throws.
            file.delete();
        }
        assertEquals(224, ((short[]) get(BoardRenderer.class, "cellListA")).length);
    }

    @Test
    public void aBlockedCellKeepsThePlayerAndAFreeOneMovesHimAndTimePasses() throws Exception {
        freeWalk();
        BoardRenderer.cursorX = 14;
        BoardRenderer.cursorY = 30;
        int before = angle();
        // The cell this press leads to is blocked, so the cursor stays where it is and the clock
        // does not advance.
        press(1);
        assertEquals(30, BoardRenderer.cursorY);
        assertEquals(before, angle());
        press(3);
        assertEquals(7, BoardRenderer.facing);
        press(4);
        press(2);
        assertEquals(4, BoardRenderer.facing);
        // With facing 4 a step adds one to y, taking it from 30 to 31, and costs one tick of the
        // clock.
        press(1);
        assertEquals(14, BoardRenderer.cursorX);
        assertEquals(31, BoardRenderer.cursorY);
        assertEquals(before + 1, angle());
        // West onto 19,30 draws the ground's nearer bands (above 4) in the view.
        BoardRenderer.cursorX = 22;
        BoardRenderer.cursorY = 30;
        dismissMessages();
        press(4);
        press(4);
        assertEquals(6, BoardRenderer.facing);
        for (int i = 0; i < 3; i++) {
            press(1);
        }
        assertEquals(19, BoardRenderer.cursorX);
    }

    @Test
    public void aCreatureFoughtHitsBackUntilItsTargetsAreFilled() throws Exception {
        newGame();
        call("queueAction", 3, 1);
        freeWalk();
        BoardRenderer.random = new java.util.Random(7);
        BoardRenderer.entityX[1] = 26;
        BoardRenderer.entityY[1] = 38;
        // Entity 1 is moved onto 26,38, next to the start cell 26,39, so this press meets the
        // creature and selects it.
        press(1);
        assertTrue(BoardRenderer.isUnitSelected);
        assertEquals(BoardRenderer.entityTypes[1], BoardRenderer.pendingIndex);
        dismissMessages();
        // The seeded Random fixes the fight's rolls; each round presses 7 and lets 20 frames of
        // 100 ms pass, for at most 20 rounds or until the creature's slot is freed.
        for (int round = 0; round < 20 && BoardRenderer.cellUsed[1]; round++) {
            press(7);
            frames(20, 100);
            dismissMessages();
        }
        assertFalse(BoardRenderer.cellUsed[1]);
        assertFalse(BoardRenderer.isUnitSelected);
        assertTrue(BoardRenderer.playerHealth < 100);
        assertTrue(countOf(22) < 6);
    }
}
