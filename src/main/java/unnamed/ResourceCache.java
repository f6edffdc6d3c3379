package unnamed;

public final class ResourceCache{

   private LinkedList resources = new LinkedList();

   /**
    * Sums only loaded resources, so unloaded ones count as zero; an empty cache gives 0.
    */
   public final synchronized int loadedLength() {
      int total = 0;
      int index = this.resources.size - 1;

      while(true) {
         if(index >= 0) {
            Resource resource;
            if(!(resource = (Resource)this.resources.getValueAt(index)).isLoaded()) {
               --index;
               continue;
            }

            total += resource.getLength();
            --index;
            continue;
         }

         return total;
      }
   }

   /**
    * Releases loaded resources of non-zero length until at least target is freed. It may free more
    * than target, and returns less once the cache runs out. A target of 0 or less still frees the
    * first such resource.
    */
   public final synchronized int releaseLoaded(int target) {
      int freed = 0;

      for(int index = this.resources.size - 1; index >= 0; --index) {
         Resource resource;
         int length;
         if((resource = (Resource)this.resources.getValueAt(index)).isLoaded() && (length = resource.getLength()) != 0) {
            // Walking indexes downward keeps the lower indexes still to visit valid after this
            // removal.
            this.resources.removeAt(index);
            MemoryManager.free(resource.getLength());
            resource.release();
            if((freed += length) >= target) {
               return freed;
            }
         }
      }

      return freed;
   }

   public final synchronized void add(Resource resource) {
      this.resources.insertBefore(resource, this.resources.sentinel.prev);
   }

   /**
    * Matches by equals on each stored value, walking back from sentinel.prev. A hit is moved to
    * sentinel.prev so the next lookup reaches it first. Returns null when nothing matches.
    */
   public final synchronized Resource find(Object key) {
      ListNode found = null;

      for(ListNode node = resources.sentinel.prev; node != resources.sentinel; node = node.prev) {
         if(node.value.equals(key)) {
            found = node;
            break;
         }
      }

      Object value;
      if(found == null) {
         value = null;
      } else {
         // Move the found node next to the sentinel
         if(found.next != resources.sentinel) {
            // The node is unlinked first, then spliced between the old last node and the sentinel.
            found.next.prev = found.prev;
            found.prev.next = found.next;
            found.prev = resources.sentinel.prev;
            found.prev.next = found;
            found.next = resources.sentinel;
            resources.sentinel.prev = found;
         }

         value = found.value;
      }

      return (Resource)value;
   }
}
