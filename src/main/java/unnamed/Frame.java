package unnamed;

final class Frame
{
    public Function owner;
    public int pc;
    public int localBase;
    public int stackBase;
    
    private Frame(final ScriptRunner runner, final byte tag) {
    }
    
    Frame(final ScriptRunner runner) {
        this(runner, (byte) 0);
    }
}
