import java.io.InputStream;

/**
 * Receives the answer to a request: status code, content type, its charset and the body.
 */
interface StreamListener {

	void handleStream(int code, String contentType, String charset, InputStream stream);
}
