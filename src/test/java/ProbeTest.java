import org.junit.Test;

public class ProbeTest extends GameTestBase {
    static String st() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(BoardRenderer.actionCodes[i]).append(' ');
        return " cursor " + BoardRenderer.cursorX + "," + BoardRenderer.cursorY + " at=" + BoardRenderer.attackTarget + " countA=" + BoardRenderer.countA + " canvas=" + Game.canvas.getClass().getSimpleName()+" scene="+GameAssets.sceneType+" hp="+BoardRenderer.introTimer+" angle="+get(BoardRenderer.class,"angleDegrees")+" codes="+b+" idx="+BoardRenderer.actionIndex+" sel="+BoardRenderer.isUnitSelected+" pend="+BoardRenderer.pendingIndex+" anim="+BoardRenderer.animFrames+" flagF="+get(BoardRenderer.class,"flagF")+" next="+BoardRenderer.nextPhase;
    }
    static void settle() { int guard = 0; while (!(Game.canvas instanceof BoardRenderer) && guard++ < 40) { press(7); frames(10, 40); } }
    @Test
    public void probe() throws Exception {
        newGame();
        for (int k = 0; k < 5; k++) { press(1); frames(5, 40); settle(); }
        System.out.println("A" + st());
        for (int k = 0; k < 12; k++) {
            press(19); frames(2,40); System.out.println("sel" + st());
            if (BoardRenderer.actionCodes[BoardRenderer.actionIndex*2]==19) break;
        }
        for (int k = 0; k < 6; k++) { press(7); frames(40, 40); settle(); System.out.println("fire" + st()); }
        for (int k = 0; k < 30; k++) { frames(25, 40); settle(); if (k%5==0) System.out.println("wait" + st()); }
    }
}
