package unnamed;

public final class MemoryManager {
    private static ObjectList handlers = new ObjectList();
    private static int freeBytes = -1;

    public static void initBudget() {
        freeBytes = Globals.getInt("BasicMemory") - Globals.getInt("KeepMemory") << 10;
    }

    public static void register(EffectManager manager) {
        if (handlers.indexOf(manager) >= 0) {
            return;
        } else {
            handlers.add(manager);
        }
    }

    public static synchronized void allocate(int bytes) {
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
            EffectManager biggest = null;
            int topScore = 0;
            int secondScore = 0;

            EffectManager current;
            int score;
            for (int i = 0; i < handlers.size; i++) {
                if ((score = (current = (EffectManager) handlers.items[i]).sumActiveEffects()) > topScore) {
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

            int diff = Math.min(needed - freeBytes, topScore - secondScore);
            biggest.consumeEffects(diff);
        } while (freeBytes <= needed);
    }
}
