import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

import org.junit.Before;

/**
 * Starts the test phone and the game's screens; helpers press keys and let frames pass the way
 * the game loop does.
 */
public abstract class GameTestBase {

    /**
     * Every test starts with no saved game "w" and with the start menu open.
     */
    @Before
    public void openGame() {
        Phone.start();
        try {
            // This throws when the store does not exist yet, which is the usual case.
            javax.microedition.rms.RecordStore.deleteRecordStore("w");
        } catch (Exception e) {
            // no saved game yet
        }
        Game.open();
    }

    /**
     * One frame, and its paint done before the next, as the game loop's sleep lets it be.
     */
    static void step(int elapsed) {
        Game.step(elapsed);
        Game.canvas.serviceRepaints();
    }

    static void press(int key) {
        Game.queueKey(key);
        // Every key press costs one 40 ms frame.
        step(40);
    }

    static void frames(int count, int elapsed) {
        for (int i = 0; i < count; i++) {
            step(elapsed);
        }
    }

    /**
     * A new game on the board with the intro's first message dismissed.
     */
    static void newGame() {
        Game.newBoard(false);
        // There is no cap, so this runs until every queued message is closed. The extra frame lets
        // the closing screen finish before the count is read again.
        while (BoardRenderer.messageCount > 0) {
            press(7);
            step(40);
        }
    }

    /**
     * This takes the first declared method whose name and argument count match, so overloads with
     * equal counts are not told apart. Boxed arguments are unboxed by invoke.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : BoardRenderer.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A field of a class (static) or of an object.
     */
    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, which is read with a null receiver.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // This walks up to the declaring superclass. A name found nowhere ends in a
        // NullPointerException once past Object.
        while (!hasField(type, name)) {
            type = type.getSuperclass();
        }
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field f : type.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        // Only static fields declared on the type itself are found here. Superclasses are not
        // searched.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * A new game past the intro: stage -1, no message waiting.
     */
    static void freeWalk() {
        newGame();
        BoardRenderer.gamePhase = -1;
        // Every entity, and its previous position too, is moved to 1,1, away from the player's
        // cells.
        for (int i = 0; i < BoardRenderer.entityTypes.length; i++) {
            BoardRenderer.entityX[i] = 1;
            BoardRenderer.entityY[i] = 1;
            BoardRenderer.entityPrevX[i] = 1;
            BoardRenderer.entityPrevY[i] = 1;
        }
    }

    static void dismissMessages() {
        // At most 20 presses, stopping as soon as the screen is no longer a menu.
        for (int i = 0; i < 20 && Game.canvas instanceof GameMenu; i++) {
            press(7);
            step(40);
        }
    }

    static void selectAction(int code) {
        // actionCodes holds pairs of code and count. Key 19 moves the selection, at most 25 times
        // before the check.
        for (int i = 0; i < 25 && BoardRenderer.actionCodes[BoardRenderer.actionIndex * 2] != code; i++) {
            dismissMessages();
            press(19);
        }
        assertEquals(code, BoardRenderer.actionCodes[BoardRenderer.actionIndex * 2]);
    }

    /**
     * Returns the count paired with the code, or 0 when the code is absent.
     */
    static int countOf(int code) {
        for (int i = 0; i < BoardRenderer.actionCodes.length; i += 2) {
            if (BoardRenderer.actionCodes[i] == code) {
                return BoardRenderer.actionCodes[i + 1];
            }
        }
        return 0;
    }

}
