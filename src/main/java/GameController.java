import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The wrapper's controller: a Form that shows the portal server's pages, acts on menu picks and
 * links, and sends requests on their own thread. The portal's base URL is the saved setting
 * (record 1 of RecordUtil.STORE), else the MIDlet property Portal-URL; cmd:start runs the
 * Runnable that the MIDlet hands in.
 */
public class GameController extends Form implements CommandListener {

	private final MIDlet midlet;

	private final Runnable start;

	private final Display display;

	private final String home;

	private Hashtable headers;

	private long date;

	public GameController(MIDlet midlet, Runnable start) {
		super(null);
		this.midlet = midlet;
		this.start = start;
		display = Display.getDisplay(midlet);
		String url = RecordUtil.readField(1);
		home = url != null && url.length() > 0 ? url : midlet.getAppProperty("Portal-URL");
	}

	public void runCommand(MenuCommand command) {
		openLink(command.getAction(), command.getValue());
	}

	public void commandAction(Command c, Displayable d) {
		runCommand((MenuCommand) c);
	}

	/**
	 * cmd:start and cmd:exit act here; other cmd: names (login, help, community) are pages of the
	 * portal. A link with a target goes to the platform's browser, one without is fetched.
	 */
	public void openLink(String url, String data) {
		try {
			if ("cmd:start".equals(url)) {
				new Thread(start).start();
			} else if ("cmd:exit".equals(url)) {
				midlet.notifyDestroyed();
			} else if (url.startsWith("cmd:")) {
				get(home + url.substring(4));
			} else if (data != null) {
				midlet.platformRequest(url);
			} else {
				get(url);
			}
		} catch (Exception e) {
			showError(e);
		}
	}

	public void get(String url) {
		post(url, null);
	}

	public void post(String url, String params) {
		showBusy();
		new Thread(new StreamRequest(this, url, params)).start();
	}

	/**
	 * Sends params by POST, or GETs when they are null, and hands the answer to listener. The
	 * answer's headers are kept for handleStream.
	 */
	static void startRequest(GameController controller, StreamListener listener,
			String url, String params) {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			if (params != null) {
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.openOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			Hashtable headers = new Hashtable();
			for (int i = 0; conn.getHeaderFieldKey(i) != null; i++) {
				headers.put(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
			}
			controller.headers = headers;
			controller.date = conn.getDate();
			String type = conn.getType();
			int i = type == null ? -1 : type.indexOf("charset=");
			in = conn.openInputStream();
			listener.handleStream(conn.getResponseCode(), type,
					i < 0 ? null : type.substring(i + 8), in);
		} catch (Exception e) {
			controller.handleError(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * An image answer is a menu whose entries come in its headers; anything else is shown as text.
	 */
	public void handleStream(int code, String contentType, String charset,
			InputStream stream) {
		hideBusy();
		try {
			if (code != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + code);
			}
			if (contentType != null && contentType.startsWith("image")) {
				MenuCanvas menu = new MenuCanvas(this);
				menu.setCommandListener(this);
				menu.loadMenu(headers, contentType, date, stream);
				display.setCurrent(menu);
				return;
			}
			StringBuffer text = new StringBuffer();
			Reader reader = new InputStreamReader(stream, charset == null ? "UTF-8" : charset);
			for (int c = reader.read(); c != -1; c = reader.read()) {
				text.append((char) c);
			}
			deleteAll();
			append(text.toString());
			display.setCurrent(this);
		} catch (Exception e) {
			showError(e);
		}
	}

	public void showBusy() {
		setTicker(new Ticker("Please wait."));
	}

	public void hideBusy() {
		setTicker(null);
	}

	public void handleError(Exception e) {
		hideBusy();
		showError(e);
	}

	public void showError(Exception e) {
		display.setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR), this);
	}

	/**
	 * Appends name=value, URL-encoded, with '&' before every field but the first.
	 */
	static void appendField(StringBuffer buffer, String name, String value) {
		if (buffer.length() > 0) {
			buffer.append('&');
		}
		encode(buffer, name);
		buffer.append('=');
		encode(buffer, value);
	}

	private static void encode(StringBuffer buffer, String s) {
		try {
			byte[] bytes = (s == null ? "" : s).getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				if (b == ' ') {
					buffer.append('+');
				} else if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
						|| (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
					buffer.append((char) b);
				} else {
					buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4))
							.append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (Exception e) {
		}
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
