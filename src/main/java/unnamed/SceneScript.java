/*
 * Binds a script engine to a tile-map scene: callFunction maps script calls onto the current
 * TileMap, its Actors, key input, the SMSLib object from Globals and scene or page changes, while
 * drawCustom paints custom commands for tiled images, framed panels, the scrolling background and
 * the sorted on-screen actors. layer must be set by the map-loading call before any call or draw
 * that uses it. Results go out through the inherited value object, and array results are the
 * static objectPool, which all instances share and each call overwrites, so one result must be
 * read before the next call.
 */
package unnamed;

import com.zenravio.lib.SMSLib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneScript extends ScriptEngine {
   /**
    * One-pixel buffer that receives the colour sampled from a sprite image in the framed-panel
    * draw.
    */
   private int[] scratch;
   /**
    * Key ids that key queries may report; null lets every key through, see isAllowedId.
    */
   private int[] allowedIds;
   /**
    * Offset set as an absolute translation while the background and actor layers are drawn, then
    * reset to zero.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Current map, replaced on each map load; most script calls and two draw commands dereference
    * it.
    */
   private TileMap layer;
   /**
    * Shared list of Value objects reused for every array result; it only grows and starts with
    * nine entries, so entries past those a call sets keep older values.
    */
   private static ObjectList objectPool;
   /**
    * Four-int out-parameter that TileMap methods fill before the values are copied into
    * objectPool.
    */
   private static int[] valueBuffer;
   /**
    * Number of the next scene to open, cycling 1, 2, 3 across forward scene changes.
    */
   private static int sceneIndex;

   public SceneScript(GameCanvas canvas) {
      super(canvas);
      this.scratch = new int[1];
   }

   // Script functions are dispatched by the hash code of their name.
   public final Value callFunction(ScriptRunner runner, String name, Value[] args) {
      // Names whose hash matches no case go to ScriptEngine.callFunction; cases that end with
      // break return null, meaning no result.
      Actor actor;
      ObjectList list;
      switch(name.hashCode()) {
      case -919428632:
         // Two-entry result holding the map size as TileMap fills it into valueBuffer.
         this.layer.getMapSize(valueBuffer);

         for(int i = 0; i < 2; ++i) {
            ((Value)objectPool.get(i)).setInt(valueBuffer[i]);
         }

         this.value.setArray(objectPool);
         return this.value;
      case -509996754:
         this.value.setObject(((Actor)args[0].getObject()).animPlayer);
         return this.value;
      case 560078986:
         // Returns the view origin plus the actor's x and y as a two-entry array.
         this.layer.getViewOrigin(valueBuffer);
         actor = (Actor)args[0].getObject();
         ((Value)objectPool.get(0)).setInt(valueBuffer[0] + actor.x);
         ((Value)objectPool.get(1)).setInt(valueBuffer[1] + actor.y);
         this.value.setArray(objectPool);
         return this.value;
      case -405749749:
         actor = (Actor)args[0].getObject();
         ((Value)objectPool.get(0)).setInt(actor.x);
         ((Value)objectPool.get(1)).setInt(actor.y);
         this.value.setArray(objectPool);
         return this.value;
      case -588740152:
         this.value.setInt(((Actor)args[0].getObject()).getAmount());
         return this.value;
      case -1742874457:
         actor = (Actor)args[0].getObject();
         this.value.setInt(actor.animPlayer.frameIndex);
         return this.value;
      case -1043275319:
         this.value.setInt(((Actor)args[0].getObject()).typeId);
         return this.value;
      case 1107276658:
         this.layer.computeViewOrigin(args[0].getInt(), args[1].getInt(), valueBuffer);
         ((Value)objectPool.get(0)).setInt(valueBuffer[0]);
         ((Value)objectPool.get(1)).setInt(valueBuffer[1]);
         this.value.setArray(objectPool);
         return this.value;
      case -82093351:
         // resolveCollision fills two values into valueBuffer for the actor and the two given
         // coordinates; they come back as a two-entry array.
         this.layer.resolveCollision((Actor)args[0].getObject(), args[1].getInt(), args[2].getInt(), valueBuffer);
         ((Value)objectPool.get(0)).setInt(valueBuffer[0]);
         ((Value)objectPool.get(1)).setInt(valueBuffer[1]);
         this.value.setArray(objectPool);
         return this.value;
      case 1768857551:
         this.layer.getViewOrigin(valueBuffer);
         ((Value)objectPool.get(0)).setInt(valueBuffer[0]);
         ((Value)objectPool.get(1)).setInt(valueBuffer[1]);
         this.value.setArray(objectPool);
         return this.value;
      case -947366423:
         // Computes a view origin from the two arguments and applies it at once, unlike the case
         // above that only returns the computed origin.
         this.layer.computeViewOrigin(args[0].getInt(), args[1].getInt(), valueBuffer);
         this.layer.setViewOrigin(valueBuffer[0], valueBuffer[1]);
         break;
      case 1635949176:
         actor = this.layer.findClosestTall();
         if (actor != null) {
            this.value.setObject(actor);
         } else {
            this.value.setNull();
         }

         return this.value;
      case -535504410:
         this.value.setInt(this.layer.getTileType((Actor)args[0].getObject()));
         return this.value;
      case -1751978531:
         this.layer.setViewOrigin(args[0].getInt(), args[1].getInt());
         break;
      case -793983855:
         // Entry 0 holds the count and entries 1 to count each visible actor's typeId; the pool
         // grows first so a long list fits. With three actors the array reads 3 followed by three
         // type ids.
         list = this.layer.collectVisible();
         growPool(list.size() + 1);
         ((Value)objectPool.get(0)).setInt(list.size());

         for(int i = 0; i < list.size(); ++i) {
            ((Value)objectPool.get(i + 1)).setInt(((Actor)list.get(i)).typeId);
         }

         this.value.setArray(objectPool);
         return this.value;
      case -357917821:
         list = this.layer.collectTargets();
         growPool(list.size() + 1);
         ((Value)objectPool.get(0)).setInt(list.size());

         for(int i = 0; i < list.size(); ++i) {
            ((Value)objectPool.get(i + 1)).setInt(((Actor)list.get(i)).typeId);
         }

         this.value.setArray(objectPool);
         return this.value;
      case -1978378346:
         this.layer.collectNearby((Actor)args[0].getObject());
         break;
      case -100481305:
         list = args[0].getArray();
         // An empty or missing list clears the filter; otherwise each key name is mapped to its
         // key id once here, so later key queries compare ints.
         if (list != null && list.size() > 0) {
            this.allowedIds = new int[list.size()];

            for(int i = 0; i < list.size(); ++i) {
               this.allowedIds[i] = KeyMapping.findKeyByName(((Value)list.get(i)).getString());
            }
         } else {
            this.allowedIds = null;
         }
         break;
      case 884125253:
         this.offsetX = args[0].getInt();
         this.offsetY = args[1].getInt();
         break;
      case -1819965287:
         // A key outside the filter becomes 0, so keyNames[0] is returned for it.
         this.setResult(KeyMapping.keyNames[this.isAllowedId(KeyMapping.getPressedKey())]);
         return this.value;
      case -1819965286:
         this.value.setBoolean(KeyMapping.isHeld(this.isAllowedId(KeyMapping.findKeyByName(args[0].getString()))));
         return this.value;
      case -1819965284:
         this.value.setBoolean(KeyMapping.isRepeating(this.isAllowedId(KeyMapping.findKeyByName(args[0].getString())), args[1].getInt(), args[2].getInt()));
         return this.value;
      // Replaces the actor's params with the sprite names from args[1], loading each sprite; a
      // non-array argument sets params to null.
      case -588335264:
         ((Actor)args[0].getObject()).params = toObjectList(args[1]);
         break;
      case 346491693:
         this.layer.markDirty();
         break;
      case 323071661:
         actor = this.layer.findSprite(args[0].getInt());
         if (actor != null) {
            this.value.setObject(actor);
            return this.value;
         }

         this.value.setNull();
         return this.value;
      case 1423923356:
         this.value.setBoolean(((SMSLib)Globals.getObject("SMSLib")).isLimit());
         return this.value;
      case 1069300691:
         this.value.setBoolean(((SMSLib)Globals.getObject("SMSLib")).pay());
         return this.value;
      case 1411807710:
         this.value.setString(((SMSLib)Globals.getObject("SMSLib")).prepay(args[0].getInt(), args[1].getInt()));
         return this.value;
      case 1542364491:
         this.value.setInt(((SMSLib)Globals.getObject("SMSLib")).getPrice(args[0].getInt()));
         return this.value;
      case 557964453:
         actor = (Actor)args[0].getObject();
         // Type 5 is the array type, as in toObjectList; any other argument clears the links. Each
         // element is cast to short, keeping only its low 16 bits, so 70000 becomes 4464.
         if (args[1].getType() == 5) {
            ObjectList values = args[1].getArray();
            short[] newLinks = new short[values.size()];

            for(int i = 0; i < newLinks.length; ++i) {
               newLinks[i] = (short)((Value)values.get(i)).getInt();
            }

            actor.links = newLinks;
         } else {
            actor.links = null;
         }
         break;
      case 1498117272:
         actor = (Actor)args[0].getObject();
         short[] links = actor.links;
         if (links != null) {
            // Only the first links.length pool entries are set; the rest keep earlier values.
            growPool(links.length);
            for(int i = 0; i < links.length; ++i) {
               ((Value)objectPool.get(i)).setInt(links[i]);
            }

            this.value.setArray(objectPool);
         } else {
            this.value.setNull();
         }

         return this.value;
      case 1874784317:
         ((Actor)args[0].getObject()).setAmount(args[1].getInt());
         break;
      case 2117481345:
         ((Actor)args[0].getObject()).setPosition(args[1].getInt(), args[2].getInt());
         break;
      case 1296740375:
         ((Actor)args[0].getObject()).setVisible(args[1].isBoolTrue());
         break;
      // Memory is released before the map is replaced. The page module name is the map name up to
      // its first dot plus ".cs", so "level1.map" loads "level1.cs"; a name without a dot throws
      // after layer is already replaced, and the exception is only printed.
      case 1401869688:
         releaseMemory();

         try {
            String mapName = args[0].getString();
            this.layer = new TileMap(mapName);
            this.loadPageModule(mapName.substring(0, mapName.indexOf(".")) + ".cs");
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case -2015696265:
         // The seventh argument becomes the actor's params through toObjectList, loading each
         // named sprite before the actor joins the map.
         actor = new Actor(args[0].getInt(), args[1].getString(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt(), toObjectList(args[6]));
         this.layer.addSprite(actor);
         this.value.setObject(actor);
         return this.value;
      case 945687003:
         // A type-2 argument is taken as an id and looked up with findSprite; any other argument
         // must hold the Actor itself.
         if (args[0].getType() == 2) {
            this.layer.removeSprite(this.layer.findSprite(args[0].getInt()));
         } else {
            this.layer.removeSprite((Actor)args[0].getObject());
         }
         break;
      case -693133939:
         // The page sizes are read before releaseMemory, so the new page opens with the same three
         // size values.
         int[] position = this.page.getSizes();
         releaseMemory();
         this.canvas.getCurrentScene().openPage(args[0].getString(), position[0], position[1], position[2]);
         break;
      case 849995957:
         // Stores the script name for the next scene, opens Scene_ with the current number, then
         // advances it: from 3 it opens Scene_3 and wraps the number to 1.
         Globals.setString("sceneScript", args[0].getString());
         releaseMemory();
         this.canvas.changeScene("Scene_" + sceneIndex, true);
         if (++sceneIndex > 3) {
            sceneIndex = 1;
         }
         break;
      case 553317626:
         releaseMemory();
         // Steps the number back, wrapping from 1 to 3, the reverse of the forward change.
         this.canvas.switchToPendingScene(false);
         if (--sceneIndex <= 0) {
            sceneIndex = 3;
         }
         break;
      case 1321542350:
         this.layer.setTileFlags(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt());
         break;
      default:
         return super.callFunction(runner, name, args);
      }

      return null;
   }

   // Converts an array value of sprite names into a list, loading each sprite.
   private static ObjectList toObjectList(Value value) {
      // Only an array value (type 5) converts; each element's raw value is cast to String, so
      // every element must hold a string. The list keeps the names, not the loaded sprites.
      if (value.type != 5) {
         return null;
      } else {
         ObjectList names = new ObjectList();
         ObjectList source = value.getArray();

         for(int i = 0; i < source.size; ++i) {
            String spriteName = (String)((Value)source.items[i]).value;
            names.add(spriteName);
            Sprite.load(spriteName);
         }

         return names;
      }
   }

   public final void drawCustom(Graphics graphics, Command command) {
      switch(command.target.hashCode()) {
      // Tiles frame 0 of the pooled image in a grid of arg1 rows by arg2 columns from (arg3,
      // arg4), each cell one frame in size.
      case 136286369: {
         Sprite sprite = ((ImageHolder)Utils.getPooled(command.arg0).getObject()).getImage();
         int cellWidth = sprite.getFrameWidth(0);
         int cellHeight = sprite.getFrameHeight(0);
         int rows = command.arg1;
         int columns = command.arg2;
         int left = command.arg3;
         int top = command.arg4;

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               sprite.draw(graphics, 0, left + column * cellWidth, top + row * cellHeight, 0);
            }
         }

         return;
      }
      case 132355872: {
         // Nine-slice frame filled with a color taken from the sprite's center when none is set.
         Sprite sprite = ((ImageHolder)Utils.getPooled(command.arg0).getObject()).getImage();
         int centerX = command.arg1;
         int centerY = command.arg2;
         int width = command.arg3;
         int height = command.arg4;
         int color;
         // A zero colour in Globals.values means none was set, so the centre pixel of the sprite
         // image is read instead.
         if ((color = Globals.values[command.arg5]) == 0) {
            Image image = (Image)sprite.getImage();
            int imageWidth = image.getWidth();
            image.getRGB(this.scratch, 0, 1, imageWidth / 2, image.getHeight() / 2, 1, 1);
            color = this.scratch[0];
         }

         int frameWidth = sprite.getFrameWidth(0);
         int frameHeight = sprite.getFrameHeight(0);
         // Only whole cells count: width 100 with 16-pixel frames gives 6 columns and halfWidth
         // 48, centring the frame on (centerX, centerY).
         int columns = width / frameWidth;
         int rows = height / frameHeight;
         int halfWidth = columns * frameWidth / 2;
         int halfHeight = rows * frameHeight / 2;

         int i;
         // Frames 1 and 7 run along the top and bottom, 3 and 5 down the sides, and 0, 2, 6 and 8
         // sit at the corners.
         for(i = 0; i < columns; ++i) {
            sprite.draw(graphics, 1, centerX - halfWidth + i * frameWidth, centerY - halfHeight, 0);
            sprite.draw(graphics, 7, centerX - halfWidth + i * frameWidth, centerY + halfHeight, 0);
         }

         for(i = 0; i < rows; ++i) {
            sprite.draw(graphics, 3, centerX - halfWidth, centerY - halfHeight + i * frameHeight, 0);
            sprite.draw(graphics, 5, centerX + halfWidth, centerY - halfHeight + i * frameHeight, 0);
         }

         sprite.draw(graphics, 0, centerX - halfWidth, centerY - halfHeight, 0);
         sprite.draw(graphics, 2, centerX + halfWidth, centerY - halfHeight, 0);
         sprite.draw(graphics, 6, centerX - halfWidth, centerY + halfHeight, 0);
         sprite.draw(graphics, 8, centerX + halfWidth, centerY + halfHeight, 0);
         // setColor uses only the low 24 bits of the ARGB value from getRGB, so the sampled alpha
         // has no effect.
         graphics.setColor(color);
         graphics.fillRect(centerX - halfWidth, centerY - halfHeight, columns * frameWidth, rows * frameHeight);
         return;
      }
      case -1190880878: {
         // Sets the translation absolutely to the offsets by subtracting the translation already
         // in force.
         if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.translate(this.offsetX - graphics.getTranslateX(), this.offsetY - graphics.getTranslateY());
         }

         TileMap map = this.layer;
         int clipX = 0;
         int clipY = 0;
         int clipWidth = map.screenWidth;
         int clipHeight = map.screenHeight;
         // Tiles are 16 pixels, so the map width is mapColumns << 4. A map narrower than the
         // screen is centred by the clip: a 240-pixel screen with 10 columns gives spare -80,
         // clipX 40 and clipWidth 160.
         int spareWidth = (map.mapColumns << 4) - map.screenWidth;
         int spareHeight = (map.mapRows << 4) - map.screenHeight;
         if (spareWidth < 0) {
            clipX = -spareWidth / 2;
            clipWidth += spareWidth;
         }

         if (spareHeight < 0) {
            clipY = -spareHeight / 2;
            clipHeight += spareHeight;
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         TiledBackground background = map.background;
         int scrollX = map.viewX;
         int scrollY = map.viewY;
         int column;
         // column is the first tile in view and scrollX keeps the pixel remainder with its sign:
         // viewX -50 gives column 3 and scrollX -2. When column is not positive, scrollX is left
         // whole.
         if ((column = -scrollX / 16) > 0) {
            scrollX %= 16;
         } else {
            column = 0;
         }

         int row;
         if ((row = -scrollY / 16) > 0) {
            scrollY %= 16;
         } else {
            row = 0;
         }

         // A jump of more than two tiles on either axis forces a full repaint; smaller moves
         // scroll the buffer one tile per axis per frame, keeping its origin at column - 1 or
         // column.
         if (Math.abs(background.mapColumn - column) > 2 || Math.abs(background.mapRow - row) > 2) {
            background.needsRedraw = true;
         }

         if (!background.needsRedraw) {
            if (background.mapColumn + 1 < column) {
               background.scroll(1, 0);
            }

            if (background.mapRow + 1 < row) {
               background.scroll(0, 1);
            }

            if (background.mapColumn > column) {
               background.scroll(-1, 0);
            }

            if (background.mapRow > row) {
               background.scroll(0, -1);
            }
         } else {
            // Jumped too far: redraw the whole buffer.
            background.needsRedraw = false;
            // The buffer starts one tile before the view, clamped at 0, with its wrap point reset
            // to the corner.
            background.mapColumn = Math.max(0, column - 1);
            background.mapRow = Math.max(0, row - 1);
            background.tileX = 0;
            background.tileY = 0;
            background.renderer.paint(TiledBackground.tileGraphics, 0, 0, background.mapColumn, background.mapRow, background.mapColumn + TiledBackground.tileCols, background.mapRow + TiledBackground.tileRows);
         }

         // Offsets the buffer by the tiles it holds before the view: column 3 with mapColumn 2 and
         // scrollX -2 gives drawX -18.
         int drawX = scrollX - (column - background.mapColumn << 4);
         int drawY = scrollY - (row - background.mapRow << 4);
         int splitX = background.tileX << 4;
         int splitY = background.tileY << 4;
         int restWidth = TiledBackground.tileCols - background.tileX << 4;
         int restHeight = TiledBackground.tileRows - background.tileY << 4;
         // The buffer wraps around, so it is drawn in four parts.
         TiledBackground.drawTile(graphics, splitX, splitY, restWidth, restHeight, drawX, drawY);
         TiledBackground.drawTile(graphics, 0, splitY, splitX, restHeight, drawX + restWidth, drawY);
         TiledBackground.drawTile(graphics, splitX, 0, restWidth, splitY, drawX, drawY + restHeight);
         TiledBackground.drawTile(graphics, 0, 0, splitX, splitY, drawX + restWidth, drawY + restHeight);
         // Restores a full-screen clip and zero translation so later commands draw unaffected.
         graphics.setClip(0, 0, map.screenWidth, map.screenHeight);
         if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
         }

         return;
      }
      case -92071639: {
         if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.translate(this.offsetX - graphics.getTranslateX(), this.offsetY - graphics.getTranslateY());
         }

         TileMap map = this.layer;
         // The screen rectangle in map coordinates; viewX and viewY are negated because they hold
         // the map's draw offset.
         int right = -map.viewX + map.screenWidth;
         int bottom = -map.viewY + map.screenHeight;
         int left = -map.viewX;
         int top = -map.viewY;
         // pending is rebuilt each frame and holds only actors that pass the on-screen test.
         map.pending.clear();

         for(int i = 0; i < map.sprites.size(); ++i) {
            Actor actor = (Actor)map.sprites.get(i);
            if (actor.visible) {
               int anchor = actor.depth;
               int[] bounds = actor.animPlayer != null ? actor.animPlayer.getAnimation().getBounds(actor.animPlayer.sequence) : Sprite.load(actor.name).getFrameBox(actor.amount);
               int boundsX = bounds[0];
               int boundsY = bounds[1];
               int boundsWidth = bounds[2];
               int boundsHeight = bounds[3];
               int spriteX;
               int spriteY;
               // depth sets how the bounds box sits around (x, y): 2 mirrors it on both axes, 4
               // only horizontally, 6 only vertically, and any other value uses it as is.
               // Mirroring turns the span bx..bx+w into x-bx-w..x-bx.
               switch(anchor) {
               case 2:
                  spriteX = actor.x - boundsX - boundsWidth;
                  spriteY = actor.y - boundsY - boundsHeight;
                  break;
               case 4:
                  spriteX = actor.x - boundsX - boundsWidth;
                  spriteY = actor.y + boundsY;
                  break;
               case 6:
                  spriteX = actor.x + boundsX;
                  spriteY = actor.y - boundsY - boundsHeight;
                  break;
               default:
                  spriteX = actor.x + boundsX;
                  spriteY = actor.y + boundsY;
                  break;
               }

               if (spriteX < right && spriteX + boundsWidth > left && spriteY < bottom && spriteY + boundsHeight > top) {
                  map.pending.add(actor);
                  continue;
               }
            }

            // Hidden and off-screen actors still advance their animation here, and drawn ones
            // advance after painting, so each animation steps once per call.
            if (actor.animPlayer != null) {
               actor.animPlayer.update();
            }
         }

         // Insertion sort of the sprites on screen by draw order.
         ObjectList pending = map.pending;

         for(int i = 0; i < pending.size; ++i) {
            // Insertion sort is stable, so actors that compare equal keep their order from
            // sprites.
            for(int j = i; j > 0 && ((Sortable)pending.items[j - 1]).compareTo(pending.items[j]) > 0; --j) {
               Object swap = pending.items[j];
               pending.items[j] = pending.items[j - 1];
               pending.items[j - 1] = swap;
            }
         }

         for(int i = 0; i < map.pending.size(); ++i) {
            Actor actor = (Actor)map.pending.get(i);
            int viewX = map.viewX;
            int viewY = map.viewY;
            if (actor.animPlayer != null) {
               // Adding the view offset turns map coordinates into coordinates within the
               // translated graphics.
               actor.animPlayer.getAnimation().paint(graphics, actor.animPlayer.sequence, -1, actor.animPlayer.frameIndex, viewX + actor.x, viewY + actor.y, actor.depth, actor.params);
               actor.animPlayer.update();
            } else {
               Sprite.load(actor.name).draw(graphics, actor.amount, viewX + actor.x, viewY + actor.y, actor.depth);
            }
         }

         if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
         }

         return;
      }
      default:
         super.drawCustom(graphics, command);
      }

   }

   private int isAllowedId(int id) {
      // Returns the id unchanged when there is no filter or the id is listed, else 0.
      if (this.allowedIds == null) {
         return id;
      } else {
         for(int i = 0; i < this.allowedIds.length; ++i) {
            if (this.allowedIds[i] == id) {
               return id;
            }
         }

         return 0;
      }
   }

   private static void releaseMemory() {
      // Advances the frame tick and clears queued draw commands before memory is reserved.
      GameCanvas.nextFrameTick();
      DrawCommands.reset();
      int imageMemory;
      // Both settings are multiplied by 1024 before use; image memory is reserved only for values
      // from 1 to 1499, and basic memory is tried only when no image memory is set and the value
      // is under 1800.
      if ((imageMemory = Globals.getInt("ImageMemory")) > 0 && imageMemory < 1500) {
         Sprite.reserveMemory(imageMemory << 10);
      }

      int basicMemory = Globals.getInt("BasicMemory");
      if (imageMemory <= 0 && basicMemory < 1800) {
         MemoryManager.tryAllocate(basicMemory << 10);
      }

      System.gc();
   }

   // the shared result pool holds at least size values
   private static void growPool(int size) {
      // Only appends, never shrinks, so pool entries keep their identity and earlier values.
      while(objectPool.size() < size) {
         objectPool.add(new Value());
      }
   }

   static {
      // Nine entries exist before any call, valueBuffer holds four ints, and forward scene changes
      // start from Scene_1.
      objectPool = new ObjectList();
      growPool(9);

      valueBuffer = new int[4];
      sceneIndex = 1;
   }
}
