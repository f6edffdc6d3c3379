/*
 * Keeps a public table of 64 int globals, with entries 0 and 1 preset to black and white, plus
 * typed accessors over the keyed globals stored through ScriptRunner. Each getter fetches the
 * key's Value and falls back to false, 0 or null when none is stored; each setter fills one shared
 * scratch Value and passes it to ScriptRunner.setGlobal.
 */
package unnamed;

public final class Globals {
    
    // Indexed global values and a scratch value for keyed globals
    public static int[] values;
    private static Value scratch;
    
    static {
        
        // Colors: Allow for 64 generic color values in the table
        values = new int[32 << 1];
        values[0] = 0x000000;
        values[1] = 0xFFFFFF;
        scratch = new Value();
    }
    
    public static void setBool(String key, boolean val) {
        // Every setter overwrites the same scratch instance before handing it on.
        scratch.setBoolean(val);
        ScriptRunner.setGlobal(key, scratch);
    }
    
    public static boolean getBool(String key) {
        Value ret;
        if ((ret = ScriptRunner.getGlobal(key)) != null) {
            return ret.isBoolTrue();
        }
        else {
            return false;
        }
    }
    
    public static int getInt(String key) {
        Value ret;
        if ((ret = ScriptRunner.getGlobal(key)) != null) {
            return ret.number;
        }
        else {
            return 0;
        }
    }
    
    public static void setString(String key, String val) {
        scratch.setString(val);
        ScriptRunner.setGlobal(key, scratch);
    }
    
    public static String getString(String key) {
        Value ret;
        if ((ret = ScriptRunner.getGlobal(key)) != null) {
            // Casts to String, so a stored non-string object throws ClassCastException.
            return (String)ret.value;
        }
        else {
            return null;
        }
    }
    
    public static void setObject(String key, Object val) {
        scratch.setObject(val);
        ScriptRunner.setGlobal(key, scratch);
    }
    
    public static Object getObject(String key) {
        Value ret;
        if ((ret = ScriptRunner.getGlobal(key)) != null) {
            return ret.value;
        }
        else {
            return null;
        }
    }
    
    public static Value getValue(String key) {
        return ScriptRunner.getGlobal(key);
    }
    
    public static void remove(String key) {
        ScriptRunner.removeGlobal(key);
    }
}
