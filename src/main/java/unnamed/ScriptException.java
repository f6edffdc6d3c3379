package unnamed;

public final class ScriptException extends RuntimeException {
    
    // Create a blank script exception
    public ScriptException() {
        
    }
    
    // Create a new script exception
    public ScriptException(int errorCode, String message) {
        // errorCode is not stored; only the message is kept.
        super(message);
    }
}
