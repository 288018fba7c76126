/*
 * Shows the about screen. A clip growing from the screen centre reveals it, the text then types
 * out one character per frame, and a press of key -5, '5' or a soft key starts a shrinking clip
 * that closes it and returns to the menu. While a transition runs, paint renders into GameCanvas's
 * off-screen buffer and copies it through the clip set by animate.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen
{
    boolean finished;
    Graphics graphics;
    int frame;
    int charCount = 0;
    int clipX;
    int clipY;
    String lines[];
    Image optionsImage;

    /**
     * Returns true while a transition frame is drawn. Opening: from (88, 104) the clip grows 16 px
     * wider and 18 px taller per frame; after ten steps clipX is 8, and the next call restores the
     * full screen. Closing runs the other way from (0, 0) until clipX passes 88, and then
     * resetMenu closes the screen.
     */
    public boolean animate()
    {
        if(clipX != 0 && !finished)
        {
            // A clipX of 8 or less ends the opening. The full clip is restored and keys are blocked
            // for 8 frames.
            if(clipX <= 8)
            {
                graphics.setClip(0, 0, 176, 208);
                clipX = 0;
                clipY = 0;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                return true;
            }
            graphics.setClip(clipX, clipY, (88 - clipX) * 2, (104 - clipY) * 2);
            clipX -= 8;
            clipY -= 9;
            return true;
        }
        if(finished)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if(clipX > 88)
            {
                graphics.setClip(0, 0, 0, 0);
                clipX = 88;
                clipY = 104;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                GameCanvas.instance.resetMenu();
                return true;
            }
            graphics.setClip(clipX, clipY, (88 - clipX) * 2, (104 - clipY) * 2);
            clipX += 8;
            clipY += 9;
            return true;
        } else
        {
            return false;
        }
    }

    public void paint(Graphics graphics)
    {
        this.graphics = graphics;
        if(animate())
        {
            this.graphics = GameCanvas.instance.bufferGraphics;
            drawBackground();
            graphics.drawImage(GameCanvas.instance.buffer, 0, 0, 0);
            return;
        }
        drawBackground();
        // 16 or more means key -5, '5' or a soft key is held.
        if(GameCanvas.instance.keyState >= 16)
        {
            finished = true;
        }
    }

    public void drawBackground()
    {
        graphics.drawImage(GameCanvas.instance.tiledBackground, GameCanvas.instance.bgScrollX, GameCanvas.instance.bgScrollY, 0);
        graphics.setClip(52, 10, 72, 19);
        graphics.drawImage(optionsImage, -198, 10, 0);
        graphics.setClip(0, 0, 176, 208);
        drawText();
    }

    /**
     * charCount is the reveal budget. Lines that fit are drawn whole and reduce it; the first line
     * that does not fit is cut to the budget with a trailing underscore, and charCount grows by
     * one. Once all lines fit, it stops growing. Each line is drawn black one pixel down and
     * right, then white.
     */
    public void drawText()
    {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int chars = charCount;
        int ypos = 45;
        int i = 0;
        for(; i <= lines.length - 1; i++)
        {
            if(lines[i].length() <= chars)
            {
                graphics.setColor(0);
                graphics.drawString(lines[i], 12, ypos + 2, 0);
                graphics.setColor(255, 255, 255);
                graphics.drawString(lines[i], 11, ypos + 1, 0);
                ypos += 12;
                chars -= lines[i].length() - 1;
            } else
            {
                String line = lines[i].substring(0, chars + 1);
                graphics.setColor(0);
                graphics.drawString((new StringBuffer()).append(line).append("_").toString(), 12, ypos + 2, 0);
                graphics.setColor(255, 255, 255);
                graphics.drawString((new StringBuffer()).append(line).append("_").toString(), 11, ypos + 1, 0);
                charCount++;
                return;
            }
        }

    }

    public void loadImage()
    {
        optionsImage = GameCanvas.instance.resources.getImage("options.png");
    }

    public void reset()
    {
        clipX = 88;
        clipY = 104;
        finished = false;
        charCount = 0;
        frame = 0;
    }

    public IntroScreen()
    {
        frame = 0;
        lines = (new String[] {
            "", "", "           Going Home", "                                 ", "         Version 1.1.2", "                                 ", "     \251 2003 Example Studio"
        });
        finished = false;
        clipX = 88;
        clipY = 104;
        loadImage();
    }
}
