/*
 * Reads a length-prefixed block from the resource, passes it to Utils.xorBytes with a key built
 * from that length, and then parses it. The parse runs in a fixed order: name strings, a string
 * pool, lists of pool indices, int arrays and short arrays, each section starting with a short
 * count. Every parsed item is charged to MemoryManager, and its size is added to byteCount, which
 * getLength reports. The raw buffer is charged only while parsing runs. Any failure comes out as
 * one ScriptException naming the path.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class PackedResource implements Resource
{
    public String[] strings;
    public String[][] stringLists;
    public int[][] intArrays;
    public short[][] shortArrays;
    private String source;
    private int byteCount;
    
    public static PackedResource load(String path) {
        final PackedResource resource = new PackedResource();
        try {
            final DataInputStream input = Utils.openResource(path);
            int total = 0;
            final int length = input.readInt();
            // the decimal text of the payload length is the decoding key
            byte[] key = String.valueOf(length).getBytes();
            // Charges twice the payload length for the raw buffer; the same amount is freed once
            // parsing ends, so only the per-item charges remain.
            MemoryManager.allocate(length << 1);
            byte[] data = new byte[length];
            input.readFully(data);
            input.close();
            Utils.xorBytes(data, key);
            final DataInputStream payload = new DataInputStream(new ByteArrayInputStream(data));
            final String[] names = new String[payload.readShort()];
            for (int index = 0; index < names.length; ++index) {
                names[index] = payload.readUTF();
                // A string is counted as 40 plus two per character, so a five-character name adds
                // 40 + 10 = 50.
                int size = 40 + (names[index].length() << 1);
                total += size;
                MemoryManager.allocate(size);
            }
            final String[] pool = new String[payload.readShort()];
            for (int index = 0; index < pool.length; ++index) {
                pool[index] = payload.readUTF();
                int size = 40 + (pool[index].length() << 1);
                total += size;
                MemoryManager.allocate(size);
            }
            final String[][] lists = new String[payload.readShort()][];
            for (int index = 0; index < lists.length; ++index) {
                // Each entry is a short index into the pool read just above, so the same pool
                // String object can sit in several lists; the pool array itself is not kept.
                final short count = payload.readShort();
                total += count << 1;
                MemoryManager.allocate(count << 1);
                final String[] list = new String[count];
                for (int item = 0; item < list.length; ++item) {
                    list[item] = pool[payload.readShort()];
                }
                lists[index] = list;
            }
            final int[][] ints = new int[payload.readShort()][];
            for (int index = 0; index < ints.length; ++index) {
                final short count = payload.readShort();
                // Int arrays count four per element, so three values add 12; short arrays and
                // string lists count two per entry.
                total += count << 2;
                MemoryManager.allocate(count << 2);
                final int[] values = new int[count];
                for (int item = 0; item < values.length; ++item) {
                    values[item] = payload.readInt();
                }
                ints[index] = values;
            }
            final short[][] shorts = new short[payload.readShort()][];
            for (int index = 0; index < shorts.length; ++index) {
                final short count = payload.readShort();
                total += count << 1;
                MemoryManager.allocate(count << 1);
                final short[] values = new short[count];
                for (int item = 0; item < count; ++item) {
                    values[item] = payload.readShort();
                }
                shorts[index] = values;
            }
            payload.close();
            MemoryManager.free(length << 1);
            resource.strings = names;
            resource.stringLists = lists;
            resource.intArrays = ints;
            resource.shortArrays = shorts;
            resource.source = path;
            resource.byteCount = total;
            System.gc();
        }
        catch (Exception ex) {
            // Read errors, a negative count and an out-of-range pool index all end here as the
            // same code 1, so callers see only the path.
            throw new ScriptException(1, "Don't load " + path);
        }
        return resource;
    }
    
    public final int getLength() {
        return this.byteCount;
    }
    
    public final boolean isLoaded() {
        return !ScriptRunner.hasFunction(this.source);
    }
    
    /**
     * Drops the parsed arrays and zeroes the reported size but keeps source, so isLoaded and
     * equals still use the path afterwards.
     */
    public final void release() {
        this.strings = null;
        this.stringLists = null;
        this.intArrays = null;
        this.shortArrays = null;
        this.byteCount = 0;
    }
    
    public final boolean equals(final Object other) {
        return this.source.equals(other);
    }
}
