/*
 * Loads binary record tables and decodes single records into lists of typed values. The private
 * constructor parses a file into a string pool, a field-type list per group, a sorted key/offset
 * index and a data blob, and load stores the result in a static slot. The two load methods seek
 * the blob to a record through offsetOf, read one byte count per group, decode fields with
 * readValue and then rewind, so the next call starts again at offset zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemTable {
    private DataInputStream dataStream;
    private String[] strings;
    private short[][] ranges;
    private short[] offsets;
    private byte[] bytes;
    private ByteArrayInputStream byteStream;
    /**
     * Values are handed out round-robin and reused after 128 later requests, so results built with
     * allNew false stay valid only until then. A group that decodes three values uses four slots.
     */
    private static Value[] pool = new Value[128];
    private static int poolIndex = 0;
    private static ItemTable[] tables;
    private static short[] counts;

    static {
        for (int i = 0; i < pool.length; i++)
            pool[i] = new Value();
        // Table ids run from 0 to 23. Because counts is indexed by group, a table may have at most
        // 24 groups.
        tables = new ItemTable[24];
        counts = new short[24];
    }

    private static Value nextPooled() {
        int i = poolIndex++;
        if (poolIndex == pool.length)
            poolIndex = 0;
        return pool[i];
    }

    public static void load(int tableId, String path) {
        ItemTable table = new ItemTable(path);
        tables[tableId] = table;
    }

    public static void loadItems(int tableId, int index, ObjectList results, ObjectList valueLists, boolean allNew) {
        try {
            ItemTable table = tables[tableId];
            // The skip is relative, so it relies on the previous call's reset having left the blob
            // at offset zero.
            table.dataStream.skip(table.offsetOf(index));
            results.clear();

            int j;
            for (j = 0; j < table.ranges.length; j++)
                counts[j] = table.dataStream.readShort();

            // valueLists must be non-empty and sorted ascending by number, because j advances only
            // on a match. An empty list fails here.
            int number = ((Value) valueLists.items[valueLists.size - 1]).number;
            j = 0;

            for (int i = 0; i <= number; i++) {
                if (((Value) valueLists.items[j]).number == i) {
                    Value item = allNew ? new Value() : nextPooled();
                    ObjectList itemValues = item.getArray();
                    itemValues.clear();
                    short[] types = table.ranges[i];
                    int bytesRead = 0;

                    // The type list repeats until the group's byte count is used up; e.g. types
                    // {1, 3} take 5 bytes, so a count of 10 gives four values.
                    while (bytesRead < counts[i]) {
                        for (int t = 0; t < types.length; t++)
                            bytesRead += table.readValue(types[t], itemValues, allNew);
                    }

                    results.add(item);
                    j++;
                } else {
                    // Groups that were not requested are skipped by their byte count.
                    table.dataStream.skip(counts[i]);
                }
            }

            // With no mark set, reset returns the blob to position zero.
            table.dataStream.reset();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Don't load item " + tableId + ":" + index);
        }
    }

    public static void loadItemsSimple(int tableId, int index, ObjectList results, boolean allNew) {
        try {
            ItemTable table = tables[tableId];
            table.dataStream.skip(table.offsetOf(index));
            results.clear();

            int i;
            for (i = 0; i < table.ranges.length; i++)
                counts[i] = table.dataStream.readShort();

            for (i = 0; i < table.ranges.length; i++) {
                Value item = allNew ? new Value() : nextPooled();
                ObjectList itemValues = item.getArray();
                itemValues.clear();
                short[] types = table.ranges[i];
                int bytesRead = 0;

                while (bytesRead < counts[i]) {
                    for (int t = 0; t < types.length; t++)
                        bytesRead += table.readValue(types[t], itemValues, allNew);
                }

                results.add(item);
            }

            table.dataStream.reset();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Don't load item " + tableId + ":" + index);
        }
    }

    private ItemTable(String path) {
        try {
            DataInputStream stream = Utils.openResource(path);
            // Files must begin with the int 100.
            if (stream.readInt() != 100)
                throw new RuntimeException();

            this.strings = new String[stream.readShort()];

            int j;
            for (j = 0; j < this.strings.length; j++)
                this.strings[j] = stream.readUTF();

            this.ranges = new short[stream.readShort()][];

            for (j = 0; j < this.ranges.length; j++) {
                short[] types = new short[stream.readShort()];

                for (int t = 0; t < types.length; t++)
                    types[t] = stream.readShort();

                this.ranges[j] = types;
            }

            // Keys and offsets alternate, so the length is twice the record count.
            this.offsets = new short[stream.readShort()];

            for (j = 0; j < this.offsets.length; j++)
                this.offsets[j] = stream.readShort();

            this.bytes = new byte[stream.readShort()];

            for (j = 0; j < this.bytes.length; j++)
                this.bytes[j] = stream.readByte();

            this.byteStream = new ByteArrayInputStream(this.bytes);
            this.dataStream = new DataInputStream(this.byteStream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Don't load table " + path);
        }
    }

    // binary search over (key, offset) pairs
    private int offsetOf(int index) {
        int low = 0;
        int high = this.offsets.length - 2;

        while (high >= low) {
            // Stepping by whole pairs keeps mid even, so it always lands on a key; e.g. low 0 and
            // high 8 (five pairs) give mid 4, the third key.
            int mid = low + (high - low >> 2) * 2;
            short n = this.offsets[mid];
            if (index == n)
                return this.offsets[mid + 1];

            if (index > n)
                low = mid + 2;
            else
                high = mid - 2;
        }

        throw new ScriptException(4, "Don't find item: " + index);
    }

    /**
     * Returns the bytes consumed, which callers sum against the group size. Kind 0 reads a
     * string-pool index, 1 an int, 2 a short and 3 a signed byte; any other kind adds a null and
     * consumes nothing.
     */
    private int readValue(int kind, ObjectList output, boolean allNew) throws IOException {
        Value v = allNew ? new Value() : nextPooled();
        switch (kind) {
            case 0:
                v.setString(this.strings[this.dataStream.readShort()]);
                output.add(v);
                return 2;

            case 1:
                v.setInt(this.dataStream.readInt());
                output.add(v);
                return 4;

            case 2:
                v.setInt(this.dataStream.readShort());
                output.add(v);
                return 2;

            case 3:
                v.setInt(this.dataStream.readByte());
                output.add(v);
                return 1;

            default:
                v.setNull();
                output.add(v);
                return 0;
        }
    }
}
