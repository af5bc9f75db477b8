/**
 * Screen changes and the game's stored data: the saved game is kept in a MIDP record store of
 * the same name.
 */
public final class RecordStore {

    private RecordStore() {
    }

    public static void showScreen(int id, Object caller) {
        Game.showScreen(id);
    }

    public static void writeRecord(byte[] data, String name) {
        try {
            // The store is created on first write. The data lives in record 1, the first record
            // added to a new store.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                // The store is closed even when writing throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // The game goes on unsaved.
        }
    }

    /**
     * Throws when nothing is stored under name.
     */
    public static byte[] load(String name) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static boolean exists(String name) {
        try {
            // getRecord returns null for a record with no data, so an empty save counts as none.
            return load(name) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Group 27 is the sound bank, which is missing art: reloading it stops the track that plays,
     * and the next Menu.open starts the new one.
     */
    public static void loadGroup(int group, BaseCanvas canvas) {
        // Any group stops the music. The group number is not read.
        Menu.stop();
    }
}
