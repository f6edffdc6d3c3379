/*
 * A scene named Scene_1; activating it opens the page named by the sceneScript global, and
 * deactivating does nothing.
 */
package unnamed;

public final class SceneOne extends SceneScript{

   public SceneOne(GameCanvas canvas) {
      super(canvas);
   }

   public final String getName() {
      return "Scene_1";
   }

   public final void setActive(boolean active) {
      if(active) {
         openPage(Globals.getString("sceneScript"), 16, 32, 128);
      }

   }
}
