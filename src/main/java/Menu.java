/**
 * The game's music: 55 day, 56 night, 57 combat. The sound bank is missing art, so the track
 * that plays is kept and nothing is heard.
 */
public final class Menu {
    /**
     * The track playing, or -1.
     */
    public static int track = -1;

    private Menu() {
    }

    /**
     * loops -1 repeats the track forever.
     */
    public static void open(int track, int loops) {
        // loops is not used. Only the track number is kept.
        Menu.track = track;
    }

    public static void stop() {
        track = -1;
    }
}
