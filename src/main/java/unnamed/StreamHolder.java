/*
 * Holds a data stream and its backing byte stream. close closes the data stream, drops both
 * references, ignores close failures and then requests garbage collection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StreamHolder {
    public DataInputStream dataStream;
    public ByteArrayInputStream byteStream;

    public final void close() {
        try {
            if (this.dataStream != null)
                this.dataStream.close();
            this.dataStream = null;
            this.byteStream = null;
        } catch (Exception e) {
            // Ignore
        }
        System.gc();
    }
}
