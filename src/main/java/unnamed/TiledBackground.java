package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
    public static Image tileImage;
    int tileX;
    int tileY;
    int pixelX;
    int pixelY;
    public static int tileCols;
    public static int tileRows;
    public static int offsetX;
    public static int offsetY;
    boolean active = true;
    public static Graphics screenGraphics;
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
        if (dstX > 0) {
            this.renderer.paint(screenGraphics, this.tileX << 4, this.tileY << 4, this.pixelX + tileCols, this.pixelY, 1, tileRows - this.tileY);
            this.renderer.paint(screenGraphics, this.tileX << 4, 0, this.pixelX + tileCols, this.pixelY + tileRows - this.tileY, 1, this.tileY);
            this.pixelX += dstX;
            this.tileX += dstX;
            if (this.tileX > tileCols - 1)
                this.tileX = 0;
        }

        if (dstX < 0) {
            this.pixelX += dstX;
            this.tileX += dstX;
            if (this.tileX < 0)
                this.tileX = tileCols - 1;
            this.renderer.paint(screenGraphics, this.tileX << 4, this.tileY << 4, this.pixelX, this.pixelY, 1, tileRows - this.tileY);
            this.renderer.paint(screenGraphics, this.tileX << 4, 0, this.pixelX, this.pixelY + tileRows - this.tileY, 1, this.tileY);
        }

        if (dstY > 0) {
            this.renderer.paint(screenGraphics, this.tileX << 4, this.tileY << 4, this.pixelX, this.pixelY + tileRows, tileCols - this.tileX, 1);
            this.renderer.paint(screenGraphics, 0, this.tileY << 4, this.pixelX + tileCols - this.tileX, this.pixelY + tileRows, this.tileX, 1);
            this.pixelY += dstY;
            this.tileY += dstY;
            if (this.tileY > tileRows - 1)
                this.tileY = 0;
        }

        if (dstY < 0) {
            this.pixelY += dstY;
            this.tileY += dstY;
            if (this.tileY < 0)
                this.tileY = tileRows - 1;
            this.renderer.paint(screenGraphics, this.tileX << 4, this.tileY << 4, this.pixelX, this.pixelY, tileCols - this.tileX, 1);
            this.renderer.paint(screenGraphics, 0, this.tileY << 4, this.pixelX + tileCols - this.tileX, this.pixelY, this.tileX, 1);
        }
    }
}
