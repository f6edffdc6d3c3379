/*
 * Growable int array used as both a list and a stack: add and push append after growing the
 * backing array, removeAt shifts later elements left, and pop throws a ScriptException when empty.
 * The data and size fields are public, so callers may read them directly.
 */
package unnamed;

public final class IntStack {
    public int[] data;
    public int size;

    public IntStack(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        this.data = new int[capacity];
    }

    public IntStack() {
        this(16);
    }

    /**
     * Grows to one and a half times the old length plus one, or to minCapacity if that is larger,
     * copying only the first size elements; 16 becomes 25, and a zero-capacity stack becomes 1.
     */
    private void ensureCapacity(int minCapacity) {
        int length = this.data.length;
        if (minCapacity <= length) {
            return;
        }
        int[] old = this.data;
        int newCapacity;
        if ((newCapacity = (length * 3 / 2) + 1) < minCapacity) {
            newCapacity = minCapacity;
        }
        this.data = new int[newCapacity];
        System.arraycopy(old, 0, this.data, 0, this.size);
    }

    public final int size() {
        return this.size;
    }

    public final int get(int index) {
        return this.data[index];
    }

    /**
     * Only the count is reset; old values stay in data until overwritten.
     */
    public final void clear() {
        this.size = 0;
    }

    public final void add(int value) {
        this.ensureCapacity(this.size + 1);
        this.data[this.size++] = value;
    }

    public final int removeAt(int index) {
        int value = this.data[index];
        int remaining;
        if ((remaining = this.size - index - 1) > 0) {
            System.arraycopy(this.data, index + 1, this.data, index, remaining);
        }
        this.data[--this.size] = 0;
        return value;
    }

    public final void push(int value) {
        this.ensureCapacity(this.size + 1);
        this.data[this.size++] = value;
    }

    public final int pop() {
        if (this.size == 0) {
            throw new ScriptException(4, "Nothing to pop");
        }
        int value = this.data[--this.size];
        this.data[this.size] = 0;
        return value;
    }
}
