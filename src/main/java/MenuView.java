import java.io.InputStream;
import java.util.Hashtable;

/**
 * A screen that shows a menu sent by the server: an image whose properties carry the entries.
 */
interface MenuView {

	void loadMenu(Hashtable properties, String mimeType, long timestamp, InputStream stream);

	void onOpen();

	void onClose();
}
