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
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The wrapper's controller: a Form (the screen behind an error) that shows the portal server's
 * pages, acts on menu picks and links, and sends requests on their own thread. The portal's base
 * URL is the saved setting (record 1 of RecordUtil.STORE), else the MIDlet property Portal-URL;
 * cmd:start runs the Runnable that the MIDlet hands in; cmd:back returns to the start menu.
 */
public class GameController extends Form implements CommandListener {

	private final MIDlet midlet;

	private final Runnable start;

	private final Display display;

	private final String home;

	private Hashtable headers;

	private long date;

	private final MenuCommand back = new MenuCommand("cmd:back", "Back", Command.BACK, 1);

	private Displayable startMenu;

	private final Hashtable listeners = new Hashtable();

	public GameController(MIDlet midlet, Runnable start) {
		super(null);
		this.midlet = midlet;
		this.start = start;
		display = Display.getDisplay(midlet);
		String url = RecordUtil.readField(1);
		home = url != null && url.length() > 0 ? url : midlet.getAppProperty("Portal-URL");
		setCommandListener(this);
	}

	/**
	 * A pick on the start menu, which is kept for cmd:back.
	 */
	public void runCommand(MenuCommand command) {
		startMenu = display.getCurrent();
		commandAction(command, startMenu);
	}

	/**
	 * A page's link and submit commands go to their listeners, other commands are MenuCommands.
	 */
	public void commandAction(Command c, Displayable d) {
		ItemCommandListener listener = (ItemCommandListener) listeners.get(c);
		if (listener != null) {
			listener.commandAction(c, null);
		} else {
			openLink(((MenuCommand) c).getAction(), ((MenuCommand) c).getValue());
		}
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
			} else if ("cmd:back".equals(url)) {
				display.setCurrent(startMenu);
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
		StreamRequest request = new StreamRequest(this, url, params);
		request.setListener(new CommandHandler(this, back));
		new Thread(request).start();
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
			int charsetIndex = type == null ? -1 : type.indexOf("charset=");
			in = conn.openInputStream();
			listener.handleStream(conn.getResponseCode(), type,
					charsetIndex < 0 ? null : type.substring(charsetIndex + 8), in);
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
	 * An image answer is a menu whose entries come in its headers; anything else is a page, one
	 * item a line: "link URL LABEL", "form METHOD URL" then "field NAME LABEL" lines, "login NAME"
	 * (the portal accepted NAME: saved with the portal url for the start menu's welcome), else
	 * text. Each page is a new Form (a reused one keeps no item focus on the host); its links and
	 * its form's submit are commands of the page, and a finished request adds the back command to
	 * the controller (CommandHandler).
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
				menu.addCommand(back);
				display.setCurrent(menu);
				return;
			}
			StringBuffer text = new StringBuffer();
			Reader reader = new InputStreamReader(stream, charset == null ? "UTF-8" : charset);
			for (int c = reader.read(); c != -1; c = reader.read()) {
				text.append((char) c);
			}
			Form page = new Form(null);
			listeners.clear();
			FormSubmitListener form = null;
			String lines = text.toString();
			for (int start = 0, end; start < lines.length(); start = end + 1) {
				end = lines.indexOf('\n', start);
				if (end < 0) {
					end = lines.length();
				}
				String line = lines.substring(start, end);
				int valueStart = line.indexOf(' ') + 1;
				int labelStart = line.indexOf(' ', valueStart) + 1;
				String value = line.substring(valueStart, labelStart > 0 ? labelStart - 1 : line.length());
				String label = line.substring(labelStart);
				if (line.startsWith("link ")) {
					addListener(page, label, new LinkCommandListener(this, value, null));
				} else if (line.startsWith("form ")) {
					form = new FormSubmitListener(this, value, label);
				} else if (line.startsWith("field ")) {
					FormField field = new FormField(label, value);
					form.addElement(field);
					page.append(field);
				} else if (line.startsWith("login ")) {
					new RecordSaveThread(RecordUtil.STORE, home, value, null, null, null, null,
							null).start();
				} else {
					page.append(line);
				}
			}
			if (form != null) {
				addListener(page, "Submit", form);
			}
			page.addCommand(back);
			page.setCommandListener(this);
			display.setCurrent(page);
		} catch (Exception e) {
			showError(e);
		}
	}

	private void addListener(Form page, String label, ItemCommandListener listener) {
		Command command = new Command(label, Command.SCREEN, 2 + listeners.size());
		listeners.put(command, listener);
		page.addCommand(command);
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
		deleteAll();
		append(e.toString());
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
