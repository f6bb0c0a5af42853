/*
 * Test helper: boots the Game MIDlet in MicroEmulator's headless mode, in this JVM, and presses
 * keys on its canvas as the phone would.
 */
import java.io.File;

import org.microemu.app.Headless;

public class Emulator {
    /** Boots Game; a .jad given as the argument supplies the application properties. */
    public static GameCanvas boot(String... jad) throws Exception {
        final GameCanvas old = GameCanvas.instance;
        if (old != null) {
            // One MIDlet at a time: the running game ends as its own exit does.
            old.finished = true;
            Thread.sleep(1000);
        }
        else
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        GameCanvas.instance = null;
        // Record stores are files under user.home/.microemulator (user.home is the build's
        // target/home), kept across the boots of one test class and cleared at its first boot.
        final String[] args = jad.length == 0 ? new String[] { "--rms", "file", "--appclassloader", "system", "Game" }
                : new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad[0], "Game" };
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.instance.assetsLoaded;
            }
        }, 20000);
        return GameCanvas.instance;
    }

    /** Answers the language list (English) and the sound prompt, and waits for the first menu. */
    public static GameCanvas toFirstMenu(final GameCanvas g) throws Exception {
        waitFor(() -> g.screenStep == 60 && g.layoutDone, 20000);
        press(g, -5);
        waitFor(() -> g.screenStep == 40 && g.layoutDone, 10000);
        press(g, -7);
        waitFor(() -> g.screenId == 0 && !g.menuDone, 20000);
        return g;
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++)
            delete(in[i]);
        f.delete();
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
        while (((g.softKey | g.leftRight | g.upDown | g.numKey) == 0) != released && System.currentTimeMillis() < end)
            Thread.sleep(1);
        Thread.sleep(30);
    }
}
