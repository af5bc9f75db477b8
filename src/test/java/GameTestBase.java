import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;

/**
 * Starts the test phone and the game's screens; helpers press keys and let frames pass the way
 * the game loop does.
 */
public abstract class GameTestBase {

    @Before
    public void openGame() {
        Phone.start();
        Game.open();
    }

    static void press(int key) {
        Game.queueKey(key);
        Game.step(40);
    }

    static void frames(int count, int elapsed) {
        for (int i = 0; i < count; i++) {
            Game.step(elapsed);
        }
    }

    /**
     * A new game on the board with the intro's first message dismissed.
     */
    static void newGame() {
        Game.newBoard(false);
        while (BoardRenderer.countA > 0) {
            press(7);
            Game.step(40);
        }
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : BoardRenderer.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
