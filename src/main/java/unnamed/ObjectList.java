/*
 * Keeps an ordered, growable array of objects that also serves as a stack, with push, peek and pop
 * working at the end. items and size are public and read directly by other code; only indices
 * below size hold live entries.
 */
package unnamed;

public final class ObjectList {
   public Object[] items;
   public int size;

   public ObjectList(int capacity) {
      if (capacity < 0) {
         throw new IllegalArgumentException();
      } else {
         this.items = new Object[capacity];
      }
   }

   public ObjectList() {
      this(8);
   }

   private void ensureCapacity(int capacity) {
      int length = this.items.length;
      if (capacity > length) {
         Object[] oldItems = this.items;
         // Grows by half plus one, so capacity 8 becomes 13, or straight to the requested capacity
         // if larger; only the first size entries are copied.
         int newLength = length * 3 / 2 + 1;
         if (newLength < capacity) {
            newLength = capacity;
         }

         this.items = new Object[newLength];
         System.arraycopy(oldItems, 0, this.items, 0, this.size);
      }

   }

   public final int size() {
      return this.size;
   }

   public final int indexOf(Object item) {
      for(int i = 0; i < this.size; ++i) {
         // Matching calls equals on the stored item, so every slot below size must hold a non-null
         // object for indexOf and remove.
         if (this.items[i].equals(item)) {
            return i;
         }
      }

      return -1;
   }

   public final Object get(int index) {
      return this.items[index];
   }

   public final void add(Object item) {
      this.ensureCapacity(this.size + 1);
      this.items[this.size++] = item;
   }

   public final void insert(int index, Object item) {
      this.ensureCapacity(this.size + 1);
      // Shifts the tail one slot right; index must lie between 0 and size.
      System.arraycopy(this.items, index, this.items, index + 1, this.size - index);
      this.items[index] = item;
      ++this.size;
   }

   public final Object removeAt(int index) {
      int tail;
      Object removed;
      if ((tail = this.size - index - 1) > 0) {
         removed = this.items[index];
         System.arraycopy(this.items, index + 1, this.items, index, tail);
      } else {
         removed = this.items[this.size - 1];
      }

      // Clears the vacated last slot so the array stops referencing the removed object.
      this.items[--this.size] = null;
      return removed;
   }

   public final Object remove(Object item) {
      Object removed = null;

      for(int i = 0; i < this.size; ++i) {
         if (this.items[i].equals(item)) {
            removed = this.items[i];
            this.removeAt(i);
            break;
         }
      }

      return removed;
   }

   public final void clear() {
      for(int i = 0; i < this.size; ++i) {
         this.items[i] = null;
      }

      this.size = 0;
   }

   public final void push(Object item) {
      this.add(item);
   }

   public final Object peek() {
      return this.size > 0 ? this.items[this.size - 1] : null;
   }

   public final Object pop() {
      return this.size > 0 ? this.removeAt(this.size - 1) : null;
   }
}
