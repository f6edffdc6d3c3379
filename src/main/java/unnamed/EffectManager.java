package unnamed;

public final class EffectManager{

   private LinkedList effects = new LinkedList();

   public final synchronized int sumActiveEffects() {
      int total = 0;
      LinkedList list;
      int index = (list = this.effects).size - 1;

      while(true) {
         if(index >= 0) {
            Sound sound;
            if(!(sound = (Sound)this.effects.getValueAt(index)).isLoaded()) {
               --index;
               continue;
            }

            total += sound.getLength();
            --index;
            continue;
         }

         return total;
      }
   }

   public final synchronized int consumeEffects(int target) {
      int freed = 0;
      LinkedList list;

      for(int index = (list = this.effects).size - 1; index >= 0; --index) {
         Sound sound;
         int length;
         if((sound = (Sound)this.effects.getValueAt(index)).isLoaded() && (length = sound.getLength()) != 0) {
            this.effects.getAt(index);
            Sound released = sound;
            MemoryManager.free(sound.getLength());
            released.release();
            if((freed += length) >= target) {
               return freed;
            }
         }
      }

      return freed;
   }

   public final synchronized void addEffect(Sound sound) {
      LinkedList effects = this.effects;
      effects.insertBefore(sound, effects.sentinel.prev);
   }

   public final synchronized Sound findEffect(Object directory) {
      LinkedList effects = this.effects;
      ListNode found = null;

      for(ListNode node = effects.sentinel.prev; node != effects.sentinel; node = node.prev) {
         if(node.value.equals(directory)) {
            found = node;
            break;
         }
      }

      Object value;
      if(found == null) {
         value = null;
      } else {
         // Move the found node next to the sentinel
         if(found.next != effects.sentinel) {
            found.next.prev = found.prev;
            found.prev.next = found.next;
            found.prev = effects.sentinel.prev;
            found.prev.next = found;
            found.next = effects.sentinel;
            effects.sentinel.prev = found;
         }

         value = found.value;
      }

      return (Sound)value;
   }
}
