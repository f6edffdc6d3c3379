/*
 * Chain node of ObjectHashTable holding the key's hash, a fixed key, a replaceable value and the
 * next node in its bucket. Two nodes are equal when both their keys and their values match, with
 * null matching null.
 */
package unnamed;

final class TableEntry
{
    public final int hash;
    public final Object key;
    public Object value;
    public TableEntry next;
    
    TableEntry(final ObjectHashTable table, final int hash, final Object key, final Object value, final TableEntry next) {
        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;
    }
    
    public final boolean equals(final Object other) {
        // The argument is cast without a type check, so it must be a TableEntry.
        final TableEntry entry = (TableEntry)other;
        final Object otherKey = entry.key;
        if (this.key == otherKey || (this.key != null && this.key.equals(otherKey))) {
            final Object otherValue = entry.value;
            if (this.value == otherValue || (this.value != null && this.value.equals(otherValue))) {
                return true;
            }
        }
        return false;
    }
}
