package unnamed;

import java.io.DataInputStream;
import java.util.Random;

public final class Utils {
    
    // A pool to temporarily hold values
    private static Value[] pool = new Value[64];
    private static int poolIndex = 0;
    static {
        for (int i = 0; i < pool.length; ++i) {
            pool[i] = new Value();
        }
    }
    
    // The random number generators
    private static Random[] randoms;

    // The start of the game and temporary calculation values
    private static long startTime;
    private static int[] digits;

    static {
        randoms = new Random[5];
        for (int i = 0; i < randoms.length; ++i) {
            // Generators built within the same millisecond share a seed and produce the same
            // sequence until reseeded. Slot 0 is the default one.
            randoms[i] = new Random(System.currentTimeMillis());
        }

        startTime = System.currentTimeMillis();
        digits = new int[13];
    }

    // Push a value onto the pool 
    public static int pushValue(Value value) {
        // Type 2 returns the number itself rather than a pool index, so the receiver must know the
        // type to read the result.
        if (value.type == 2) {
            // Constants
            return value.number;
        }
        else {
            // Values
            int index = poolIndex++;
            if (poolIndex == pool.length) {
                poolIndex = 0;
            } 
            pool[index].assign(value);
            return index;
        }
    }

    // Push a value onto the pool 
    public static int pushObject(Object value) {
        int index = poolIndex++;
        if (poolIndex == pool.length) {
            poolIndex = 0;
        } 
        pool[index].setObject(value);
        return index;
    }

    // Get a value previously pushed
    public static Value getPooled(int index) {
        return pool[index];
    }

    // Get the next pooled value
    private static Value nextPooled() {
        int index = poolIndex++;
        if (poolIndex == pool.length) {
            poolIndex = 0;
        } 
        return pool[index];
    }
    
    // Seed a random
    public static void seedRandom(int index, int seed) {
        // index must be 0 to 4.
        randoms[index].setSeed(seed);
    }

    // Seed the default random
    public static void seedDefaultRandom(int seed) {
        randoms[0].setSeed(seed);
    }
    
    // Return a random integer
    public static int randomInt(int index, int max) {
        // max 0 gives 0; a negative max makes Random.nextInt throw IllegalArgumentException.
        if (max == 0) {
            return 0; 
        }
        else {
            return randoms[index].nextInt(max);
        }
    }

    // Return the next random integer
    public static int randomIntDefault(int max) {
        if (max == 0) {
            return 0;
        }
        else {
            return randoms[0].nextInt(max);
        }
    }

    // Get the amount of time elapsed since the game started
    public static int elapsedMillis() {
        // The int cast wraps after 2^31 ms, about 24.8 days of running.
        return (int) (System.currentTimeMillis() - startTime);
    }
    
    // Open a resource for reading
    public static DataInputStream openResource(String key) {
        // The String's class only supplies getResourceAsStream; a name without a leading "/"
        // resolves against the java.lang package. A missing resource puts a null stream inside the
        // wrapper.
        return new DataInputStream(key.getClass().getResourceAsStream(key));
    }

    // Test if a resource is available
    public static boolean resourceExists(String key) {
        try {
            // Closing a wrapper around a null stream throws, which is reported as false.
            openResource(key).close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    // Convert to digits quickly
    public static int[] toDigits(int value) {
        // Layout of the shared result: [0] holds the digit count, and [1] holds 1 for non-negative
        // or 0 for negative. The digits follow from [2], most significant first; for example, -407
        // gives 3, 0, 4, 0, 7. The next call overwrites it.
        digits[1] = value >= 0? 1: 0;
        value = Math.abs(value);
        int index = 0;
        do { 
            int div = value / 10;
            digits[12 - index] = value - (div * 10);
            index++;
            value = div;
        } while (value != 0);

        System.arraycopy(digits, 13 - index, digits, 2, index);
        digits[0] = index;
        return digits;
    }

    // Parse a bounded integer
    public static int parseIntRange(String data, int index, int end) {
        // Parses from index up to end (exclusive), right to left. One leading '-' is allowed, and
        // no character is checked to be a digit; for example, "x-42" with index 1 and end 4 gives
        // -42.
        int i = 0;
        int mult = 1;
        int sign = 1;
        int start = index;
        if (data.charAt(index) == '-') {
            sign = -1;
            start = ++index;
        }

        while (end-- > start) {
            i += (data.charAt(end) - '0') * mult;
            mult *= 10;
        }

        return sign * i;
    }
    
    // Split a string and return all the tokens in an array
    public static String[] split(String data, String key) {
        ObjectList set = new ObjectList();

        int prev = 0;
        int pos = data.indexOf(key);
        // Consecutive or trailing delimiters yield empty tokens, so "a,,b," split on "," gives a,
        // empty, b, empty. With no delimiter, the whole string is the single token.
        while (pos < data.length() && pos != -1) {
            set.add(data.substring(prev, pos));
            prev = pos + key.length();
            pos = data.indexOf(key, prev);
        }
        set.add(data.substring(prev));

        String[] cols = new String[set.size];
        for (int i = 0; i < set.size; i++) {
            cols[i] = (String) set.items[i];
        }
        return cols;
    }
    
    // Join the components of a string together
    public static String join(String data, String separator, String key) {
        StringBuffer buffer = new StringBuffer();
        // For example, data "a,b", separator "," and key "-" give "a-b".
        String [] parts = Utils.split(data, separator);
        for (int i = 0; i < parts.length; ++i) {
            buffer.append(parts[i]);
            if (i != parts.length - 1) {
                buffer.append(key);
            }
        }

        return buffer.toString();
    }

    // XOR an array with a repeating key
    public static void xorBytes(byte[] data, byte[] key) {
        int dataLen = data.length;
        int keyLen = key.length;

        int keyIndex = 0;
        for (int i = 0; i < dataLen; ++i) {
            // The key repeats over the data; applying the same key twice restores the input.
            data[i] = (byte)(data[i] ^ key[keyIndex++]);
            if (keyIndex == keyLen) {
                keyIndex = 0;
            }
        }
    }

    // Push all the values in the stack to the given list
    public static void pushAllValues(IntStack queue, ObjectList list) {
        for (int i = 0; i < queue.size; ++i) {
            // Each value takes the next ring slot, so entries hold only until the ring wraps 64
            // takes later.
            Value val = nextPooled();
            val.setInt(queue.data[i]);
            list.add(val);
        }
    }

    // Push a series of values into the list
    public static void pushInts(int[] values, ObjectList target) {
        for (int i = 0; i < values.length; ++i) {
            Value val = nextPooled();
            val.setInt(values[i]);
            target.add(val);
        }
    }
}
