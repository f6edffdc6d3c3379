/*
 * Keeps named save slots both in RMS record stores and in memory: a static table maps each store
 * name to a key-to-Value table, and exists() selects the name that load, save, put, get, remove
 * and deleteStore then act on. readStore and writeStore move a whole table through record 1 of the
 * store as an int entry count followed by a UTF key and a tagged value per entry. Tags are 1
 * boolean, 2 int, 3 string and 5 array of nested values; any other type is written as 0 and read
 * back as null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private static ObjectHashTable store = new ObjectHashTable();
    private static String currentName;

    public static boolean exists(String name) {
        if (name == null) {
            throw new ScriptException(2, "Data name isn't null");
        }
        // The name is selected even when no store exists yet, so a later save can create it.
        SaveStore.currentName = name;
        try {
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore(name, false)).closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Guards every operation that relies on the selected name; currentName is only set by
     * exists(), so this throws until exists() has been called with a non-null name.
     */
    private static void requireName() {
        if (SaveStore.currentName == null) {
            throw new ScriptException(2, "Haven't select data");
        }
    }

    /**
     * Drops the in-memory table before deleting the record store; any exception from the deletion
     * is swallowed, so the caller cannot tell whether a store was there.
     */
    public static void deleteStore() {
        try {
            SaveStore.requireName();
            SaveStore.store.remove(SaveStore.currentName);
            RecordStore.deleteRecordStore(SaveStore.currentName);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static boolean load() {
        SaveStore.requireName();
        return readStore(SaveStore.currentName);
    }

    public static boolean save() {
        SaveStore.requireName();
        return writeStore(SaveStore.currentName);
    }

    private static boolean readStore(String name) {
        // A fresh empty table replaces any earlier one before reading starts, so a failed load
        // leaves the name mapped to an empty table and values put earlier are gone.
        ObjectHashTable table = new ObjectHashTable();
        SaveStore.store.put(name, table);
        StreamHolder holder = new StreamHolder();
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            try {
                // getRecord hands back the record as a byte array, so the stream stays readable
                // after the store is closed in the finally block.
                holder.byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
                holder.dataStream = new DataInputStream(holder.byteStream);
            } finally {
                recordStore.closeRecordStore();
            }
            System.gc();
            DataInputStream input;
            // A missing store, a missing record 1 or any read error lands in the catch and returns
            // false, with entries read so far kept in the new table.
            int count = (input = holder.dataStream).readInt();
            for (int i = 0; i < count; i++) {
                String key = input.readUTF();
                Value value;
                SaveStore.readValue(value = new Value(), input);
                table.put(key, value);
            }
        } catch (Exception e) {
            return false;
        } finally {
            holder.close();
        }
        return true;
    }

    /**
     * Reads one tag byte and dispatches on it; arrays carry a short element count followed by that
     * many values, each read by a recursive call. Tag 0 and any unknown tag set null and consume
     * nothing more.
     */
    private static void readValue(Value value, DataInputStream stream) throws IOException {
        switch (stream.readByte()) {
            case 1:
                value.setBoolean(stream.readBoolean());
                return;
            case 2:
                value.setInt(stream.readInt());
                return;
            case 3:
                value.setString(stream.readUTF());
                return;
            case 5:
            {
                short count = stream.readShort();
                ObjectList list = new ObjectList();
                for (int i = 0; i < count; i++) {
                    Value item;
                    SaveStore.readValue(item = new Value(), stream);
                    list.add(item);
                }
                value.setArray(list);
                return;
            }
            default:
                value.setNull();
                return;
        }
    }

    private static boolean writeStore(String name) {
        // If nothing was loaded or put under this name, table is null, reading its size below
        // fails and the method returns false.
        ObjectHashTable table = (ObjectHashTable) SaveStore.store.get(name);
        RecordWriter writer = new RecordWriter();
        try {
            writer.name = name;
            // sharedAccess selects AUTHMODE_ANY rather than AUTHMODE_PRIVATE when the store is
            // opened.
            writer.sharedAccess = true;
            writer.bytes = new ByteArrayOutputStream(1024);
            writer.stream = new DataOutputStream(writer.bytes);
            DataOutputStream output = writer.stream;
            Enumeration enumeration = new TableEnumerator(table, true);
            // The count goes first, matching the leading readInt in readStore.
            output.writeInt(table.size);
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                output.writeUTF(key);
                SaveStore.writeValue((Value) table.get(key), output);
            }
            RecordStore recordStore = null;
            try {
                int authmode = writer.sharedAccess ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE;
                recordStore = RecordStore.openRecordStore(writer.name, true, authmode, false);
                byte[] bytes = writer.bytes.toByteArray();
                // A newly created store receives the data as record 1 through addRecord; an
                // existing store has record 1 overwritten.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(bytes, 0, bytes.length);
                } else {
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        } finally {
            writer.close();
        }
        return true;
    }

    /**
     * Mirror of readValue: writes the tag byte, then the payload; array lengths are written as a
     * short, and any other type is written as tag 0 alone.
     */
    private static void writeValue(Value value, DataOutputStream stream) throws IOException {
        switch (value.type) {
            case 1:
                stream.writeByte(1);
                stream.writeBoolean(value.isBoolTrue());
                return;
            case 2:
                stream.writeByte(2);
                stream.writeInt(value.number);
                return;
            case 3:
                stream.writeByte(3);
                stream.writeUTF((String) value.value);
                return;
            case 5:
            {
                stream.writeByte(5);
                ObjectList list = value.getArray();
                stream.writeShort(list.size);
                int i = 0;
                while (true) {
                    if (i >= list.size) {
                        return;
                    }
                    SaveStore.writeValue((Value) list.items[i], stream);
                    i++;
                }
            }
            default:
                stream.writeByte(0);
                return;
        }
    }

    /**
     * Creates the table for the selected name on first use and stores a new Value built from the
     * argument under the key; nothing reaches the record store until save.
     */
    public static void put(String name, Value value) {
        SaveStore.requireName();
        ObjectHashTable table;
        if ((table = (ObjectHashTable) SaveStore.store.get(SaveStore.currentName)) == null) {
            table = new ObjectHashTable();
            SaveStore.store.put(SaveStore.currentName, table);
        }
        table.put(name, new Value(value));
    }

    /**
     * Returns null when the selected name has no table yet.
     */
    public static Value get(String name) {
        SaveStore.requireName();
        ObjectHashTable table;
        return (table = (ObjectHashTable) SaveStore.store.get(SaveStore.currentName)) == null ? null : (Value) table.get(name);
    }

    public static void remove(String name) {
        SaveStore.requireName();
        ObjectHashTable table;
        if ((table = (ObjectHashTable) SaveStore.store.get(SaveStore.currentName)) != null) {
            table.remove(name);
        }
    }
}
