package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bridge from scripts to the game: holds at most one page and answers script calls by function
 * name.
 */
public class ScriptEngine {
    
    // The current active page
    protected ScriptRunner page;
    
    // The link to the canvas
    protected GameCanvas canvas;
    
    // A temporary value to hold return values
    protected Value value = new Value();

    // Create a new script engine
    public ScriptEngine(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Get the name of the default language
    public String getName() {
        return "Script";
    }

    // Display a script over the game
    public final void openPage(String script, int frameCount, int stackSize, int localCount) {
        // Kill the current page if it is open somehow
        if (page != null && page.isAlive()) {
            // The old page is destroyed before the replacement is created, so two pages never run
            // at once.
            page.destroy();
        }

        // Create a new page with the desired size
        page = ScriptRunner.create(this, frameCount, stackSize, localCount, false);
        // The script is loaded into the page just created and assigned.
        page.loadScript(script);
    }

    // Change the code that is running in the current page
    public final void loadPageModule(String module) {
        if (page != null) {
            // Does nothing when no page has been opened.
            page.loadModule(module, false);
        }
    }

    // Pause the current page if it is not paused yet
    public final void pausePage() {
        if (page != null && !page.isPaused()) {
            page.pause();
        }
    }
    
    // Resume the current page if it is paused
    public final void resumePage() {
        if (page != null && page.isPaused()) {
            page.resume();
        }
    }
    
    // Close the current page
    public final void closePage() {
        if (page != null && page.isAlive()) {
            page.destroy();
        }
    }

    // Open or close the scene's page (called by the game)
    public void setActive(boolean active) {
        
    }

    // Interface functions, dispatched on the hash of the function name
    public Value callFunction(ScriptRunner obj, String method, Value[] args) {
        // Dispatches on String.hashCode of the name, so a new function needs its name's hash as a
        // case label, and two names with equal hashes cannot both be served. Argument counts are
        // not checked: too few throw ArrayIndexOutOfBoundsException. Cases returning null give the
        // script no result; the rest return the shared value, which the next call overwrites.
        switch (method.hashCode()) {
            case -2110871157: {
                DrawCommands.setQueueEnabled(args[0].getInt(), args[1].isBoolTrue());
                return null;
            }
            case -2065682373: {
                ItemTable.load(args[0].getInt(), args[1].getString());
                return null;
            }
            case -2061096091: {
                // Take a substring
                value.setString(args[0].getString().substring(args[1].getInt(), args[2].getInt()));
                return value;
            }
            case -2055247305: {
                // Seed the global random
                Utils.seedDefaultRandom(args[0].getInt());
                return null;
            }
            case -2055247304: {
                // Seed the given random
                Utils.seedRandom(args[0].getInt(), args[1].getInt());
                return null;
            }
            case -2050879850: {
                // Gets the current rendering queue
                value.setInt(DrawCommands.getCurrentQueue());
                return value;
            }
            case -2008248523: {
                TextBlock block = (TextBlock) args[0].getObject();
                block.startMovie(args[1].getInt(), args[2].getInt());
                return null;
            }
            case -2001811379: {
                // Split a string on a certain delimiter
                String[] divs = Utils.split(args[0].getString(), args[1].getString());
                // A fresh list per call, so a returned array is not changed by later splits.
                ObjectList items = new ObjectList(divs.length + 1);
                for (int iter = 0; iter < divs.length; iter++) {
                    items.add(new Value(divs[iter]));
                }
                value.setArray(items);
                return value;
            }
            case -1966667477: {
                // Get a random integer using the global id
                value.setInt(Utils.randomIntDefault(args[0].getInt()));
                return value;
            }
            case -1966667476: {
                // Get a random integer using a certain id
                value.setInt(Utils.randomInt(args[0].getInt(), args[1].getInt()));
                return value;
            }
            case -1934672952: {
                ((TouchButton) args[0].getObject()).render();
                return null;
            }
            case -1921341406: {
                canvas.unloadAllScenes(false);
                return null;
            }
            case -1905666138: {
                // The one-argument form passes -1 where the two-argument form passes args[1].
                SoundPlayer.playMusic(args[0].getString(), -1);
                return null;
            }
            case -1905666137: {
                SoundPlayer.playMusic(args[0].getString(), args[1].getInt());
                return null;
            }
            case -1819965287: {
                // Get the key that was last pressed by the player
                if (obj.isRunningUnder()) {
                    // setResult turns a null key name into a script null.
                    setResult(KeyMapping.keyNames[KeyMapping.getPressedKey()]);
                }
                else {
                    value.setNull();
                }
                return value;
            }
            case -1819965286: {
                // Test if a key is currently being held
                if (obj.isRunningUnder()) {
                    value.setBoolean(KeyMapping.isHeld(KeyMapping.findKeyByName(args[0].getString())));
                }
                else {
                    value.setBoolean(false);
                }
                return value;
            }
            case -1819965284: {
                // Test if a key is repeating
                if (obj.isRunningUnder()) {
                    value.setBoolean(KeyMapping.isRepeating(KeyMapping.findKeyByName(args[0].getString()), args[1].getInt(), args[2].getInt()));
                }
                else {
                    value.setBoolean(false);
                }
                return value;
            }
            case -1700757821: {
                // Clear the parameters used for drawing objects
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                anim.clearParams();
                return null;
            }
            case -1700757819: {
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                anim.addParam(args[1].getString(), args[2].getString());
                return null;
            }
            case -1545521604: {
                // Advance the animation
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                value.setBoolean(anim.update());
                return value;
            }
            case -1531722680: {
                // Convert a string or an integer to fixed point
                if (args[0].getType() == 3) {
                    value.setInt(FixedMath.parseFixed(args[0].getString()));
                }
                else {
                    value.setInt(FixedMath.toFixed(args[0].getInt()));
                }
                return value;
            }
            case -1493124240: {
                value.setObject(new AnimPlayer(args[0].getString(), args[1].isBoolTrue()));
                return value;
            }
            case -1320569657: {
                // Delete a record from the table
                SaveStore.remove(args[0].getString());
                return null;
            }
            case -1315400471: {
                // Test whether a resource is available
                value.setBoolean(Utils.resourceExists(args[0].getString()));
                return value;
            }
            // These three functions always return 0.
            case -1233137423: {
                value.setInt(0);
                return value;
            }
            case -1233136462: {
                value.setInt(0);
                return value;
            }
            case -1233135501: {
                value.setInt(0);
                return value;
            }
            case -1223786435: {
                String val = loadString(args[0].getString());
                // A missing property becomes a script null rather than a string.
                if (val != null) {
                    value.setString(val);
                }
                else {
                    value.setNull();
                }
                return value;
            }
            case -1220648455: {
                // Enable or disable all user input
                KeyMapping.setEnabled(args[0].isBoolTrue());
                TouchState.setEnabled(args[0].isBoolTrue());
                return null;
            }
            case -1175111130: {
                value.setInt(FixedMath.roundFixed(args[0].getInt()));
                return value;
            }
            case -1163155950: {
                // Restart the current scene
                GameCanvas.nextFrameTick();
                DrawCommands.reset();
                canvas.restart();
                return null;
            }
            case -1149837685: {
                // The argument is an index into Globals.values, 0 to 63, not a colour.
                DrawCommands.clearScreen(Globals.values[args[0].getInt()]);
                return null;
            }
            case -1144064034: {
                value.setBoolean(obj.isRunningUnder());
                return value;
            }
            case -1143648826: {
                // Fill an arc
                DrawCommands.fillArc(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
                return null;
            }
            case -1135134037: {
                // Create a text block
                TextBlock block = new TextBlock();
                block.layout(args[0].getString(), args[1].getString(), args[2].getInt(), args[3].getInt());
                value.setObject(block);
                return value;
            }
            case -1045834073: {
                // Enable or disable a key and its paired key
                int key = KeyMapping.findKeyByName(args[0].getString());
                boolean enabled = args[1].isBoolTrue();
                // A key of 0 means the name matched nothing, so nothing is queued; an action of 0
                // means the key has no paired code.
                if (key != 0) {
                    KeyMapping.queueKeyEvent(key, enabled);
                    int action = KeyMapping.actionForKeyCode(key);
                    if (action != 0)
                        KeyMapping.queueKeyEvent(action, enabled);
                }
                return null;
            }
            case -1042738811: {
                // Clear the clipping
                DrawCommands.setClip(0, 0, Globals.getInt("ScreenW"), Globals.getInt("ScreenH"));
                return null;
            }
            case -903520643: {
                // Set an animations frame
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                anim.setFrameIndex(args[1].getInt());
                return null;
            }
            case -863633313: {
                value.setBoolean(SaveStore.save());
                return value;
            }
            case -804281613: {
                // Get the time that has passed since the beginning of the game
                value.setInt(Utils.elapsedMillis());
                return value;
            }
            case -764115704: {
                ((TouchButton) args[0].getObject()).setActive(args[1].isBoolTrue());
                return null;
            }
            case -691396262: {
                value.setInt(FixedMath.fixedDiv(args[0].getInt(), args[1].getInt()));
                return value;
            }
            case -682736691: {
                value.setInt(FixedMath.fixedMul(args[0].getInt(), args[1].getInt()));
                return value;
            }
            case -618663940: {
                // Fill a rectangle
                DrawCommands.fillRect(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            }
            case -522374690: {
                // Get the measured width of all the drawn text
                TextBlock block = (TextBlock) args[0].getObject();
                value.setInt(block.getMeasuredWidth());
                return value;
            }
            case -498610017: {
                // Return the last gesture
                if (obj.isRunningUnder()) {
                    value.setInt(TouchState.getGesture());
                }
                else {
                    value.setInt(0);
                }
                return value;
            }
            case -455417496: {
                // Split a string and join the parts with another delimiter
                value.setString(Utils.join(args[0].getString(), args[1].getString(), args[2].getString()));
                return value;
            }
            case -410738487: {
                DrawCommands.endBuffer();
                return null;
            }
            case -371755117: {
                // Set the color using an array index
                DrawCommands.setColor(Globals.values[args[0].getInt()]);
                return null;
            }
            case -371755115: {
                // Set the color given its components
                DrawCommands.setColor(packRgb(args[0].getInt(), args[1].getInt(), args[2].getInt()));
                return null;
            }
            case -299064051: {
                // Draw a line
                DrawCommands.drawLine(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            }
            case -237833651: {
                value.setInt(((TouchButton) args[0].getObject()).update());
                return value;
            }
            case -236512321: {
                TextBlock block = (TextBlock) args[0].getObject();
                value.setBoolean(block.isMovieRunning());
                return value;
            }
            case -210896415: {
                // Quit the safe way
                canvas.stopRunning();
                return null;
            }
            case -185436285: {
                // Create a binding for one key name or a list of key names
                int[] keys = null;
                // Type 3 is one key name and type 5 a list of names; any other type leaves keys
                // null.
                if (args[1].getType() == 3) {
                    keys = new int[]{KeyMapping.findKeyByName(args[1].getString())};
                }
                if (args[1].getType() == 5) {
                    ObjectList names = args[1].getArray();
                    keys = new int[names.size()];
                    for (int iter = 0; iter < names.size(); iter++) {
                        keys[iter] = KeyMapping.findKeyByName(((Value) names.get(iter)).getString());
                    }
                }
                value.setObject(new TouchButton(args[0].isBoolTrue(), keys, args[2].getString(), args[3].getInt()));
                return value;
            }
            case -175776350: {
                DrawCommands.endTextBatch();
                return null;
            }
            case -136516174: {
                // Return an image object
                value.setObject(new ImageHolder(args[0].getString(), args[1].isBoolTrue()));
                return value;
            }
            case -131296515: {
                // Draw a rectangle
                DrawCommands.drawRect(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            }
            case -73412599: {
                // Render a text block
                TextBlock block = (TextBlock) args[0].getObject();
                DrawCommands.drawScrollingText(block, args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt());
                return null;
            }
            case -61787980: {
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                // renderQueue and sharedParams are shared buffers, cleared and refilled here. The
                // returned array is that shared list, so the next part, bounds or button-bounds
                // query replaces its contents.
                IntStack stack = Animation.renderQueue;
                ObjectList list = Animation.sharedParams;
                stack.clear();
                list.clear();
                anim.getAnimation().drawParts(stack, anim.sequence, anim.frameIndex);
                // Each entry takes a slot from the 64-slot ring in Utils, so the list's Values
                // hold only until the ring wraps.
                Utils.pushAllValues(stack, list);
                value.setArray(list);
                return value;
            }
            // Custom commands: missing arguments are filled with zero
            case -44017977:
                // Deliberate fall-through: each case zeroes every argument from its own index up
                // to args[8]. So -44017975 clears args[3] to args[8], and -44017969 clears none.
                // args must hold nine Values even when fewer were passed.
                args[1].setInt(0);
            case -44017976:
                args[2].setInt(0);
            case -44017975:
                args[3].setInt(0);
            case -44017974:
                args[4].setInt(0);
            case -44017973:
                args[5].setInt(0);
            case -44017972:
                args[6].setInt(0);
            case -44017971:
                args[7].setInt(0);
            case -44017970:
                args[8].setInt(0);
                // Breaks to the custom command call after the switch instead of returning.
                break;
            case -44017969:
                break;
            case 118998693: {
                // Draw an arc
                DrawCommands.drawArc(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
                return null;
            }
            case 119550670: {
                // Set the master volume
                SoundPlayer.setMasterVolume(args[0].getInt());
                return null;
            }
            case 123695623: {
                // Clip to a rectangle
                DrawCommands.setClip(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            }
            case 142479327: {
                // Set a value that is saved in the game
                SaveStore.put(args[0].getString(), args[1]);
                return null;
            }
            case 153060575: {
                // Test whether a record exists
                value.setBoolean(SaveStore.exists(args[0].getString()));
                return value;
            }
            case 208130497: {
                // Get the master volume
                value.setInt(SoundPlayer.getMasterVolume());
                return value;
            }
            case 275521197: {
                // Handle a touch move event
                TouchState.onPointerDrag(args[0].getInt(), args[1].getInt());
                return null;
            }
            case 275521198: {
                // Handle a touch event
                TouchState.onPointerEvent(args[0].getInt(), args[1].getInt(), args[2].isBoolTrue());
                return null;
            }
            case 350226482: {
                GameCanvas.nextFrameTick();
                DrawCommands.reset();
                canvas.switchToPendingScene(args[0].isBoolTrue());
                return null;
            }
            case 357096402: {
                // Get a value that is saved in the game
                value.assign(SaveStore.get(args[0].getString()));
                return value;
            }
            case 412644619: {
                // Sets the current rendering queue
                DrawCommands.setCurrentQueue(args[0].getInt());
                return null;
            }
            case 477813502: {
                // Reserve the memory needed for the upcoming load
                GameCanvas.nextFrameTick();
                DrawCommands.reset();
                // << 10 multiplies by 1024, so an ImageMemory of 512 requests 524288; the same
                // applies to BasicMemory.
                Sprite.reserveMemory(Globals.getInt("ImageMemory") << 10);
                MemoryManager.tryAllocate(Globals.getInt("BasicMemory") << 10);
                System.gc();
                return null;
            }
            case 484543176: {
                // Load all values currently stored on disk
                value.setBoolean(SaveStore.load());
                return value;
            }
            case 517353726: {
                // args[2] and args[3] must be references; getReferent resolves them before the
                // array is read.
                ItemTable.loadItemsSimple(args[0].getInt(), args[1].getInt(), args[2].getReferent().getArray(), args[3].isBoolTrue());
                return null;
            }
            case 517353727: {
                ItemTable.loadItems(args[0].getInt(), args[1].getInt(), args[2].getReferent().getArray(), args[3].getReferent().getArray(), args[4].isBoolTrue());
                return null;
            }
            case 522728746: {
                // Begin drawing into an offscreen image
                DrawCommands.beginBuffer(((Image) ((Sprite) args[0].getObject()).getImage()).getGraphics());
                return null;
            }
            case 681844558: {
                value.setBoolean(testString(args[0].getString()));
                return value;
            }
            case 704152902: {
                // Return the x coordinate of the last touch point
                value.setInt(TouchState.getPointerX());
                return value;
            }
            case 704153863: {
                // Return the y coordinate of the last touch point
                value.setInt(TouchState.getPointerY());
                return value;
            }
            case 727202108: {
                // Set the style of text
                DrawCommands.setTextFont(args[0].getInt(), args[1].getInt(), args[2].getInt());
                return null;
            }
            case 757325680: {
                canvas.startLoading();
                return null;
            }
            case 856725942: {
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                IntStack stack = Animation.renderQueue;
                ObjectList list = Animation.sharedParams;
                stack.clear();
                list.clear();
                anim.getAnimation().drawPartsWithEvents(stack, anim.sequence, anim.frameIndex);
                Utils.pushAllValues(stack, list);
                value.setArray(list);
                return value;
            }
            case 867433675: {
                // Store a value in the global table
                Globals.values[args[0].getInt()] = args[1].getInt();
                return null;
            }
            case 896593483: {
                // Send data to the output pipe
                Log.log(args[0].toString());
                return null;
            }
            case 908576697: {
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                ObjectList list = Animation.sharedParams;
                list.clear();
                // Also refills the shared sharedParams list, replacing any array returned by the
                // part queries.
                Utils.pushInts(anim.getAnimation().getBounds(anim.sequence), list);
                value.setArray(list);
                return value;
            }
            case 968341738: {
                // Draw a single line of text
                DrawCommands.drawString(args[0].getString(), args[1].getInt(), args[2].getInt(), args[3].getInt());
                return null;
            }
            case 1052606395: {
                // Draw a child element
                AnimPlayer player = (AnimPlayer) args[0].getObject();
                DrawCommands.drawChildren(player.getAnimation(), player.sequence, args[1].getInt(), player.frameIndex, args[2].getInt(), args[3].getInt(), args[4].getInt(), player.params);
                return null;
            }
            case 1053982829: {
                // Render a picture
                DrawCommands.drawSprite(Sprite.load(((ImageHolder) args[0].getObject()).name), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt());
                return null;
            }
            case 1100481719: {
                // Fill a rectangle with specified opacity
                DrawCommands.fillRectAlpha(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), Globals.values[args[4].getInt()], args[5].getInt());
                return null;
            }
            case 1213498880: {
                // Layout text within a block
                TextBlock block = (TextBlock) args[0].getObject();
                block.layout(args[1].getString(), args[2].getString(), args[3].getInt(), args[4].getInt());
                return null;
            }
            case 1218276406: {
                // Get the height of an image frame
                value.setInt(((ImageHolder) args[0].getObject()).getImage().getFrameHeight(args[1].getInt()));
                return value;
            }
            case 1218290821: {
                // Get the width of an image frame
                value.setInt(((ImageHolder) args[0].getObject()).getImage().getFrameWidth(args[1].getInt()));
                return value;
            }
            case 1343431209: {
                TextBlock block = (TextBlock) args[0].getObject();
                value.setInt(block.getLineCount());
                return value;
            }
            case 1388460607: {
                // Set or clear a bit in the referenced value
                int bits = args[0].getReferent().getInt();
                args[0].getReferent().setInt(setBit(bits, args[1].getInt(), args[2].isBoolTrue()));
                return null;
            }
            case 1433735847: {
                // Get the width a string will have
                value.setInt(BitmapFont.stringWidth(args[0].getString()));
                return value;
            }
            case 1442756237: {
                // Delete the selected record
                SaveStore.deleteStore();
                return null;
            }
            case 1562633074: {
                // Set the music volume
                SoundPlayer.setMusicVolume(args[0].getInt());
                return null;
            }
            case 1581741119: {
                // Reopen a page with the current page's dimensions
                int[] dims = page.getSizes();
                GameCanvas.nextFrameTick();
                DrawCommands.reset();
                canvas.getCurrentScene().openPage(args[0].getString(), dims[0], dims[1], dims[2]);
                return null;
            }
            case 1581860387: {
                DrawCommands.drawStyledText(args[0].getInt(), args[1].isBoolTrue(), args[2].getInt(), args[3].getInt(), args[4].getInt());
                return null;
            }
            case 1581860389: {
                // Render a sprite, with a boolean or integer third argument
                if (args[2].getType() == 1) {
                    DrawCommands.drawSpriteFlipped(((ImageHolder) args[0].getObject()).getImage(), args[1].getInt(), args[2].isBoolTrue(), args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt());
                }
                else {
                    DrawCommands.drawSpriteReversed(((ImageHolder) args[0].getObject()).getImage(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt());
                }

                return null;
            }
            case 1601973143: {
                SoundPlayer.releaseMusic();
                return null;
            }
            case 1647745739: {
                canvas.stopLoading();
                return null;
            }
            case 1681701536: {
                // Set the sound volume
                SoundPlayer.setSoundEffectVolume(args[0].getInt());
                return null;
            }
            case 1714749573: {
                SoundPlayer.releaseSoundEffect();
                return null;
            }
            case 1745270073: {
                GameCanvas.nextFrameTick();
                DrawCommands.reset();
                
                // Change the scene currently being used
                canvas.changeScene(args[0].getString(), args[1].isBoolTrue());
                return null;
            }
            case 1757908724: {
                // Select a font from the available options
                DrawCommands.setTextStyle(args[0].getInt(), args[1].getInt(), args[2].getInt());
                return null;
            }
            case 1878694584: {
                // Play a sound effect
                SoundPlayer.playSoundEffect(args[0].getString(), 1);
                return null;
            }
            case 1878694585: {
                SoundPlayer.playSoundEffect(args[0].getString(), args[1].getInt());
                return null;
            }
            case 1931033070: {
                // Clears all the input states for the next frame
                KeyMapping.resetStates();
                TouchState.resetGestureState();
                return null;
            }
            case 1949573066: {
                // Test a bit
                value.setBoolean(testBit(args[0].getInt(), args[1].getInt()));
                return value;
            }
            case 2017901986: {
                // Fill a triangle
                DrawCommands.fillTriangle(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
                return null;
            }
            case 2058609991: {
                ObjectList list = Animation.sharedParams;
                list.clear();
                // Shares sharedParams with the animation queries; each replaces the other's
                // result.
                Utils.pushInts(((TouchButton) args[0].getObject()).getBounds(), list);
                value.setArray(list);
                return value;
            }
            case 2101559456: {
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                anim.applyParams();
                return null;
            }
            case 2101559457: {
                AnimPlayer anim = (AnimPlayer) args[0].getObject();
                anim.setSequence(args[1].getInt());
                return null;
            }
            case 2108175911: {
                ((TouchButton) args[0].getObject()).setOffset(args[1].getInt(), args[2].getInt());
                return null;
            }
                
            // Default
            default: throw new ScriptException(2, "Invalid function :" + method);
        }
        // args[0] is the command name. args[1] to args[8] go through pushValue, so type 2 values
        // arrive as their number and all others as a slot in the 64-slot pool.
        DrawCommands.addCustomCommand(this, args[0].getString(), Utils.pushValue(args[1]), Utils.pushValue(args[2]), Utils.pushValue(args[3]), Utils.pushValue(args[4]), Utils.pushValue(args[5]), Utils.pushValue(args[6]), Utils.pushValue(args[7]),
                Utils.pushValue(args[8]));
        return null;
    }
    
    // Render a custom script command
    public void drawCustom(Graphics graphics, Command command) {
        // This engine has no custom drawing of its own, so any custom command reaching here fails
        // with code 3.
        throw new ScriptException(3, "Don't find customDraw: " + command.target);
    }
    
    // Load a string value
    private String loadString(String key) {
        return canvas.getAppProperty(key);
    }
    
    // Test a string
    private boolean testString(String key) {
        return canvas.platformRequest(key);
    }
    
    // Set the result of the function
    public final void setResult(String result) {
        // A null result becomes a script null rather than a string.
        if (result != null) {
            value.setString(result);
            return;
        }
        value.setNull();
    }
    
    // Convert a set of RGB values to a packed color value
    private static int packRgb(int r, int g, int b) {
        // With no masking, a component above 255 spills into the next channel: g = 256 sets the
        // low bit of red.
        return r << 16 | g << 8 | b;
    }
    
    // Set a bit to the corresponding index
    private static int setBit(int value, int index, boolean state) {
        // Java masks the shift count to 5 bits, so index 33 acts on bit 1. For example, value 5
        // with index 1 set gives 7, and value 5 with index 0 cleared gives 4.
        int result;
        if (state == false) {
            // Clear
            result = value & ~(1 << index);
        }
        else {
            // set
            result = value | (1 << index);
        }

        return result;
    }
    
    // Test whether a bit is set
    private static boolean testBit(int value, int bit) {
        // Same shift masking as setBit; for example, value 4 has bit 2 set.
        if (((value & (1 << bit)) != 0)) {
            return true;
        }
        else {
            return false;
        }
    }
}
