/*
 * Pairs an in-memory byte buffer and a data stream with a name and a sharing flag; close shuts the
 * stream, drops both references and requests a garbage collection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class RecordWriter
{
    public ByteArrayOutputStream bytes;
    public DataOutputStream stream;
    public String name;
    public boolean sharedAccess;
    
    public final void close() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
            this.stream = null;
            this.bytes = null;
        }
        catch (Exception ex) {}
        System.gc();
    }
}
