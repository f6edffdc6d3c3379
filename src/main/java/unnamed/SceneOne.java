package unnamed;

public final class SceneOne extends SceneScript{

   public SceneOne(GameCanvas canvas) {
      super(canvas);
   }

   public final String getName() {
      return "Scene_1";
   }

   public final void setPaused(boolean load) {
      if(load) {
         openPage(Globals.getString("sceneScript"), 16, 32, 128);
      }

   }
}
