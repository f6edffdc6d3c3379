package unnamed;

/**
 * Circular doubly linked list around a sentinel node; an empty list is the sentinel pointing at
 * itself.
 */
public final class LinkedList {
    public ListNode sentinel;
    public int size;

    public LinkedList() {
        sentinel = new ListNode(this, null, null, null);
        size = 0;

        // Both links point back at the sentinel, so add and removeFirst need no empty-list branch.
        sentinel.next = sentinel.prev = sentinel;
    }

    // Add a new element to the end of the list
    public final void add(Object data) {
        insertBefore(data, sentinel);
    }

    // Remove an element from the front of the list and return the value
    public final Object removeFirst() {
        return removeNode(sentinel.next);
    }
    
    // Remove the element at an index and return its value
    public final Object removeAt(int id) {
        return removeNode(nodeAt(id));
    }

    // Get the value at an index
    public final Object getValueAt(int id) {
        // An out-of-range id yields the sentinel's null value rather than an exception.
        return nodeAt(id).value;
    }

    // Inserts an element into the list before the given node
    public void insertBefore(Object data, ListNode link) {
        // The new node goes between link.prev and link; the next two lines close the ring on both
        // sides.
        ListNode vNode = new ListNode(this, data, link, link.prev);
        vNode.prev.next = vNode;
        vNode.next.prev = vNode;

        ++size;
    }

    // Find the node at an index, walking from the nearer end
    private ListNode nodeAt(int id) {
        ListNode link = sentinel;
        // Walks from the nearer end: with size 5, id 3 takes two steps back instead of four
        // forward. Any id below 0, or at or above size, lands on the sentinel.
        if (id >= size >> 1) {
            for (int i = size; i > id; --i) {
                link = link.prev;
            }
        }
        else {
            for (int i = 0; i <= id; i++) {
                link = link.next;
            }
        }

        return link;
    }

    // Remove an element from the list
    public Object removeNode(ListNode node) {
        // Reached by removeFirst on an empty list or removeAt with an out-of-range index; the
        // sentinel is never unlinked.
        if (node == sentinel) {
            throw new NullPointerException();
        }

        node.prev.next = node.next;
        node.next.prev = node.prev;
        --size;

        return node.value;
    }
}
