/*
 * Enumerates an ObjectHashTable's keys or values by walking its bucket array in order and
 * following each bucket's chain. current is the next node to return, and index is the next bucket
 * to scan; an empty table yields nothing.
 */
package unnamed;

import java.util.Enumeration;

public final class TableEnumerator implements Enumeration
{
    private boolean returnKeys;
    private TableEntry current;
    private int index;
    private final ObjectHashTable table;
    
    public TableEnumerator(final ObjectHashTable table, final boolean returnKeys) {
        this.table = table;
        this.returnKeys = returnKeys;
        if (table.size > 0) {
            final TableEntry[] buckets = table.buckets;
            while (this.index < buckets.length && (this.current = buckets[this.index++]) == null) {}
        }
    }
    
    public final boolean hasMoreElements() {
        return this.current != null;
    }
    
    public final Object nextElement() {
        // current is read directly, so callers must check hasMoreElements first.
        final Object element = this.returnKeys ? this.current.key : this.current.value;
        if ((this.current = this.current.next) == null) {
            final TableEntry[] buckets = this.table.buckets;
            while (this.index < buckets.length && (this.current = buckets[this.index++]) == null) {}
        }
        return element;
    }
}
