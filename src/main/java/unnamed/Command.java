/*
 * Holds a type, a target, a ScriptEngine host and eight int arguments.
 */
package unnamed;

public final class Command
{
    public int type;
    public Object target;
    public ScriptEngine host;
    public int arg0;
    public int arg1;
    public int arg2;
    public int arg3;
    public int arg4;
    public int arg5;
    public int arg6;
    public int arg7;
}
