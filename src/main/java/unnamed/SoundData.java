/*
 * Holds a sound resource read fully into memory. Its size is charged to MemoryManager before the
 * buffer is allocated.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

final class SoundData implements Resource {
    ByteArrayInputStream stream;
    private int size;
    private String name;

    public SoundData(String url) {
        DataInputStream stream = Utils.openResource(url);
        try {
            // The size is taken from available(), which this code treats as the whole resource
            // length.
            this.size = stream.available();
            MemoryManager.allocate(this.size);
            byte[] data = new byte[this.size];
            stream.readFully(data);
            stream.close();
            this.stream = new ByteArrayInputStream(data);
        } catch (Exception e) {
            throw new RuntimeException("Don't load sound " + url);
        }
        this.name = url;
    }

    public final int getLength() {
        return this.size;
    }

    public final boolean isLoaded() {
        return true;
    }

    public final void release() {
        this.stream = null;
        this.size = 0;
    }

    /**
     * Compares the stored name with the argument, so equality holds against the URL string itself.
     */
    public final boolean equals(Object other) {
        return this.name.equals(other);
    }
}
