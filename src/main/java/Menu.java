/**
 * The game's music: 55 day, 56 night, 57 combat. The sound bank is missing art, so the track
 * that plays is kept and nothing is heard.
 */
public final class Menu {
    /**
     * The track playing, or -1.
     */
    public static int track = -1;
    /**
     * How often it repeats; -1 loops forever.
     */
    public static int loops;

    private Menu() {
    }

    public static void open(int track, int loops) {
        Menu.track = track;
        Menu.loops = loops;
    }

    public static void stop() {
        track = -1;
    }
}
