/*
 * Checks that a new phone loads all 61 pack entries, waits at press-start with no key, and then
 * opens the menu on its first row.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    @Test
    public void loadsThePackWaitsAtPressStartThenShowsTheMenu() throws Exception
    {
        Phone phone = new Phone();
        GameCanvas canvas = phone.canvas;
        assertEquals(-1, canvas.resources.loadedCount);
        assertEquals(61, canvas.resources.names.length);
        assertNotNull(canvas.resources.getImage("menuon.png"));
        assertNotNull(canvas.resources.getBytes("mice.wav"));
        phone.frames(40);
        // Forty frames with no key leave startDelay at 1, and toMenu's FIRE lets it run down.
        assertEquals("press-start waits for a key", 1, canvas.startDelay);
        phone.toMenu();
        assertFalse(canvas.loaded);
        assertFalse(canvas.menuSelector.leaving);
        assertEquals(0, canvas.menuSelector.selectedItem);
    }
}
