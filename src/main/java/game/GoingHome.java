/*
 * MIDlet entry point. startApp creates the GameCanvas once and shows it. Later resumes, like
 * pauseApp, open the in-game menu and block keys for 16 frames. exitGame stops the frame thread,
 * resets and drops the screens, then ends the MIDlet.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GoingHome extends MIDlet
{
    public static GoingHome instance;
    GameCanvas canvas;

    public GoingHome()
    {
        // Kept in a static so exitGame and quit can reach the MIDlet without holding a reference.
        instance = this;
    }

    /**
     * The frame thread is stopped first because paint reads these fields on every frame.
     */
    public static void exitGame()
    {
        instance.canvas.stopThread();
        instance.canvas.resetState();
        instance.canvas.resources = null;
        instance.canvas.playfield = null;
        instance.canvas.menuSelector = null;
        instance.canvas.hiScores = null;
        instance.canvas.help = null;
        instance.canvas.about = null;
        instance.canvas.ending = null;
        quit();
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void pauseApp()
    {
        // playfield is null until initGame runs and after exitGame.
        if(canvas.playfield != null)
        {
            canvas.playfield.inMenu = true;
            canvas.keyState = 0;
            canvas.keyCooldown = 16;
        }
    }

    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    protected void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
        else
        if(canvas.playfield != null)
        {
            canvas.playfield.inMenu = true;
            canvas.keyState = 0;
            canvas.keyCooldown = 16;
        }
    }
}
