/*
 * Runs as a Task that starts a request to url with params and passes the response code, content
 * type, charset and stream unchanged to the controller's handleStream.
 */
import java.io.InputStream;

final class StreamRequest extends Task implements StreamListener {
	private final String url;

	private final String params;

	public StreamRequest(GameController controller, String url,
			String params) {
		super(controller);
		this.url = url;
		this.params = params;
	}

	/**
	 * The params string is sent as the request's parameters.
	 */
	protected final void doWork() {
		GameController.startRequest(controller, this, url, params);
	}

	public final void handleStream(int code, String contentType,
			String charset, InputStream stream) {
		controller.handleStream(code, contentType, charset, stream);
	}
}
