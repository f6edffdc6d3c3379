/*
 * Runs compiled script functions as 16-bit opcode words on a per-runner value stack, local window
 * and frame array, and keeps a static registry of runners that tickAll advances once per tick.
 * Each runner yields when its waitTicks counter is non-zero and resumes on a later tick once the
 * counter has been counted down to zero. Script calls that miss the loaded function table fall
 * through to hash-dispatched built-ins in resolveFunction, and otherwise to the host. Synchronous
 * calls borrow one static shared engine under a lock. Child runners share their parent's function
 * table, variables and owner chain, and are destroyed with it.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Virtual machine that executes compiled script bytecode.
 * Keeps all running scripts, the shared globals and the template cache.
 */
public final class ScriptRunner {

    /**
     * Parsed script resources are cached across all runners, so loading the same file again reuses
     * the parsed PackedResource instead of reading it again.
     */
    private static final ResourceCache templateCache = new ResourceCache();
    static {
        MemoryManager.register( templateCache );
    }

    /**
     * A detached runner is never added to instances, so tickAll never advances it, and loadScript
     * returns before running its constructor or Main_0.
     */
    public static ScriptRunner create( ScriptEngine host, int frameCount, int stackSize, int localCount, boolean detached ) {
        ScriptRunner runner = new ScriptRunner( host, frameCount, stackSize, localCount );
        if ( ! detached ) {
            instances.add( runner );
        }
        return runner;
    }

    /**
     * MemberTable entries that give names to array elements. An array Value stores the index of
     * its entry here in its number field, and -1 means it has none.
     */
    private static final ObjectList bindings = new ObjectList();

    /**
     * Every runner that tickAll advances, including spawned children. Dead runners are removed
     * from it lazily during the next tick.
     */
    private static final ObjectList instances = new ObjectList();
    /**
     * Variables shared by all runners. Indexed opcodes reach them with a negative argument other
     * than -1.
     */
    private static final ObjectHashTable globals = new ObjectHashTable( 128 );

    /**
     * Engine used for synchronous calls. callFunction lends it the caller's host, functions and
     * variables and clears them again afterwards.
     */
    private static final ScriptRunner sharedEngine = new ScriptRunner( null, 6, 12, 48 );
    /**
     * Set to the calling runner while the shared engine is executing, so that children spawned
     * from inside a synchronous call attach to that runner and not to the shared engine.
     */
    private static ScriptRunner copyParent;
    /**
     * Returned by callFunction, so each call overwrites the value the previous call returned.
     */
    private static final Value sharedResult = new Value();
    private static final Value[] sharedArgs;
    private static final Value[] argBuffers;
    static {
        // Nine slots, matching the largest argument count a one-digit name suffix can express, 0
        // to 9 minus the stripped name argument.
        sharedArgs = new Value[9];
        argBuffers = new Value[9];
        for ( int i = 0; i < argBuffers.length; i++ ) {
            sharedArgs[i] = new Value();
            argBuffers[i] = new Value();
        }
    }
    /**
     * Scratch buffer reused to build names. Each use resets its length to zero before it returns.
     */
    private static StringBuffer nameBuilder = new StringBuffer();

    /**
     * Frame, temp and local sizes requested by a built-in for the next child runner. The copy
     * constructor uses them once and then resets them to zero.
     */
    private static int initFrames;
    private static int initTemps;
    private static int initVars;

    /**
     * Per-runner scratch value that most built-ins write their result into before it is pushed
     * onto the stack.
     */
    private Value result = new Value();

    /**
     * Name of the loaded script file
     */
    private String scriptName;

    private ScriptEngine host;

    /**
     * List of runners, shared by a root runner and all of its children. Its top entry marks the
     * runner that isRunningUnder treats as active.
     */
    private ObjectList ownerChain;

    /**
     * Runners spawned by this one. Each child removes itself from this list when it is destroyed.
     */
    private ObjectList children;

    private ObjectHashTable variables;

    /**
     * Human-readable trace of the active calls, pushed on each call and popped on each return.
     * getCallStack exposes it.
     */
    private ObjectList callStack = new ObjectList();

    /**
     * Children to destroy when the current function returns. A null entry is pushed as a sentinel
     * at each function entry, and return pops entries down to that sentinel.
     */
    private ObjectList destroyQueue = new ObjectList();

    private ObjectHashTable functions;

    private Function currentFunction;

    /**
     * Preallocated call frames. A call deeper than this array throws "Function stack overflow"
     * rather than growing it.
     */
    private Frame[] frames;

    private int frameDepth;

    /**
     * Local slots for every active function. localBase marks where the current function's window
     * starts.
     */
    private Value[] locals;

    private int localBase;

    /**
     * Operand stack, preallocated and never resized. stackTop is the index of the next free slot.
     */
    private Value[] stack;

    private int stackTop;

    /**
     * strings, ints and code are the pools of the currently executing function, reloaded on every
     * call and return.
     */
    private String[] strings;

    private int[] ints;

    private short[] code;

    /**
     * Index of the next word in code. A value of 0 means the runner has not started, which is what
     * start relies on.
     */
    private int pc;

    private ScriptRunner parent;

    private boolean started;

    private boolean alive;

    private boolean paused;

    /**
     * While this is non-zero, execute stops fetching opcodes. tickAll decrements it once per tick
     * for runners that are running.
     */
    private int waitTicks;

    /**
     * Bytes this runner has reported to MemoryManager, so that destroy can free the same amount.
     */
    private int memoryUsage;

    /**
     * Last runner tickAll executed. getCallStack reads it, so it is null until the first tick.
     */
    private static ScriptRunner currentRunner;

    /**
     * Opcodes executed since the start of the current tickAll.
     */
    private static int opCount;

    /**
     * Creates script runner with its own function and variable maps.
     * @param host        host receiving unknown function calls
     * @param initFrames  number of allocated frames
     * @param initTemps   number of allocated temps
     * @param initVars    number of allocated var slots
     */
    private ScriptRunner( ScriptEngine host, int initFrames, int initTemps, int initVars ) {
        // The copy constructor shares these maps with children, so changes a child makes to
        // functions or variables are seen by the whole runner tree.
        functions = new ObjectHashTable( 64 );
        variables = new ObjectHashTable( 64 );
        children = new ObjectList();
        ownerChain = new ObjectList();
        ownerChain.add( this );
        allocate( host, initFrames, initTemps, initVars );
    }


    /**
     * Builds a child runner. It shares the parent's functions, variables and owner chain, and gets
     * fresh frames, locals and stack of its own.
     */
    private ScriptRunner( ScriptRunner copyParent ) {
        functions = copyParent.functions;
        variables = copyParent.variables;
        children = new ObjectList();
        ownerChain = copyParent.ownerChain;

        // Uses the one-shot sizes only when all three are set. Resetting them afterwards makes
        // each request apply to a single child.
        if ( initFrames <= 0 || initTemps <= 0 || initVars <= 0 ) {
            allocate( copyParent.host, 6, 12, 24 );
        }
        else {
            allocate( copyParent.host, initFrames, initTemps, initVars );
            initFrames = 0;
            initTemps = 0;
            initVars = 0;
        }

        this.parent = copyParent;
        scriptName = copyParent.scriptName;
    }

    /**
     * Allocates collections
     * @param host
     * @param initFrames
     * @param initTemps
     * @param initVars
     */
    private void allocate( ScriptEngine host, int initFrames, int initTemps, int initVars ) {
        this.host = host;
        alive = true;
        // Each size is raised to a floor, so a request for 2 frames still allocates 6.
        frames = new Frame[Math.max( initFrames, 6 )];
        for ( int i = 0; i < frames.length; i++ ) {
            frames[i] = new Frame( this );
        }
        locals = new Value[Math.max( initVars, 24 )];
        for ( int i = 0; i < locals.length; i++ ) {
            locals[i] = new Value();
        }
        stack = new Value[Math.max( initTemps, 12 )];
        for ( int i = 0; i < stack.length; i++ ) {
            stack[i] = new Value();
        }

        // Memory estimate: with 6 frames and 24 locals this gives 6*34 + (24+12)*28 + 160 = 1372
        // bytes. The stack size does not enter it.
        memoryUsage =
                frames.length * 34
                + ( locals.length + 12 ) * 28
                + 160;
        MemoryManager.allocate( memoryUsage );
    }

    /**
     * Resets all execution state to the start of the named function with an empty stack and frame
     * depth zero. Any previously running function state is discarded.
     */
    private void loadFunction( String name ) {
        Function function = ( Function ) functions.get( name );
        if ( function == null ) {
            throw new ScriptException( 2, "Invalid function " + name );
        }
        currentFunction = function;
        localBase = 0;
        strings = currentFunction.strings;
        ints = currentFunction.ints;
        code = currentFunction.code;
        frameDepth = 0;
        stackTop = 0;
        pc = 0;
    }

    /**
     * Loads file from cache, runs its constructor and starts Main_0
     * @param file
     */
    public final void loadScript( String file ) {
        // Clearing these also affects any children, because they share the same table objects.
        functions.clear();
        variables.clear();

        PackedResource script = ( PackedResource ) templateCache.find( file );
        if ( script == null ) {
            script = PackedResource.load( file );
            templateCache.add( script );
        }

        // Charges 44 bytes for each function in the file. The module unload built-in frees this
        // same amount per function.
        int memory = script.strings.length * 44;
        memoryUsage += memory;
        MemoryManager.allocate( memory );
        for ( int i = 0; i < script.strings.length; i++ ) {
            String function = script.strings[i];
            Function f = new Function( this, file, function,
                    script.stringLists[i], script.intArrays[i],
                    script.shortArrays[i], true );
            functions.put( function, f );
        }
        ownerChain.clear();
        ownerChain.add( this );
        // A global whose name equals the file path can name a module whose functions override the
        // script's own.
        Value module = getGlobal( file );
        if ( module != null && module.value != null ) {
            loadModule( ( String ) module.value, true );
        }

        scriptName = file;
        // Detached runners stop here, loaded but with no constructor run and nothing started.
        if ( instances.indexOf( this ) < 0 ) {
            return;
        }
        String construct = "Construct_0";
        if ( functions.containsKey( construct ) ) {
            // The constructor runs synchronously on the shared engine before Main_0 is scheduled.
            // Main_0 then runs in tickAll.
            callFunction( construct, null );
        }
        start( "Main_0", null );
    }

    /**
     * Runs the requested function to completion on the shared engine
     * @param function script function signature name_argcount
     * @param args      argument values
     * @return value of return statement
     */
    public final Value callFunction( String function, Value[] args ) {
        // Lock on the shared engine, because it holds one set of execution state that concurrent
        // callers would otherwise overwrite.
        synchronized ( sharedEngine ) {
            sharedEngine.host = host;
            sharedEngine.functions = functions;
            sharedEngine.variables = variables;
            sharedEngine.loadFunction( function );
            // The argument count comes from the name's last digit, so args may be null only for
            // names ending in 0.
            sharedEngine.pushArgs( parseArgCount( function ), args );
            copyParent = this;
            // execute returns false only when waitTicks stopped it. Clearing waitTicks makes the
            // loop continue until pc reaches the end of code.
            while ( ! sharedEngine.execute() ) {
                // a wait cannot hold up a function that runs to completion
                sharedEngine.waitTicks = 0;
            }
            copyParent = null;

            // The value left on top of the stack after the entry function ends is taken as the
            // return value, and an empty stack yields null.
            if ( sharedEngine.stackTop > 0 ) {
                sharedResult.assign( sharedEngine.stack[sharedEngine.stackTop - 1] );
            }
            else {
                sharedResult.setNull();
            }
            sharedEngine.host = null;
            sharedEngine.functions = null;
            sharedEngine.variables = null;
            return sharedResult;
        }
    }

    /**
     * Does nothing once the runner has begun executing, because pc is then non-zero. The function
     * actually runs on later ticks once started is set.
     */
    private void start( String function, Value[] args ) {
        if ( pc != 0 ) {
            return;
        }
        loadFunction( function );
        pushArgs( parseArgCount( function ), args );

        callStack.add( "Script " + scriptName );
        callStack.add( function );
        // Sentinel entry for the entry function. A return at depth zero never pops it.
        destroyQueue.add( null );

        started = true;
    }

    /**
     * Incrementing waitTicks makes an execute loop in progress stop after the current opcode.
     * tickAll skips the runner until resume clears paused.
     */
    public final void pause() {
        for ( int i = 0; i < children.size; i++ ) {
            (( ScriptRunner ) children.get( i )).pause();
        }
        paused = true;
        waitTicks++;
    }

    /**
     * Does not reset waitTicks. The extra tick added by pause is counted off by tickAll after the
     * runner resumes.
     */
    public final void resume() {
        for ( int i = 0; i < children.size; i++ ) {
            (( ScriptRunner ) children.get( i )).resume();
        }
        paused = false;
    }

    /**
     * Children are destroyed first. Each child removes itself from this list, which is what lets
     * the loop end.
     */
    public final void destroy() {
        while ( children.size > 0 ) {
            (( ScriptRunner ) children.get( 0 )).destroy();
        }
        // Only a root runner runs Destroy_0, because children share the root's functions.
        if ( parent == null ) {
            String destruct = "Destroy_0";
            if ( functions.containsKey( destruct ) ) {
                callFunction( destruct, null );
            }
        }
        else {
            parent.children.remove( this );
        }
        ownerChain.remove( this );
        alive = false;
        // Raising waitTicks stops this runner's execute loop if destroy is called from inside its
        // own script.
        waitTicks++;
        MemoryManager.free( memoryUsage );
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isAlive() {
        return alive;
    }

    /**
     * Copies the arguments onto this runner's stack, where the entry function reads them as its
     * first values.
     */
    private void pushArgs( int parameterCount, Value[] args ) {
        for ( int j = 0; j < parameterCount; j++ ) {
            stack[stackTop++].assign( args[j] );
        }
    }

    /**
     * Reads the argument count from the last character of the name: "Main_0" gives 0 and "f_3"
     * gives 3. Only one-digit counts are supported.
     */
    private static int parseArgCount( String function ) {
        return function.charAt( function.length() - 1 ) - '0';
    }

    /**
     * Fetches and runs opcodes until waitTicks becomes non-zero or pc passes the end of the
     * current code. It returns true only when the code is finished.
     */
    private boolean execute() {
        int word, op, arg;
        while ( waitTicks == 0 && pc < code.length ) {
            opCount++;
            // Each word holds a 5-bit opcode in its low bits and an 11-bit operand above it. The
            // operand is biased by 1024, so word 0x8005 decodes to op 5 with arg 0, and args range
            // from -1024 to 1023.
            word = code[pc++] & 0xffff;
            op = word & 31;
            arg = ( word >> 5 ) - 1024;
            switch ( op ) {
                case 1:
                    // push boolean constant
                    stack[stackTop].setBoolean( arg != 0 );
                    stackTop++;
                    break;

                case 2:
                    // push small int constant
                    stack[stackTop].setInt( arg );
                    stackTop++;
                    break;

                case 3:
                    // push int from pool
                    stack[stackTop].setInt( ints[arg] );
                    stackTop++;
                    break;

                case 4:
                    // push string from pool
                    stack[stackTop].setString( strings[arg] );
                    stackTop++;
                    break;

                case 5:
                    {
                        // push local value
                        Value value = locals[localBase + arg].getReferent();
                        stack[stackTop].assign( value );
                        stackTop++;
                        break;
                    }

                // Stack holds the index keys followed by their count. callIndexed consumes all of
                // them.
                case 6:
                    {
                        // push indexed value
                        Value value = callIndexed( arg );
                        stack[stackTop].assign( value );
                        stackTop++;
                        break;
                    }

                case 7:
                    {
                        // assign to local
                        stackTop--;
                        Value target = locals[localBase + arg];
                        if ( target.type == 6
                                && stack[stackTop].type != 6 ) {
                            target = target.getReferent();
                        }
                        target.assign( stack[stackTop] );
                        break;
                    }

                case 8:
                    {
                        // assign to indexed element
                        Value v = stack[stackTop - 1];
                        int depth = stack[stackTop - 2].number;
                        stackTop -= depth + 2;
                        int base = stackTop;
                        Value a;
                        if ( arg < 0 ) {
                            ObjectHashTable m = ( arg == -1 ) ? variables : globals;
                            a = getOrCreateValue( m, ( String ) stack[base].value ).getReferent();
                            // A single key names the variable itself, so the value is stored into
                            // it directly.
                            if ( depth == 1 ) {
                                a.assign( v );
                                break;
                            }
                            base++;
                            depth--;
                        }
                        else {
                            a = locals[localBase + arg].getReferent();
                        }
                        invokeChain( a, base, depth ).assign( v );
                        break;
                    }

                case 9:
                    // discard top of stack
                    stackTop--;
                    break;

                case 10:
                    // push null
                    stack[stackTop].setNull();
                    stackTop++;
                    break;

                case 11:
                    // apply operator to local
                    stackTop -= 2;
                    locals[localBase + arg].getReferent().applyOperator( stack[stackTop],
                                    stack[stackTop + 1].number );
                    break;

                case 12:
                    {
                        // apply operator to indexed element
                        int argCount = stack[stackTop - 1].getInt();

                        Value v = stack[stackTop - 2];
                        int argOffset = stack[stackTop - 3].getInt();
                        stackTop -= argOffset + 3;
                        int base = stackTop;

                        Value a;
                        if ( arg < 0 ) {
                            ObjectHashTable m = ( arg == -1 ) ? variables : globals;
                            a = getOrCreateValue( m, stack[base].getString() ).getReferent();
                            if ( argOffset == 1 ) {
                                a.applyOperator( v, argCount );
                                break;
                            }
                            base++;
                            argOffset--;
                        }
                        else {
                            a = locals[localBase + arg].getReferent();
                        }
                        invokeChain( a, base, argOffset ).applyOperator( v, argCount );
                        break;
                    }

                case 13:
                    {
                        // call function
                        stackTop--;
                        // The popped number is how far the local window moves forward for the
                        // callee.
                        int argOffset = stack[stackTop].getInt();
                        String function = strings[arg];
                        int argCount = parseArgCount( function );
                        // Some names carry the real callee name as their first argument.
                        // mangleName rewrites the call to that name, and the argument count drops
                        // by one.
                        String name = mangleName( function, argCount );
                        if ( name != null ) {
                            function = name;
                            argCount--;
                        }
                        callStack.push( function );
                        // A null result means no script function matched. resolveFunction has then
                        // run a built-in or host call and already pushed its result, so no frame
                        // is pushed.
                        Function f = resolveFunction( function, argCount );
                        if ( f == null ) {
                            callStack.pop();
                            break;
                        }
                        try {
                            Frame frame = frames[frameDepth];
                            frame.owner = currentFunction;
                            frame.pc = pc;
                            frame.localBase = localBase;
                            // The callee's arguments stay on the stack. stackBase records where
                            // they begin so that the return can collapse the stack back to that
                            // point.
                            frame.stackBase = stackTop - argCount;
                            frameDepth++;
                        } catch ( IndexOutOfBoundsException ex ) {
                            throw new ScriptException( 3, "Function stack overflow" );
                        }
                        currentFunction = f;
                        localBase += argOffset;
                        strings = currentFunction.strings;
                        ints = currentFunction.ints;
                        code = currentFunction.code;
                        pc = 0;
                        destroyQueue.push( null );
                        break;
                    }

                case 14:
                    {
                        // return from function
                        if ( frameDepth <= 0 ) {
                            pc = code.length;
                            break;
                        }
                        callStack.pop();

                        Frame frame = frames[--frameDepth];
                        currentFunction = frame.owner;
                        localBase = frame.localBase;
                        pc = frame.pc;
                        // The callee's return value is moved down to where its arguments began.
                        // For example, with stackBase 4 and stackTop 9, stack[8] is copied to
                        // stack[4] and stackTop becomes 5.
                        int desiredTop = frame.stackBase + 1;
                        if ( stackTop != desiredTop ) {
                            stack[desiredTop - 1].assign( stack[stackTop - 1] );
                        }
                        stackTop = desiredTop;
                        strings = currentFunction.strings;
                        ints = currentFunction.ints;
                        code = currentFunction.code;
                        ScriptRunner child;
                        // Destroys the children spawned for this call's scope, stopping at the
                        // null sentinel that was pushed when the call began.
                        while ( ( child = ( ScriptRunner ) destroyQueue.pop() ) != null ) {
                            child.destroy();
                        }
                        break;
                    }

                case 15:
                    {
                        // pop and jump if false
                        stackTop--;
                        Value condition = stack[stackTop];
                        if ( ! condition.isTruthy() ) {
                            // Jump targets use the unbiased operand, so they range from 0 to 2047.
                            pc = word >> 5;
                        }
                        break;
                    }

                case 16:
                    // jump
                    pc = word >> 5;
                    break;

                case 17:
                    // jump and pop both if equal, else pop one
                    if ( stack[stackTop - 1].equals( stack[stackTop - 2] ) ) {
                        stackTop -= 2;
                        pc = word >> 5;
                    }
                    else {
                        stackTop--;
                    }
                    break;

                case 18:
                    {
                        // unary operator
                        Value operand = stack[stackTop - 1];
                        // Operator 10 flips a type 1 value between 0 and 1 and turns a type 0
                        // value into type 1 with value 1. Operator 15 negates a type 2 value.
                        // Anything else throws.
                        if ( arg == 10 && operand.type == 1 ) {
                            operand.number = ( operand.number == 0 ) ? 1 : 0;
                        }
                        else if ( arg == 10 && operand.type == 0 ) {
                            operand.type = 1;
                            operand.number = 1;
                        }
                        else if ( arg == 15 && operand.type == 2 ) {
                            operand.number = -operand.number;
                        }
                        else {
                            throw new ScriptException( 3,
                                    "Invalid operation " + Value.operatorSymbol( arg ) );
                        }
                        break;
                    }

                case 19:
                    // binary operator
                    stackTop--;
                    stack[stackTop - 1].applyOperator( stack[stackTop],
                                    arg );
                    break;

                case 20:
                    // push reference to local
                    stack[stackTop].setReference( locals[localBase + arg] );
                    stackTop++;
                    break;

                case 21:
                    {
                        // push reference to indexed element
                        Value value = callIndexed( arg );
                        stack[stackTop].setReference( value );
                        stackTop++;
                        break;
                    }

                case 22:
                    // pop into local slot
                    stackTop--;
                    locals[localBase + arg].assign( stack[stackTop] );
                    break;

                case 23:
                    {
                        // append popped value to local array
                        Value local = locals[localBase + arg];
                        ObjectList list = local.getArray();
                        if ( list == null ) {
                            list = new ObjectList();
                            local.setArray( list );
                        }
                        list.add( new Value( stack[--stackTop] ) );
                        break;
                    }

                case 24:
                    {
                        // jump if true, keep value
                        Value condition = stack[stackTop - 1];
                        if ( condition.isTruthy() ) {
                            pc = word >> 5;
                        }
                        break;
                    }

                case 25:
                    {
                        // jump if false, keep value
                        Value condition = stack[stackTop - 1];
                        if ( ! condition.isTruthy() ) {
                            pc = word >> 5;
                        }
                        break;
                    }

                default:
                    throw new ScriptException( 2, "Invalid command " + op );
            }
        }
        if ( pc >= code.length ) {
            return true;
        }
        return false;
    }

    /**
     * Resolves an indexed target and returns the Value it reaches. For a negative index the first
     * key is a name looked up in the instance variables (-1) or in globals. Missing variables and
     * elements are created along the way.
     */
    private Value callIndexed( int index ) {
        int argOffset = stack[stackTop - 1].number;
        stackTop -= argOffset + 1;
        int base = stackTop;
        Value a;
        if ( index < 0 ) {
            ObjectHashTable m = ( index == -1 ) ? variables : globals;
            a = getOrCreateValue( m, ( String ) stack[base].value ).getReferent();
            if ( argOffset == 1 ) {
                return a;
            }
            base++;
            argOffset--;
        }
        else {
            a = locals[localBase + index].getReferent();
        }

        return invokeChain( a, base, argOffset );
    }

    /**
     * Follows one key per step, starting from base slot depth. For example, keys "a" and 2 resolve
     * to element "a" of the array and then element 2 of that. A missing element is created with
     * setElement and then read again.
     */
    private Value invokeChain( Value argValue, int depth, int argOffset ) {
        for ( int j = 0; j < argOffset; j++ ) {
            Value argIndex = stack[depth + j];
            Value next = argValue.getElement( argIndex, bindings );
            if ( next == null ) {
                // A string key is turned into an integer index through the MemberTable whose
                // position the array's number field holds.
                if ( argIndex.type == 3 ) {
                    // string key: resolve through the array's binding
                    MemberTable binding = ( MemberTable ) bindings.get( argValue.number );
                    result.setInt( binding.indexOf( ( String ) argIndex.value ) );
                    argValue.setElement( result, null );
                }
                else {
                    argValue.setElement( argIndex, null );
                }
                next = argValue.getElement( argIndex, bindings );
            }
            argValue = next;
        }
        return argValue.getReferent();
    }

    /**
     * Applies only to names whose hash lies in a fixed range. The first argument names the real
     * function, and the remaining arguments are shifted down one slot. For example, with name, a,
     * b on the stack and argCount 3, it returns name_2 and leaves a, b.
     */
    private String mangleName( String function, int argCount ) {
        int hash = function.hashCode();
        if ( hash < -1442983381 || hash > -1442983373 ) {
            return null;
        }
        Value first = stack[stackTop - argCount];
        String functionName = ( String ) first.value;
        nameBuilder.append( functionName ).append( '_' ).append( argCount - 1 );
        String name = nameBuilder.toString();
        nameBuilder.setLength( 0 );
        for ( int j = argCount; j > 0; j-- ) {
            stack[stackTop - j].assign( stack[stackTop - j + 1] );
        }
        stackTop--;
        return name;
    }

    private Function resolveFunction( String functionName, int argCount ) {
        Function f;
        if ( ( f = ( Function ) functions.get( functionName ) ) != null ) {
            return f;
        }
        // The shared engine uses its own buffers, so a synchronous call made from inside a
        // built-in does not overwrite another runner's arguments.
        Value[] args = ( this == sharedEngine ) ? sharedArgs : argBuffers;
        // Script functions keep their arguments on the stack. For built-ins and host calls the
        // arguments are popped into buffers before dispatch.
        stackTop -= argCount;
        for ( int j = 0; j < argCount; j++ ) {
            args[j].assign( stack[stackTop + j] );
        }
        Value out = null;
        switch ( functionName.hashCode() ) {
            case -2113664436:
                {
                    // first element of an array
                    Value obj = args[0].getReferent();
                    Value head = ( obj.type == 5 ) ? (( ObjectList ) obj.value).size > 0 ?
                                    ( Value ) ( ( ObjectList ) obj.value ).get( 0 ) : null : null;
                    result.assign( head );
                    out = result;
                    break;
                }

            case -2060038241:
                // Only a child runner removes itself from the shared owner chain here.
                if ( parent != null ) {
                    ownerChain.remove( this );
                }
                break;

            case -1704881250:
                {
                    Value obj = args[0].getReferent();
                    result.assign( ( obj.type == 5 )
                                    ? (( Value ) ( ( ObjectList ) obj.value ).peek()) : null );
                    out = result;
                    break;
                }

            case -907012468:
                // Looks at the last element of the array without removing it.
                result.assign( args[0].getReferent().getTop() );
                out = result;
                break;

            // These nine consecutive hash values all go to spawnChild, which reads the argument
            // count from the last digit of the name.
            case -906673664:
            case -906673663:
            case -906673662:
            case -906673661:
            case -906673660:
            case -906673659:
            case -906673658:
            case -906673657:
            case -906673656:
                result.setObject( spawnChild( functionName, args ) );
                out = result;
                break;

            case -791767488:
            case -791767487:
            case -791767486:
            case -791767485:
            case -791767484:
            case -791767483:
            case -791767482:
            case -791767481:
            case -791767480:
                {
                    // child is destroyed when the calling function returns
                    ScriptRunner child = spawnChild( functionName, args );
                    destroyQueue.push( child );
                    result.setObject( child );
                    out = result;
                    break;
                }

            case -771474776:
                // Resumes every other registered runner that has the same host. The pause case
                // below does the same with pause.
                for ( int i = 0; i < instances.size(); i++ ) {
                    ScriptRunner other = ( ScriptRunner ) instances.get( i );
                    if ( other.host == host && other != this ) {
                        other.resume();
                    }
                }
                break;

            case -771474775:
                (( ScriptRunner ) args[0].getObject()).resume();
                break;

            case -615940233:
                for ( int i = 0; i < instances.size(); i++ ) {
                    ScriptRunner other = ( ScriptRunner ) instances.get( i );
                    if ( other.host == host && other != this ) {
                        other.pause();
                    }
                }
                break;

            case -615940232:
                (( ScriptRunner ) args[0].getObject()).pause();
                break;

            case -611829181:
                result.setString( args[0].typeName() );
                out = result;
                break;

            case -526561474:
                // Converts to a string: non-string values go through getInt.
                if ( args[0].getType() != 3 ) {
                    result.setString( String.valueOf( args[0].getInt() ) );
                }
                else {
                    result.setString( args[0].getString() );
                }
                out = result;
                break;

            case -448178345:
                {
                    Value array = args[0].getReferent();
                    Value index = args[1];
                    result.assign( ( array.type == 5 )
                                    ? (( Value ) ( ( ObjectList ) array.value ).removeAt( index.number )) : null );
                    out = result;
                    break;
                }

            // Inserts at the front. A value that is not an array is first turned into an empty
            // array with no binding (-1).
            case -335570487:
                {
                    Value array = args[0].getReferent();
                    if ( array.type != 5 ) {
                        array.type = 5;
                        array.number = -1;
                        array.value = new ObjectList();
                    }
                    (( ObjectList ) array.value).insert( 0, new Value( args[1] ) );
                    result.assign( args[1] );
                    out = result;
                    break;
                }

            // Moves this runner to the top of the owner chain, which is the entry isRunningUnder
            // checks.
            case -240364744:
                if ( this != ownerChain.peek() ) {
                    ownerChain.remove( this );
                    ownerChain.push( this );
                }
                break;

            case -232486942:
                result.setString( debug() );
                out = result;
                break;

            case 86957174:
                if ( args[0].getType() != 2 ) {
                    // Non-integer values are parsed as strings, so text that is not numeric makes
                    // Integer.parseInt throw NumberFormatException.
                    result.setInt( Integer.parseInt( args[0].getString() ) );
                }
                else {
                    result.setInt( args[0].getInt() );
                }
                out = result;
                break;

            case 168237322:
                // Stores sizes for the next child only. The copy constructor uses them once and
                // then resets them.
                initFrames = Math.max( args[0].getInt(), 6 );
                initTemps = Math.max( args[1].getInt(), 12 );
                initVars = Math.max( args[2].getInt(), 24 );
                break;

            case 205528677:
                {
                    String module = args[0].getString();
                    // Loads the module without replacing persistent functions. If a global named
                    // after the module holds a string, that second module is then loaded with
                    // override.
                    loadModule( module, false );
                    Value value = getGlobal( module );
                    if ( value != null && value.getString() != null ) {
                        loadModule( value.getString(), true );
                    }
                    break;
                }

            case 464674174:
                if ( (args[0].getObject()) instanceof ScriptRunner ) {
                    (( ScriptRunner ) args[0].getObject()).destroy();
                }
                break;

            case 557520195:
                // Adds a binding only when its name is not already registered.
                if ( bindings.indexOf( args[0].getString() ) == -1 ) {
                    bindings.add( new MemberTable( args[0].getString(), args[1].getString() ) );
                }
                break;

            case 606431309:
                {
                    Value array = args[0].getReferent();
                    Value index = args[1];
                    Value value = args[2];
                    if ( array.type != 5 ) {
                        array.type = 5;
                        array.number = -1;
                        array.value = new ObjectList();
                    }
                    (( ObjectList ) array.value).insert( index.number, new Value( value ) );
                    result.assign( value );
                    out = result;
                    break;
                }

            case 1145431326:
                {
                    // remove first element of an array
                    Value array = args[0].getReferent();
                    Value head = ( array.type == 5 ) ? (( ObjectList ) array.value).size > 0 ?
                                    ( Value ) ( ( ObjectList ) array.value ).removeAt( 0 ) : null : null;
                    result.assign( head );
                    out = result;
                    break;
                }

            case 1252859529:
                // Setting waitTicks during execute makes the loop stop after this call. The runner
                // then resumes on a later tick, after tickAll has counted the value down to zero.
                waitTicks = 1;
                break;

            case 1252859530:
                waitTicks = args[0].getInt();
                break;

            case 1256577949:
                if ( args[0].getInt() != -1 ) {
                    // Returns the name of the binding whose index is given, or "none" for -1.
                    result.setString( (( MemberTable ) bindings.get( args[0].getInt() )).name );
                }
                else {
                    result.setString( "none" );
                }
                out = result;
                break;

            case 1261970595:
                {
                    Value array = args[0].getReferent();
                    Value value = args[1];
                    if ( array.type != 5 ) {
                        array.type = 5;
                        array.number = -1;
                        array.value = new ObjectList();
                    }
                    (( ObjectList ) array.value).push( new Value( value ) );
                    result.assign( args[1] );
                    out = result;
                    break;
                }

            case 1264181185:
                // Reports whether a script function with the given full name is loaded.
                result.setBoolean( functions.get( args[0].getString() ) != null );
                out = result;
                break;

            case 1346376399:
                {
                    Value array = args[0].getReferent();
                    if ( array.type == 5 ) {
                        (( ObjectList ) array.value).clear();
                    }
                    break;
                }

            case 1541639476:
                // wait for the given number of milliseconds, in frames
                waitTicks = ( Globals.getInt( "PerSecondFrame" ) * args[0].getInt() + 500 ) / 1000;
                break;

            case 1600144837:
                {
                    // attach a binding to an array
                    Value array = args[0].getReferent();
                    String name = args[1].getString();
                    int binding = bindings.indexOf( name );
                    if ( array.type != 5 ) {
                        array.type = 5;
                        array.value = new ObjectList();
                    }
                    // Stores the binding index in the array. An unknown name stores -1, which
                    // means no binding.
                    array.number = binding;
                    break;
                }

            case 2001045816:
                {
                    // Returns the length of a string, the size of an array, or 0 for any other
                    // value.
                    int modeSize;
                    Value object = args[0];
                    switch ( object.type ) {
                        case 3:
                            modeSize = (( String ) object.value).length();
                            break;
                        case 5:
                            modeSize = (( ObjectList ) object.value).size();
                            break;
                        default:
                            modeSize = 0;
                            break;
                    }
                    result.setInt( modeSize );
                    out = result;
                    break;
                }

            case 2004637079:
                {
                    // unload functions of a module
                    String file = args[0].getString();
                    PackedResource script = ( PackedResource ) templateCache.find( file );
                    if ( script != null ) {
                        // Collects the matching names first and removes them afterwards, so the
                        // table is not changed while its entries are being enumerated.
                        Enumeration enumeration = functions.enumerateEntries();
                        ObjectList removeFunctions = new ObjectList();
                        while ( enumeration.hasMoreElements() ) {
                            Function funct = ( Function ) enumeration.nextElement();
                            if ( funct.module == null || ! funct.module.equals( file ) ) {
                                continue;
                            }
                            removeFunctions.add( funct.function );
                        }
                        for ( int i = 0; i < removeFunctions.size(); i++ ) {
                            // Frees the 44 bytes that were charged for each function when it was
                            // loaded.
                            memoryUsage -= 44;
                            MemoryManager.free( 44 );
                            functions.remove( removeFunctions.get( i ) );
                        }
                        System.gc();
                    }
                    break;
                }

            default:
                // Names not matched above go to the host. Without a host, out stays null.
                if ( host != null ) {
                    out = host.callFunction( this, functionName, args );
                }
                break;
        }
        // The result is pushed in the place of the popped arguments. Returning null tells the call
        // opcode that the call is complete.
        stack[stackTop].assign( out );
        stackTop++;
        return null;
    }

    /**
     * Adds or replaces functions from a module in the shared function table. Without override,
     * persistent functions are kept. A replaced function keeps its original module name and
     * persistence, while new ones get this module and are not persistent.
     */
    public final void loadModule( String module, boolean override ) {
        PackedResource script = ( PackedResource ) templateCache.find( module );
        if ( script == null ) {
            script = PackedResource.load( module );
            templateCache.add( script );
        }

        for ( int i = 0; i < script.strings.length; i++ ) {
            Function function = ( Function ) functions.get( script.strings[i] );

            if ( function != null && function.persistent && ! override ) {
                continue;
            }
            // Only functions new to the table are charged the 44 bytes, so replacing one does not
            // count it twice.
            if ( function == null ) {
                memoryUsage += 44;
                MemoryManager.allocate( 44 );
            }
            String file = ( function == null ) ? module : function.module;
            boolean persistent = ( function == null ) ? false : function.persistent;
            String functionName = script.strings[i];
            Function f = new Function( this, file, functionName,
                            script.stringLists[i], script.intArrays[i], script.shortArrays[i], persistent );
            functions.put( functionName, f );
        }
        System.gc();
    }

    private ScriptRunner spawnChild( String function, Value[] args ) {
        // Inside a synchronous call, the runner that made the call becomes the parent, not the
        // shared engine.
        ScriptRunner copyParent = this;
        if ( copyParent == sharedEngine ) {
            copyParent = ScriptRunner.copyParent;
        }
        ScriptRunner child = new ScriptRunner( copyParent );
        // The first argument is the target function's name. For example, name Foo with args Foo,
        // a, b gives Foo_2 with args a, b.
        int argCount = parseArgCount( function ) - 1;
        nameBuilder.append( ( String ) args[0].value ).append( '_' ).append( argCount );
        function = nameBuilder.toString();
        nameBuilder.setLength( 0 );
        for ( int j = 0; j < argCount; j++ ) {
            args[j].assign( args[j + 1] );
        }
        copyParent.children.add( child );
        instances.add( child );
        // The child is started here but only runs when tickAll reaches it in instances.
        child.start( function, args );
        return child;
    }

    /**
     * Retrieves collection sizes of root state
     * @return int array of frames, temps, vars
     */
    public final int[] getSizes() {
        // Walks up to the root runner, so a child reports its root's sizes and not its own.
        ScriptRunner state = this;
        while ( state.parent != null ) {
            state = state.parent;
        }
        return new int[] {
            state.frames.length,
            state.stack.length,
            state.locals.length
        };
    }

    /**
     * Returns the counts of instances, globals and instance variables, separated by commas, for
     * example "3,10,5".
     */
    private String debug() {
        nameBuilder.setLength( 0 );
        nameBuilder.append( instances.size ).append( ',' );
        nameBuilder.append( globals.size ).append( ',' );
        nameBuilder.append( variables.size );
        String state = nameBuilder.toString();
        nameBuilder.setLength( 0 );
        return state;
    }

    /**
     * Creates a missing entry as a new empty Value, so reading an unknown variable adds it to the
     * map.
     */
    private static Value getOrCreateValue( ObjectHashTable m, String key ) {
        Value value = ( Value ) m.get( key );
        if ( value == null ) {
            value = new Value();
            m.put( key, value );
        }
        return value;
    }

    /**
     * Advances every registered runner once. It returns true when no runners are left.
     */
    public static boolean tickAll() {
        boolean garbageCollect = false;
        int j;
        ScriptRunner runner;
        opCount = 0;
        for ( j = 0; j < instances.size; j++ ) {
            runner = (( ScriptRunner ) instances.get( j ));
            if ( ! runner.alive ) {
                // Stepping j back keeps the next runner from being skipped after a removal.
                instances.removeAt( j-- );
                garbageCollect = true;
            }
            else if ( runner.started && ! runner.paused ) {
                currentRunner = runner;
                // A runner whose code has finished is destroyed here and removed from instances on
                // the next tick.
                if ( runner.execute() ) {
                    runner.destroy();
                }
                // Counts down one tick of a wait or pause. The runner runs again once the count
                // reaches zero.
                if ( runner.waitTicks > 0 ) {
                    runner.waitTicks--;
                }
            }
        }
        if ( garbageCollect ) {
            System.gc();
        }

        return instances.size == 0;
    }

    public static ObjectList getCallStack() {
        return currentRunner.callStack;
    }

    public static int getOpCount() {
        return opCount;
    }

    public static boolean hasFunction( String file ) {
        for ( int i = 0; i < instances.size; i++ ) {
            ScriptRunner runner = ( ScriptRunner ) instances.get( i );
            Enumeration functions = runner.functions.enumerateEntries();
            while ( functions.hasMoreElements() ) {
                Function function = ( Function ) functions.nextElement();
                // Reports whether any registered runner still holds a function from this module.
                if ( function.module.equals( file ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setGlobal( String name, Value value ) {
        // An existing entry is updated in place, so code that already holds that Value sees the
        // new content.
        Value val = ( Value ) globals.get( name );
        if ( val == null ) {
            globals.put( name, new Value( value ) );
        }
        else {
            val.assign( value );
        }
    }

    public static Value getGlobal( String name ) {
        return (Value) globals.get( name );
    }

    public static void removeGlobal( String name ) {
        globals.remove( name );
    }

    /**
     * Returns true when this runner is the top of the owner chain. A runner not in the chain also
     * returns true when one of its ancestors is the top.
     */
    public final boolean isRunningUnder() {
        if ( ownerChain.indexOf( this ) == -1 ) {
            ScriptRunner p = parent;
            while ( p != null ) {
                if ( p == ownerChain.peek() ) {
                    return true;
                }
                p = p.parent;
            }
        }
        else if ( this == ownerChain.peek() ) {
            return true;
        }
        return false;
    }

    /**
     * Equality is identity, so list lookups such as indexOf and remove match only this exact
     * runner.
     */
    public final boolean equals( Object runner ) {
        return this == runner;
    }

}
