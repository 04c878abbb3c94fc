/*
 * Gives direct access to a ByteArrayOutputStream's internal array and count; only the first
 * getCount bytes hold written data.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {

    public ExposedByteStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCount() {
        return count;
    }
}
