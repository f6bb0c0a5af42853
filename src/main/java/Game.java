/*
 * The MIDlet: builds the one GameCanvas on the first start, shows it and runs its loop on a thread
 * of its own. GameCanvas.run() calls notifyDestroyed() when the game ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public GameCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            // The soft keys reach keyPressed (-6/-7) only in full-screen mode: the game has no Commands.
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // Back from pauseApp: the canvas is still current, and setting it again would queue
            // its hideNotify after its showNotify; it is shown again as it is.
            canvas.showNotify();
        }
    }

    /** The host (MicroEmulator when its window is minimised) pauses: the canvas is hidden. */
    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.finished = true;
        }
    }
}
