/*
 * Plays levels through the phone's keys, with each test starting at the opened main menu in a new
 * phone. continueFrom writes a level number into record byte 24 and a 36-byte board into bytes 33
 * to 68, and Continue then loads them, so a test can start one slide from a win. From there the
 * tests walk the mouse, ride and slide logs, use the in-game menu, pause and resume the MIDlet,
 * and type level codes. They also check the best times the ending writes. Grid cells use the
 * six-per-row layout of MenuTest.LEVEL_1.
 */
package game;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static game.MenuTest.LEVEL_1;
import static game.Phone.*;
import static org.junit.Assert.*;

/** Jobs 9 to 14: playing a level, from the main menu with the keys the phone sends. */
public class PlayTest
{
    /** Logs 1 to 3 moved down and aside, and the cat's log one slide from the exit cell 16. */
    static final byte[] ONE_SLIDE_FROM_EXIT = new byte[36];
    /**
     * Logs 1 and 2 stand upright in columns 5 and 4 of rows 3 to 5. Log 3 lies flat on cells 32
     * and 33, and the cat's log on 15 and 16 in row 2.
     */
    static
    {
        ONE_SLIDE_FROM_EXIT[23] = 64 | 32 | 1; ONE_SLIDE_FROM_EXIT[29] = 64; ONE_SLIDE_FROM_EXIT[35] = 64;
        ONE_SLIDE_FROM_EXIT[22] = 64 | 32 | 2; ONE_SLIDE_FROM_EXIT[28] = 64; ONE_SLIDE_FROM_EXIT[34] = 64;
        ONE_SLIDE_FROM_EXIT[32] = (byte)(128 | 3); ONE_SLIDE_FROM_EXIT[33] = (byte)128;
        ONE_SLIDE_FROM_EXIT[15] = (byte)(128 | 31); ONE_SLIDE_FROM_EXIT[16] = (byte)128;
    }

    Phone phone;
    GameCanvas canvas;
    LevelScreen level;

    @Before
    public void start() throws Exception
    {
        phone = new Phone().toMenu();
        canvas = phone.canvas;
        // The same playfield object serves each loaded level, so after a win it shows level 2's
        // number and grid.
        level = canvas.playfield;
    }

    /** Continue from the main menu, with the saved slot holding this level and board. */
    void continueFrom(int number, byte[] board)
    {
        // With a null board the record is left as it is; a fresh phone's Continue then opens level
        // 1.
        if(board != null)
        {
            byte[] record = canvas.resources.loadRecord();
            record[24] = (byte)number;
            // The board goes to bytes 33..68, the same range the win test compares with the live
            // grid.
            System.arraycopy(board, 0, record, 33, 36);
            canvas.resources.saveRecord(record);
        }
        phone.play(0);
    }

    /** Walks up to row 2, rides the cat's log and slides it into the exit. */
    void slideTheCatHome()
    {
        // Four UPs take the mouse to row 2, where ride must pick the cat's log, id 31.
        phone.pressAll(UP, UP, UP, UP);
        assertEquals(31, phone.ride());
        phone.press(RIGHT);
    }

    @Test
    public void walkRideSlideAndHopOff()
    {
        continueFrom(1, null);
        // Two UPs put the mouse at y 76, where log 2 is the nearest.
        phone.pressAll(UP, UP);
        assertEquals(76, level.mouseY);
        assertEquals("the nearest log", 2, phone.ride());

        // Log 2's lowest cell is 28 and log 3 fills 34 below it, so DOWN starts no slide and the
        // grid stays LEVEL_1.
        phone.press(DOWN);
        assertEquals("log 3 is in the way", 0, level.moveDirection);
        assertArrayEquals(LEVEL_1, level.tileGrid);

        // One slide up: log 2 now fills 10, 16 and 22, and 28 is empty.
        phone.slide(UP);
        assertEquals(64 | 32 | 2, level.tileGrid[10]);
        assertEquals(64, level.tileGrid[22]);
        assertEquals(0, level.tileGrid[28]);
        phone.slide(UP);
        byte[] top = level.tileGrid.clone();
        assertEquals(64 | 32 | 2, top[4]);
        // A second slide put the id on cell 4 in row 0, so another UP has nowhere to go and
        // changes nothing.
        phone.press(UP);
        assertEquals("row 0 is the edge", 0, level.moveDirection);
        assertArrayEquals(top, level.tileGrid);

        // Sliding down returns the id to 10 and empties 4.
        phone.slide(DOWN);
        assertEquals(64 | 32 | 2, level.tileGrid[10]);
        assertEquals(0, level.tileGrid[4]);
        assertEquals(64, level.tileGrid[22]);
        byte[] left = level.tileGrid.clone();

        // Once there is no move target and the step is 0 the mouse has got off, and the board must
        // be unchanged by that.
        phone.waitUntil(() -> level.hasMoveTarget == 0 && level.moveStep == 0);
        assertTrue(level.isIdle);
        assertArrayEquals(left, level.tileGrid);
    }

    @Test
    public void theCatsLogInTheExitWinsAndTheNextLevelIsSaved()
    {
        continueFrom(1, ONE_SLIDE_FROM_EXIT);
        slideTheCatHome();
        // levelComplete turns 1 first, and the next level loads only after the run-off.
        phone.waitUntil(() -> level.levelComplete == 1);
        phone.waitUntil(() -> level.levelNumber == 2);
        byte[] record = canvas.resources.loadRecord();
        assertEquals(2, record[24]);
        // The save after the win holds level 2 and exactly its live grid.
        assertArrayEquals(level.tileGrid, Arrays.copyOfRange(record, 33, 69));
        assertFalse(Arrays.equals(ONE_SLIDE_FROM_EXIT, level.tileGrid));
        assertEquals(74, level.mouseX);
    }

    @Test
    public void restartDuringTheRunOffGivesTheLevelBack()
    {
        continueFrom(1, ONE_SLIDE_FROM_EXIT);
        slideTheCatHome();
        phone.waitUntil(() -> level.levelComplete == 1);
        // A restart from the in-game menu before level 2 loads gives back level 1's stock layout,
        // not the continued board, and the mouse can walk again.
        phone.press(SOFT_LEFT);
        phone.pressAll(DOWN, FIRE);
        assertArrayEquals(LEVEL_1, level.tileGrid);
        int x = level.mouseX;
        phone.press(LEFT);
        assertTrue("the mouse walks", level.mouseX < x);
    }

    @Test
    public void inGameMenuRestartsTogglesSoundAndResumes()
    {
        continueFrom(1, null);
        phone.ride();
        phone.slide(LEFT);
        // The board must differ here so that the restart's return to LEVEL_1 can be seen.
        assertFalse(Arrays.equals(LEVEL_1, level.tileGrid));

        phone.press(SOFT_LEFT);
        assertTrue(level.inMenu);
        phone.pressAll(DOWN, FIRE);
        assertFalse(level.inMenu);
        assertArrayEquals(LEVEL_1, level.tileGrid);

        // Restarted aboard a log, or on the way to one, the mouse walks again.
        int x = level.mouseX;
        phone.press(LEFT);
        assertArrayEquals(LEVEL_1, level.tileGrid);
        assertTrue(level.mouseX < x);
        // FIRE sends the mouse toward a log before the second restart, which must still leave it
        // free to walk.
        phone.press(FIRE);
        phone.press(SOFT_LEFT);
        phone.pressAll(DOWN, FIRE);
        x = level.mouseX;
        phone.press(LEFT);
        assertTrue(level.mouseX < x);

        // Two FIRE presses on the same row flip soundOn and leave the menu open; UP, UP, FIRE then
        // resumes play.
        phone.press(SOFT_RIGHT);
        phone.pressAll(DOWN, DOWN, FIRE);
        assertFalse(canvas.soundOn);
        assertTrue(level.inMenu);
        phone.press(FIRE);
        assertTrue(canvas.soundOn);
        phone.pressAll(UP, UP, FIRE);
        assertFalse(level.inMenu);
        assertTrue(canvas.loaded);
    }

    @Test
    public void pauseAndResumeOpenTheInGameMenuAndHoldKeysOff() throws Exception
    {
        continueFrom(1, null);
        // pauseApp opens the in-game menu and sets a 16-frame cooldown; the DOWN press falls
        // inside it, so menuIndex stays 0.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(level.inMenu);
        assertEquals(16, canvas.keyCooldown);
        phone.press(DOWN);
        assertEquals("the key came during the cooldown", 0, level.menuIndex);
        phone.press(FIRE);
        assertFalse(level.inMenu);

        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(level.inMenu);
        assertEquals(16, canvas.keyCooldown);
        // Sixteen frames use up the cooldown set by startApp before FIRE is pressed.
        phone.frames(16);
        phone.press(FIRE);
        assertFalse(level.inMenu);
    }

    @Test
    public void codesSkipALevelAndGoToTheEnd()
    {
        continueFrom(1, null);
        // Digit keys are sent as their character codes. A 1 after 965 restarts the code, so the
        // trailing 735 does not finish it.
        phone.pressAll('9', '6', '5', '1', '7', '3', '5');
        assertEquals("a wrong key restarts the code", 1, level.levelNumber);
        phone.pressAll('9', '6', '5', '7', '3', '5');
        assertEquals(2, level.levelNumber);
        assertEquals(2, canvas.resources.loadRecord()[24]);
        // The second code jumps to level 41, and the ending then counts one frame for each painted
        // frame.
        phone.pressAll('3', '6', '2', '7', '4', '4');
        assertEquals(41, level.levelNumber);
        assertTrue(canvas.endingActive);
        int frame = canvas.ending.frame;
        phone.frames(5);
        assertEquals(frame + 5, canvas.ending.frame);
    }

    @Test
    public void aTimeTakesTheFirstBestTimeItBeatsAndShiftsTheRestDown() throws Exception
    {
        // Worked example: just over six hours beats the second time, 7, so slot 2 takes 6 and aaa,
        // 7 and DON move to slot 3, and 10 with VAN drops out. Eleven hours then beats none and
        // leaves the record as it was.
        level.startTime = System.currentTimeMillis() - 6 * 3600000L - 1000;
        canvas.ending.updateBestTimes();
        assertEquals("5 6 7 MANaaaDON", phone.bestTimes());
        level.startTime = System.currentTimeMillis() - 11 * 3600000L;
        canvas.ending.updateBestTimes();
        assertEquals("5 6 7 MANaaaDON", phone.bestTimes());
    }

    @Test
    public void theEndPlaysUpdatesTheBestTimesAndOpensTheHiScores() throws Exception
    {
        continueFrom(40, ONE_SLIDE_FROM_EXIT);
        slideTheCatHome();
        phone.waitUntil(() -> canvas.endingActive);
        // The ending stops at frame 820 with delay 0 and waits there for a key.
        phone.waitUntil(() -> canvas.ending.frame == 820);
        phone.frames(10);
        assertEquals(820, canvas.ending.frame);
        assertEquals(0, canvas.delay);

        // The run lasted well under an hour, which reads as 0 hours, beats the first time and
        // shifts 5 and 7 down.
        assertEquals("the game's time beat the first", "0 5 7 aaaMANDON", phone.bestTimes());

        // FIRE leaves the ending for the main menu with the hi-scores open, editing slot 1.
        phone.press(FIRE);
        phone.waitUntil(() -> canvas.mainMenuActive);
        assertFalse(canvas.endingActive);
        assertTrue(canvas.hiScoresActive);
        assertEquals(1, canvas.hiScores.editing);
        assertTrue(canvas.hiScores.time1 < 60000);
    }
}
