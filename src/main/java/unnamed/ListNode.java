/*
 * Holds one value with its next and previous links, filled straight from the constructor's
 * arguments.
 */
package unnamed;

public final class ListNode
{
    public Object value;
    public ListNode next;
    public ListNode prev;

    public ListNode(LinkedList list, Object value, ListNode next, ListNode prev)
    {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }
}
