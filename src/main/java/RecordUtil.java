import javax.microedition.rms.RecordStore;

/**
 * Fields of the settings store: record 1 url, 2 login, 3 password, 4 autoLogin, 5 score,
 * 6 lastPage, 7 data (as RecordSaveThread writes them).
 */
final class RecordUtil {

	static final String STORE = "settings";

	static void writeField(RecordStore store, int id, String value) throws Exception {
		writeField(store, id, value == null ? new byte[0] : value.getBytes("UTF-8"));
	}

	/**
	 * Adds empty records until record id exists, then sets it.
	 */
	static void writeField(RecordStore store, int id, byte[] value) throws Exception {
		while (store.getNextRecordID() <= id) {
			store.addRecord(null, 0, 0);
		}
		if (value == null) {
			value = new byte[0];
		}
		store.setRecord(id, value, 0, value.length);
	}

	/**
	 * Returns login, password and autoLogin, or null when no login is saved.
	 */
	static String[] getProfile() {
		String[] profile = { readField(2), readField(3), readField(4) };
		return profile[0] == null || profile[0].length() == 0 ? null : profile;
	}

	/**
	 * Returns the field, or null when the store or the record is missing.
	 */
	static String readField(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			byte[] record = store.getRecord(id);
			return record == null ? "" : new String(record, "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			GameController.closeStore(store);
		}
	}
}
