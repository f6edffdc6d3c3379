/*
 * Maps Object keys to values with chained buckets in a power-of-two array, each TableEntry caching
 * its mixed hash. put either replaces the value of an equal key or prepends a new entry, then
 * grows the array by doubling once size reaches the threshold. get, containsKey and remove locate
 * the bucket with the same hash and mask, and enumerateEntries hands the table to a
 * TableEnumerator.
 */
package unnamed;

import java.util.Enumeration;

public class ObjectHashTable
{
    TableEntry[] buckets;

    private int threshold;


    /**
     * Number of stored entries; put and remove keep it in step and clear resets it.
     */
    public  int size;

    private int loadFactor = 75;

    private ObjectHashTable(int capacity, int loadFactor)
    {
        int initialCapacity;

        // Rounds the requested capacity up to a power of two, so 20 becomes 32 and 0 or 1 become
        // 1; the index mask h & (length-1) relies on this.
        for(initialCapacity = 1; initialCapacity < capacity; initialCapacity <<= 1)
            ;

        // Threshold is loadFactor percent of the capacity: 16 buckets at 75 give 12.
        this.threshold = loadFactor * initialCapacity / 100;

        this.buckets = new TableEntry[initialCapacity];
    }

    public ObjectHashTable(int initialCapacity)
    {
        this(initialCapacity, 75);
    }

    public ObjectHashTable()
    {
        this(16, 75);
    }

    /**
     * Folds high bits into low bits, because the bucket index keeps only the low bits.
     */
    private static int hash(int h)
    {
        h ^= h >>> 20 ^ h >>> 12;
        return h ^ h >>> 7 ^ h >>> 4;
    }

    public final Object put(Object key, Object value)
    {
        int h = hash(key.hashCode());
        int capacity = buckets.length;
        int i = h & (capacity -  1);

        for(TableEntry e = buckets[i]; e != null; e = e.next)
        {
            Object k;
            // The cached hash is compared first, then identity, then equals.
            if(e.hash == h && ((k = e.key) == key || key.equals(k)))
            {
                Object oldValue = e.value;
                e.value = value;
                return oldValue;
            }
        }
        
        TableEntry next = this.buckets[i];
        // The new entry becomes the head of its bucket chain.
        this.buckets[i] = new TableEntry(this, h, key, value, next);
        // The test uses size before the increment, so with threshold 12 the 13th insertion
        // triggers the resize.
        if(this.size++ >= this.threshold)
        {
            int newCapacity = 2 * buckets.length;

            TableEntry[] newBuckets = new TableEntry[newCapacity];
            TableEntry[] oldBuckets = this.buckets;
            int newMask = newBuckets.length;

            // Each entry is moved by its cached hash into the doubled array, with no calls to
            // hashCode; chain order within a bucket ends up reversed.
            for(int j = 0; j < oldBuckets.length; j++)
            {
                TableEntry entry;
                if((entry = oldBuckets[j]) != null)
                {
                    oldBuckets[j] = null;
                    do
                    {
                        TableEntry nextEntry = entry.next;
                        int newIdx = entry.hash & (newMask - 1);
                        entry.next = newBuckets[newIdx];
                        newBuckets[newIdx] = entry;
                        entry = nextEntry;
                    } while(entry != null);
                }
            }
            this.buckets = newBuckets;
            this.threshold = newCapacity * this.loadFactor;
        }
        return null;
    }

    /**
     * Returns null both for a missing key and for a key mapped to null; containsKey tells the two
     * apart.
     */
    public final Object get(Object key)
    {
        int h = hash(key.hashCode());

        TableEntry[] tab = this.buckets;
        TableEntry e = tab[h & (this.buckets.length - 1)];
        while(e != null)
        {
            Object k;
            if(e.hash == h && ((k = e.key) == key || key.equals(k)))
            {
                return e.value;
            }
            e = e.next;
        }
        return null;
    }

    public final boolean containsKey(Object key)
    {
        int h;
        TableEntry e;

        // A null key hashes to 0 here and is matched only by identity.
        h = (key == null ? 0 : hash(key.hashCode()));

        TableEntry[] tab = this.buckets;
        e = tab[h & (this.buckets.length - 1)];
        while(e != null)
        {
            Object k;
            if(e.hash == h && ((k = e.key) == key || (key != null && key.equals(k))))
            {
                break;
            }
            e = e.next;
        }
        if(e == null) return false;
        return true;
    }

    public final Object remove(Object key)
    {
        int h;
        int capacity;
        int i;
        TableEntry e;
        TableEntry prev;
        TableEntry next;
        Object k;

        h = (key == null ? 0 : hash(key.hashCode()));

        capacity = this.buckets.length;
        prev = e = this.buckets[i = h & (capacity - 1)];
        while(e != null)
        {
            next = e.next;
            if(e.hash != h || ((k = e.key) != key && (key == null || !key.equals(k))))
            {
                prev = e;
                e = next;
                continue;
            }
            // When the match is the bucket head, the bucket is pointed past it; otherwise the
            // previous entry is linked around it.
            if(prev != e)
            {
                prev.next = next;
            }
            else
            {
                this.buckets[i] = next;
            }
            this.size--;
            break;
        }
        // Returns the removed value, or null when nothing matched.
        return e == null ? null : e.value;
    }

    /**
     * Keeps the current bucket array and threshold and only drops the entries.
     */
    public final void clear()
    {
        TableEntry[] tab = this.buckets;
        for(int i = 0; i < tab.length; ++i) tab[i] = null;
        this.size = 0;
    }

    public final Enumeration enumerateEntries() 
    {
        return new TableEnumerator(this, false);
    }
}
