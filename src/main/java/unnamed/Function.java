/*
 * Holds a named function of a module with its strings, ints, short code and a persistent flag,
 * each set once by the constructor.
 */
package unnamed;

final class Function
{
    public String module;
    public String function;
    public String[] strings;
    public int[] ints;
    public short[] code;
    public boolean persistent;
    
    /**
     * The runner argument is not stored.
     */
    Function(final ScriptRunner runner, final String module, final String function, final String[] strings, final int[] ints, final short[] code, final boolean persistent) {
        this.module = module;
        this.function = function;
        this.strings = strings;
        this.ints = ints;
        this.code = code;
        this.persistent = persistent;
    }
}
