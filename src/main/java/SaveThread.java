/*
 * Background thread that writes a session's settings into a named record store: url, login,
 * password, auto-login flag, score, last page and a binary blob go to fields 1 to 7 through
 * RecordUtil.writeField. The first exception stops the remaining writes and is kept for getError,
 * which returns null until a write fails. The finally block hands the store, possibly null, to
 * GameController.closeStore.
 */
import javax.microedition.rms.RecordStore;

final class SaveThread extends Thread {

    private String storeName;
    private String url;
    String login;
    String password;
    String autoLogin;
    String score;
    String lastPage;
    byte[] binaryData;

    private Exception error;

    public SaveThread(String storeName, String url, String login, String password, String autoLogin, String score, String lastPage, byte[] binaryData) {
        this.storeName = storeName;
        this.url = url;
        this.login = login;
        this.password = password;
        this.autoLogin = autoLogin;
        this.score = score;
        this.lastPage = lastPage;
        this.binaryData = binaryData;
    }

    public final void run() {
        // An autoLogin of exactly "0" skips saving altogether.
        if ("0".equals(autoLogin)) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Yields between groups of writes so that other threads get time. The binary field is
            // written last, and the reference is dropped afterwards so the array can be collected.
            Thread.yield();
            RecordUtil.writeField(store, 1, url);
            RecordUtil.writeField(store, 2, login);
            RecordUtil.writeField(store, 3, password);
            RecordUtil.writeField(store, 4, autoLogin);
            RecordUtil.writeField(store, 5, score);
            RecordUtil.writeField(store, 6, lastPage);
            Thread.yield();
            RecordUtil.writeField(store, 7, binaryData);
            binaryData = null;
        } catch (Exception e) {
            error = e;
        } finally {
            GameController.closeStore(store);
        }
    }

    public final Exception getError() {
        return error;
    }
}
