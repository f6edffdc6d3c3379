package unnamed;

public final class ListNode
{
    public Object value;
    public ListNode next;
    public ListNode prev;

    public ListNode(LinkedList list, Object val, ListNode pre, ListNode nex)
    {
        value = val;
        prev = pre;
        next = nex;
    }
}
