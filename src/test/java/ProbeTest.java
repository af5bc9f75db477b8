import static org.junit.Assert.*;
import org.junit.Test;

public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Phone.start();
        Game g = new Game();
        g.startApp();
        g.destroyApp(true);
        Game.step(40);
        System.out.println("canvas " + Game.canvas);
        Game.newBoard(false);
        for (int i = 0; i < 10; i++) Game.step(40);
        System.out.println("canvas " + Game.canvas + " cursor " + BoardRenderer.cursorX + "," + BoardRenderer.cursorY+" w "+BaseCanvas.screenWidth+" "+Game.canvas.getWidth()+"x"+Game.canvas.getHeight());
    }
}
