/*
 * Repaints a GameCanvas from its own thread. While the canvas is running and loading, it repaints
 * and flushes under the shared render lock, then sleeps out the rest of the frame. Otherwise it
 * blocks on its own monitor.
 */
package unnamed;

final class RepaintLoop implements Runnable
{
    private final GameCanvas canvas;
    
    RepaintLoop(final GameCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        while (GameCanvas.isRunning(this.canvas)) {
            try {
                if (GameCanvas.isLoading(this.canvas)) {
                    final long start = System.currentTimeMillis();
                    synchronized (GameCanvas.getRenderLock()) {
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                    // remaining time of the frame, minus the time already spent
                    final long delay = start - System.currentTimeMillis() + 1000 / Globals.getInt("PerSecondFrame") - 7L;
                    // At 25 frames per second with 10 ms spent, the sleep is 40 - 10 - 7 = 23 ms;
                    // a zero or negative result skips the sleep.
                    if (delay > 0L) {
                        Thread.sleep(delay);
                    }
                }
                else {
                    // Another thread must notify this object to resume; an interrupt falls into
                    // the empty catch, and the loop rechecks isRunning.
                    synchronized (this) {
                        this.wait();
                    }
                }
            }
            catch (Exception ex) {}
        }
    }
}
