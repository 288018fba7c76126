package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts GoingHome in MicroEmulator's headless phone, with an empty record store. Once the game
 * waits at press-start its own frame thread is stopped, so that each test paints frames itself and
 * a key sent through the phone's display reaches the game before the next frame.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    GameCanvas canvas;

    Phone() throws InterruptedException
    {
        GameCanvas.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GoingHome"});
        long end = System.currentTimeMillis() + 60000;
        while(GameCanvas.instance == null || !GameCanvas.instance.mainMenuActive)
        {
            assertTrue("the game did not reach press-start", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        canvas = GameCanvas.instance;
        Thread thread = canvas.thread;
        canvas.stopThread();
        thread.join();
    }

    DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void frames(int n)
    {
        for(int i = 0; i < n; i++)
        {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /** Presses a key, holds it for two frames and lets it go. */
    void press(int key)
    {
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(1);
    }

    void pressAll(int... keys)
    {
        for(int i = 0; i < keys.length; i++)
            press(keys[i]);
    }

    void waitUntil(BooleanSupplier condition)
    {
        for(int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue("no result after 2000 frames", i < 2000);
            frames(1);
        }
    }

    /** From press-start to the main menu, opened and taking keys. */
    Phone toMenu()
    {
        press(FIRE);
        waitUntil(() -> canvas.startDelay == 0 && canvas.mainMenuActive && canvas.menuSelector.transitionX == 0 && canvas.keyCooldown == 0);
        return this;
    }

    /** Picks a main-menu row that plays, and waits for the level to open. */
    LevelScreen play(int row)
    {
        choose(row);
        waitUntil(() -> canvas.loaded && canvas.playfield.transitionX == 0 && canvas.keyCooldown == 0);
        return canvas.playfield;
    }

    /** Fire puts the mouse on the nearest log; returns that log's id. */
    int ride()
    {
        press(FIRE);
        waitUntil(() -> canvas.playfield.moveStep == 14);
        return canvas.playfield.selectedTile;
    }

    /** An arrow while riding, and the slide it starts played out. */
    void slide(int key)
    {
        press(key);
        waitUntil(() -> canvas.playfield.moveDirection == 0);
    }

    /** Moves the menu cursor down to row and picks it. */
    void choose(int row)
    {
        while(canvas.menuSelector.selectedItem < row)
            press(DOWN);
        press(FIRE);
    }

    /** The record's best times, in whole hours, and its three names. */
    String bestTimes() throws IOException
    {
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(canvas.resources.loadRecord()));
        String times = record.readLong() / 3600000 + " " + record.readLong() / 3600000 + " " + record.readLong() / 3600000 + " ";
        record.skipBytes(45);
        for(int i = 0; i < 9; i++)
            times += record.readChar();
        return times;
    }
}
