/*
 * Runs the game's display and input: a thread started in the constructor repaints at a fixed rate,
 * and paint serves as the per-frame update. Until resources.loadedCount is -1, paint shows a
 * splash and calls resources.loadNext; it then runs a short start sequence and draws whichever of
 * the playfield, hi-scores, help, about and main menu screens have their flags set. Key presses
 * become bits in keyState, and keyCooldown counts frames of blocked input; the screens read and
 * set both through the static instance. A saved game lives in a record that loadGame reads and
 * newGame marks as empty.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
    implements Runnable
{
    int delay;
    IntroScreen about;
    Image backImage;
    int bgScrollX;
    int bgScrollY;
    Image tiledBackground;
    /**
     * Key-code sequences for checkCheat, each with its own index and a flag that is set once the
     * whole sequence is typed.
     */
    byte endCode[];
    byte skipCode[];
    boolean endCodeEntered;
    boolean skipCodeEntered;
    byte endCodeIndex;
    byte skipCodeIndex;
    int pressAnimTick;
    boolean aboutActive;
    boolean endingActive;
    /**
     * True during a game; checkCheat, toggleInGameMenu and the playfield drawing act only then.
     */
    boolean loaded = false;
    boolean helpActive;
    boolean hiScoresActive;
    boolean mainMenuActive = false;
    InfoScreen ending;
    boolean ready;
    int charWidths[];
    Graphics bufferGraphics;
    LevelScreen playfield;
    Graphics frameGraphics;
    Image frameImage;
    HelpScreen help;
    NameEntry hiScores;
    Image buffer;
    /**
     * Start sequence counter; see paint and paintPressStart.
     */
    int startDelay;
    /**
     * The screen classes reach keys, images and scroll offsets through this.
     */
    public static GameCanvas instance;
    /**
     * Bits of held keys: 1 to 16 for codes -1 to -5 and their digits, and 32 and 64 for soft keys
     * -6 and -7.
     */
    int keyState;
    /**
     * Frames during which keyPressed ignores input; paint lowers it by one a frame and any key
     * release zeroes it.
     */
    int keyCooldown;
    Image splash2;
    ResourceManager resources;
    MenuSelector menuSelector;
    static final int HEIGHT = 208;
    static final int WIDTH = 176;
    SoundManager soundManager;
    boolean soundOn;
    Image splash1;
    Thread thread;

    /**
     * Each sequence advances on a matching key and restarts at 0 on any other key; matching its
     * last code sets its flag and rewinds it. The post-increment compares the old index, so the
     * flag is set when the final element matches.
     */
    public void checkCheat(int key)
    {
        if(!loaded)
        {
            return;
        }
        if(skipCode[skipCodeIndex] == key)
        {
            if(skipCodeIndex++ == skipCode.length - 1)
            {
                skipCodeIndex = 0;
                skipCodeEntered = true;
            }
        } else
        {
            skipCodeIndex = 0;
        }
        if(endCode[endCodeIndex] == key)
        {
            if(endCodeIndex++ == endCode.length - 1)
            {
                endCodeIndex = 0;
                endCodeEntered = true;
            }
        } else
        {
            endCodeIndex = 0;
        }
    }

    /**
     * Only codes 44–59 and 65–91 are assigned; all other entries stay 0.
     */
    public void initCharWidths()
    {
        charWidths = new int[93];
        charWidths[44] = 0;
        charWidths[45] = 7;
        charWidths[46] = 7;
        charWidths[47] = 14;
        charWidths[48] = 14;
        charWidths[49] = 25;
        charWidths[50] = 34;
        charWidths[51] = 44;
        charWidths[52] = 55;
        charWidths[53] = 66;
        charWidths[54] = 76;
        charWidths[55] = 86;
        charWidths[56] = 97;
        charWidths[57] = 108;
        charWidths[58] = 118;
        charWidths[59] = 126;
        charWidths[65] = 126;
        charWidths[66] = 137;
        charWidths[67] = 147;
        charWidths[68] = 158;
        charWidths[69] = 170;
        charWidths[70] = 180;
        charWidths[71] = 191;
        charWidths[72] = 202;
        charWidths[73] = 215;
        charWidths[74] = 225;
        charWidths[75] = 236;
        charWidths[76] = 246;
        charWidths[77] = 256;
        charWidths[78] = 270;
        charWidths[79] = 282;
        charWidths[80] = 295;
        charWidths[81] = 305;
        charWidths[82] = 318;
        charWidths[83] = 329;
        charWidths[84] = 340;
        charWidths[85] = 352;
        charWidths[86] = 364;
        charWidths[87] = 375;
        charWidths[88] = 390;
        charWidths[89] = 402;
        charWidths[90] = 413;
        charWidths[91] = 424;
    }

    /**
     * During a game, sets leaving on the playfield and blocks presses for 16 frames.
     */
    public void exit()
    {
        if(loaded)
        {
            playfield.leaving = true;
            keyCooldown = 16;
        }
        // From the main menu, item -1 makes its closing wipe end the game.
        if(mainMenuActive)
        {
            menuSelector.leaving = true;
            menuSelector.selectedItem = -1;
        }
    }

    /**
     * Opens or closes the in-game menu. Does nothing without a loaded game or while endingActive
     * is set.
     */
    public void toggleInGameMenu()
    {
        if(!loaded || endingActive)
        {
            return;
        }
        // The 8-frame block, lifted early by a key release, stops one held press from toggling
        // again.
        if(playfield.inMenu)
        {
            playfield.inMenu = false;
            keyCooldown = 8;
        } else
        {
            playfield.inMenu = true;
            keyCooldown = 8;
        }
    }

    public void initGame()
    {
        // Order matters. initFrame uses resources, and every screen must exist before
        // showMainMenu, because resetState calls reset on each one.
        initFrame();
        initCharWidths();
        playfield = new LevelScreen();
        menuSelector = new MenuSelector();
        hiScores = new NameEntry();
        help = new HelpScreen();
        about = new IntroScreen();
        ending = new InfoScreen();
        soundManager = new SoundManager();
        showMainMenu();
    }

    public void initFrame()
    {
        frameImage = Image.createImage(WIDTH, HEIGHT);
        frameGraphics = frameImage.getGraphics();
        buildTiledBackground();
    }

    /**
     * While no key is held it raises startDelay back to 1, so paint's next decrement lands on 0
     * and returns here. Once a key is held, startDelay stays 0 and paint goes on to the menus.
     */
    public void paintPressStart(Graphics graphics)
    {
        if(instance.keyState == 0)
        {
            startDelay++;
        }
        graphics.drawImage(splash1, 0, 0, 0);
        // Counts 0 to 31, so the prompt blinks 16 frames on and 16 off.
        pressAnimTick = pressAnimTick + 1 & 0x1f;
        if(pressAnimTick < 16)
        {
            graphics.drawImage(resources.getImage("press.png"), 88, 170, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Loads its images on first use. The tile counts add one so a partial tile covers the right
     * and bottom edges.
     */
    public void paintBackground(Graphics graphics)
    {
        if(backImage == null)
        {
            try
            {
                backImage = Image.createImage("/back.png");
                splash2 = Image.createImage("/splash2.png");
                splash1 = Image.createImage("/splash1.png");
            }
            catch(IOException ioexception) { }
        }
        for(int y = 0; y < HEIGHT / backImage.getHeight() + 1; y++)
        {
            for(int x = 0; x < WIDTH / backImage.getWidth() + 1; x++)
            {
                graphics.drawImage(backImage, x * backImage.getWidth(), y * backImage.getHeight(), 0);

            }

        }

        graphics.drawImage(splash2, (WIDTH - splash2.getWidth()) / 2, (HEIGHT - splash2.getHeight()) / 2, 0);
    }

    /**
     * Byte 24 of the record is both the saved level number and the marker that newGame sets to -1,
     * in which case nothing is restored. From there the record holds the level, the elapsed time
     * as a long, and the tile grid.
     */
    public void loadGame()
    {
        if(loaded)
        {
            return;
        }
        resetState();
        loaded = true;
        byte gameData[] = resources.loadRecord();
        ByteArrayInputStream bais = new ByteArrayInputStream(gameData);
        DataInputStream input = new DataInputStream(bais);
        if(gameData[24] != -1)
        {
            try
            {
                input.skipBytes(24);
                playfield.levelNumber = input.readByte();
                // Rebasing startTime on the saved elapsed time lets the clock continue where it
                // stopped.
                playfield.startTime = System.currentTimeMillis() - input.readLong();
                input.read(playfield.tileGrid);
                input.close();
                bais.close();
            }
            catch(IOException ioexception) { }
        }
    }

    /**
     * Draws 9 rows of 4 tiles, 30 px apart down and 83 px across, with rows 0, 2, 4… shifted 41 px
     * left for a staggered pattern. The 290 px width leaves room for 82 px of scroll.
     */
    public void buildTiledBackground()
    {
        Image back = resources.getImage("back.png");
        tiledBackground = Image.createImage(290, 266);
        Graphics g = tiledBackground.getGraphics();
        int skew = 0;
        int offsetX = 0;
        for(int y = 0; y < 9; y++)
        {
            if(skew != 0)
            {
                skew = 0;
                offsetX = 0;
            } else
            {
                skew = 1;
                offsetX = 41;
            }
            for(int x = 0; x < 4; x++)
            {
                g.drawImage(back, x * 83 - offsetX, y * 30, 0);
            }

        }

    }

    /**
     * Ignored while keyCooldown is non-zero. Codes -1 to -5 each share a bit with a digit, the
     * soft keys also toggle the in-game menu, and every accepted press goes to checkCheat.
     */
    protected void keyPressed(int keyCode)
    {
        if(keyCooldown != 0)
        {
            return;
        }
        switch(keyCode)
        {
        case -7:
            keyState |= 0x40;
            toggleInGameMenu();
            break;

        case -6:
            keyState |= 0x20;
            toggleInGameMenu();
            break;

        case -5:
        case 53: // '5'
            keyState |= 0x10;
            break;

        case -4:
        case 54: // '6'
            keyState |= 8;
            break;

        case -3:
        case 52: // '4'
            keyState |= 4;
            break;

        case -2:
        case 56: // '8'
            keyState |= 2;
            break;

        case -1:
        case 50: // '2'
            keyState |= 1;
            break;
        }
        checkCheat(keyCode);
    }

    /**
     * A cooldown of -1 only moves further from 0 in paint, so presses stay blocked until the next
     * key release.
     */
    public void resetKeys()
    {
        keyState = 0;
        keyCooldown = -1;
    }

    /**
     * Maps the key to the bit keyPressed set and clears it, since -1 - keyCode equals ~keyCode.
     * For example, releasing '4' gives 4, and keyState &= -5 clears that bit. Unknown keys give 0
     * and clear nothing.
     */
    protected void keyReleased(int keyCode)
    {
        keyCooldown = 0;
        switch(keyCode)
        {
        case -7:
            keyCode = 64;
            break;

        case -6:
            keyCode = 32;
            break;

        case -5:
        case 53: // '5'
            keyCode = 16;
            break;

        case -4:
        case 54: // '6'
            keyCode = 8;
            break;

        case -3:
        case 52: // '4'
            keyCode = 4;
            break;

        case -2:
        case 56: // '8'
            keyCode = 2;
            break;

        case -1:
        case 50: // '2'
            keyCode = 1;
            break;

        default:
            keyCode = 0;
            break;
        }
        keyState &= -1 - keyCode;
    }

    /**
     * Resets each screen and clears its flag, including loaded, but leaves endingActive unchanged.
     */
    public void resetState()
    {
        loaded = false;
        playfield.resetGame();
        mainMenuActive = false;
        menuSelector.reset();
        hiScoresActive = false;
        hiScores.reset();
        helpActive = false;
        help.reset();
        aboutActive = false;
        about.reset();
    }

    /**
     * startDelay is 2 from the constructor, so the first frame after loading drops it to 1 and
     * runs initGame, and the next drops it to 0 and shows the press-start screen. After that, the
     * overlays draw after the playfield, and the menu draws only when no overlay is open.
     */
    protected synchronized void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        // loadedCount is -1 once loading is done; until then each frame repaints the splash and
        // calls loadNext.
        if(resources.loadedCount != -1)
        {
            paintBackground(graphics);
            resources.loadNext(graphics);
            return;
        }
        if(startDelay != 0)
        {
            startDelay--;
            switch(startDelay)
            {
            case 1:
                initGame();
                return;

            case 0:
                paintPressStart(graphics);
                return;
            }
        }
        if(loaded)
        {
            playfield.paint(graphics);
        }
        if(hiScoresActive)
        {
            hiScores.paint(graphics);
        }
        if(helpActive)
        {
            help.paint(graphics);
        }
        if(aboutActive)
        {
            about.paint(graphics);
        }
        if(mainMenuActive && !hiScoresActive && !helpActive && !aboutActive)
        {
            menuSelector.paint(graphics);
        }
        if(mainMenuActive || loaded && playfield.inMenu)
        {
            // bgScrollX is the x offset of the tiled background. Wrapping after 83 steps
            // matches the 83 px tile spacing.
            bgScrollX--;
            if(bgScrollX < -82)
            {
                bgScrollX = 0;
            }
            // bgScrollY is the y offset. 60 steps are two 30 px rows, which is one period of the
            // staggered pattern.
            bgScrollY--;
            if(bgScrollY < -59)
            {
                bgScrollY = 0;
            }
        }
        if(keyCooldown != 0)
        {
            keyCooldown--;
        }
    }

    /**
     * Closes every overlay, puts the menu's transition point back at the screen centre (88, 104)
     * and clears held keys.
     */
    public void resetMenu()
    {
        hiScoresActive = false;
        helpActive = false;
        aboutActive = false;
        instance.menuSelector.transitionX = 88;
        instance.menuSelector.transitionY = 104;
        instance.menuSelector.leaving = false;
        instance.keyState = 0;
    }

    /**
     * Repaints, then waits out the rest of the frame period. With delay 0 and a 7 ms frame it
     * waits 13 ms, and a frame of 20 ms or more only yields. The loop ends after stopThread nulls
     * thread.
     */
    public void run()
    {
        do
        {
            if(thread == null)
            {
                break;
            }
            try
            {
                long start = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long delta = System.currentTimeMillis() - start;
                int sleepTime = delay == 0 ? 20 : delay;
                if(delta < sleepTime)
                {
                    // wait needs this monitor and releases it, so the synchronized paint can still
                    // run.
                    synchronized(this)
                    {
                        wait(sleepTime - delta);
                    }
                } else
                {
                    Thread.yield();
                }
            }
            catch(InterruptedException interruptedexception) { }
        } while(true);
    }

    synchronized void startThread()
    {
        thread = new Thread(this);
        thread.start();
    }

    public void showAbout()
    {
        if(aboutActive)
        {
            return;
        } else
        {
            aboutActive = true;
            about.reset();
            return;
        }
    }

    /**
     * Writes -1 to byte 24 and saves the record, so a later loadGame restores nothing.
     */
    public void newGame()
    {
        if(loaded)
        {
            return;
        }
        resetState();
        loaded = true;
        byte gameData[] = resources.loadRecord();
        gameData[24] = -1;
        resources.saveRecord(gameData);
    }

    public void showHelp()
    {
        if(helpActive)
        {
            return;
        } else
        {
            helpActive = true;
            help.reset();
            return;
        }
    }

    public void showHiScores()
    {
        if(hiScoresActive)
        {
            return;
        } else
        {
            hiScoresActive = true;
            hiScores.reset();
            return;
        }
    }

    public void showMainMenu()
    {
        if(mainMenuActive)
        {
            return;
        }
        // After the end sequence, the hi-scores open over the main menu.
        if(loaded && endingActive)
        {
            endingActive = false;
            resetState();
            mainMenuActive = true;
            hiScoresActive = true;
        } else
        {
            resetState();
            mainMenuActive = true;
        }
    }

    synchronized void stopThread()
    {
        thread = null;
    }

    /**
     * instance is set before the screens that read GameCanvas.instance.resources are created. The
     * thread starts last, after all fields are set.
     */
    public GameCanvas()
    {
        hiScoresActive = false;
        helpActive = false;
        aboutActive = false;
        endingActive = false;
        startDelay = 2;
        buffer = Image.createImage(WIDTH, HEIGHT);
        bufferGraphics = buffer.getGraphics();
        keyCooldown = 0;
        soundOn = true;
        ready = true;
        keyState = 0;
        bgScrollX = 0;
        bgScrollY = 0;
        skipCodeEntered = false;
        skipCode = (new byte[] {
            57, 54, 53, 55, 51, 53
        });
        endCodeEntered = false;
        endCode = (new byte[] {
            51, 54, 50, 55, 52, 52
        });
        delay = 0;
        backImage = null;
        instance = this;
        resources = new ResourceManager();
        startThread();
    }
}
