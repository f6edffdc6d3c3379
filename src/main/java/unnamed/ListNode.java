package unnamed;

public final class ListNode
{
    public Object value;
    public ListNode next;
    public ListNode prev;

    public ListNode(LinkedList list, Object val, ListNode nex, ListNode pre)
    {
        value = val;
        prev = pre;
        next = nex;
    }
}
