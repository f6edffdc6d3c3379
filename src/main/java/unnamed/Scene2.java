/*
 * Scene named Scene_2; activating it opens the page from the sceneScript global with 16, 32 and
 * 128, and deactivating does nothing.
 */
package unnamed;

public final class Scene2 extends SceneScript {
    public Scene2(GameCanvas canvas) {
        super(canvas);
    }

    public final String getName() {
        return "Scene_2";
    }

    public final void setActive(boolean active) {
        if (active) {
            super.openPage(Globals.getString("sceneScript"), 16, 32, 128);
        }
    }
}
