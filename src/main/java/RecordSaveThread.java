/*
 * Writes the url, login, password, autoLogin flag, score, last page and a data blob into fields 1
 * to 7 of a named record store on its own thread, and skips all writing when autoLogin is "0". A
 * failure is stored for getError instead of being thrown, and the store is closed in the finally
 * block.
 */
import javax.microedition.rms.RecordStore;

final class RecordSaveThread extends Thread {

	private String storeName;

	private String url;

	String login;

	String password;

	String autoLogin;

	String score;

	String lastPage;

	byte[] data;

	private Exception error;

	public RecordSaveThread(String storeName, String url, String login,
			String password, String autologin, String score, String lastPage,
			byte[] data) {
		this.storeName = storeName;
		this.url = url;
		this.login = login;
		this.password = password;
		this.autoLogin = autologin;
		this.score = score;
		this.lastPage = lastPage;
		this.data = data;
	}

	public final void run() {

		if ("0".equals(autoLogin)) {
			return;
		}

		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			Thread.yield();
			RecordUtil.writeField(store, 1, url);
			RecordUtil.writeField(store, 2, login);
			RecordUtil.writeField(store, 3, password);
			RecordUtil.writeField(store, 4, autoLogin);
			RecordUtil.writeField(store, 5, score);
			RecordUtil.writeField(store, 6, lastPage);
			Thread.yield();
			RecordUtil.writeField(store, 7, data);
			// The array is released after writing, so it can be collected while this thread object
			// is still referenced.
			data = null;
		} catch (Exception e) {
			this.error = e;
		} finally {
			GameController.closeStore(store);
		}
	}

	/**
	 * Null unless run failed; read it only after the thread has ended.
	 */
	public final Exception getError() {
		return error;
	}
}
