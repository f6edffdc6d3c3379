/*
 * Loads a grid map of 16-pixel tiles from a resource and serves viewport placement, actor
 * bookkeeping, tile collision and drawing. Each cell is a short whose low five bits hold the tile
 * type, with transform, frame and sheet fields above; collision and getTileType read only the
 * type, and type 1 blocks movement. collectNearby sets the focus actor and swaps nearbyA with
 * nearbyB. collectVisible, collectTargets and findClosestTall then compare those two sets, so
 * collectNearby must run first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
    final int screenWidth;
    final int screenHeight;
    int mapColumns;
    int mapRows;
    /**
     * Used by both paint passes: it holds the grid sheets during the grid pass and the layer
     * sprites during the object pass, indexed by position in the matching name array.
     */
    private Sprite[] tiles;
    TiledBackground background;
    private String[] tileNames;
    /**
     * Indexed [column][row] and filled column by column from the file.
     */
    private short[][] tileGrid;
    private String[] layerNames;
    /**
     * Flat records of six shorts: slot 1 indexes layerNames, slot 2 is the frame, slots 3 and 4
     * are the map pixel position, and slot 5 is the transform.
     */
    private short[] objects;
    ObjectList sprites;
    ObjectList pending;
    int viewX;
    int viewY;
    /**
     * nearbyA holds the actors from the latest collectNearby, and nearbyB those from the call
     * before.
     */
    private ObjectList nearbyA;
    private ObjectList nearbyB;
    /**
     * Shared by collectVisible and collectTargets, so each call overwrites the list the other
     * returned.
     */
    private ObjectList resultList;
    private Actor focusSprite;
    /**
     * Left, top, right and bottom of the area paint is drawing, used to cull objects.
     */
    private int[] viewBuffer;
    
    public TileMap(final String path) throws IOException {
        this.screenWidth = Globals.getInt("ScreenW");
        this.screenHeight = Globals.getInt("ScreenH");
        this.tiles = new Sprite[16];
        this.background = new TiledBackground(this);
        this.sprites = new ObjectList();
        this.pending = new ObjectList();
        this.nearbyA = new ObjectList();
        this.nearbyB = new ObjectList();
        this.resultList = new ObjectList();
        this.viewBuffer = new int[4];
        DataInputStream input;
        // Files whose version number is above 110 are refused.
        if ((input = Utils.openResource(path)).readInt() > 110) {
            throw new ScriptException(1, "Invalid tile version");
        }
        final short tileWidth = input.readShort();
        final short tileHeight = input.readShort();
        // Only 16 by 16 tiles are accepted, since every pixel-to-cell conversion here divides or
        // shifts by 16.
        if (tileWidth != 16 || tileHeight != 16) {
            throw new ScriptException(4, "Invalid map tile size");
        }
        this.mapColumns = input.readShort();
        this.mapRows = input.readShort();
        this.tileNames = new String[input.readShort()];
        for (int index = 0; index < this.tileNames.length; ++index) {
            this.tileNames[index] = input.readUTF();
            // The returned sprite is not kept; paint calls Sprite.load again for each name.
            Sprite.load(this.tileNames[index]);
        }
        this.tileGrid = new short[this.mapColumns][this.mapRows];
        for (int column = 0; column < this.mapColumns; ++column) {
            for (int row = 0; row < this.mapRows; ++row) {
                this.tileGrid[column][row] = input.readShort();
            }
        }
        this.layerNames = new String[input.readShort()];
        for (int index = 0; index < this.layerNames.length; ++index) {
            this.layerNames[index] = input.readUTF();
            Sprite.load(this.layerNames[index]);
        }
        // The count read is a number of records, and six shorts are read for each one.
        this.objects = new short[input.readShort() * 6];
        for (int index = 0; index < this.objects.length; ++index) {
            this.objects[index] = input.readShort();
        }
        // These two tables are passed to each Actor constructor and are not kept by the map.
        final String[] nameTable = new String[input.readShort()];
        for (int index = 0; index < nameTable.length; ++index) {
            nameTable[index] = input.readUTF();
        }
        final String[] textTable = new String[input.readShort()];
        for (int index = 0; index < textTable.length; ++index) {
            textTable[index] = input.readUTF();
        }
        final short actorCount = input.readShort();
        for (int index = 0; index < actorCount; ++index) {
            final Actor actor;
            // An actor with an animation starts at a frame from Utils.randomIntDefault over its
            // frame total instead of frame zero.
            if ((actor = new Actor(input, nameTable, textTable)).animPlayer != null) {
                final AnimPlayer player;
                (player = actor.animPlayer).frameIndex = Utils.randomIntDefault(player.frameTotal);
            }
            this.sprites.add(actor);
        }
        input.close();
    }
    
    public final void getMapSize(final int[] size) {
        size[0] = this.mapColumns;
        size[1] = this.mapRows;
    }
    
    /**
     * Changes the type of every cell in the block starting at column, row while keeping the cell's
     * other fields. Because flags is ORed in after the clear, a value above 31 also alters the
     * transform or frame bits. The block must lie inside the grid.
     */
    public final void setTileFlags(final int column, final int row, final int width, final int height, final int flags) {
        for (int x = column; x < column + width; ++x) {
            for (int y = row; y < row + height; ++y) {
                // the low five bits hold the tile type
                this.tileGrid[x][y] &= 0xFFE0;
                this.tileGrid[x][y] |= flags;
            }
        }
    }
    
    public final void markDirty() {
        this.background.needsRedraw = true;
    }
    
    /**
     * Gives the drawing offset that puts the focus mid-screen. On an axis where the map is larger
     * than the screen, the offset is clamped so the map always covers the screen; where it is
     * smaller, the map is centred. With a 240-pixel screen and a 320-pixel map, focus x 300 gives
     * -180, clamped to -80, and focus x 50 gives 70, clamped to 0. A 160-pixel map is placed at
     * (240 - 160) / 2 = 40.
     */
    public final void computeViewOrigin(final int focusX, final int focusY, final int[] origin) {
        final int mapWidth = this.mapColumns << 4;
        final int mapHeight = this.mapRows << 4;
        final int centerX = this.screenWidth / 2;
        final int centerY = this.screenHeight / 2;
        int originX = centerX - focusX;
        int originY = centerY - focusY;
        if (mapWidth > this.screenWidth) {
            if (originX < this.screenWidth - mapWidth) {
                originX = this.screenWidth - mapWidth;
            }
            else if (originX > 0) {
                originX = 0;
            }
        }
        else {
            originX = (this.screenWidth - mapWidth) / 2;
        }
        if (mapHeight > this.screenHeight) {
            if (originY < this.screenHeight - mapHeight) {
                originY = this.screenHeight - mapHeight;
            }
            else if (originY > 0) {
                originY = 0;
            }
        }
        else {
            originY = (this.screenHeight - mapHeight) / 2;
        }
        origin[0] = originX;
        origin[1] = originY;
    }
    
    public final void getViewOrigin(final int[] origin) {
        origin[0] = this.viewX;
        origin[1] = this.viewY;
    }
    
    public final void setViewOrigin(final int x, final int y) {
        this.viewX = x;
        this.viewY = y;
    }
    
    /**
     * Adding an actor that is already listed does nothing.
     */
    public final void addSprite(final Actor actor) {
        if (this.sprites.indexOf(actor) < 0) {
            this.sprites.add(actor);
        }
    }
    
    /**
     * Returns the first actor in list order with that typeId, or null.
     */
    public final Actor findSprite(final int typeId) {
        for (int index = 0; index < this.sprites.size; ++index) {
            final Actor actor;
            if ((actor = (Actor)this.sprites.items[index]).typeId == typeId) {
                return actor;
            }
        }
        return null;
    }
    
    public final void removeSprite(final Actor actor) {
        this.sprites.remove(actor);
    }
    
    /**
     * Fills nearbyA with each actor other than the focus whose links array has two or three
     * entries and whose x and y both lie within links[0] of the focus, a square test rather than a
     * circle. The swap first moves the previous result into nearbyB.
     */
    public final void collectNearby(final Actor focus) {
        final int focusX = focus.x;
        final int focusY = focus.y;
        this.focusSprite = focus;
        final ObjectList previous = this.nearbyA;
        this.nearbyA = this.nearbyB;
        this.nearbyB = previous;
        this.nearbyA.clear();
        for (int index = 0; index < this.sprites.size; ++index) {
            final Actor actor;
            if ((actor = (Actor)this.sprites.items[index]) != focus && actor.links != null && actor.links.length >= 2 && actor.links.length <= 3) {
                final short range = actor.links[0];
                if (Math.abs(focusX - actor.x) <= range && Math.abs(focusY - actor.y) <= range) {
                    this.nearbyA.add(actor);
                }
            }
        }
    }
    
    /**
     * Returns the actors now nearby that were not nearby at the previous collectNearby.
     */
    public final ObjectList collectVisible() {
        this.resultList.clear();
        for (int index = 0; index < this.nearbyA.size; ++index) {
            final Actor actor;
            if ((actor = (Actor)this.nearbyA.items[index]).links != null && this.nearbyB.indexOf(actor) < 0) {
                this.resultList.add(actor);
            }
        }
        return this.resultList;
    }
    
    /**
     * Handles actors that were nearby before but are missing now: those still within links[1] go
     * back into nearbyA, and the rest are returned. links[0] therefore governs entering and
     * links[1] governs leaving; with 32 and 48, an actor 40 pixels away stays in once inside but
     * is never picked up new.
     */
    public final ObjectList collectTargets() {
        final int focusX = this.focusSprite.x;
        final int focusY = this.focusSprite.y;
        this.resultList.clear();
        for (int index = 0; index < this.nearbyB.size; ++index) {
            final Actor actor;
            if (this.nearbyA.indexOf(actor = (Actor)this.nearbyB.items[index]) < 0 && actor.links != null) {
                short range = actor.links[1];
                if (Math.abs(focusX - actor.x) <= range && Math.abs(focusY - actor.y) <= range) {
                    this.nearbyA.add(actor);
                }
                else {
                    this.resultList.add(actor);
                }
            }
        }
        return this.resultList;
    }
    
    /**
     * Returns the actor with three links and the smallest squared distance to the focus; on a tie
     * the first found wins. Starting at 32767 excludes far actors, for example dx 150 and dy 120
     * give 36900, which is never chosen.
     */
    public final Actor findClosestTall() {
        int bestDistance = 32767;
        final int focusX = this.focusSprite.x;
        final int focusY = this.focusSprite.y;
        Actor closest = null;
        for (int index = 0; index < this.nearbyA.size; ++index) {
            final Actor actor;
            if ((actor = (Actor)this.nearbyA.items[index]).links != null && actor.links.length == 3) {
                final int deltaX = Math.abs(focusX - actor.x);
                final int deltaY = Math.abs(focusY - actor.y);
                final int distance;
                if ((distance = deltaX * deltaX + deltaY * deltaY) < bestDistance) {
                    closest = actor;
                    bestDistance = distance;
                }
            }
        }
        return closest;
    }
    
    /**
     * Trims a proposed move for an actor whose box spans 12 pixels either side of x and 6 above
     * and below y, writing the allowed move to result. Each axis checks the cells its leading edge
     * would enter. A type-1 cell shortens the move to stop one pixel short, and a free cell beside
     * it turns the lost distance into a sideways slide.
     */
    public final void resolveCollision(final Actor actor, final int dx, final int dy, final int[] result) {
        final int left = actor.x - 12;
        final int top = actor.y - 6;
        final int right = actor.x + 12;
        final int bottom = actor.y + 6;
        result[0] = dx;
        result[1] = dy;
        if (dx > 0) {
            // With x 16, right is 28, and dx 6 reaches column 34 / 16 = 2. A blocked cell there
            // cuts the move to 32 - 28 - 1 = 3, and a free cell above sets result[1] to 3 - 6 =
            // -3.
            final int column = (right + dx) / 16;
            final int firstRow = top / 16;
            final int lastRow = bottom / 16;
            for (int row = firstRow; row <= lastRow; ++row) {
                if ((this.tileGrid[column][row] & 0x1F) == 1) {
                    result[0] = (column << 4) - right - 1;
                    if (result[1] == 0 || actor.y / 16 == row) {
                        // These checks read the cells above and below, so the blocked cell must
                        // not be on the grid's top or bottom row.
                        if ((this.tileGrid[column][row - 1] & 0x1F) != 1) {
                            result[1] = result[0] - dx;
                        }
                        else if ((this.tileGrid[column][row + 1] & 0x1F) != 1) {
                            result[1] = dx - result[0];
                        }
                    }
                }
            }
        }
        if (dx < 0) {
            final int column = (left + dx) / 16;
            final int firstRow = top / 16;
            final int lastRow = bottom / 16;
            for (int row = firstRow; row <= lastRow; ++row) {
                if ((this.tileGrid[column][row] & 0x1F) == 1) {
                    // With left 20 and dx -6, a blocked column 0 gives 16 - 20 + 1 = -3, which
                    // leaves the left edge at 17.
                    result[0] = (column + 1 << 4) - left + 1;
                    if (result[1] == 0 || actor.y / 16 == row) {
                        if ((this.tileGrid[column][row - 1] & 0x1F) != 1) {
                            result[1] = dx - result[0];
                        }
                        else if ((this.tileGrid[column][row + 1] & 0x1F) != 1) {
                            result[1] = result[0] - dx;
                        }
                    }
                }
            }
        }
        // The vertical passes run after the horizontal ones and read result[0], so a horizontal
        // clamp changes whether a vertical hit slides.
        if (dy > 0) {
            final int row = (bottom + dy) / 16;
            final int lastColumn = right / 16;
            final int firstColumn = left / 16;
            for (int column = firstColumn; column <= lastColumn; ++column) {
                if ((this.tileGrid[column][row] & 0x1F) == 1) {
                    result[1] = (row << 4) - bottom - 1;
                    // Here, unlike the other passes, a hit outside the actor's own column while
                    // result[0] is nonzero ends the scan.
                    if (result[0] != 0 && actor.x / 16 != column) {
                        break;
                    }
                    if ((this.tileGrid[column + 1][row] & 0x1F) != 1) {
                        result[0] = dy - result[1];
                    }
                    else if ((this.tileGrid[column - 1][row] & 0x1F) != 1) {
                        result[0] = result[1] - dy;
                    }
                }
            }
        }
        if (dy < 0) {
            final int row = (top + dy) / 16;
            final int firstColumn = left / 16;
            final int lastColumn = right / 16;
            for (int column = firstColumn; column <= lastColumn; ++column) {
                if ((this.tileGrid[column][row] & 0x1F) == 1) {
                    result[1] = (row + 1 << 4) - top + 1;
                    if (result[0] == 0 || actor.x / 16 == column) {
                        if ((this.tileGrid[column + 1][row] & 0x1F) != 1) {
                            result[0] = result[1] - dy;
                        }
                        else if ((this.tileGrid[column - 1][row] & 0x1F) != 1) {
                            result[0] = dy - result[1];
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads the cell under the actor's x, y point. Types 6 and up come back reduced by 6, so type
     * 8 gives 2, and types 0 to 5 give -1.
     */
    public final int getTileType(final Actor actor) {
        final int column = actor.x / 16;
        final int row = actor.y / 16;
        final int type;
        if ((type = this.tileGrid[column][row] & 0x1F) > 5) {
            return type - 6;
        }
        return -1;
    }
    
    /**
     * Overwrites tiles from index 0; slots past names.length keep what an earlier call stored, and
     * more than 16 names would overflow.
     */
    private void loadTiles(final String[] names) {
        for (int index = 0; index < names.length; ++index) {
            this.tiles[index] = Sprite.load(names[index]);
        }
    }
    
    /**
     * Draws the cells from startColumn, startRow with their top-left at x, y, stopping at the map
     * edge. If the requested block is non-empty, it then draws each object record that overlaps
     * it.
     */
    final void paint(final Graphics g, final int x, final int y, int startColumn, int startRow, final int columns, final int rows) {
        g.setColor(0);
        this.loadTiles(this.tileNames);
        int endColumn;
        if ((endColumn = columns + startColumn) > this.mapColumns) {
            endColumn = this.mapColumns;
        }
        int endRow;
        if ((endRow = rows + startRow) > this.mapRows) {
            endRow = this.mapRows;
        }
        int drawX = x;
        for (int column = startColumn; column < endColumn; ++column) {
            int drawY = y;
            for (int row = startRow; row < endRow; ++row) {
                // bits 14-15: tile sheet, bits 7-13: frame, bits 5-6: transform
                final short cell = this.tileGrid[column][row];
                final int sheet = cell >>> 14 & 0x3;
                // The two-bit transform is doubled, so 0 to 3 become 0, 2, 4 and 6, the codes the
                // object records use.
                this.tiles[sheet].drawFrame(g, cell >>> 7 & 0x7F, drawX, drawY, (cell >>> 5 & 0x3) << 1);
                drawY += 16;
            }
            drawX += 16;
        }
        // Uses the requested counts, not the clamped ones, so clipping and culling cover the full
        // requested area.
        if (columns != 0 && rows != 0) {
            this.loadTiles(this.layerNames);
            final int width = columns << 4;
            final int height = rows << 4;
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            // The caller's clip is saved and then restored after the object pass.
            g.setClip(x, y, width, height);
            this.viewBuffer[0] = x;
            this.viewBuffer[1] = y;
            this.viewBuffer[2] = x + width;
            this.viewBuffer[3] = y + height;
            for (int index = 0; index < this.objects.length; index += 6) {
                final Sprite sprite = this.tiles[this.objects[index + 1]];
                final short frame = this.objects[index + 2];
                final int[] box = sprite.getFrameBox(frame);
                // Converts a map position to the screen; an object at map x 100, painted from
                // column 2 at x 0, lands at 100 - 32 + 0 = 68.
                final int objectX = this.objects[index + 3] - (startColumn << 4) + x;
                final int objectY = this.objects[index + 4] - (startRow << 4) + y;
                final short transform = this.objects[index + 5];
                final int boxX = box[0];
                final int boxY = box[1];
                final int boxWidth = box[2];
                final int boxHeight = box[3];
                int boxLeft;
                int boxTop;
                // Transform 2 mirrors the frame box on both axes, 4 only horizontally, 6 only
                // vertically, and other values not at all. With box (2, 3, 10, 12), transform 4
                // puts the left edge at objectX - 12 and the top at objectY + 3.
                switch (transform) {
                    case 2: {
                        boxLeft = objectX - boxX - boxWidth;
                        boxTop = objectY - boxY - boxHeight;
                        break;
                    }
                    case 4: {
                        boxLeft = objectX - boxX - boxWidth;
                        boxTop = objectY + boxY;
                        break;
                    }
                    case 6: {
                        boxLeft = objectX + boxX;
                        boxTop = objectY - boxY - boxHeight;
                        break;
                    }
                    default: {
                        boxLeft = objectX + boxX;
                        boxTop = objectY + boxY;
                        break;
                    }
                }
                final int[] view = this.viewBuffer;
                // Boxes that only touch the view edge count as outside and are skipped.
                if (!(boxLeft < view[2] && boxLeft + boxWidth > view[0] && boxTop < view[3] && boxTop + boxHeight > view[1])) {
                    continue;
                }
                sprite.draw(g, frame, objectX, objectY, transform);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }
}
