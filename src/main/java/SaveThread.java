import javax.microedition.rms.RecordStore;

/**
 * Writes the fields to records 1 to 7 of a record store on its own thread; any failure is stored
 * for getError instead of thrown.
 */
final class SaveThread extends Thread {

    private String storeName;
    private String url;
    String value2;
    String value3;
    String value4;
    String value5;
    String value6;
    byte[] binaryData;

    private Exception error;

    public SaveThread(String storeName, String url, String value2, String value3, String value4, String value5, String value6, byte[] binaryData) {
        this.storeName = storeName;
        this.url = url;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.binaryData = binaryData;
    }

    public final void run() {
        // A value4 of exactly "0" skips saving altogether.
        if ("0".equals(value4)) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Yields let other threads run around the slow record writes.
            Thread.yield();
            RecordUtil.writeField(store, 1, url);
            RecordUtil.writeField(store, 2, value2);
            RecordUtil.writeField(store, 3, value3);
            RecordUtil.writeField(store, 4, value4);
            RecordUtil.writeField(store, 5, value5);
            RecordUtil.writeField(store, 6, value6);
            Thread.yield();
            RecordUtil.writeField(store, 7, binaryData);
            // The buffer is released once written so it can be collected while the thread lives
            // on.
            binaryData = null;
        } catch (Exception e) {
            error = e;
        } finally {
            // The store is closed whether or not writing succeeded.
            GameController.closeStore(store);
        }
    }

    public final Exception getError() {
        return error;
    }
}
