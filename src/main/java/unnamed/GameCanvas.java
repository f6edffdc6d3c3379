/*
 * Hosts the game as a full-screen MIDP canvas that runs its own update thread. The constructor
 * runs a fixed sequence of startup scripts and sizes optional offscreen buffers. run then drives
 * each frame: it ticks scripts, clears per-frame input and repaints under a shared lock. Scenes
 * form a stack of paused pages plus a cache of reusable ones, swapped by changeScene and
 * switchToPendingScene. paint draws either directly at the configured offset or into an offscreen
 * image that is then rotated or doubled, and the pointer callbacks map screen coordinates back the
 * same way.
 */
package unnamed;

import engine.GsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable{

   /**
    * Held by run while it repaints and services repaints; getRenderLock hands out this same
    * object.
    */
   private static final Object renderLock = new Object();
   /**
    * Shared by all canvases; run bumps it once per loop pass, and nextFrameTick lets other code
    * advance it too.
    */
   private static int frameTick = 0;
   private ScriptEngine engine;
   private ScriptRunner adapterScript;
   private ScriptRunner systemScript;
   /**
    * Read from the Rotate global; when it is true the Scale global is never read, so rotated and
    * scaled are never both true.
    */
   private boolean rotated;
   private Image offscreenImage;
   private Graphics offscreenGraphics;
   private boolean scaled;
   /**
    * Hold the offscreen image's pixels and their doubled copy; allocated only when scaled.
    */
   private int[] rgbBuffer;
   private int[] scaledRgbBuffer;
   private int offsetX;
   private int offsetY;
   /**
    * Reused by toGameCoords for every event, so callers read both values before the next
    * conversion.
    */
   private int[] touchCoords = new int[2];
   /**
    * Scenes paused by changeScene with pushCurrent, resumed later by switchToPendingScene.
    */
   private LinkedList pendingScenes = new LinkedList();
   /**
    * Paused scenes kept for reuse by name; findCachedScene takes a scene out of this list when it
    * is reused.
    */
   private LinkedList cachedScenes = new LinkedList();
   private ScriptEngine currentScene;
   private GsMIDlet midlet;
   private boolean running = true;
   /**
    * Set by hideNotify and cleared by showNotify; hidden stays set until the player presses a key
    * or taps on the pause screen.
    */
   private boolean paused;
   private boolean hidden;
   private boolean loading;
   private RepaintLoop loaderThread;
   /**
    * Passed as the frame argument to showLoading_1 and showPause_1; reset when loading starts or
    * the canvas is hidden.
    */
   private int frameCounter;
   private int frameTimeMs;
   private int renderTimeMs;
   /**
    * Single reusable argument slot for the one-argument script calls, refilled before each call.
    */
   private Value[] scriptArgs;

   public static int getFrameTick() {
      return frameTick;
   }

   public static void nextFrameTick() {
      ++frameTick;
   }

   /**
    * Startup order matters: optional arguments, edition, adapter Main_0, config and optional
    * account scripts all run before system.cs loads. The adapter hooks afterConfig_0 and
    * initResource_0 run before their system counterparts. Display globals such as Rotate and
    * OffsetX are read only after all scripts have run.
    */
   public GameCanvas(GsMIDlet midlet) {
      this.scriptArgs = new Value[]{new Value(0)};
      this.midlet = midlet;
      this.engine = new ScriptEngine(this);
      Globals.setBool("MixSE", "true".equals(System.getProperty("supports.mixing")));
      Globals.setBool("IsTouch", this.hasPointerEvents());
      if(Utils.resourceExists("/arguments.cs")) {
         this.runScript("/arguments.cs");
      }

      this.runScript("/edition.cs");
      if(Utils.resourceExists("/adapter.cs")) {
         this.adapterScript = ScriptRunner.create(this.engine, 0, 0, 0, true);
         this.adapterScript.loadScript("/adapter.cs");
         this.adapterScript.callFunction("Main_0", null);
      }

      this.runScript("/config.cs");
      if(Utils.resourceExists("/account.cs")) {
         this.runScript("/account.cs");
      }

      this.systemScript = ScriptRunner.create(this.engine, 0, 0, 0, true);
      this.systemScript.loadScript("/system.cs");
      ScriptRunner.tickAll();
      if(this.adapterScript != null) {
         this.adapterScript.callFunction("afterConfig_0", null);
      }

      MemoryManager.initBudget();
      BitmapFont.initialize();
      Sprite.initMemory();
      if(this.adapterScript != null) {
         this.adapterScript.callFunction("initResource_0", null);
      }

      this.systemScript.callFunction("initResource_0", null);
      loadKeyMappings();
      this.offsetX = Globals.getInt("OffsetX");
      this.offsetY = Globals.getInt("OffsetY");
      this.rotated = Globals.getBool("Rotate");
      if(!this.rotated) {
         this.scaled = Globals.getBool("Scale");
      }

      if(this.rotated || this.scaled) {
         int screenW = Globals.getInt("ScreenW");
         int screenH = Globals.getInt("ScreenH");
         int area;
         // Charges the offscreen image against the memory budget at PixelByte bytes per pixel,
         // e.g. 240x320 at 2 bytes is 153600.
         MemoryManager.allocate((area = screenW * screenH) * Globals.getInt("PixelByte"));
         this.offscreenImage = Image.createImage(screenW, screenH);
         this.offscreenGraphics = this.offscreenImage.getGraphics();
         if(this.scaled) {
            // Accounts for both int buffers: area ints plus 4*area ints at 4 bytes each, which is
            // (area << 2) * 5 bytes.
            MemoryManager.allocate((area << 2) * 5);
            this.rgbBuffer = new int[area];
            this.scaledRgbBuffer = new int[area << 2];
         }
      }

      // Started last, once every buffer and script is ready.
      this.loaderThread = new RepaintLoop(this);
      new Thread(this.loaderThread).start();
      midlet.onInit();
   }

   /**
    * Loads a script into a new runner and calls its Main_0 entry once.
    */
   private void runScript(String script) {
      ScriptRunner runner;
      (runner = ScriptRunner.create(this.engine, 0, 0, 0, true)).loadScript(script);
      runner.callFunction("Main_0", null);
   }

   /**
    * Closes every scene, including the current one, then opens the midlet's start scene without
    * pushing anything.
    */
   public final void restart() {
      this.unloadAllScenes(true);
      this.changeScene(this.midlet.getStartScene(), false);
   }

   /**
    * Copies the number of each KeyArray and ActArray entry into parallel int arrays, removes each
    * global after it is read, and hands both arrays to KeyMapping.
    */
   private static void loadKeyMappings() {
      ObjectList keyArray = Globals.getValue("KeyArray").getArray();
      int[] keyCodes = new int[keyArray.size];

      for(int i = 0; i < keyCodes.length; ++i) {
         keyCodes[i] = ((Value)keyArray.items[i]).number;
      }

      Globals.remove("KeyArray");
      ObjectList actArray = Globals.getValue("ActArray").getArray();
      int[] actions = new int[actArray.size];

      for(int i = 0; i < actions.length; ++i) {
         actions[i] = ((Value)actArray.items[i]).number;
      }

      Globals.remove("ActArray");
      KeyMapping.setKeyMap(keyCodes, actions);
   }

   /**
    * With pushCurrent the current scene is paused and stacked for switchToPendingScene; otherwise
    * it is deactivated and closed. If the cache holds the target it is resumed; otherwise the
    * midlet creates it and it is activated.
    */
   public final void changeScene(String name, boolean pushCurrent) {
      ScriptEngine scene;
      if(this.currentScene != null) {
         if(pushCurrent) {
            this.pendingScenes.add(this.currentScene);
            this.currentScene.pausePage();
         } else {
            this.currentScene.setActive(false);
            this.currentScene.closePage();
         }
      }

      if((scene = this.findCachedScene(name)) == null) {
         (scene = this.midlet.createScene(name)).setActive(true);
      } else {
         scene.resumePage();
      }

      this.currentScene = scene;
   }

   /**
    * Does nothing when no scene is stacked. With cacheCurrent the current scene is paused and
    * cached, unless a scene of the same name is already cached; otherwise it is closed. The node
    * at sentinel.prev is then removed and resumed.
    */
   public final void switchToPendingScene(boolean cacheCurrent) {
      if(this.pendingScenes.size <= 0) {
         return;
      }

      if(cacheCurrent && this.findCachedScene(this.currentScene.getName()) == null) {
         this.cachedScenes.add(this.currentScene);
      }

      if(this.currentScene != null) {
         if(cacheCurrent) {
            this.currentScene.pausePage();
         } else {
            this.currentScene.setActive(false);
            this.currentScene.closePage();
         }
      }

      ScriptEngine scene;
      (scene = (ScriptEngine)this.pendingScenes.removeNode(this.pendingScenes.sentinel.prev)).resumePage();
      this.currentScene = scene;
   }

   public final ScriptEngine getCurrentScene() {
      return this.currentScene;
   }

   /**
    * Collects stacked, cached and optionally current scenes into one list first, so every
    * collection is already emptied before any scene is closed.
    */
   public final void unloadAllScenes(boolean includeCurrent) {
      ObjectList scenes = new ObjectList();

      while(this.pendingScenes.size > 0) {
         scenes.add(this.pendingScenes.removeFirst());
      }

      while(this.cachedScenes.size > 0) {
         scenes.add(this.cachedScenes.removeFirst());
      }

      if(includeCurrent && this.currentScene != null) {
         scenes.add(this.currentScene);
         this.currentScene = null;
      }

      for(int i = 0; i < scenes.size; ++i) {
         ScriptEngine scene;
         (scene = (ScriptEngine)scenes.items[i]).setActive(false);
         scene.closePage();
      }

      System.gc();
   }

   /**
    * Linear search by name; a match is removed from the cache, so each cached entry is handed out
    * at most once.
    */
   private ScriptEngine findCachedScene(String name) {
      for(int i = 0; i < this.cachedScenes.size; ++i) {
         ScriptEngine scene;
         if((scene = (ScriptEngine)this.cachedScenes.getValueAt(i)).getName().equals(name)) {
            this.cachedScenes.removeAt(i);
            return scene;
         }
      }

      return null;
   }

   protected final void paint(Graphics graphics) {
      Graphics screenGraphics = graphics;
      if(!this.rotated && !this.scaled) {
         // Sets the absolute translation to the offset, whatever translation the platform passed
         // in.
         graphics.translate(this.offsetX - graphics.getTranslateX(), this.offsetY - graphics.getTranslateY());
      } else {
         graphics = this.offscreenGraphics;
      }

      try {
         ScriptEngine scene = this.currentScene;
         // While loading, or before any scene exists, the system script's showLoading_1 draws a
         // frame-numbered loading screen instead.
         if(!this.loading && scene != null) {
            DrawCommands.render(graphics);
         } else {
            DrawCommands.reset();
            int frame = this.frameCounter++;
            this.scriptArgs[0].setInt(frame);
            this.systemScript.callFunction("showLoading_1", this.scriptArgs);
            DrawCommands.render(graphics);
         }

         // Clears the translation left by drawing before the offscreen image is copied out.
         graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
         if(this.rotated) {
            int primalW = Globals.getInt("PrimalW");
            int screenW = Globals.getInt("ScreenW");
            int screenH = Globals.getInt("ScreenH");
            // With PrimalW 320, ScreenH 240 and OffsetY 0, the rotated image lands at x 80.
            int x = primalW - screenH - this.offsetY;
            int y = this.offsetX;
            screenGraphics.drawRegion(this.offscreenImage, 0, 0, screenW, screenH, Sprite.TRANSFORM_MAP[1], x, y, Graphics.LEFT | Graphics.TOP);
         }

         if(this.scaled) {
            int screenW = Globals.getInt("ScreenW");
            int screenH = Globals.getInt("ScreenH");
            int scaledW = screenW << 1;
            int scaledH = screenH << 1;
            // Reads the frame into rgbBuffer, then writes each source row twice into
            // scaledRgbBuffer; with ScreenW 3, source row 0 fills indexes 0 to 5 and 6 to 11, and
            // rowStart then jumps to 12.
            this.offscreenImage.getRGB(this.rgbBuffer, 0, screenW, 0, 0, screenW, screenH);
            int rowStart = 0;
            int srcOffset = 0;

            // Each source pixel becomes a 2x2 block in the scaled buffer
            for(int row = 0; row < screenH; ++row) {
               int upper = rowStart;
               int lower = rowStart + scaledW;

               for(int col = 0; col < screenW; ++col) {
                  int pixel = this.rgbBuffer[srcOffset + col];
                  this.scaledRgbBuffer[upper++] = pixel;
                  this.scaledRgbBuffer[upper++] = pixel;
                  this.scaledRgbBuffer[lower++] = pixel;
                  this.scaledRgbBuffer[lower++] = pixel;
               }

               rowStart += scaledW << 1;
               srcOffset += screenW;
            }

            // Draws the doubled frame at the offset without alpha, covering 2*ScreenW by 2*ScreenH
            // pixels.
            screenGraphics.drawRGB(this.scaledRgbBuffer, 0, scaledW, this.offsetX, this.offsetY, scaledW, scaledH, false);
         }

         // Adapter afterPaint_0 output goes straight to the screen, on top of the rotated or
         // scaled frame.
         if(this.adapterScript != null) {
            DrawCommands.reset();
            this.adapterScript.callFunction("afterPaint_0", null);
            DrawCommands.render(screenGraphics);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.midlet.paintOverlay(screenGraphics);
   }

   /**
    * Unless LoadingMusic is set, music and sound effects are released. The flag and counter change
    * under the loaderThread monitor, and notify wakes a thread waiting on it.
    */
   public final void startLoading() {
      if(!this.loading) {
         if(!Globals.getBool("LoadingMusic")) {
            SoundPlayer.releaseMusic();
            SoundPlayer.releaseSoundEffect();
         }

         synchronized(this.loaderThread) {
            this.loading = true;
            this.frameCounter = 0;
            this.loaderThread.notify();
         }

         DrawCommands.reset();
      }
   }

   /**
    * Waits 100 ms before clearing the flag; does nothing when not loading.
    */
   public final void stopLoading() {
      if(this.loading) {
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         this.loading = false;
         DrawCommands.reset();
      }
   }

   /**
    * Clears running and notifies the loaderThread monitor so a waiter there sees the change; run
    * exits after its current pass.
    */
   public final void stopRunning() {
      this.running = false;
      synchronized(this.loaderThread) {
         this.loaderThread.notify();
      }
   }

   protected final void pointerPressed(int x, int y) {
      int[] coords;
      TouchState.onPointerEvent((coords = this.toGameCoords(x, y))[0], coords[1], true);
   }

   protected final void pointerDragged(int x, int y) {
      int[] coords;
      TouchState.onPointerDrag((coords = this.toGameCoords(x, y))[0], coords[1]);
   }

   protected final void pointerReleased(int x, int y) {
      int[] coords;
      TouchState.onPointerEvent((coords = this.toGameCoords(x, y))[0], coords[1], false);
   }

   /**
    * Inverts the paint mapping: rotation swaps the axes, so with PrimalW 240 a touch at (200, 50)
    * becomes (50, 40). The offset is then removed and, when scaled, the result halved, so (100,
    * 60) with offset (20, 10) becomes (40, 25).
    */
   private int[] toGameCoords(int x, int y) {
      if(this.rotated) {
         int primalW = Globals.getInt("PrimalW");
         int oldX = x;
         x = y;
         y = primalW - oldX;
      }

      int gameX = x - this.offsetX;
      int gameY = y - this.offsetY;
      if(this.scaled) {
         gameX /= 2;
         gameY /= 2;
      }

      this.touchCoords[0] = gameX;
      this.touchCoords[1] = gameY;
      return this.touchCoords;
   }

   protected final void keyPressed(int keyCode) {
      handleKey(keyCode, true);
   }

   protected final void keyReleased(int keyCode) {
      handleKey(keyCode, false);
   }

   /**
    * Maps a raw key code to a key index: lowercase character codes a to z, digits, pound and star
    * have fixed indexes, and other codes go through KeyMapping.keyCodeIndex, where 0 drops the
    * event.
    */
   private static void handleKey(int keyCode, boolean pressed) {
      int key;
      if(keyCode >= 97 && keyCode <= 122) {
         // With W958C set, each index is reached by two letters, e.g. b (98) and v (118) both give
         // 18.
         if(Globals.getBool("W958C")) {
            switch(keyCode) {
            case 98:
            case 118:
               key = 18;
               break;
            case 99:
            case 120:
               key = 17;
               break;
            case 100:
            case 102:
               key = 14;
               break;
            case 101:
            case 114:
               key = 11;
               break;
            case 103:
            case 104:
               key = 15;
               break;
            case 105:
            case 117:
               key = 13;
               break;
            case 106:
            case 107:
               key = 16;
               break;
            case 109:
            case 110:
               key = 19;
               break;
            case 116:
            case 121:
               key = 12;
               break;
            default:
               key = 0;
            }
         } else {
            switch(keyCode) {
            case 98:
               key = 18;
               break;
            case 102:
               key = 14;
               break;
            case 103:
               key = 15;
               break;
            case 104:
               key = 16;
               break;
            case 110:
               key = 19;
               break;
            case 114:
               key = 11;
               break;
            case 116:
               key = 12;
               break;
            case 118:
               key = 17;
               break;
            case 121:
               key = 13;
               break;
            default:
               key = 0;
            }
         }
      } else if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         // Digit keys map to 10 to 19, e.g. KEY_NUM5 gives 15.
         key = keyCode + 10 - KEY_NUM0;
      } else if(keyCode == KEY_POUND) {
         key = 21;
      } else if(keyCode == KEY_STAR) {
         key = 20;
      } else if((key = KeyMapping.keyCodeIndex(keyCode)) == 0) {
         return;
      }

      // The key is queued first; if it also maps to an action, the action is queued with the same
      // pressed state.
      KeyMapping.queueKeyEvent(key, pressed);
      int action;
      if((action = KeyMapping.actionForKeyCode(key)) == 0) {
         return;
      }

      KeyMapping.queueKeyEvent(action, pressed);
   }

   /**
    * The hideNotify global is set on every call, but pausing happens only once until showNotify.
    * Music stops and key and touch state are reset, so no input stays held across the pause.
    */
   public final void hideNotify() {
      Globals.setBool("hideNotify", true);
      if(this.paused) {
         return;
      }

      this.hidden = true;
      this.paused = true;
      this.frameCounter = 0;
      if(this.hidden) {
         SoundPlayer.stopMusic();
      }

      KeyMapping.resetStates();
      TouchState.resetGestureState();
   }

   /**
    * Clears paused only; hidden stays set, so run keeps showing the pause screen until a key press
    * or tap.
    */
   public final void showNotify() {
      if(!this.paused) {
         return;
      } else {
         this.paused = false;
         KeyMapping.resetStates();
         TouchState.resetGestureState();
      }
   }

   /**
    * Runs on its own thread: takes the display, starts the first scene, then loops until running
    * is false or an update throws.
    */
   public final void run() {
      this.setFullScreenMode(true);
      Display.getDisplay(this.midlet).setCurrent(this);

      try {
         this.restart();

         while(this.running) {
            // Frame budget in ms, e.g. 20 frames per second gives 50; a zero rate throws, and the
            // outer catch ends the loop.
            int frameBudget = 1000 / Globals.getInt("PerSecondFrame");
            long frameStart = System.currentTimeMillis();
            if(this.adapterScript != null && !this.paused) {
               this.adapterScript.callFunction("beforeUpdate_0", null);
            }

            KeyMapping.updateStates();
            DrawCommands.reset();
            if(!this.paused && !this.loading) {
               long updateStart = System.currentTimeMillis();

               try {
                  // While hidden, showPause_1 replaces the scene update; a pressed key or a
                  // gesture result of 1 resumes play, after master volume is set to 0 and back to
                  // its prior value.
                  if(this.hidden) {
                     int frame = this.frameCounter++;
                     this.scriptArgs[0].setInt(frame);
                     this.systemScript.callFunction("showPause_1", this.scriptArgs);
                     if(KeyMapping.findPressedKey(true) != 0 || TouchState.resolveGesture(true) == 1) {
                        this.hidden = false;
                        int volume = SoundPlayer.getMasterVolume();
                        SoundPlayer.setMasterVolume(0);
                        SoundPlayer.setMasterVolume(volume);
                        KeyMapping.resetStates();
                        TouchState.resetGestureState();
                     }
                  } else {
                     ScriptRunner.tickAll();
                  }
               } catch (Exception e) {
                  Log.log("Call function stack :");
                  ObjectList callStack = ScriptRunner.getCallStack();

                  for(int i = 0; i < callStack.size; ++i) {
                     Log.log((String)callStack.items[i]);
                  }

                  e.printStackTrace();
                  break;
               }

               this.renderTimeMs = (int)(System.currentTimeMillis() - updateStart);
            }

            // Tap results and just-pressed keys last for one update; they are cleared before the
            // frame is painted.
            TouchState.clearTapResult();
            KeyMapping.clearJustPressed();
            if(!this.paused && !this.loading) {
               synchronized(renderLock) {
                  this.repaint();
                  this.serviceRepaints();
               }
            }

            this.frameTimeMs = (int)(System.currentTimeMillis() - frameStart);
            int sleepTime;
            // Sleeps what remains of the budget minus 7 ms, e.g. 50 - 30 - 7 = 13 ms; otherwise it
            // only yields.
            if((sleepTime = frameBudget - this.frameTimeMs - 7) > 0) {
               Thread.sleep(sleepTime);
            } else {
               Thread.yield();
            }

            ++frameTick;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } catch (Error e) {
         e.printStackTrace();
      }

      // Reached when running is cleared, when the loop breaks, or when anything is thrown.
      this.midlet.notifyDestroyed();
   }

   public final String getAppProperty(String key) {
      return this.midlet.getAppProperty(key);
   }

   /**
    * Any exception from the midlet is reported as false.
    */
   public final boolean platformRequest(String url) {
      try {
         return this.midlet.platformRequest(url);
      } catch (Exception e) {
         return false;
      }
   }

   public final int getFrameTime() {
      return this.frameTimeMs;
   }

   public final int getRenderTime() {
      return this.renderTimeMs;
   }

   static boolean isLoading(GameCanvas canvas) {
      return canvas.loading;
   }

   static Object getRenderLock() {
      return renderLock;
   }

   static boolean isRunning(GameCanvas canvas) {
      return canvas.running;
   }

}
