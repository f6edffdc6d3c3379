package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ScriptEngine;

public abstract class GsMIDlet extends MIDlet {
	protected GameCanvas core;
	
	/**
	 * The first start creates the canvas and starts its thread; later starts only resume it.
	 */
	public void startApp() {
		if (core == null) 
		{
			core = new GameCanvas(this);
			new Thread(core).start();
		} 
		else
		{
			core.showNotify();
		}
	}

	public void pauseApp() {
		if (core != null) {
			core.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		core.stopRunning();
	}

	public void onInit() {		
	}
	
	/**
	 * Subclasses map a scene name to its script engine; getStartScene names the first one.
	 */
	public abstract ScriptEngine createScene(String sceneScriptName);
	public abstract String getStartScene();
	
	public void paintOverlay(Graphics g) {		
	}
	
	
}
