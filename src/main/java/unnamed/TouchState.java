/*
 * Tracks one pointer as a small gesture state. A press sets state 1, and dragging 5 or more pixels
 * from the press point sets 2. Release copies the state into tapResult, where it stays until
 * clearTapResult. All fields are static and shared.
 */
package unnamed;

public final class TouchState {
   private static int tapResult;
   private static int pointerX = -1;
   private static int pointerY = -1;
   private static int downX = -1;
   private static int downY = -1;
   private static int gestureState;
   private static boolean enabled = true;

   /**
    * Also drops any gesture in progress.
    */
   public static void setEnabled(boolean flag) {
      enabled = flag;
      resetGestureState();
   }

   public static synchronized void onPointerEvent(int x, int y, boolean pressed) {
      pointerX = x;
      pointerY = y;
      if(!pressed && gestureState != 0) {
         tapResult = gestureState;
         gestureState = 0;
      } else {
         if(pressed && gestureState == 0) {
            gestureState = 1;
         }

         if(pressed) {
            downX = x;
            downY = y;
         }

      }
   }

   public static synchronized void onPointerDrag(int x, int y) {
      // Moving 5 pixels or more from the press point turns a tap into a drag
      if(gestureState == 1 && (Math.abs(downX - x) >= 5 || Math.abs(downY - y) >= 5)) {
         gestureState = 2;
      }

      pointerX = x;
      pointerY = y;
   }

   /**
    * Returns 0 when flag is false; otherwise the result of a released gesture takes priority over
    * the live state.
    */
   public static int resolveGesture(boolean flag) {
      if(flag) {
         if(tapResult == 0) {
            return gestureState;
         } else {
            return tapResult;
         }
      } else {
         return 0;
      }
   }

   public static int getGesture() {
      return resolveGesture(enabled);
   }

   public static int getPointerX() {
      return pointerX;
   }

   public static int getPointerY() {
      return pointerY;
   }

   public static synchronized void resetGestureState() {
      gestureState = 0;
   }

   public static void clearTapResult() {
      tapResult = 0;
   }
}
