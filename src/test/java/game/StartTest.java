package game;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    Phone phone;

    @After
    public void stop()
    {
        phone.stop();
    }

    @Test
    public void loadsThePackWaitsAtPressStartThenShowsTheMenu()
    {
        phone = new Phone();
        GameCanvas canvas = phone.canvas;
        assertEquals(-1, canvas.resources.loadedCount);
        assertEquals(61, canvas.resources.names.length);
        assertNotNull(canvas.resources.getImage("menuon.png"));
        assertNotNull(canvas.resources.getBytes("mice.wav"));
        phone.frames(40);
        assertEquals("press-start waits for a key", 1, canvas.startDelay);
        phone.toMenu();
        assertFalse(canvas.loaded);
        assertFalse(canvas.menuSelector.leaving);
        assertEquals(0, canvas.menuSelector.selectedItem);
    }
}
