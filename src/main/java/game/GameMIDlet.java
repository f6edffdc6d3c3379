package game;

import com.zenravio.lib.SMSLib;

import engine.GsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.Globals;
import unnamed.Log;
import unnamed.MemoryManager;
import unnamed.ScriptEngine;
import unnamed.ScriptException;
import unnamed.ScriptRunner;
import unnamed.Scene2;
import unnamed.Scene3;
import unnamed.SceneOne;
import unnamed.Sprite;
import unnamed.TiledBackground;

public class GameMIDlet extends GsMIDlet {
	public final void onInit() {
		// The tile buffer covers the screen plus a margin, e.g. width 240 gives (248 / 16) + 2 =
		// 17 columns, 272 pixels.
		TiledBackground.tileCols = (Globals.getInt("ScreenW") + 8) / 16 + 2;
		TiledBackground.tileRows = (Globals.getInt("ScreenH") + 8) / 16 + 2;
		TiledBackground.imageWidth = TiledBackground.tileCols << 4;
		TiledBackground.imageHeight = TiledBackground.tileRows << 4;
		TiledBackground.tileImage = Image.createImage(
			TiledBackground.imageWidth, TiledBackground.imageHeight);
		TiledBackground.tileGraphics = TiledBackground.tileImage.getGraphics();
		
		// init() throws on bad tariff or limit properties, so startup fails here; the instance is
		// then shared under "SMSLib".
		SMSLib aSMSLib = new SMSLib();
		aSMSLib.init(this);
		Globals.setObject("SMSLib", aSMSLib); 
	}

	public final ScriptEngine createScene(final String sceneScriptName) {
		// "Start" sets the script path before building SceneOne; "Scene_1" reuses whatever path is
		// already set.
		if (sceneScriptName.equals("Start")) {
			Globals.setString("sceneScript", "/start.cs");
			return new SceneOne(core);
		}
		if (sceneScriptName.equals("Scene_1")) {			
			return new SceneOne(core);
		}

		if (sceneScriptName.equals("Scene_2")) {
			return new Scene2(core);
		}

		if (sceneScriptName.equals("Scene_3")) {
			return new Scene3(core);
		}
		

		// Any other name is rejected with error code 2.
		throw new ScriptException(2, "Invalid stage "
				+ sceneScriptName);
	}

	public final String getStartScene() {
		return "Start";
	}
	
	public final void paintOverlay(Graphics g) {
		if (!Globals.getBool("EnableDebug")) {
			return;
		}
		BitmapFont font = BitmapFont.getInstance();
		if (font == null) {
			return;
		}
		// Font state is saved and later restored so the overlay colours do not leak into normal
		// text.
		font.saveState();
		font.setTextColor(0x000000);
		font.setShadowColor(0xffffff);
		font.setShadowStyle(1);

		Log.drawLog(g, font);

		final int fontSize = Globals.getInt("FontSize");
		// Stats begin below five log lines; each "top += fontSize" moves down a line before
		// drawing, and the memory line skips one extra line.
		int top = fontSize * 5;

		font.drawNumber(g, core.getFrameTime(), false, 2, top += fontSize, 0);
		font.drawNumber(g, core.getRenderTime(), false, 2, top += fontSize, 0);
		font.drawNumber(g, ScriptRunner.getOpCount(), false, 2, top += fontSize, 0);

		font.drawNumber(g, MemoryManager.available(), false, 2, top += fontSize
				+ fontSize, 0);
		font.drawNumber(g, Sprite.getMemoryLeft(), false, 2, top += fontSize, 0);
		font.restoreState();

	}
}
