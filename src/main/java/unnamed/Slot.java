package unnamed;

final class Slot
{
    public Function owner;
    public int offsetX;
    public int offsetY;
    public int stride;
    
    private Slot(final ScriptRunner runner, final byte tag) {
    }
    
    Slot(final ScriptRunner runner) {
        this(runner, (byte) 0);
    }
}
