/*
 * Boots one shared game canvas in a headless emulator and drives start-up by key codes from the
 * language list, through the sound prompt, to the first menu. It also checks the text-table and
 * sprite-size readers on hand-built bytes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boots the game in the headless emulator and walks the start-up to the first menu. */
public class StartTest {
    /**
     * Set once by boot and reused by every test, so game state carries over between them.
     */
    static GameCanvas g;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emulator.boot();
    }

    @Test
    public void languageListSoundPromptAndFirstMenu() throws Exception {
        Emulator.waitFor(() -> g.screenStep == 60 && g.layoutDone, 20000);
        assertEquals(5, g.hintLines.length);
        Emulator.press(g, -2);
        Emulator.press(g, -5);
        Emulator.waitFor(() -> g.screenStep == 40 && g.layoutDone, 10000);
        assertEquals("/es_", g.langPrefix);
        assertNotNull(g.readStringArray(g.textBytes, 112));
        // Right cycles the volume from high (2) round to low (0); the right soft key answers yes.
        Emulator.press(g, -4);
        assertEquals(0, g.volumeLevel);
        Emulator.press(g, -7);
        Emulator.waitFor(() -> g.screenId == 0 && !g.menuDone, 20000);
        assertTrue(g.musicEnabled);
        assertEquals(20, g.volume);
        assertNotNull(g.arena.current);
        Emulator.press(g, -2);
        assertEquals(1, g.selectedIndex);
        // From index 1, the first -1 press goes to 0 and the second wraps to the last item.
        Emulator.press(g, -1);
        Emulator.press(g, -1);
        assertEquals(g.menuItems.length - 1, g.selectedIndex);
    }

    @Test
    public void textTableEntriesPartsAndGaps() throws Exception {
        byte[] t = "a|b\r\n\nc||d\n".getBytes("UTF-8");
        assertEquals("b", g.readString(t, 0, 1));
        assertEquals("", g.readString(t, 0, 5));
        assertNull(g.readStringArray(t, 1));
        assertArrayEquals(new String[] { "c", "", "d" }, g.readStringArray(t, 2));
        assertNull(g.readStringArray(t, 9));
        assertNull(g.readStringArray(null, 0));
        assertEquals("\u00f1", g.readString("\u00f1".getBytes("UTF-8"), 0, 0));
    }

    @Test
    public void frameTableSizesAreBigEndian() {
        byte[] cor = { 0, 2, 0, 0, 0, 0, 0, 5, 0, 6, 1, 0, 0, 2, 1, 44, 0, 3 };
        assertEquals(5, g.getSpriteWidth(cor, 0));
        assertEquals(6, g.getSpriteHeight(cor, 0));
        // Records follow two leading bytes and are eight bytes each, with width at offset 4. Frame
        // 1's width bytes 1,44 give 256+44 = 300.
        assertEquals(300, g.getSpriteWidth(cor, 1));
        assertEquals(3, g.getSpriteHeight(cor, 1));
    }
}
