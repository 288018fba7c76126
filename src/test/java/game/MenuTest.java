/*
 * Drives the game's main menu end to end, with a new headless phone for each test. Keys are
 * pressed and frames painted through Phone, and the checks read GameCanvas fields and the saved
 * record. Each test starts at the opened menu set up by start() and picks rows with choose or
 * play. Between screens it waits with backAtMenu or waitUntil, so the next key lands only after
 * transitions and the key cooldown have run out. In the record, byte 24 holds the level Continue
 * resumes, and the names start at byte 69 as two-byte chars.
 */
package game;

import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static game.Phone.*;
import static org.junit.Assert.*;

/** Jobs 2 to 8 of the main menu, each from press-start with the keys the phone sends. */
public class MenuTest
{
    /** Level 1 as its layout lays it out: logs 1 and 2 upright, log 3 flat and the cat's log (id 31). */
    static final byte[] LEVEL_1 = new byte[36];
    /**
     * The grid is read as six rows of six. An upright log takes a cell and the two below it (+6,
     * +12), and a flat one takes a cell and its right neighbour. Only the first cell carries the
     * log's id in its low bits; upright pieces carry 64 and flat pieces 128.
     */
    static
    {
        LEVEL_1[5] = 64 | 32 | 1; LEVEL_1[11] = 64; LEVEL_1[17] = 64;
        LEVEL_1[16] = 64 | 32 | 2; LEVEL_1[22] = 64; LEVEL_1[28] = 64;
        LEVEL_1[34] = (byte)(128 | 3); LEVEL_1[35] = (byte)128;
        LEVEL_1[12] = (byte)(128 | 31); LEVEL_1[13] = (byte)128;
    }

    Phone phone;
    GameCanvas canvas;

    @Before
    public void start() throws Exception
    {
        phone = new Phone().toMenu();
        canvas = phone.canvas;
    }

    void backAtMenu()
    {
        // Every overlay flag must be off, the menu slide finished and the cooldown at zero, so
        // that the next press is handled by the menu itself.
        phone.waitUntil(() -> canvas.mainMenuActive && !canvas.loaded && !canvas.hiScoresActive && !canvas.helpActive
            && !canvas.aboutActive && canvas.menuSelector.transitionX == 0 && canvas.keyCooldown == 0);
    }

    @Test
    public void continuePlaysLevelOneThenResumesTheBoardThatWasLeft()
    {
        // Row 0 is Continue; with the phone's fresh record it opens level 1 in its stock layout.
        LevelScreen level = phone.play(0);
        assertEquals(1, level.levelNumber);
        assertArrayEquals(LEVEL_1, level.tileGrid);

        // Fire rides the nearest log, log 3; left slides it one cell.
        assertEquals(3, phone.ride());
        // Log 3 starts on cells 34 and 35, so one slide left moves its id cell to 33.
        phone.slide(LEFT);
        byte[] slid = level.tileGrid.clone();
        assertEquals((byte)(128 | 3), slid[33]);

        // Leave through the in-game menu, its last row.
        phone.press(SOFT_RIGHT);
        phone.pressAll(DOWN, DOWN, DOWN, FIRE);
        backAtMenu();
        // Leaving saved level 1 into byte 24, which is what the next Continue reads.
        assertEquals(1, canvas.resources.loadRecord()[24]);

        phone.play(0);
        assertEquals(1, level.levelNumber);
        // The resumed grid is the slid board, not LEVEL_1, so the board was saved along with the
        // level number.
        assertArrayEquals(slid, level.tileGrid);
    }

    @Test
    public void newGameClearsTheSavedSlotAndPlaysLevelOne()
    {
        byte[] record = canvas.resources.loadRecord();
        // A non-empty slot of 7 makes New Game's reset to -1 visible.
        record[24] = 7;
        canvas.resources.saveRecord(record);

        phone.play(1);
        assertEquals(-1, canvas.resources.loadRecord()[24]);
        assertEquals(1, canvas.playfield.levelNumber);
        assertArrayEquals(LEVEL_1, canvas.playfield.tileGrid);
    }

    void openHiScores()
    {
        phone.choose(2);
        // The opening wipe is over when wipeX is 0; keys are only waited on after that and the
        // cooldown.
        phone.waitUntil(() -> canvas.hiScoresActive && canvas.hiScores.wipeX == 0 && canvas.keyCooldown == 0);
    }

    @Test
    public void hiScoresShowTheRecordAndASlotNamedAaaIsEdited() throws Exception
    {
        openHiScores();
        NameEntry scores = canvas.hiScores;
        assertEquals("M.A.N. ", scores.name1);
        assertEquals("D.O.N. ", scores.name2);
        assertEquals("V.A.N. ", scores.name3);
        // Times are milliseconds, so 5 * 3600000 is five hours.
        assertEquals(5 * 3600000L, scores.time1);
        assertEquals(10 * 3600000L, scores.time3);
        assertEquals(0, scores.editing);
        // FIRE is pressed only once every bounce offset of the three names has settled to zero.
        phone.waitUntil(() -> IntStream.of(scores.bounce1).sum() + IntStream.of(scores.bounce2).sum()
            + IntStream.of(scores.bounce3).sum() == 0);
        phone.press(FIRE);
        backAtMenu();

        // Fire pressed during the opening wipe and held past its end is cleared, not handled.
        phone.choose(2);
        phone.waitUntil(() -> canvas.hiScoresActive && canvas.keyCooldown == 0);
        // The wipe is still running here, so the fire below goes down mid-wipe.
        assertTrue(scores.wipeX > 0);
        phone.display().keyPressed(FIRE);
        phone.frames(20);
        phone.display().keyReleased(FIRE);
        assertFalse("the screen stays open", scores.fadeDone);
        phone.press(FIRE);
        backAtMenu();

        // Slot 2 named aaa, as the end sequence leaves a beaten time.
        byte[] record = canvas.resources.loadRecord();
        for(int i = 0; i < 3; i++)
            record[69 + 6 + i * 2 + 1] = 'a';
        canvas.resources.saveRecord(record);
        openHiScores();
        // A slot whose name is aaa opens in edit mode on that slot.
        assertEquals(2, scores.editing);
        phone.pressAll(LEFT, UP, RIGHT, DOWN, RIGHT, DOWN, DOWN, RIGHT, LEFT, DOWN);
        phone.press(FIRE);
        assertEquals(0, scores.editing);
        // The edit is stored: 5, 7 and 10 hours with MAN, ZDC and VAN read back as "5 7 10
        // MANZDCVAN".
        assertEquals("5 7 10 MANZDCVAN", phone.bestTimes());
        phone.press(FIRE);
        backAtMenu();

        openHiScores();
        assertEquals(0, scores.editing);
        // Names are shown with a dot after each letter and a trailing space.
        assertEquals("Z.D.C. ", scores.name2);
        assertEquals(7 * 3600000L, scores.time2);
    }

    @Test
    public void helpAndAboutOpenOverTheMenuAndFireClosesThem()
    {
        phone.choose(3);
        phone.waitUntil(() -> canvas.helpActive && canvas.help.wipeX == 0 && canvas.keyCooldown == 0);
        phone.frames(30);
        assertTrue("the help text is typed", canvas.help.charIndex > 0);
        phone.press(FIRE);
        backAtMenu();

        phone.choose(5);
        phone.waitUntil(() -> canvas.aboutActive && canvas.about.clipX == 0 && canvas.keyCooldown == 0);
        phone.frames(30);
        assertTrue("the about text is typed", canvas.about.charCount > 0);
        phone.press(FIRE);
        backAtMenu();
        // Closing About leaves the cursor on its row, 5.
        assertEquals(5, canvas.menuSelector.selectedItem);
    }

    @Test
    public void soundTogglesInPlace()
    {
        phone.choose(4);
        // Sound starts off, and row 4 flips it without starting the menu's leave animation.
        assertFalse(canvas.soundOn);
        assertFalse(canvas.menuSelector.leaving);
        phone.press(FIRE);
        assertTrue(canvas.soundOn);
        assertEquals(4, canvas.menuSelector.selectedItem);
        assertTrue(canvas.mainMenuActive);
    }

    @Test
    public void exitClosesTheMenuAndTheHostDestroysTheMidlet()
    {
        GoingHome midlet = GoingHome.instance;
        phone.press(UP);
        assertEquals(0, canvas.menuSelector.selectedItem);
        // UP at row 0 stays at 0, and seven DOWNs from there stop at 6, so the cursor clamps at
        // both ends.
        phone.pressAll(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("the last row is 6", 6, canvas.menuSelector.selectedItem);
        phone.press(FIRE);
        // Exit ends with GoingHome.instance cleared and the canvas thread null, and the emulator's
        // current MIDlet is then another one.
        phone.waitUntil(() -> GoingHome.instance == null);
        assertNull(canvas.thread);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
