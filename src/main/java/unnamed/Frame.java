package unnamed;

/**
 * One call's position: the function it runs, the next instruction and where its locals and stack
 * begin.
 */
final class Frame
{
    public Function owner;
    public int pc;
    public int localBase;
    public int stackBase;
    
    Frame(final ScriptRunner runner) {
    }
}
