/*
 * Shows the help page. paint runs an opening wipe that reveals the page through a growing centred
 * clip rectangle. It then types the help text one character per call, and once keyState reaches 16
 * it runs a closing wipe that ends by calling resetMenu on GameCanvas. While a wipe runs, the page
 * is drawn into the shared off-screen buffer and copied to the screen through the clip that
 * stepFade set; between wipes it is drawn straight to the screen. The closing wipe leaves fadeDone
 * true, so reset is what returns the screen to its opening state.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen 
{
    /**
     * Target of every drawing helper. paint points it at the screen graphics or at the buffer's
     * graphics, so drawBackground and drawText draw wherever paint chose.
     */
    Graphics g;
    
    /**
     * Typing position that drawText advances by one per call until every line is shown whole.
     */
    int charIndex = 0;
    int counter = 0;
    String[] helpLines = {    "You have to help the mouse",
                                    "move the cat on. You",
                                    "must drag the logs",
                                    "to clear the way",
                                    "for the cat to the",
                                    "opening on the right.",
                                    "You may use keys",
                                    "5 to grab the log,",
                                    "2 to move it up,",
                                    "4 to move left,",
                                    "6 to move right and",
                                    "8 to move the logs down.",
                                    "",
                                    "As you complete each level",
                                    "your progress is saved."
                                };
    
    /**
     * Left and top of the wipe's clip rectangle. 88 and 104 are the centre of the 176x208 screen,
     * where the opening wipe starts, and 0 means the page is fully open.
     */
    int wipeX;
    int wipeY;
    boolean fadeDone;
    Image optionsImage;
    Image catImage;
    
	/** Creates a new instance of HelpScreen */
    public HelpScreen() 
    {
        wipeX = 88;
        wipeY = 104;
        fadeDone = false;
        loadImages();
    }
    
    /**
     * Moves the wipe one step and returns true while a wipe is in progress, so paint draws through
     * the buffer. It returns false only when the page is fully open and no closing has been
     * requested.
     */
    public boolean stepFade()
    {
        if( (wipeX != 0) && !fadeDone )
        {
            if( wipeX <= 8 )
            {
                g.setClip( 0, 0, 176, 208 );
                wipeX = 0;
                wipeY = 0;
                // Key state is cleared when the page opens, so only a key read after that can set
                // fadeDone.
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                return true;
            }
            g.setClip( wipeX, wipeY, 2*(88 - wipeX), 2*(104 - wipeY) );
            wipeX = wipeX - 8;
            wipeY = wipeY - 9;
            return true;
        }
        else
        {
            // Closing wipe: the screen is blacked out and the buffer shows through a rectangle
            // shrinking toward the centre. From wipeX 0 it takes 12 steps to pass 88, and then the
            // clip is emptied, keys are cleared and the menu is restored.
            if( fadeDone )
            {
                g.setColor( 0 );
                g.fillRect( 0, 0, 176, 208 );
                if( wipeX > 88 )
                {
                    g.setClip( 0, 0, 0, 0 );
                    wipeX = 88;
                    wipeY = 104;
                    GameCanvas.instance.keyState = 0;
                    GameCanvas.instance.keyCooldown = 8;
                    GameCanvas.instance.resetMenu();
                    return true;
                }
                g.setClip( wipeX, wipeY, 2*(88 - wipeX), 2*(104 - wipeY) );
                wipeX = wipeX + 8;
                wipeY = wipeY + 9;
                return true;
            }
        }
        return false;
    }
    
    public void paint( Graphics graphics )
    {
        g = graphics;
        if( stepFade() )
        {
            // The page is redrawn into the buffer, whose graphics carry no wipe clip, and the
            // whole buffer is copied to the screen, where the clip set by stepFade limits what
            // appears.
            g = GameCanvas.instance.bufferGraphics;
            
            drawBackground();
            
            graphics.drawImage( GameCanvas.instance.buffer, 0, 0, 0 );   
            return;
        }
        drawBackground();
        // Any key value of 16 or more starts the closing wipe on the next paint.
        if( GameCanvas.instance.keyState >= 16 )
        {
            fadeDone = true;
        }
    }
    
    public void drawBackground()
    {
        g.drawImage( GameCanvas.instance.tiledBackground, GameCanvas.instance.bgScrollX, GameCanvas.instance.bgScrollY, 0 );

        // Shows only a 52x19 region of the options image: drawn at x -38, its columns 100 to 151
        // land in the clip at x 62. The clip is then reset for the text.
        g.setClip( 62, 4, 52, 19 );
        g.drawImage( optionsImage, -38, 4, 0 );
        g.setClip( 0, 0, 176, 208 );

        drawText();
        g.drawImage( catImage, 140, 45, 0 );
    }
    
    /**
     * Draws every finished line whole, 12 pixels apart from y 28. The first unfinished line is
     * drawn up to the typing position with an underscore. Each text is drawn black and then white
     * one pixel up and left, giving a shadow.
     */
    public void drawText()
    {
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
        
        int cToDraw = charIndex;
        int x = 4;
        int y = 28;
        int index = 0;
        
        do
        {
            // the line being typed: draw the visible part with a cursor and advance
            if( helpLines[index].length() > cToDraw )
            {
                String line = helpLines[index].substring( 0, cToDraw + 1 );
                g.setColor( 0 );
                g.drawString( line + "_", x, y, 0 );
                g.setColor( 255, 255, 255 );
                g.drawString( line + "_", x-1, y-1, 0 );
                
                charIndex++;
                return;
            }
            
            g.setColor( 0 );
            g.drawString( helpLines[index], x, y, 0 );
            g.setColor( 255, 255, 255 );
            g.drawString( helpLines[index], x-1, y-1, 0 );
            
            y += 12;
            
            // The position carries into the next line. With charIndex 26, the 26-character first
            // line is drawn whole, cToDraw becomes 1, and the second line shows its first two
            // characters. An empty line makes cToDraw one larger.
            cToDraw -= helpLines[index].length() - 1;
            
            index++;
        }
        while( index <= (helpLines.length - 1) );
    }
    
    /**
     * Runs from the constructor, so GameCanvas.instance and its resources must exist before a
     * HelpScreen is created.
     */
    public void loadImages()
    {
        optionsImage = GameCanvas.instance.resources.getImage( "options.png" );
        catImage = GameCanvas.instance.resources.getImage( "helpcat.png" );
    }
    
    /**
     * Restores the opening-wipe state and restarts typing from the first character.
     */
    public void reset()
    {
        wipeX = 88;
        wipeY = 104;
        fadeDone = false;
        charIndex = 0;
        counter = 0;
    }
    
}
