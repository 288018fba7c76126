/*
 * Draws the main menu and runs its iris transitions and input. Each paint call first asks
 * updateTransition whether an opening or closing iris is running. If so, the menu is drawn into
 * the shared off-screen buffer and copied to the screen through the iris clip; otherwise input is
 * handled and the menu is drawn straight to the screen. Up and down move selectedItem between 0
 * and 6. Fire either toggles sound or starts the closing iris, whose end runs the chosen action. A
 * cat and a bouncing mouse are animated on every frame from looping counters and offset tables.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuSelector
{
	/**
	 * Set by fire on any item except 4; it switches updateTransition from opening to closing.
	 */
	boolean leaving;
    /**
     * Current drawing target; paint swaps it to the off-screen buffer during transitions.
     */
    Graphics graphics;
    Image frameImages[] = new Image[5];
    int tailFrame;
    int wobbleStep;
    int mouseX;
    int mouseY;
    int bobIndex;
    /**
     * 80 x offsets from 0 to 32, added to the mouse position and stepped once per frame.
     */
    byte bobTable[];
    int hopIndex;
    /**
     * 200 y offsets from 0 to 70. hopIndex starts at entry 50, so hop and bob do not begin
     * together.
     */
    byte hopTable[];
    int catTick;
    /**
     * Iris corner: 88,104 is the centre of the 176x208 screen and marks a closed iris, while 0
     * marks it fully open.
     */
    int transitionX;
    int transitionY;
    Image menuOffImage;
    Image menuOnImage;
    Image catImage;
    Image mouseTailImage;
    Image mouseCopyImage;
    Image mouseImage;
    int selectedItem;
    int idleTicks;
    Image soundOffImage;
    Image optionsImage;

    public MenuSelector()
    {
        selectedItem = 0;
        mouseX = 8;
        mouseY = 65;
        bobIndex = 0;
        bobTable = (new byte[] {
            16, 15, 13, 12, 11, 10, 9, 8, 7, 6, 
            5, 4, 3, 2, 2, 1, 1, 0, 0, 0, 
            0, 0, 0, 0, 1, 1, 2, 2, 3, 4, 
            5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 
            16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 
            27, 28, 29, 30, 30, 31, 31, 32, 32, 32, 
            32, 32, 32, 32, 31, 31, 30, 30, 29, 28, 
            27, 26, 25, 24, 23, 22, 21, 20, 19, 17
        });
        hopIndex = 50;
        hopTable = (new byte[] {
            35, 34, 33, 32, 31, 30, 28, 27, 26, 25, 
            24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 
            14, 14, 13, 12, 11, 10, 9, 9, 8, 7, 
            7, 6, 5, 5, 4, 4, 3, 3, 2, 2, 
            2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 
            2, 2, 3, 3, 4, 4, 5, 5, 6, 7, 
            7, 8, 9, 9, 10, 11, 12, 13, 14, 14, 
            15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 
            25, 26, 27, 28, 30, 31, 32, 33, 34, 35, 
            36, 37, 38, 39, 40, 42, 43, 44, 45, 46, 
            47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 
            56, 57, 58, 59, 60, 61, 61, 62, 63, 63, 
            64, 65, 65, 66, 66, 67, 67, 68, 68, 68, 
            69, 69, 69, 69, 70, 70, 70, 70, 70, 70, 
            70, 70, 70, 70, 70, 69, 69, 69, 69, 68, 
            68, 68, 67, 67, 66, 66, 65, 65, 64, 63, 
            63, 62, 61, 61, 60, 59, 58, 57, 56, 56, 
            55, 54, 53, 52, 51, 50, 49, 48, 47, 46, 
            45, 44, 43, 42, 40, 39, 38, 37, 36, 35
        });
        leaving = false;
        transitionX = 88;
        transitionY = 104;
		loadImages();
    }

    /**
     * Returns true while the iris is moving. When opening, the clip grows by 16x18 per frame until
     * transitionX reaches 8 after 10 steps; the next frame shows the whole screen, clears keys and
     * sets keyCooldown to 8. When closing, it shrinks again; once transitionX passes 88, keys are
     * cleared, keyCooldown is set to 8 and the selected item runs.
     */
    public boolean updateTransition()
    {
        if(transitionX != 0 && !leaving)
        {
            if(transitionX <= 8)
            {
                graphics.setClip(0, 0, 176, 208);
                transitionX = 0; 
                transitionY = 0;
                GameCanvas.instance.keyState = 0;
                
                GameCanvas.instance.keyCooldown = 8;
                return true;
            } else
            {
                // The clip stays centred; with transitionX 48 and transitionY 59 it spans 80x90
                // from (48, 59).
                graphics.setClip(transitionX, transitionY, (88 - transitionX) * 2, (104 - transitionY) * 2);
                    transitionX -= 8;
                    transitionY -= 9;
                return true;
            }
        }
        if(leaving)
        {
            // Closing starts from transitionX 0, left by the finished opening, and grows it by 8
            // per frame, so the window shrinks back to the centre. The screen is filled black
            // before the new clip is set.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // Passing 88 takes 12 steps from 0 (0, 8, ..., 88, 96). The final frame sets an empty
            // clip and returns the corner to 88,104 for the next opening.
            if(transitionX > 88)
            {
                graphics.setClip(0, 0, 0, 0);
                transitionX = 88;
                transitionY = 104;
                GameCanvas.instance.keyState = 0;
                
                GameCanvas.instance.keyCooldown = 8;
                // Items by row: 0 continue, 1 new game, 2 hi-scores, 3 help, 5 about, 6 exit. Item 4
                // toggles sound in handleInput and never reaches this switch.
                switch(selectedItem)
                {
                case -1:
                    GoingHome.exitGame();
                    break;

                case 1:
                    GameCanvas.instance.newGame();
                    break;

                case 3:
                    GameCanvas.instance.showHelp();
                    break;

                case 2:
                    GameCanvas.instance.showHiScores();
                    break;
                    
                case 6:
                    GameCanvas.instance.exit();
                    break;

                case 5:
                    GameCanvas.instance.showAbout();
                    break;

                case 0:
                    GameCanvas.instance.loadGame();
                    break;
                }
                return true;
            } else
            {
                graphics.setClip(transitionX, transitionY, (88 - transitionX) * 2, (104 - transitionY) * 2);
                    transitionX += 8;
                    transitionY += 9;
                return true;
            }
        } else
        {
            return false;
        }
    }

    public void paint(Graphics graphics)
    {
        this.graphics = graphics;
        // While the iris runs, the menu is drawn whole into the buffer, and only the clip set on
        // the screen graphics limits what is copied. Input is ignored until the iris finishes.
        if(updateTransition())
        {
            this.graphics = GameCanvas.instance.bufferGraphics;
            drawMenu();
            graphics.drawImage(GameCanvas.instance.buffer, 0, 0, 0);
            return;
        } else
        {
            handleInput();
            drawMenu();
            return;
        }
    }

    public void drawMenu()
    {
		// Layers from back to front: scrolled tiled background, unlit menu, sound-off mark, lit
		// row, cat, mouse, options title, hint text.
		graphics.drawImage(GameCanvas.instance.tiledBackground, GameCanvas.instance.bgScrollX, GameCanvas.instance.bgScrollY, 0);
		graphics.drawImage(menuOffImage, 88, 40, Graphics.HCENTER | Graphics.TOP);
		if (!GameCanvas.instance.soundOn) graphics.drawImage(soundOffImage, 53, 115, 0);
	
	    if(selectedItem >= 0)
        {
            // Only one 19-pixel row of the lit menu image shows through this clip; item 2, for
            // example, lights y 78 to 96.
            graphics.setClip(35, 40 + selectedItem * 19, 106, 19);
            graphics.drawImage(menuOnImage, 88, 40, Graphics.HCENTER | Graphics.TOP);
        }
		drawCat();
	    drawMouse();

    	graphics.setClip(38, 10, 100, 19);
		graphics.drawImage(optionsImage, 38, 10, 0);

        graphics.setClip(0, 0, 176, 208);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(0);
		// The black copy one pixel right and down of the white one acts as a shadow.
		graphics.drawString("< select and press start >", 89, 196, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(255, 255, 255);
		graphics.drawString("< select and press start >", 88, 195, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawCat()
    {
        // catTick runs 0 to 27 and folds into s, which rises from 0 to 14 and falls back to 1, so
        // the cat plays forward and then back.
        catTick++;
        if(catTick >= 28)
            catTick = 0;
        int s = catTick;
        if(catTick >= 14)
            s = 28 - catTick;
        graphics.setClip(0, 156, 52, 47);
        // s/4 + 6 chooses frame 6 to 9 of the 52-pixel catImage strip; catTick 10 gives s 10,
        // frame 8 and image x -416.
        graphics.drawImage(catImage, 0 - ((s / 4) + 6) * 52, 156, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    public void drawMouse()
    {
        // Each counter wraps at its own length, so the bob and hop tables, the 35-step wobble and
        // the 6-step tail cycle independently.
        bobIndex++;
        if(bobIndex > bobTable.length - 1)
            bobIndex = 0;
        hopIndex++;
        if(hopIndex > hopTable.length - 1)
            hopIndex = 0;
        wobbleStep++;
        if(wobbleStep >= 35)
            wobbleStep = 0;
        tailFrame++;
        if(tailFrame >= 6)
            tailFrame = 0;
        graphics.drawImage(mouseTailImage, mouseX + 9 + bobTable[bobIndex], mouseY + hopTable[hopIndex], 0);
        // mouseCopyImage is a stack of 6-pixel rows shown through a 39x6 window, one row per
        // tailFrame.
        graphics.setClip(mouseX - 7 + bobTable[bobIndex], mouseY - 6 + hopTable[hopIndex], 39, 6);
        graphics.drawImage(mouseCopyImage, mouseX - 7 + bobTable[bobIndex], mouseY - 6 - tailFrame * 6 + hopTable[hopIndex], 0);
        graphics.setClip(mouseX + bobTable[bobIndex], mouseY + hopTable[hopIndex], 28, 28);
        // wobbleStep/5 gives 0 to 6, so frames 7 to 13 of the 28-pixel mouseImage strip are used;
        // wobbleStep 12 shows frame 9 at x offset -252.
        graphics.drawImage(mouseImage, mouseX - (7 * 28 + (wobbleStep / 5) * 28) + bobTable[bobIndex], mouseY + hopTable[hopIndex], 0);
        graphics.setClip(0, 0, 176, 208);
    }

    public void handleInput()
    {
        // While keyCooldown is non-zero no key is read; each move or toggle sets it to 8.
        if(GameCanvas.instance.keyCooldown != 0)
            return;
        // key state bits: 1/4 up, 2/8 down, 16 fire
        if((GameCanvas.instance.keyState == 2 || GameCanvas.instance.keyState == 8) && selectedItem < 6)
        {
            // Down stops at item 6 and up stops at item 0, so the selection does not wrap.
            selectedItem++;
            GameCanvas.instance.keyCooldown = 8;
            if(GameCanvas.instance.soundOn) GameCanvas.instance.soundManager.play(0);
        }
        if((GameCanvas.instance.keyState == 1 || GameCanvas.instance.keyState == 4) && selectedItem > 0)
        {
            selectedItem--;
            GameCanvas.instance.keyCooldown = 8;
            if(GameCanvas.instance.soundOn) GameCanvas.instance.soundManager.play(0);
        }
        // Fire on item 4 toggles sound and keeps the menu open; fire on any other item starts the
        // closing iris. The click plays before the toggle, so it sounds only when sound was
        // already on.
        if(GameCanvas.instance.keyState == 16)
        {
			if(GameCanvas.instance.soundOn) GameCanvas.instance.soundManager.play(0);            
			if(selectedItem == 4)	    	toggleSound();
        	else leaving = true;
        }
    }

    public void loadImages()
    {
        menuOffImage = GameCanvas.instance.resources.getImage("menuoff.png");
        menuOnImage = GameCanvas.instance.resources.getImage("menuon.png");
        catImage = GameCanvas.instance.resources.getImage("cat.png");
        mouseImage = GameCanvas.instance.resources.getImage("mouse.png");
        mouseCopyImage = GameCanvas.instance.resources.getImage("mousecop.png");
        mouseTailImage = GameCanvas.instance.resources.getImage("mousetai.png");
        soundOffImage = GameCanvas.instance.resources.getImage("soundoff.png");
        optionsImage = GameCanvas.instance.resources.getImage("options.png");
    }

    /**
     * Returns the menu to a closed iris on item 0. updateTransition never clears leaving, so this
     * must run before the menu is shown again.
     */
    public void reset()
    {
        transitionX = 88;
        transitionY = 104;
        leaving = false;
        selectedItem = 0;
        idleTicks = 0;
    }

    /**
     * Flips the shared soundOn flag, which drawMenu reads to show the sound-off mark. Setting
     * keyCooldown to 8 makes one press flip it only once.
     */
    public void toggleSound()
    {
        GameCanvas.instance.keyCooldown = 8;
        if(GameCanvas.instance.soundOn)
        	{
         	GameCanvas.instance.soundOn = false;
        } else
        {
            GameCanvas.instance.soundOn = true;
        }
    }
}
