/*
 * Boots the game in the emulator for each test and drives the first menu with simulated key
 * presses, checking which screen each entry opens, how option rows change and are written to the
 * "uefa07p" record, how the game ends, how the JAD properties shape the menu, key repeat, and a
 * match held by pauseApp. Each Emulator.boot ends the previous instance, but the record store
 * under user.home is cleared only at the first boot of the class, so a setting saved in one test
 * can still be read after a later boot.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** The first menu's entries, the settings record and the menu input rules, in the booted game. */
public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

    @Test
    public void optionsOpenFromTheMenuAndBackRestoresTheRow() throws Exception {
        GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        // the language and sound steps give back the rows they take
        assertEquals(g.getHeight(), g.screenHeight);
        // Two DOWNs then FIRE open screen 1; BACK must return to screen 0 with the selection still
        // on row 2.
        Emulator.press(g, DOWN);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(1, g.screenId);
        Emulator.press(g, BACK);
        assertEquals(0, g.screenId);
        assertEquals(2, g.selectedIndex);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(2, g.screenId);
        // Screen 2 holds more entries than fit on screen, so it must scroll; FIRE leaves it
        // straight back to the menu.
        assertTrue(g.menuItems.length > g.visibleCount);
        Emulator.press(g, FIRE);
        assertEquals(0, g.screenId);
    }

    @Test
    public void optionRowsCycleWithWrapAndAreSaved() throws Exception {
        GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        Emulator.press(g, DOWN);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        int volume = g.volumeLevel;
        Emulator.press(g, RIGHT);
        // Volume cycles through three levels with wrap, for example from 0: RIGHT gives 1, then
        // two LEFTs give 0 and then 2, which is (0 + 2) % 3.
        assertEquals((volume + 1) % 3, g.volumeLevel);
        Emulator.press(g, LEFT);
        Emulator.press(g, LEFT);
        assertEquals((volume + 2) % 3, g.volumeLevel);
        // The level picks the volume from 20, 45 and 75.
        assertEquals(new int[] { 20, 45, 75 }[g.volumeLevel], g.volume);
        // A null record reads the stored bytes back; byte 6 must already hold the level just
        // chosen.
        byte[] saved = g.accessRecord(null, "uefa07p");
        assertEquals(g.volumeLevel, saved[6]);
    }

    @Test
    public void aSettingSurvivesARestartAndABrokenRecordIsRewritten() throws Exception {
        GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        Emulator.press(g, DOWN);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        Emulator.press(g, DOWN);
        Emulator.press(g, DOWN);
        // Two more DOWNs reach the hints row, where RIGHT flips the flag.
        boolean hints = !g.hintsOn;
        Emulator.press(g, RIGHT);
        assertEquals(hints, g.hintsOn);
        Emulator.press(g, BACK);
        // The last menu row ends the MIDlet, so the next boot can only see the flag through the
        // saved record.
        while (g.selectedIndex != g.menuItems.length - 1)
            Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        final GameCanvas old = g;
        Emulator.waitFor(() -> old.finished, 10000);
        g = Emulator.boot();
        assertEquals(hints, g.hintsOn);
        // Writes a short record whose first byte 99 is not the sum of the rest (1 + 1 = 2); the
        // next boot must replace it with a full record whose byte 0 equals the byte-wrapped sum of
        // all later bytes.
        g.accessRecord(new byte[] { 99, 1, 1 }, "uefa07p");
        g = Emulator.boot();
        byte[] b = g.accessRecord(null, "uefa07p");
        byte sum = 0;
        for (int i = 1; i < b.length; i++)
            sum += b[i];
        assertEquals(sum, b[0]);
        assertTrue(b.length > 3);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        final GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        // One UP from where the menu opens reaches the entry that ends the MIDlet.
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        Emulator.waitFor(() -> g.finished, 10000);
        assertEquals(36, g.screenStep);
    }

    @Test
    public void moreGamesFollowsTheJadProperty() throws Exception {
        // Mode "static" with an empty URI gives six entries, and two UPs select the one that opens
        // screen 3.
        GameCanvas g = Emulator.toFirstMenu(Emulator.boot(jad("static", "")));
        assertEquals(6, g.menuItems.length);
        Emulator.press(g, UP);
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        assertEquals(3, g.screenId);
        // Mode "WAP" with a one-space URI must give mode "off" and one entry fewer; "wapstatic"
        // with an empty URI must give "static".
        g = Emulator.toFirstMenu(Emulator.boot(jad("WAP", " ")));
        assertEquals("off", g.moreGamesMode);
        assertEquals(5, g.menuItems.length);
        g = Emulator.toFirstMenu(Emulator.boot(jad("wapstatic", "")));
        assertEquals("static", g.moreGamesMode);
    }

    @Test
    public void aHeldKeyRepeatsAfterSixFrames() throws Exception {
        final GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        // The key is never released, so the selection can reach row 2 only if the held key
        // repeats.
        g.keyPressed(DOWN);
        Emulator.waitFor(() -> g.selectedIndex >= 2, 5000);
        g.keyReleased(DOWN);
    }

    static String jad(String mode, String uri) throws Exception {
        // Writes a minimal JAD with the MIDlet attributes plus the two MoreGames properties; boot
        // passes its path as --propertiesjad.
        File f = File.createTempFile("game", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("MIDlet-1: Game,,Game\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n"
                + "MIDlet-Jar-URL: Game.jar\nMoreGames_Impl: " + mode + "\nMoreGames_WAP_URI: " + uri + "\n");
        w.close();
        return f.getPath();
    }

    /** Minimised (pauseApp) the match stands still; restored (startApp) it goes on. */
    @Test
    public void hidingTheGameHoldsTheMatch() throws Exception {
        // startPaused works on MatchTest.g, so that field must point at this instance first.
        GameCanvas g = MatchTest.g = Emulator.toFirstMenu(Emulator.boot());
        MatchTest.startPaused();
        // BACK leaves the pause screen so the match runs again before pauseApp is called.
        Emulator.press(g, -6);
        g.game.pauseApp();
        Thread.sleep(100);
        // After pauseApp, the frame counter must not move for half a second.
        final int f = GameCanvas.frames;
        Thread.sleep(500);
        assertEquals(f, GameCanvas.frames);
        g.game.startApp();
        Emulator.waitFor(() -> GameCanvas.frames > f + 5, 5000);
        // Quit from the pause screen leads back to the first menu.
        while (g.screenId != 500 || g.menuDone)
            Emulator.press(g, -6);
        // Three DOWNs then FIRE pick the quit entry of the pause screen.
        for (int i = 0; i < 3; i++)
            Emulator.press(g, -2);
        Emulator.press(g, -5);
        Emulator.waitFor(() -> g.screenId == 0 && !g.menuDone, 10000);
    }
}
