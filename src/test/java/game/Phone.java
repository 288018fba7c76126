package game;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts GoingHome in MicroEmulator's headless phone and sends keys through the phone's display. */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    GameCanvas canvas;

    /** Starts the MIDlet and waits at press-start, with the whole pack loaded. */
    Phone()
    {
        GameCanvas.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GoingHome"});
        waitUntil(() -> GameCanvas.instance != null && GameCanvas.instance.gameActive);
        canvas = GameCanvas.instance;
    }

    DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Lets n more frames be painted. */
    void frames(int n)
    {
        for(int i = 0; i < n; i++)
        {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /** Presses and releases a key, held for two frames, as a thumb does. */
    void press(int key)
    {
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(1);
    }

    void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if(canvas != null)
                frames(1);
            else
                try { Thread.sleep(5); } catch(InterruptedException e) { }
        }
    }

    /** From press-start to the main menu, opened and waiting for keys. */
    Phone toMenu()
    {
        press(FIRE);
        waitUntil(() -> canvas.startDelay == 0 && canvas.menuSelector.transitionX == 0);
        return this;
    }

    /** Moves the menu cursor to row and picks it. */
    void choose(int row)
    {
        while(canvas.menuSelector.selectedItem < row)
            press(DOWN);
        press(FIRE);
    }

    void stop()
    {
        if(GameCanvas.instance != null)
            GameCanvas.instance.stopThread();
    }
}
