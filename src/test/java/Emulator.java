/*
 * Test helper: boots the Game MIDlet in MicroEmulator's headless mode, in this JVM, and presses
 * keys on its canvas as the phone would.
 */
import org.microemu.app.Headless;

public class Emulator {
    public static GameCanvas boot() throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Game" });
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.instance.running2;
            }
        }, 20000);
        return GameCanvas.instance;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Holds the key until a frame has read it, then lets it go and waits for that to be read. */
    public static void press(final GameCanvas g, int code) throws Exception {
        g.keyPressed(code);
        settle(g, false);
        g.keyReleased(code);
        settle(g, true);
    }

    static void settle(GameCanvas g, boolean released) throws Exception {
        long end = System.currentTimeMillis() + 500;
        while (((g.dirX | g.dirY | g.prevStepX | g.downAxis) == 0) != released && System.currentTimeMillis() < end)
            Thread.sleep(1);
        Thread.sleep(30);
    }
}
