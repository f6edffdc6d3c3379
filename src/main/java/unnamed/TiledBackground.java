/*
 * Keeps an off-screen buffer of 16-pixel tiles as a wraparound ring and repaints only the strip
 * scrolling into view. tileX and tileY mark the ring origin in the buffer, and mapColumn and
 * mapRow give the map cell drawn there. scroll paints the incoming column or row through the
 * TileMap, then moves both. drawTile copies regions of the shared tile image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
    public static Image tileImage;
    int tileX;
    int tileY;
    int mapColumn;
    int mapRow;
    public static int tileCols;
    public static int tileRows;
    public static int imageWidth;
    public static int imageHeight;
    boolean needsRedraw = true;
    public static Graphics tileGraphics;
    TileMap renderer;

    public TiledBackground(TileMap renderer) {
        this.renderer = renderer;
    }

    static void drawTile(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        if (width < 0 || height < 0)
            return;
        g.drawRegion(tileImage, srcX, srcY, width, height, 0, dstX, dstY, Graphics.LEFT | Graphics.TOP);
    }

    void scroll(int dstX, int dstY) {
        // The column at tileX is reused for map column mapColumn + tileCols. It is painted in two
        // parts, split where the ring wraps vertically at tileY.
        if (dstX > 0) {
            this.renderer.paint(tileGraphics, this.tileX << 4, this.tileY << 4, this.mapColumn + tileCols, this.mapRow, 1, tileRows - this.tileY);
            this.renderer.paint(tileGraphics, this.tileX << 4, 0, this.mapColumn + tileCols, this.mapRow + tileRows - this.tileY, 1, this.tileY);
            this.mapColumn += dstX;
            this.tileX += dstX;
            // Wrapping jumps to the other edge instead of taking a modulo, and one strip is
            // painted per axis, so steps are expected to be -1, 0 or 1.
            if (this.tileX > tileCols - 1)
                this.tileX = 0;
        }

        if (dstX < 0) {
            // When moving left, the origin moves first and the freed column takes the new
            // mapColumn.
            this.mapColumn += dstX;
            this.tileX += dstX;
            if (this.tileX < 0)
                this.tileX = tileCols - 1;
            this.renderer.paint(tileGraphics, this.tileX << 4, this.tileY << 4, this.mapColumn, this.mapRow, 1, tileRows - this.tileY);
            this.renderer.paint(tileGraphics, this.tileX << 4, 0, this.mapColumn, this.mapRow + tileRows - this.tileY, 1, this.tileY);
        }

        if (dstY > 0) {
            // Rows mirror the column case, split where the ring wraps horizontally at tileX.
            this.renderer.paint(tileGraphics, this.tileX << 4, this.tileY << 4, this.mapColumn, this.mapRow + tileRows, tileCols - this.tileX, 1);
            this.renderer.paint(tileGraphics, 0, this.tileY << 4, this.mapColumn + tileCols - this.tileX, this.mapRow + tileRows, this.tileX, 1);
            this.mapRow += dstY;
            this.tileY += dstY;
            if (this.tileY > tileRows - 1)
                this.tileY = 0;
        }

        if (dstY < 0) {
            this.mapRow += dstY;
            this.tileY += dstY;
            if (this.tileY < 0)
                this.tileY = tileRows - 1;
            this.renderer.paint(tileGraphics, this.tileX << 4, this.tileY << 4, this.mapColumn, this.mapRow, tileCols - this.tileX, 1);
            this.renderer.paint(tileGraphics, 0, this.tileY << 4, this.mapColumn + tileCols - this.tileX, this.mapRow, this.tileX, 1);
        }
    }
}
