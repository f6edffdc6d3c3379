/*
 * Maintains a global byte budget that loaded resources draw from. When an allocation would exhaust
 * the budget, registered caches are asked to release loaded data, largest first.
 */
package unnamed;

public final class MemoryManager {
    private static ObjectList caches = new ObjectList();
    private static int freeBytes = -1;

    public static void initBudget() {
        // Subtraction binds before the shift, so the kilobyte difference is scaled to bytes; e.g.
        // 600 - 100 gives 512000.
        freeBytes = Globals.getInt("BasicMemory") - Globals.getInt("KeepMemory") << 10;
    }

    public static void register(ResourceCache cache) {
        if (caches.indexOf(cache) >= 0) {
            return;
        } else {
            caches.add(cache);
        }
    }

    public static synchronized void allocate(int bytes) {
        // A negative budget, including the initial -1 before initBudget, skips reclaiming and
        // simply deducts.
        if (freeBytes <= bytes && freeBytes >= 0) {
            reclaim(bytes, true);
            freeBytes -= bytes;
        } else {
            freeBytes -= bytes;
        }
    }

    public static synchronized void tryAllocate(int bytes) {
        if (freeBytes <= bytes && freeBytes >= 0) {
            reclaim(bytes, false);
        }
    }

    public static synchronized void free(int bytes) {
        freeBytes += bytes;
    }

    public static int available() {
        return freeBytes;
    }

    private static void reclaim(int needed, boolean force) {
        do {
            ResourceCache biggest = null;
            int topScore = 0;
            int secondScore = 0;

            ResourceCache current;
            int score;
            for (int i = 0; i < caches.size; i++) {
                if ((score = (current = (ResourceCache) caches.items[i]).loadedLength()) > topScore) {
                    biggest = current;
                    secondScore = topScore;
                    topScore = score;
                }
            }

            if (biggest == null) {
                if (force) {
                    String desc = "Need " + needed + " Free:" + freeBytes;
                    throw new ScriptException(4, desc);
                }
                return;
            }

            // Releases at most the shortfall, or the gap between the largest cache and the
            // previous top found in the scan. This repeats while the budget does not exceed the
            // request.
            int diff = Math.min(needed - freeBytes, topScore - secondScore);
            biggest.releaseLoaded(diff);
        } while (freeBytes <= needed);
    }
}
