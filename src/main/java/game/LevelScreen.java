/*
 * Runs one level screen of a sliding-log puzzle on a 6 by 6 grid, drawn at 176 by 208 px. The
 * player walks a mouse over the water, presses fire to hop onto the nearest log, and then pushes
 * that log along its own axis until the log with id 31 has its head in cell 16, at the right end
 * of the third row. paint drives each frame in a fixed order, and every step reads and writes
 * shared instance fields rather than passing values: the tile grid, the mouse position, the
 * movement counters and the current Graphics target. A push is split across three methods:
 * handleInput checks the destination and queues it, advancePendingMove animates it, and
 * applyMoveToTiles commits the grid shift and detects the win. A level change snapshots the old
 * scene into a separate image and slides the new one in. Progress is written to a persistent
 * record when a level starts and when play leaves for the main menu.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen {
    /**
     * Id (low 5 bits of a head cell) of the log the mouse rides or is heading to, or -1 for none;
     * -1 & 31 also equals 31, so tests for the cat log id must also check hasMoveTarget.
     */
    int selectedTile;
    /**
     * Pixels left in the current push: 21 for a vertical push, 28 for a horizontal one and 99 for
     * the exit slide; advancePendingMove uses up 6 a frame.
     */
    int pendingSteps;
    /**
     * Draw offset added to the selected log while a push animates; set back to 0 when the grid
     * shift is committed.
     */
    int offsetX;
    int offsetY;
    Image backBottomImage;
    Image backUpImage;
    Image bottomImage;
    Image logH2Image;
    Image logV2Image;
    Image logH3Image;
    Image logV3Image;
    Image logMidImage;
    /**
     * Push direction using the key bits 1 up, 2 down, 4 left and 8 right; 0 when no push is
     * running.
     */
    int moveDirection;
    /**
     * Three butterflies, six ints each at bases 0, 6 and 12: hidden countdown, direction (0 drifts
     * left, 1 right), x, y, wing phase 0..7 and sprite row.
     */
    int[] butterflyState;
    static final int DEFAULT_ROWS = 3;
    Image butterflyImage;
    Image catImage;
    /**
     * Ranges 0..8; rises one a frame while the cells right of the cat log are clear and falls one
     * a frame when they are blocked; below 4 picks one sitting frame, 4 and above the other.
     */
    int sitCounter;
    int blinkTimer;
    /**
     * Idle counter cycling 0..511; values 200..303 play the cat's gesture.
     */
    int catAnimFrame;
    int catX;
    int catY;
    /**
     * Pose counter 0..17 while the cat follows a butterfly overhead; it winds back to 0 once none
     * is near.
     */
    int catStepIndex;
    /**
     * True while the closing transition runs; set by the last menu entry.
     */
    boolean leaving;
    Image fontImage;
    /**
     * Target of every draw helper; paint points it at the screen, at the back buffer during
     * transitions and level slides, and advanceLevel points it briefly at the snapshot image.
     */
    Graphics graphics;
    int stateFlag;
    /**
     * Last non-zero key state seen while idle; drawMouse turns the tail from it, so the tail keeps
     * its last direction after keys are released.
     */
    int heldKeys;
    int extraCounter;
    /**
     * Extra x per title slot: slots 0..4 hold the letters, and slot 6 is shared by every digit.
     */
    int[] letterSlideOffsets;
    int letterSlideX;
    Image levelImage;
    // Tile byte: 0x80 horizontal log, 0x40 vertical log, 0x20 three cells long, low 5 bits log id
    byte[] tileGrid;
    int levelNumber;
    Image menuOffImage;
    Image menuOnImage;
    Image mouseImage;
    /**
     * Set to 1 by a successful setMoveTarget and cleared by updateTimers at the end of the
     * release; while set, fire cannot pick a new target.
     */
    int hasMoveTarget;
    int targetX;
    int targetY;
    Image mouseCopImage;
    int mouseCopFrame;
    int mouseAnimTick;
    /**
     * Hop offset added to the mouse's drawn y: climbs 0..13 while walking to a target, 14 means
     * riding a log, then counts back to 0 on release.
     */
    int moveStep;
    /**
     * Frames left before the mouse leaves its log; reaching 2 starts the step-down of moveStep.
     */
    int waitTicks;
    /**
     * Landing bounce counting 18 down to 0, used as an index into bounceOffsets for the ridden log
     * and the mouse.
     */
    int stepTimer;
    /**
     * False only while stepMoveTowardTarget is still walking the mouse; free walking and heldKeys
     * updates require it true.
     */
    boolean isIdle;
    /**
     * Sprite group of the walking mouse, 0 or 7; it is multiplied by the 28 px frame width, and 0
     * also puts the tail in front of the body.
     */
    int tailState;
    /**
     * 0 after up or left, 7 after down or right; picks the riding frame and the tail group while
     * riding.
     */
    int mouseFacing;
    Image mouseShadowImage;
    static final int COLS = 6;
    Image mouseTailImage;
    int mouseX;
    int mouseY;
    /**
     * Non-zero from triggerWinState until advanceLevel; blocks input and lets the mouse slide past
     * x 139.
     */
    int levelComplete;
    boolean inMenu;
    int menuIndex;
    Random random;
    /**
     * Top-left corner of the transition clip box; at 88, 104 (the screen centre) the box is empty,
     * and at 0, 0 it is the whole screen.
     */
    int transitionX;
    int transitionY;
    /**
     * Non-zero while a new level slides in from the right; it drops 16 a frame from 176, so the
     * slide lasts 11 frames.
     */
    int scrollX;
    Image soundOffImage;
    /**
     * Timer origin; moved forward by the length of each menu pause so paused time is not counted.
     */
    long startTime;
    /**
     * Time the menu opened, or 0 when not paused.
     */
    long pauseStartTime;
    /**
     * Vertical offsets in px. Index 0 (-1) is the resting offset, and stepTimer running 18 down to
     * 0 plays the whole table backwards as a bounce; animationFrame/2 (0..6) and tileAnimPhase/4
     * also index it.
     */
    static final int[] bounceOffsets = {
        -1, 0, 1, 0, -1, -1, 0, 1, 1, 0, -1, -1, 0, 1, 2, 3, 3, 2, 1
    };
    /**
     * Cycles 0..13; halved, it picks one of seven wave frames and the butterfly bob.
     */
    int animationFrame;
    int tileAnimPhase;
    int spareCounter;
    int spareFlag;
    Image waveImage;

    /**
     * Starts with the transition box at the screen centre, so the first paint runs the opening.
     * Images load here, so GameCanvas.instance and its resources must exist before construction.
     */
    public LevelScreen() {
        inMenu = false;
        menuIndex = 0;
        isIdle = true;
        letterSlideOffsets = new int[7];
        scrollX = 0;
        mouseX = 74;
        mouseY = 100;
        tailState = 7;
        levelNumber = 1;
        tileGrid = new byte[36];
        butterflyState = new int[18];
        random = new Random(System.currentTimeMillis());
        leaving = false;
        transitionX = 88;
        transitionY = 104;
        loadImages();
    }

    /**
     * Chooses the log the mouse jumps to when fire is pressed. It takes the mouse's own cell if
     * that is occupied, then tries the eight neighbours, switching to any that is strictly closer
     * by distanceFromMouse. The result is the log id in selectedTile and a walking target in
     * targetX and targetY. If every examined cell is empty, nothing changes and selectedTile is
     * -1.
     */
    public void setMoveTarget() {
        if (hasMoveTarget != 0) {
            return;
        }
        // Map the mouse to a cell. Inside the walking range (x -1..139, y 10..110) col and row
        // both stay 0..5; rows are 17.6 px apart with a 5.5 px bias, so mouse (74, 100) gives col
        // 93/28 = 3, row 9550/1760 = 5 and idx 33.
        int col = (mouseX + 19) / 28;
        int row = ((mouseY - 10) * 100 + 550) / 1760;
        int idx = row * 6 + col;
        int rowIdx = idx / 6;
        // Cell centre in the square 28 px space that distanceFromMouse uses, not the 28 by 20
        // layout of drawLogs; for idx 33 this is left 98, top 152.
        int tileTop = rowIdx * 28 + 12;
        int tileLeft = (idx - rowIdx * 6) * 28 + 14;
        // The own cell is taken whenever it is occupied, without comparing it to 256.
        int best = 256;
        selectedTile = -1;
        // The cell may be a head or a tail; getTileId resolves either one to the log id.
        if (tileGrid[idx] != 0) {
            best = distanceFromMouse(tileLeft, tileTop);
            selectedTile = getTileId(idx);
            hasMoveTarget = 1;
            // Convert back to mouse coordinates: x moves 10 left, and y undoes the 1.32 scale and
            // the 5.5 bias. For top 152: 15200/132 = 115, then (11500 - 550)/100 = 109, so the
            // target is (88, 109).
            targetX = tileLeft - 10;
            targetY = ((tileTop * 100 / 132 * 100 - 550) / 100);
            // Keep the target inside the mouse's walking range.
            if (targetY < 10) {
                targetY = 10;
            }
            if (targetX > 139) {
                targetX = 139;
            }
        }
        // Neighbours follow; a strict comparison means a tie keeps the earlier choice in this
        // order: own, right, left, below, above, then the diagonals. Rows are 25 units apart here,
        // and the col and row tests keep every neighbour index inside its row and the array.
        if (col < 5 && tileGrid[idx + 1] != 0) {
            int dist = distanceFromMouse(tileLeft + 28, tileTop);
            if (best > dist) {
                best = dist;
                selectedTile = getTileId(idx + 1);
                hasMoveTarget = 1;
                targetX = tileLeft + 28 - 10;
                targetY = ((tileTop * 10000 / 132 - 550) / 100);
                if (targetY < 10) {
                    targetY = 10;
                }
                if (targetX > 139) {
                    targetX = 139;
                }
            }
        }
        if (col > 0 && tileGrid[idx - 1] != 0) {
            int dist = distanceFromMouse(tileLeft - 28, tileTop);
            if (best > dist) {
                best = dist;
                selectedTile = getTileId(idx - 1);
                hasMoveTarget = 1;
                targetX = tileLeft - 28 - 10;
                targetY = ((tileTop * 10000 / 132 - 550) / 100);
                if (targetY < 10) {
                    targetY = 10;
                }
            }
        }
        if (row < 5 && tileGrid[idx + 6] != 0) {
            int dist = distanceFromMouse(tileLeft, tileTop + 25);
            if (best > dist) {
                best = dist;
                selectedTile = getTileId(idx + 6);
                hasMoveTarget = 1;
                targetX = tileLeft - 10;
                targetY = (((tileTop + 25) * 10000 / 132 - 550) / 100);
                if (targetX > 139) {
                    targetX = 139;
                }
            }
        }
        if (row > 0 && tileGrid[idx - 6] != 0) {
            int dist = distanceFromMouse(tileLeft, tileTop - 25);
            if (best > dist) {
                best = dist;
                selectedTile = getTileId(idx - 6);
                hasMoveTarget = 1;
                targetX = tileLeft - 10;
                targetY = (((tileTop - 25) * 10000 / 132 - 550) / 100);
                if (targetY < 10) {
                    targetY = 10;
                }
                if (targetX > 139) {
                    targetX = 139;
                }
            }
        }
        if (row > 0 && col < 5 && tileGrid[idx - 5] != 0) {
            int dist = distanceFromMouse(tileLeft + 28, tileTop - 25);
            if (best > dist) {
                best = dist;
                selectedTile = getTileId(idx - 5);
                hasMoveTarget = 1;
                targetX = tileLeft + 28 - 10;
                targetY = (((tileTop - 25) * 10000 / 132 - 550) / 100);
                if (targetY < 10) {
                    targetY = 10;
                }
                if (targetX > 139) {
                    targetX = 139;
                }
            }
        }
        if (row > 0 && col > 0 && tileGrid[idx - 7] != 0) {
            int dist = distanceFromMouse(tileLeft - 28, tileTop - 25);
            if (best > dist) {
                best = dist;
                selectedTile = getTileId(idx - 7);
                hasMoveTarget = 1;
                targetX = tileLeft - 28 - 10;
                targetY = (((tileTop - 25) * 10000 / 132 - 550) / 100);
                if (targetY < 10) {
                    targetY = 10;
                }
            }
        }
        if (row < 5 && col < 5 && tileGrid[idx + 7] != 0) {
            int dist = distanceFromMouse(tileLeft + 28, tileTop + 25);
            if (best > dist) {
                best = dist;
                selectedTile = getTileId(idx + 7);
                hasMoveTarget = 1;
                targetX = tileLeft + 28 - 10;
                targetY = (((tileTop + 25) * 10000 / 132 - 550) / 100);
                if (targetX > 139) {
                    targetX = 139;
                }
            }
        }
        if (row < 5 && col > 0 && tileGrid[idx + 5] != 0) {
            int dist = distanceFromMouse(tileLeft - 28, tileTop + 25);
            if (best > dist) {
                int bestDist = dist;
                selectedTile = getTileId(idx + 5);
                hasMoveTarget = 1;
                targetX = tileLeft - 28 - 10;
                targetY = (((tileTop + 25) * 10000 / 132 - 550) / 100);
            }
        }
        // For the cat's log, snap the target to its head cell instead of whichever segment was
        // nearest; hasMoveTarget is tested because -1 & 31 is also 31.
        if ((selectedTile & 31) == 31 && hasMoveTarget == 1) {
            int tileIdx = findTileIndex(selectedTile);
            int tRow = tileIdx / 6;
            int tTop = tRow * 28 + 12;
            targetX = (tileIdx - tRow * 6) * 28 + 14 - 10;
            targetY = ((tTop * 100 / 132 * 100 - 550) / 100);
            if (targetY < 10) {
                targetY = 10;
            }
            if (targetX > 139) {
                targetX = 139;
            }
        }
        // Sound 2 plays only when some log was chosen.
        if (selectedTile != -1 && (GameCanvas.instance.soundOn)) {
            GameCanvas.instance.soundManager.play(2);
        }
    }

    /**
     * Moves the mouse one pixel on each axis toward the target and raises moveStep toward 13;
     * paint calls it twice a frame, so that is 2 px and 2 steps per frame. It does nothing while
     * waitTicks counts. A call that finds nothing left to change means the mouse has landed:
     * moveStep 14 marks riding, stepTimer 18 starts the bounce and waitTicks 32 starts the hold
     * before release.
     */
    public void stepMoveTowardTarget() {
        if (hasMoveTarget != 0 && waitTicks == 0) {
            isIdle = false;
            int moved = 0;
            if (mouseX != targetX) {
                moved++;
                if (mouseX > targetX) {
                    mouseX--;
                } else {
                    mouseX++;
                }
            }
            if (mouseY != targetY) {
                moved++;
                if (mouseY > targetY) {
                    mouseY--;
                } else {
                    mouseY++;
                }
            }
            if (moveStep < 13) {
                moved++;
                moveStep++;
            }
            if (moved == 0) {
                stepTimer = 18;
                waitTicks = 32;
                isIdle = true;
                moveStep = 14;
            }
            return;
        }
    }

    /**
     * Manhattan distance from a point on the mouse to a cell centre, in the same square space as
     * setMoveTarget. The point is x + 15 and y shifted 12 then scaled by 1.32: mouse (74, 100)
     * gives (89, 141), so cell 33 at (98, 152) is 9 + 11 = 20 away.
     */
    public int distanceFromMouse(int posX, int posY) {
        int left = mouseX + 15;
        int top = ((mouseY - 10 + 12) * 100 + 550) * 132 / 10000;
        int dx;
        if (left > posX) {
            dx = left - posX;
        } else {
            dx = posX - left;
        }
        int dy;
        if (top > posY) {
            dy = top - posY;
        } else {
            dy = posY - top;
        }
        return dx + dy;
    }

    /**
     * Animates a push 6 px a frame on both the mouse and the selected log's offset. On the last
     * short step it adds the remainder, zeroes the offset and commits the grid shift. A 21 px
     * vertical push goes 15, 9, 3 and then finishes with 3, four frames in all, with the drawn log
     * reaching 18 before snapping to the 20 px row. A 28 px horizontal push takes five frames,
     * reaching 24 before snapping to 28.
     */
    public void advancePendingMove() {
        // Returns only when there is no push and the mouse is not riding; with moveDirection 0 the
        // switch below does nothing.
        if (pendingSteps == 0 && moveStep != 14) {
            return;
        }
        switch (moveDirection) {
            case 1:
                if (pendingSteps - 6 >= 0) {
                    pendingSteps -= 6;
                    offsetY -= 6;
                    mouseY -= 6;
                    if (mouseY < 10) {
                        mouseY = 10;
                    }
                } else {
                    mouseY -= pendingSteps;
                    offsetY = 0;
                    pendingSteps = 0;
                    moveDirection = 0;
                    applyMoveToTiles(selectedTile, 1);
                }
                break;
            case 2:
                if (pendingSteps - 6 >= 0) {
                    pendingSteps -= 6;
                    offsetY += 6;
                    mouseY += 6;
                    if (mouseY > 110) {
                        mouseY = 110;
                    }
                } else {
                    mouseY += pendingSteps;
                    offsetY = 0;
                    pendingSteps = 0;
                    moveDirection = 0;
                    applyMoveToTiles(selectedTile, 2);
                }
                break;
            case 4:
                if (pendingSteps - 6 >= 0) {
                    pendingSteps -= 6;
                    offsetX -= 6;
                    mouseX -= 6;
                } else {
                    mouseX -= pendingSteps;
                    offsetX = 0;
                    pendingSteps = 0;
                    moveDirection = 0;
                    applyMoveToTiles(selectedTile, 4);
                }
                break;
            case 8:
                if (pendingSteps - 6 >= 0) {
                    pendingSteps -= 6;
                    offsetX += 6;
                    mouseX += 6;
                    // During the exit slide the x clamp is off, so the mouse rides off screen; 99
                    // px takes 16 steps of 6 and a final 3, and then advanceLevel runs instead of
                    // a grid shift.
                    if (mouseX > 139 && levelComplete == 0) {
                        mouseX = 139;
                    }
                } else {
                    mouseX += pendingSteps;
                    offsetX = 0;
                    pendingSteps = 0;
                    moveDirection = 0;
                    if (levelComplete == 0) {
                        applyMoveToTiles(selectedTile, 8);
                    } else {
                        advanceLevel();
                    }
                }
                break;
        }
    }

    public boolean isCatPassing() {
        for (int base = 0; base < 18; base += 6) {
            if (butterflyState[base + 3] < (catY + 10) && ((catX - 16) + 26) < butterflyState[base + 2] && ((catX + 16) + 26) > butterflyState[base + 2]) {
                catStepIndex++;
                if (catStepIndex >= 18) {
                    catStepIndex = 4;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the cells right of the cat log, from head + 2 to the end of its row. If one is
     * occupied, the cat relaxes: sitCounter drops by one and the sitting pose is drawn until it
     * reaches 0, and then false lets drawCat choose another pose. If all are clear, sitCounter
     * climbs to at most 8, playing sound 1 as it first reaches 1. With the head at col 4 the loop
     * checks nothing, so the row counts as clear.
     */
    public boolean updateCatSit() {
        int tileIdx = findTileIndex(31);
        int col = tileIdx - (tileIdx / 6) * 6;
        // For a head at col 1, steps 2, 3 and 4 check cols 3, 4 and 5.
        for (int step = 2; step < 6 - col; step++) {
            if (tileGrid[tileIdx + step] != 0) {
                if (sitCounter != 0) {
                    sitCounter--;
                    drawCatSitting();
                    return true;
                } else {
                    return false;
                }
            }
        }
        sitCounter++;
        if (sitCounter == 1 && (GameCanvas.instance.soundOn)) {
            GameCanvas.instance.soundManager.play(1);
        }
        if (sitCounter > 8) {
            sitCounter = 8;
        }
        drawCatSitting();
        return true;
    }

    /**
     * Idle gesture inside the 512-frame cycle of catAnimFrame: 200..201 draws frame 10, 202..203
     * frame 11, 204..299 frame 12, 300..301 frame 11 and 302..303 frame 10, each 52 px along the
     * sheet. Any other value draws nothing and returns false.
     */
    public boolean drawCatSpecial() {
        if (catAnimFrame >= 200 && catAnimFrame < 202) {
            graphics.drawImage(catImage, catX - 520, catY, 0);
            return true;
        } else if (catAnimFrame >= 202 && catAnimFrame < 204) {
            graphics.drawImage(catImage, catX - 572, catY, 0);
            return true;
        } else if (catAnimFrame >= 204 && catAnimFrame < 300) {
            graphics.drawImage(catImage, catX - 624, catY, 0);
            return true;
        } else if (catAnimFrame >= 300 && catAnimFrame < 302) {
            graphics.drawImage(catImage, catX - 572, catY, 0);
            return true;
        } else if (catAnimFrame < 302 || catAnimFrame >= 304) {
            return false;
        } else {
            graphics.drawImage(catImage, catX - 520, catY, 0);
            return true;
        }
    }

    /**
     * Consumes flags set on GameCanvas, clearing each one before advancing so that one flag moves
     * only one level.
     */
    public void handleExternalEvents() {
        if (GameCanvas.instance.skipCodeEntered) {
            GameCanvas.instance.skipCodeEntered = false;
            advanceLevel();
        }
        // Setting 40 makes advanceLevel step to 41 and go straight to the end sequence.
        if (GameCanvas.instance.endCodeEntered) {
            GameCanvas.instance.endCodeEntered = false;
            levelNumber = 40;
            advanceLevel();
        }
    }

    /**
     * Gives each butterfly a hidden countdown of 1..127 and its sprite row 0, 1 or 2. Zero is
     * raised to 1 because only a countdown reaching 0 calls respawnButterfly; a start at 0 would
     * fly the butterfly from its default x and y of 0.
     */
    public void initButterflies() {
        for (int base = 0; base < 18; base += 6) {
            butterflyState[base] = random.nextInt() & 127;
            if (butterflyState[base] == 0) {
                butterflyState[base] = 1;
            }
            butterflyState[base + 5] = base / 6;
        }
    }

    /**
     * Opening grows the clip box from the centre (88, 104) by 8 px a side horizontally and 9 px
     * vertically per frame. Closing (leaving) fills black and shrinks the box back. Once x
     * passes 88, the game is saved unless the end sequence is showing, and showMainMenu is called.
     * Both directions clear keys and set an 8-frame cooldown so a press does not carry over.
     */
    public boolean updateTransition() {
        if (transitionX != 0 && !leaving) {
            if (transitionX <= 8) {
                graphics.setClip(0, 0, 176, 208);
                transitionX = 0;
                transitionY = 0;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                return true;
            }
            // The clip goes on the screen Graphics, and paint then renders the whole scene into
            // the buffer and blits it through this clip; at x 80, y 95 the box is 16 by 18 px.
            graphics.setClip(transitionX, transitionY, (88 - transitionX) * 2, (104 - transitionY) * 2);
            transitionX -= 8;
            transitionY -= 9;
            return true;
        } else if (leaving) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // Closing climbs 8 a frame from x 0, so the menu appears on the frame after x reaches
            // 88.
            if (transitionX > 88) {
                graphics.setClip(0, 0, 0, 0);
                transitionX = 88;
                transitionY = 104;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                if (!GameCanvas.instance.endingActive) {
                    saveGame();
                }
                GameCanvas.instance.showMainMenu();
                return true;
            }
            graphics.setClip(transitionX, transitionY, (88 - transitionX) * 2, (104 - transitionY) * 2);
            transitionX += 8;
            transitionY += 9;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places a butterfly just off one edge with a fresh direction. Direction 0 starts at x
     * 200..231, right of the 176 px screen, and drifts left; direction 1 starts at x -55..-24 and
     * drifts right. y is 16..143 and the wing phase 0..3; masking with & keeps each random part
     * non-negative before the offsets.
     */
    public void respawnButterfly(int base) {
        butterflyState[base + 1] = random.nextInt() & 1;
        if (butterflyState[base + 1] == 0) {
            butterflyState[base + 2] = (random.nextInt() & 31) + 200;
        } else {
            butterflyState[base + 2] = -(random.nextInt() & 31) - 24;
        }
        butterflyState[base + 3] = (random.nextInt() & 127) + 16;
        butterflyState[base + 4] = random.nextInt() & 3;
    }

    /**
     * Restarts the title: letterSlideX 224 lasts 112 frames at 2 px each, and letter k starts 128
     * + 48k px further right, so later letters arrive later.
     */
    public void resetLetterSlide() {
        letterSlideX = 224;
        for (int k = 0; k < 7; k++) {
            letterSlideOffsets[k] = (k * 48) + 128;
        }
    }

    // Level records: groups of 4 bytes (type, column, row, length), terminated by 8
    public void loadLevel(int level) {
        byte[] levelData0 = {2, 5, 0, 3, 2, 4, 2, 3, 1, 4, 5, 2, 4, 0, 2, 2, 8};
        byte[] levelData1 = {1, 0, 0, 2, 2, 0, 1, 3, 2, 0, 4, 2, 1, 2, 5, 3, 1, 4, 4, 2, 4, 1, 2, 2, 2, 3, 1, 3, 2, 5, 0, 3, 8};
        byte[] levelData2 = {2, 0, 0, 2, 4, 0, 2, 2, 1, 0, 3, 3, 2, 2, 4, 2, 1, 0, 5, 2, 1, 3, 5, 2, 1, 4, 4, 2, 2, 4, 2, 2, 2, 5, 1, 3, 1, 3, 0, 3, 2, 3, 1, 2, 8};
        byte[] levelData3 = {2, 1, 4, 2, 1, 1, 3, 2, 1, 2, 5, 2, 2, 3, 2, 3, 4, 1, 2, 2, 2, 5, 3, 3, 8};
        byte[] levelData4 = {2, 0, 0, 3, 4, 1, 2, 2, 2, 2, 3, 2, 1, 2, 5, 3, 2, 5, 4, 2, 1, 3, 3, 3, 2, 3, 0, 3, 8};
        byte[] levelData5 = {2, 0, 4, 2, 1, 4, 4, 2, 1, 4, 5, 2, 2, 5, 2, 2, 2, 5, 0, 2, 2, 4, 1, 3, 2, 3, 0, 3, 1, 1, 3, 3, 4, 1, 2, 2, 2, 0, 1, 3, 1, 0, 0, 2, 8};
        byte[] levelData6 = {1, 3, 5, 3, 2, 3, 2, 3, 2, 4, 1, 3, 2, 5, 1, 3, 2, 3, 0, 2, 4, 1, 2, 2, 1, 0, 1, 2, 1, 0, 0, 2, 1, 0, 3, 2, 2, 2, 3, 2, 2, 0, 4, 2, 8};
        byte[] levelData7 = {2, 5, 0, 2, 2, 4, 0, 2, 2, 5, 2, 2, 2, 3, 1, 2, 4, 1, 2, 2, 2, 1, 0, 2, 1, 2, 0, 2, 1, 2, 3, 2, 2, 3, 4, 2, 8};
        byte[] levelData8 = {2, 5, 0, 3, 1, 4, 3, 2, 1, 3, 4, 3, 1, 3, 5, 3, 2, 2, 4, 2, 1, 0, 4, 2, 1, 0, 5, 2, 1, 0, 3, 2, 4, 0, 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 1, 2, 1, 2, 1, 3, 0, 2, 2, 4, 1, 2, 8};
        byte[] levelData9 = {2, 1, 0, 2, 4, 0, 2, 2, 2, 0, 3, 3, 1, 1, 3, 3, 2, 2, 4, 2, 2, 5, 4, 2, 2, 5, 2, 2, 1, 4, 1, 2, 1, 4, 0, 2, 1, 2, 0, 2, 2, 3, 1, 2, 2, 4, 2, 3, 8};
        byte[] levelData10 = {1, 4, 0, 2, 1, 4, 1, 2, 2, 5, 2, 3, 1, 4, 5, 2, 2, 3, 4, 2, 1, 1, 3, 3, 2, 0, 2, 3, 1, 0, 5, 2, 1, 0, 1, 2, 1, 0, 0, 2, 2, 2, 0, 2, 4, 1, 2, 2, 8};
        byte[] levelData11 = {2, 5, 4, 2, 1, 3, 3, 3, 1, 2, 5, 3, 2, 2, 3, 2, 4, 1, 2, 2, 2, 0, 0, 3, 1, 1, 0, 2, 2, 3, 0, 3, 8};
        byte[] levelData12 = {2, 5, 0, 3, 1, 3, 3, 3, 2, 4, 4, 2, 2, 2, 1, 3, 4, 0, 2, 2, 2, 0, 0, 2, 1, 1, 0, 2, 1, 0, 5, 3, 8};
        byte[] levelData13 = {1, 4, 4, 2, 1, 4, 5, 2, 2, 3, 4, 2, 2, 0, 3, 3, 1, 1, 5, 2, 2, 1, 2, 2, 2, 2, 1, 2, 4, 3, 2, 2, 1, 0, 0, 2, 1, 2, 0, 2, 2, 4, 0, 2, 2, 5, 1, 3, 1, 3, 3, 2, 8};
        byte[] levelData14 = {1, 4, 4, 2, 2, 4, 2, 2, 2, 5, 2, 2, 1, 4, 1, 2, 4, 2, 2, 2, 1, 2, 3, 2, 2, 2, 4, 2, 2, 2, 0, 2, 1, 0, 0, 2, 2, 0, 2, 2, 2, 1, 2, 2, 1, 0, 5, 2, 8};
        byte[] levelData15 = {1, 1, 5, 2, 1, 3, 5, 2, 2, 3, 3, 2, 2, 2, 3, 2, 4, 2, 2, 2, 1, 2, 1, 2, 1, 3, 0, 2, 1, 1, 0, 2, 2, 5, 1, 3, 2, 4, 1, 3, 1, 4, 4, 2, 2, 1, 2, 3, 2, 0, 2, 3, 1, 0, 1, 2, 8};
        byte[] levelData16 = {2, 5, 0, 3, 1, 3, 3, 3, 4, 3, 2, 2, 2, 4, 0, 2, 1, 2, 0, 2, 1, 2, 1, 2, 2, 2, 2, 3, 1, 0, 5, 2, 1, 0, 0, 2, 2, 0, 1, 2, 2, 1, 2, 2, 8};
        byte[] levelData17 = {1, 0, 5, 3, 1, 0, 4, 3, 2, 3, 3, 3, 2, 4, 4, 2, 2, 5, 4, 2, 2, 2, 2, 2, 4, 0, 2, 2, 1, 0, 3, 2, 2, 0, 0, 2, 1, 1, 0, 3, 1, 4, 1, 2, 1, 2, 1, 2, 8};
        byte[] levelData18 = {1, 0, 5, 3, 1, 1, 4, 2, 2, 0, 2, 3, 1, 1, 3, 3, 4, 1, 2, 2, 2, 3, 0, 3, 2, 2, 0, 2, 1, 0, 1, 2, 1, 0, 0, 2, 8};
        byte[] levelData19 = {1, 3, 0, 2, 2, 2, 0, 2, 4, 2, 2, 2, 2, 4, 1, 2, 2, 4, 3, 2, 1, 2, 3, 2, 1, 1, 4, 3, 2, 1, 2, 2, 8};
        byte[] levelData20 = {2, 5, 2, 3, 1, 3, 5, 3, 1, 3, 4, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 3, 1, 2, 1, 1, 1, 2, 2, 0, 0, 2, 4, 0, 2, 2, 1, 3, 0, 3, 8};
        byte[] levelData21 = {1, 3, 5, 3, 1, 0, 0, 2, 2, 2, 0, 2, 2, 3, 0, 3, 1, 1, 3, 3, 4, 1, 2, 2, 2, 0, 1, 3, 8};
        byte[] levelData22 = {2, 5, 4, 2, 1, 4, 3, 2, 1, 4, 1, 2, 1, 3, 0, 3, 2, 3, 1, 3, 2, 2, 0, 2, 4, 1, 2, 2, 2, 0, 1, 2, 2, 1, 3, 2, 2, 0, 4, 2, 1, 1, 5, 3, 1, 2, 4, 2, 8};
        byte[] levelData23 = {1, 2, 5, 3, 1, 4, 4, 2, 1, 4, 3, 2, 2, 3, 3, 2, 2, 2, 3, 2, 2, 2, 1, 2, 4, 3, 2, 2, 1, 3, 1, 2, 1, 2, 0, 3, 2, 5, 0, 3, 8};
        byte[] levelData24 = {1, 0, 5, 2, 1, 0, 4, 3, 1, 1, 3, 2, 2, 0, 2, 2, 2, 1, 1, 2, 4, 2, 2, 2, 2, 2, 0, 2, 1, 3, 0, 2, 2, 4, 4, 2, 2, 4, 2, 2, 8};
        byte[] levelData25 = {1, 4, 5, 2, 1, 4, 4, 2, 2, 5, 1, 3, 2, 4, 2, 2, 1, 4, 0, 2, 1, 0, 0, 2, 1, 0, 1, 2, 2, 2, 0, 2, 4, 1, 2, 2, 2, 0, 2, 3, 2, 1, 4, 2, 1, 1, 3, 3, 2, 3, 4, 2, 8};
        byte[] levelData26 = {2, 5, 4, 2, 2, 5, 2, 2, 1, 3, 0, 3, 2, 4, 1, 3, 2, 3, 1, 2, 1, 1, 3, 3, 4, 1, 2, 2, 2, 1, 0, 2, 2, 0, 1, 2, 2, 0, 3, 2, 2, 2, 4, 2, 1, 3, 5, 2, 8};
        byte[] levelData27 = {1, 3, 5, 3, 2, 5, 2, 3, 1, 3, 3, 2, 2, 2, 4, 2, 2, 2, 2, 2, 4, 0, 2, 2, 2, 0, 0, 2, 1, 1, 0, 2, 1, 1, 1, 2, 2, 3, 0, 3, 8};
        byte[] levelData28 = {2, 5, 3, 3, 1, 4, 1, 2, 2, 3, 0, 2, 1, 0, 0, 3, 2, 2, 1, 3, 4, 0, 2, 2, 2, 0, 3, 2, 2, 1, 3, 2, 1, 0, 5, 2, 1, 2, 5, 2, 1, 2, 4, 3, 1, 3, 3, 2, 8};
        byte[] levelData29 = {2, 5, 4, 2, 2, 5, 2, 2, 2, 4, 0, 3, 1, 3, 3, 2, 2, 3, 4, 2, 1, 0, 5, 3, 2, 0, 3, 2, 1, 1, 4, 2, 1, 1, 3, 2, 4, 0, 2, 2, 2, 2, 1, 2, 1, 0, 0, 3, 8};
        byte[] levelData30 = {2, 5, 3, 3, 1, 3, 0, 3, 2, 3, 1, 2, 2, 2, 0, 2, 4, 1, 2, 2, 2, 0, 0, 3, 1, 0, 3, 2, 1, 2, 3, 2, 1, 2, 5, 2, 1, 0, 5, 2, 8};
        byte[] levelData31 = {1, 3, 5, 3, 2, 5, 2, 3, 1, 4, 1, 2, 1, 3, 0, 3, 1, 0, 0, 2, 2, 3, 1, 2, 1, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 0, 2, 2, 1, 0, 4, 2, 8};
        byte[] levelData32 = {2, 5, 3, 3, 1, 4, 0, 2, 2, 3, 0, 2, 2, 2, 0, 3, 1, 0, 0, 2, 4, 0, 2, 2, 2, 0, 3, 2, 1, 0, 5, 2, 1, 1, 3, 2, 2, 3, 4, 2, 1, 3, 3, 2, 8};
        byte[] levelData33 = {2, 5, 3, 3, 1, 3, 3, 2, 2, 4, 4, 2, 2, 3, 4, 2, 1, 0, 5, 3, 1, 1, 4, 2, 1, 1, 3, 2, 2, 0, 3, 2, 4, 0, 2, 2, 2, 1, 0, 2, 2, 2, 0, 3, 1, 4, 0, 2, 8};
        byte[] levelData34 = {2, 0, 0, 2, 4, 0, 2, 2, 1, 0, 3, 3, 2, 2, 4, 2, 1, 0, 5, 2, 1, 3, 5, 2, 1, 4, 4, 2, 2, 3, 3, 2, 2, 4, 2, 2, 2, 3, 1, 2, 1, 3, 0, 3, 2, 5, 1, 3, 8};
        byte[] levelData35 = {2, 5, 0, 3, 1, 3, 0, 2, 2, 3, 1, 2, 2, 2, 0, 3, 4, 0, 2, 2, 2, 0, 3, 2, 1, 0, 5, 2, 1, 1, 4, 2, 2, 3, 4, 2, 2, 4, 4, 2, 1, 1, 3, 3, 8};
        byte[] levelData36 = {1, 4, 0, 2, 2, 5, 1, 3, 1, 4, 4, 2, 2, 3, 3, 2, 1, 0, 5, 2, 2, 2, 4, 2, 1, 0, 3, 3, 2, 0, 0, 3, 1, 1, 0, 3, 2, 1, 1, 2, 1, 2, 1, 2, 4, 2, 2, 2, 8};
        byte[] levelData37 = {1, 4, 5, 2, 1, 4, 4, 2, 2, 5, 1, 3, 2, 4, 1, 3, 1, 4, 0, 2, 2, 3, 4, 2, 1, 0, 5, 2, 2, 0, 2, 3, 1, 0, 0, 2, 1, 0, 1, 2, 2, 2, 0, 2, 4, 1, 2, 2, 1, 1, 3, 3, 8};
        byte[] levelData38 = {1, 3, 5, 3, 2, 5, 2, 3, 1, 3, 0, 3, 2, 3, 1, 2, 2, 0, 0, 2, 4, 0, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 4, 2, 1, 3, 3, 2, 1, 3, 4, 2, 8};
        byte[] levelData39 = {2, 5, 2, 3, 1, 3, 0, 3, 2, 2, 0, 2, 2, 2, 2, 2, 2, 3, 1, 2, 1, 3, 3, 2, 2, 0, 4, 2, 2, 1, 4, 2, 1, 2, 5, 2, 1, 2, 4, 2, 1, 0, 3, 2, 4, 0, 2, 2, 8};
        Vector levels = new Vector();
        levels.addElement(levelData0);
        levels.addElement(levelData1);
        levels.addElement(levelData2);
        levels.addElement(levelData3);

        levels.addElement(levelData4);
        levels.addElement(levelData5);
        levels.addElement(levelData6);
        levels.addElement(levelData7);

        levels.addElement(levelData8);
        levels.addElement(levelData9);
        levels.addElement(levelData10);
        levels.addElement(levelData11);

        levels.addElement(levelData12);
        levels.addElement(levelData13);
        levels.addElement(levelData14);
        levels.addElement(levelData15);

        levels.addElement(levelData16);
        levels.addElement(levelData17);
        levels.addElement(levelData18);
        levels.addElement(levelData19);

        levels.addElement(levelData20);
        levels.addElement(levelData21);
        levels.addElement(levelData22);
        levels.addElement(levelData23);

        levels.addElement(levelData24);
        levels.addElement(levelData25);
        levels.addElement(levelData26);
        levels.addElement(levelData27);

        levels.addElement(levelData28);
        levels.addElement(levelData29);
        levels.addElement(levelData30);
        levels.addElement(levelData31);

        levels.addElement(levelData32);
        levels.addElement(levelData33);
        levels.addElement(levelData34);
        levels.addElement(levelData35);

        levels.addElement(levelData36);
        levels.addElement(levelData37);
        levels.addElement(levelData38);
        levels.addElement(levelData39);
        // level is 1-based, and only 1..40 have layouts; Vector.elementAt throws for any other
        // value.
        byte[] levelData = (byte[])levels.elementAt(level - 1);
        // Clear the grid first, because log bits are OR-ed into the cells.
        for (int k = 35; k >= 0; k--) {
            tileGrid[k] = 0;
        }
        // Ids count from 1 in record order for types 1 and 2 only, so ordinary logs must stay
        // below the reserved id 31.
        int id = 1;
        for (int pos = 0; levelData[pos] != 8; pos += 4) {
            switch (levelData[pos]) {
                case 1:
                    {
                        // Head cell is row*6 + col; a record 1, 2, 3, 3 would put a three-long
                        // horizontal log at cell 20 with tails at 21 and 22.
                        int tile = levelData[pos + 2] * 6 + levelData[pos + 1];
                        // + binds tighter than |, so this ORs in 0x80 plus the id; for id 3 the
                        // byte is 0x83. Tail cells hold only the direction bit, so their low 5
                        // bits are 0.
                        tileGrid[tile] = (byte)(tileGrid[tile] | -128 + id);
                        tileGrid[tile + 1] = -128;
                        if (levelData[pos + 3] == 3) {
                            tileGrid[tile + 2] = -128;
                            tileGrid[tile] = (byte)(tileGrid[tile] | 32);
                        }
                        id++;
                        break;
                    }
                case 2:
                    {
                        int tile = levelData[pos + 2] * 6 + levelData[pos + 1];
                        tileGrid[tile] = (byte)(tileGrid[tile] | 64 + id);
                        tileGrid[tile + 6] = 64;
                        if (levelData[pos + 3] == 3) {
                            tileGrid[tile + 12] = 64;
                            tileGrid[tile] = (byte)(tileGrid[tile] | 32);
                        }
                        id++;
                        break;
                    }
                case 4:
                    {
                        int tile = levelData[pos + 2] * 6 + levelData[pos + 1];
                        // 159 is 0x80 | 31: the two-cell horizontal log with the reserved id 31
                        // that the win test and the cat drawing look for.
                        tileGrid[tile] = (byte)(tileGrid[tile] | 159);
                        tileGrid[tile + 1] = -128;
                        break;
                    }
            }
        }
    }

    /**
     * Removes the cat log from the grid and renders the remaining scene into
     * GameCanvas.instance.frameGraphics as the outgoing snapshot that paint slides off to the
     * left. It then resets all mouse and movement state and moves to the next level. Past 40 it
     * starts the end sequence instead; otherwise it loads the layout, restarts the title, saves
     * and sets scrollX to 176 to begin the slide-in.
     */
    public void advanceLevel() {
        int tileIdx = findTileIndex(31);
        // Cleared before the snapshot so the old frame shows the log gone; the snapshot also skips
        // drawMouse, so neither mouse nor cat appears in it.
        tileGrid[tileIdx] = 0;
        tileGrid[tileIdx + 1] = 0;
        graphics = GameCanvas.instance.frameGraphics;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 44, 176, 8);
        graphics.setColor(85, 170, 255);
        graphics.fillRect(0, 52, 176, 113);
        drawWaterBackground();
        drawLogs();
        drawFrontBanks();
        drawBottom();
        // updateButterflies both moves and draws, so the butterflies advance one extra step here.
        updateButterflies();
        // The rest of this frame draws into the back buffer, matching paint, which blits the
        // buffer while scrollX is non-zero.
        graphics = GameCanvas.instance.bufferGraphics;
        levelComplete = 0;
        mouseX = 74;
        mouseY = 100;
        tailState = 7;
        mouseFacing = 0;
        hasMoveTarget = 0;
        moveStep = 0;
        targetX = 0;
        targetY = 0;
        stepTimer = 0;
        selectedTile = -1;
        pendingSteps = 0;
        offsetX = 0;
        offsetY = 0;
        waitTicks = 0;
        moveDirection = 0;
        levelNumber++;
        // There is no layout past 40. The end sequence takes over, and endingActive stops input in
        // paint.
        if (levelNumber > 40) {
            GameCanvas.instance.ending.resetCredits();
            GameCanvas.instance.endingActive = true;
            return;
        } else {
            loadLevel(levelNumber);
            resetLetterSlide();
            // Saved with the new level number and the fresh layout.
            saveGame();
            scrollX = 176;
        }
    }

    /**
     * Draws the pause menu and handles one key after the cooldown. The highlighted row is the on
     * image clipped to an 18 px band at y 68 + 18*menuIndex. Keys are matched by exact equality,
     * so combined key states do nothing. Entry 0 resumes, 1 restarts the current level with
     * movement state reset while the timer keeps running, 2 toggles sound and 3 starts the closing
     * transition.
     */
    public void handleMenu() {
        // Recorded once per pause; paint adds the pause length to startTime when play resumes.
        if (pauseStartTime == 0L) {
            pauseStartTime = System.currentTimeMillis();
        }
        graphics.drawImage(GameCanvas.instance.tiledBackground, GameCanvas.instance.bgScrollX, GameCanvas.instance.bgScrollY, 0);
        graphics.drawImage(menuOffImage, 30, 68, 0);
        if (!GameCanvas.instance.soundOn) {
            graphics.drawImage(soundOffImage, 56, 103, 0);
        }
        graphics.setClip(30, 68 + menuIndex * 18, 123, 18);
        graphics.drawImage(menuOnImage, 30, 68, 0);
        if (GameCanvas.instance.keyCooldown != 0) {
            return;
        }
        // 2 and 8 move down and 1 and 4 move up, within entries 0..3; each move sets an 8-frame
        // cooldown.
        if ((GameCanvas.instance.keyState == 2 || GameCanvas.instance.keyState == 8) && menuIndex < 3) {
            menuIndex++;
            GameCanvas.instance.keyCooldown = 8;
            if (GameCanvas.instance.soundOn) {
                GameCanvas.instance.soundManager.play(0);
            }
        }
        if ((GameCanvas.instance.keyState == 1 || GameCanvas.instance.keyState == 4) && menuIndex > 0) {
            menuIndex--;
            GameCanvas.instance.keyCooldown = 8;
            if (GameCanvas.instance.soundOn) {
                GameCanvas.instance.soundManager.play(0);
            }
        }
        if (GameCanvas.instance.keyState == 16) {
            if (GameCanvas.instance.soundOn) {
                GameCanvas.instance.soundManager.play(0);
            }
            switch (menuIndex) {
                case 0:
                    inMenu = false;
                    menuIndex = 0;
                    GameCanvas.instance.keyState = 0;
                    break;
                case 1:
                    pendingSteps = 0;
                    moveDirection = 0;
                    hasMoveTarget = 0;
                    stepTimer = 0;
                    waitTicks = 0;
                    moveStep = 0;
                    offsetX = 0;
                    offsetY = 0;
                    selectedTile = -1;
                    levelComplete = 0;
                    isIdle = true;
                    inMenu = false;
                    menuIndex = 0;
                    GameCanvas.instance.keyState = 0;
                    heldKeys = 0;
                    loadLevel(levelNumber);
                    resetLetterSlide();
                    break;
                case 2:
                    // The cooldown stops a held fire key from toggling sound again on the next
                    // frame.
                    GameCanvas.instance.keyCooldown = 8;
                    if (GameCanvas.instance.soundOn) {
                        GameCanvas.instance.soundOn = false;
                    } else {
                        GameCanvas.instance.soundOn = true;
                    }
                    break;
                case 3:
                    inMenu = false;
                    GameCanvas.instance.keyState = 0;
                    leaving = true;
                    break;
            }
        }
    }

    /**
     * Frame order is menu, pause accounting, transition, timers, then input and movement (skipped
     * during the end sequence), then rendering and the level-change scroll.
     */
    public void paint(Graphics screen) {
        graphics = screen;
        if (inMenu) {
            handleMenu();
            return;
        }
        // First frame after the menu: moving startTime by the pause length, for example 5000 ms,
        // keeps the shown time unchanged.
        if (pauseStartTime != 0L) {
            startTime += System.currentTimeMillis() - pauseStartTime;
            pauseStartTime = 0L;
        }
        if (updateTransition()) {
            graphics = GameCanvas.instance.bufferGraphics;
            renderScene();
            screen.drawImage(GameCanvas.instance.buffer, 0, 0, 0);
            return;
        }
        // During the level slide, draw into the back buffer so both images can be blitted at
        // offsets below.
        if (scrollX != 0) {
            graphics = GameCanvas.instance.bufferGraphics;
        }
        updateTimers();
        if (!GameCanvas.instance.endingActive) {
            handleInput();
            handleExternalEvents();
            // Two calls give two pixels of walking per frame.
            stepMoveTowardTarget();
            stepMoveTowardTarget();
            advancePendingMove();
        }
        renderScene();
        if (scrollX != 0) {
            // The old snapshot at scrollX - 176 leaves to the left while the new scene enters from
            // scrollX.
            screen.drawImage(GameCanvas.instance.frameImage, scrollX - 176, 0, 0);
            screen.drawImage(GameCanvas.instance.buffer, scrollX, 0, 0);
            scrollX -= 16;
        }
    }

    /**
     * Advances the per-frame counters. On release, waitTicks counts down to 2, then holds there
     * for one frame per step while moveStep drops from 14 to 0 (the first drop restarts the
     * bounce), and then reaches 1 and clears hasMoveTarget. From 32 that is 30 frames of riding,
     * 14 of stepping down and 2 more. The selection is cleared only once both the bounce and the
     * target have ended.
     */
    public void updateTimers() {
        animationFrame++;
        if (animationFrame >= 14) {
            animationFrame = 0;
        }
        if (stepTimer != 0) {
            stepTimer--;
        }
        if (waitTicks != 0) {
            waitTicks--;
            if (waitTicks == 2 && moveStep != 0) {
                if (moveStep == 14) {
                    stepTimer = 18;
                }
                moveStep--;
                // Putting waitTicks back holds it at 2 next frame, giving one step per frame.
                waitTicks++;
            }
            if (waitTicks == 1) {
                hasMoveTarget = 0;
            }
        } else if (stepTimer == 0 && hasMoveTarget == 0) {
            selectedTile = -1;
        }
    }

    /**
     * Draws a two-cell horizontal log at its bounce offset with a 28 by 14 px wave strip under
     * each cell at y + 20; the wave frame is animationFrame/2, each 28 px wide in waveImage. frame
     * -1 means resting and uses offset index 0. The clip goes back to the full 176 by 208 screen
     * for the next draw.
     */
    public void drawHorizontalLog2(int posX, int posY, int frame) {
        if (frame == -1) {
            frame = 0;
        }
        graphics.drawImage(logH2Image, posX, posY + bounceOffsets[frame], 0);
        graphics.setClip(posX, posY + 20, 28, 14);
        graphics.drawImage(waveImage, posX - (animationFrame / 2) * 28, posY + 20, 0);
        graphics.setClip(posX + 28, posY + 20, 28, 14);
        graphics.drawImage(waveImage, posX + 28 - (animationFrame / 2) * 28, posY + 20, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Vertical two-cell log with a single wave strip under its foot at y + 45.
     */
    public void drawVerticalLog2(int posX, int posY, int frame) {
        if (frame == -1) {
            frame = 0;
        }
        graphics.drawImage(logV2Image, posX, posY + bounceOffsets[frame], 0);
        graphics.setClip(posX, posY + 45, 28, 14);
        graphics.drawImage(waveImage, posX - (animationFrame / 2) * 28, posY + 45, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Three-cell horizontal log with one wave strip per cell.
     */
    public void drawHorizontalLog3(int posX, int posY, int frame) {
        if (frame == -1) {
            frame = 0;
        }
        graphics.drawImage(logH3Image, posX, posY + bounceOffsets[frame], 0);
        graphics.setClip(posX, posY + 20, 28, 14);
        graphics.drawImage(waveImage, posX - (animationFrame / 2) * 28, posY + 20, 0);
        graphics.setClip(posX + 28, posY + 20, 28, 14);
        graphics.drawImage(waveImage, posX + 28 - (animationFrame / 2) * 28, posY + 20, 0);
        graphics.setClip(posX + 56, posY + 20, 28, 14);
        graphics.drawImage(waveImage, posX + 56 - (animationFrame / 2) * 28, posY + 20, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Three-cell vertical log with its wave at y + 65.
     */
    public void drawVerticalLog3(int posX, int posY, int frame) {
        if (frame == -1) {
            frame = 0;
        }
        graphics.drawImage(logV3Image, posX, posY + bounceOffsets[frame], 0);
        graphics.setClip(posX, posY + 65, 28, 14);
        graphics.drawImage(waveImage, posX - (animationFrame / 2) * 28, posY + 65, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Seven 28 px wave columns cover the 176 px width, the last one clipped; then the upper bank
     * image and two vertical logs straddling the side edges frame the water.
     */
    public void drawWaterBackground() {
        for (int column = 6; column >= 0; column--) {
            graphics.setClip(column * 28, 46 + bounceOffsets[tileAnimPhase / 4], 28, 14);
            graphics.drawImage(waveImage, column * 28 - (animationFrame / 2) * 28, 46 + bounceOffsets[tileAnimPhase / 4], 0);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backUpImage, 0, 0, 0);
        drawVerticalLog2(-20, 38, -1);
        drawVerticalLog2(168, 38, -1);
    }

    /**
     * Drawn after the logs so the lower bank and side posts cover the log bottoms.
     */
    public void drawFrontBanks() {
        drawVerticalLog3(-20, 102, -1);
        drawVerticalLog3(168, 102, -1);
        graphics.drawImage(backBottomImage, 0, 160, 0);
    }

    public void drawBottom() {
        graphics.drawImage(bottomImage, 0, 168, 0);
        drawTimer();
        drawLevelNumber();
    }

    /**
     * Each butterfly with a non-zero countdown only counts down, and respawns when it reaches 0;
     * the others move, pick a wing frame and draw. Phase 0..7 plays frames 0, 1, 2, 3, 3, 2, 1, 0,
     * with the random 0..3 px wobble negated on the return half, and direction 1 adds 4 to use the
     * other facing. The sheet holds 8 frames of 15 px per sprite row, so row 1, frame 2 starts at
     * 150 px.
     */
    public void updateButterflies() {
        for (int base = 0; base < 18; base += 6) {
            if (butterflyState[base] != 0) {
                butterflyState[base]--;
                if (butterflyState[base] == 0) {
                    respawnButterfly(base);
                }
            } else {
                moveButterfly(base);
                int wobble = random.nextInt() & 3;
                butterflyState[base + 4] = butterflyState[base + 4] + 1 & 7;
                int frame;
                if (butterflyState[base + 4] >= 4) {
                    frame = 7 - butterflyState[base + 4];
                    wobble = 0 - wobble;
                } else {
                    frame = butterflyState[base + 4];
                }
                if (butterflyState[base + 1] != 0) {
                    frame += 4;
                }
                // Off-screen butterflies still move but are not drawn.
                if (butterflyState[base + 2] >= 176 || butterflyState[base + 2] <= -15) {
                    continue;
                }
                graphics.setClip(butterflyState[base + 2], butterflyState[base + 3] + bounceOffsets[animationFrame / 2] + wobble, 15, 16);
                graphics.drawImage(butterflyImage, butterflyState[base + 2] - butterflyState[base + 5] * 8 * 15 - frame * 15, butterflyState[base + 3] + bounceOffsets[animationFrame / 2] + wobble, 0);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    /**
     * Picks one cat pose per frame, in priority order: sitting, following a butterfly, winding
     * back from following, the idle gesture, then the normal pose with a blink. Frames are 52 px
     * apart in catImage and drawn through a 52 by 47 clip at catX, catY, which drawMiddleLog set
     * earlier in the same frame.
     */
    public void drawCat() {
        int pose;
        graphics.setClip(catX, catY, 52, 47);
        if (updateCatSit()) {
            graphics.setClip(0, 0, 176, 208);
            return;
        }
        if (isCatPassing()) {
            // Indices 0..11 rise and 12..17 fold back as 22 - index, and pose/2 + 4 maps the
            // result to frames 4..9; index 14 gives pose 8 and frame 8.
            pose = catStepIndex;
            if (catStepIndex >= 12) {
                pose = 22 - catStepIndex;
            }
            graphics.drawImage(catImage, catX - 52 * (pose / 2 + 4), catY, 0);
            graphics.setClip(0, 0, 176, 208);
            return;
        }
        if (catStepIndex != 0) {
            graphics.drawImage(catImage, catX - 52 * (catStepIndex / 2 + 4), catY, 0);
            catStepIndex--;
            // Resetting catAnimFrame puts the idle gesture 200 frames after the cat settles.
            catAnimFrame = 0;
            graphics.setClip(0, 0, 176, 208);
            return;
        }
        catAnimFrame = catAnimFrame + 1 & 511;
        if (drawCatSpecial()) {
            graphics.setClip(0, 0, 176, 208);
            return;
        }
        // Blinks for 28 of every 128 frames.
        blinkTimer = blinkTimer + 1 & 127;
        if (blinkTimer < 100) {
            graphics.drawImage(catImage, catX, catY, 0);
        } else {
            graphics.drawImage(catImage, catX - 52, catY, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Frame 2 while the cat is still rising, frame 3 from sitCounter 4 on.
     */
    public void drawCatSitting() {
        if (sitCounter < 4) {
            graphics.drawImage(catImage, catX - 104, catY, 0);
        } else {
            graphics.drawImage(catImage, catX - 156, catY, 0);
        }
    }

    /**
     * Draws the shadow, the cat, the tail, a 6 px strip from mouseCopImage and the body. The
     * walking body frame is tailState*28 plus a walk frame mouseAnimTick/5 (0..6). While riding
     * (moveStep 14) fixed frames at 392 or 420 px are chosen by mouseFacing, and the mouse bounces
     * with stepTimer. The cat is drawn after the shadow, so the mouse covers it.
     */
    public void drawMouse() {
        mouseAnimTick++;
        if (mouseAnimTick >= 35) {
            mouseAnimTick = 0;
        }
        mouseCopFrame++;
        if (mouseCopFrame >= 6) {
            mouseCopFrame = 0;
        }
        int bounce = 0;
        // The bounce applies only while riding; otherwise index 0 gives the resting offset.
        if (moveStep == 14) {
            bounce = stepTimer;
        }
        if ((heldKeys & 1) != 0 || (heldKeys & 4) != 0) {
            tailState = 0;
        }
        if ((heldKeys & 2) != 0 || (heldKeys & 8) != 0) {
            tailState = 7;
        }
        if (moveStep == 14) {
            tailState = mouseFacing;
        }
        graphics.drawImage(mouseShadowImage, mouseX, mouseY + 38 + bounceOffsets[bounce], 0);
        drawCat();
        // A non-zero tailState draws the tail before the body, so it sits behind; state 0 draws it
        // after the body, in front.
        if (tailState != 0) {
            graphics.drawImage(mouseTailImage, mouseX + 9, mouseY + moveStep + bounceOffsets[bounce], 0);
        }
        graphics.setClip(mouseX - 7, mouseY - 6 + moveStep + bounceOffsets[bounce], 39, 6);
        // mouseCopFrame 0..5 picks one 6 px row of the strip image.
        graphics.drawImage(mouseCopImage, mouseX - 7, mouseY - 6 + moveStep + bounceOffsets[bounce] - mouseCopFrame * 6, 0);
        graphics.setClip(0, 0, 176, 208);
        if (moveStep != 14) {
            graphics.setClip(mouseX, mouseY + moveStep, 28, 28);
            graphics.drawImage(mouseImage, mouseX - (tailState * 28 + mouseAnimTick / 5 * 28), mouseY + moveStep, 0);
            graphics.setClip(0, 0, 176, 208);
        } else if (mouseFacing == 0) {
            graphics.setClip(mouseX, mouseY + moveStep + bounceOffsets[bounce], 28, 28);
            graphics.drawImage(mouseImage, mouseX - 392, mouseY + moveStep + bounceOffsets[bounce], 0);
            graphics.setClip(0, 0, 176, 208);
        } else {
            graphics.setClip(mouseX, mouseY + moveStep + bounceOffsets[bounce], 28, 28);
            graphics.drawImage(mouseImage, mouseX - 420, mouseY + moveStep + bounceOffsets[bounce], 0);
            graphics.setClip(0, 0, 176, 208);
        }
        if (tailState == 0) {
            graphics.drawImage(mouseTailImage, mouseX + 12, mouseY + moveStep + bounceOffsets[bounce], 0);
        }
    }

    /**
     * Draws each log once, from its head cell (non-zero low 5 bits), at x col*28 + 4 and y row*20
     * + 38. Row-major order draws lower rows later, so nearer logs overlap farther ones. The
     * selected log gets the push offsets and the stepTimer bounce; id 31 uses the middle-log
     * drawing, which also places the cat.
     */
    public void drawLogs() {
        for (int idx = 0; idx < 36; idx++) {
            if ((tileGrid[idx] & 31) != 0) {
                int row = idx / 6;
                int tileX = (idx - row * 6) * 28 + 4;
                int tileY = row * 20 + 38;
                switch (tileGrid[idx] & 192) {
                    case 64:
                        if ((tileGrid[idx] & 32) == 0) {
                            if ((tileGrid[idx] & 31) == selectedTile) {
                                drawVerticalLog2(tileX + offsetX, tileY + offsetY, stepTimer);
                            } else {
                                drawVerticalLog2(tileX, tileY, -1);
                            }
                        } else if ((tileGrid[idx] & 31) == selectedTile) {
                            drawVerticalLog3(tileX + offsetX, tileY + offsetY, stepTimer);
                        } else {
                            drawVerticalLog3(tileX, tileY, -1);
                        }
                        break;
                    case 128:
                        if ((tileGrid[idx] & 31) == 31) {
                            if ((tileGrid[idx] & 31) == selectedTile) {
                                drawMiddleLog(tileX + offsetX, tileY + offsetY, stepTimer);
                            } else {
                                drawMiddleLog(tileX, tileY, -1);
                            }
                        } else if ((tileGrid[idx] & 32) == 0) {
                            if ((tileGrid[idx] & 31) == selectedTile) {
                                drawHorizontalLog2(tileX + offsetX, tileY + offsetY, stepTimer);
                            } else {
                                drawHorizontalLog2(tileX, tileY, -1);
                            }
                        } else if ((tileGrid[idx] & 31) == selectedTile) {
                            drawHorizontalLog3(tileX + offsetX, tileY + offsetY, stepTimer);
                        } else {
                            drawHorizontalLog3(tileX, tileY, -1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each digit is an 11 px glyph, with digit d at d*11 in fontImage; level 23 draws glyphs 2 and
     * 3 at x 140 and 151.
     */
    public void drawLevelNumber() {
        String text = Integer.toString(levelNumber);
        byte[] bytes = text.getBytes();
        for (int k = 0; k < text.length(); k++) {
            graphics.setClip(140 + k * 11, 189, 11, 12);
            graphics.drawImage(fontImage, 140 + k * 11 - (bytes[k] - 48) * 11, 189, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the cat's log like a two-cell horizontal log and records catX and catY, so drawCat
     * later in the frame puts the cat 12 px in and 25 px above, bouncing with the log.
     */
    public void drawMiddleLog(int posX, int posY, int frame) {
        if (frame == -1) {
            frame = 0;
        }
        graphics.drawImage(logMidImage, posX, posY + bounceOffsets[frame], 0);
        graphics.setClip(posX, posY + 20, 28, 14);
        graphics.drawImage(waveImage, posX - (animationFrame / 2) * 28, posY + 20, 0);
        graphics.setClip(posX + 28, posY + 20, 28, 14);
        graphics.drawImage(waveImage, posX + 28 - (animationFrame / 2) * 28, posY + 20, 0);
        graphics.setClip(0, 0, 176, 208);
        catX = posX + 12;
        catY = posY - 25 + bounceOffsets[frame];
    }

    /**
     * Animates the level title. The group moves 2 px left a frame from base letterSlideX - 128,
     * while each letter's extra offset shrinks 8 px a frame, so the letters fly in from the right
     * one after another, line up, then drift off to the left. Letters 0..4 are glyphs 0..4 of
     * levelImage, 16 px wide, and slot 5 stays empty. Each digit d of the level is glyph d + 5,
     * placed from slot 6 on with the shared offset 6. Once letterSlideX falls below 0, nothing is
     * drawn.
     */
    public void drawSlidingTitle() {
        letterSlideX -= 2;
        if (letterSlideX < 0) {
            letterSlideX = 0;
            return;
        }
        for (int k = 0; k < 7; k++) {
            letterSlideOffsets[k] -= 8;
            if (letterSlideOffsets[k] < 0) {
                letterSlideOffsets[k] = 0;
            }
        }
        for (int k = 0; k < 5; k++) {
            if (letterSlideX - 128 + k * 16 + letterSlideOffsets[k] < 176) {
                graphics.setClip(letterSlideX - 128 + k * 16 + letterSlideOffsets[k], 70, 16, 17);
                graphics.drawImage(levelImage, letterSlideX - 128 + letterSlideOffsets[k], 70, 0);
            }
        }
        String text = Integer.toString(levelNumber);
        byte[] bytes = text.getBytes();
        for (int k = 0; k < text.length(); k++) {
            if (letterSlideX - 128 + (k + 6) * 16 + letterSlideOffsets[6] < 176) {
                graphics.setClip(letterSlideX - 128 + (k + 6) * 16 + letterSlideOffsets[6], 70, 16, 17);
                graphics.drawImage(levelImage, letterSlideX - 128 + (k + 6) * 16 + letterSlideOffsets[6] - (bytes[k] - 48 + 5) * 16, 70, 0);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    public void drawTimer() {
        // Same 11 px font; the colon byte 58 minus 48 picks glyph 10.
        String text = getElapsedTimeText(true);
        byte[] bytes = text.getBytes();
        for (int k = 0; k < text.length(); k++) {
            graphics.setClip(12 + k * 11, 189, 11, 12);
            graphics.drawImage(fontImage, 12 + k * 11 - (bytes[k] - 48) * 11, 189, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Returns the cell whose low 5 bits equal tileId, scanning down from cell 35; only head cells
     * carry an id, so for a log id this is its head. With no match it returns 0, the same value as
     * a match at cell 0.
     */
    public int findTileIndex(int tileId) {
        for (int k = 35; k >= 0; k--) {
            if (tileId == (tileGrid[k] & 31)) {
                return k;
            }
        }
        return 0;
    }

    /**
     * Resolves any occupied cell to its log id. A head returns its own bits; a horizontal tail
     * looks 1 and then 2 cells left, a vertical tail 1 and then 2 rows up. An empty cell gives 0.
     */
    public int getTileId(int idx) {
        if ((tileGrid[idx] & 31) != 0) {
            return tileGrid[idx] & 31;
        }
        switch (tileGrid[idx] & 192) {
            case 128:
                if ((tileGrid[idx - 1] & 31) != 0) {
                    return tileGrid[idx - 1] & 31;
                }
                return tileGrid[idx - 2] & 31;
            case 64:
                if ((tileGrid[idx - 6] & 31) != 0) {
                    return tileGrid[idx - 6] & 31;
                }
                return tileGrid[idx - 12] & 31;
        }
        return 0;
    }

    /**
     * Reads GameCanvas.instance.keyState once a frame, with bits 1 up, 2 down, 4 left, 8 right and
     * 16 fire. While riding (moveStep 14), arrows push the selected log along its own axis if the
     * destination is inside the grid and empty, and fire releases. Otherwise, while idle, arrows
     * walk the mouse 6 px within x -1..139 and y 10..110, and fire looks for a log. Input is
     * ignored during the exit slide and while walking to a target.
     */
    public void handleInput() {
        int keys = GameCanvas.instance.keyState;
        if (levelComplete != 0) {
            return;
        }
        if (keys != 0) {
            if (isIdle) {
                heldKeys = keys;
            }
            // Any key while riding restarts the 32-frame hold, so the mouse stays on while the
            // player keeps acting.
            if (moveStep == 14) {
                waitTicks = 32;
            }
        }
        if (moveStep == 14) {
            // A running push must finish before another starts.
            if (moveDirection != 0) {
                return;
            }
            int tileIdx = findTileIndex(selectedTile);
            if ((keys & 1) != 0 && (tileGrid[tileIdx] & 64) != 0 && moveStep == 14) {
                // A head in row 0 cannot move up; otherwise the cell just above it must be empty.
                if (tileIdx < 6) {
                    return;
                }
                if (tileGrid[tileIdx - 6] != 0) {
                    return;
                }
                moveDirection = 1;
                pendingSteps = 21;
            }
            if ((keys & 2) != 0 && (tileGrid[tileIdx] & 64) != 0 && moveStep == 14) {
                // Down checks the cell below the tail: a three-long log with its head at 17 needs
                // cell 35 free, and a higher index would put the new tail past row 5. A two-long
                // log needs head 23 or less and cell + 12 free.
                if ((tileGrid[tileIdx] & 32) != 0) {
                    if (tileIdx > 17) {
                        return;
                    }
                    if (tileGrid[tileIdx + 18] != 0) {
                        return;
                    }
                } else {
                    if (tileIdx > 23) {
                        return;
                    }
                    if (tileGrid[tileIdx + 12] != 0) {
                        return;
                    }
                }
                moveDirection = 2;
                pendingSteps = 21;
            }
            if ((keys & 4) != 0 && (tileGrid[tileIdx] & 128) != 0 && moveStep == 14) {
                // Left needs a column above 0 and a free cell left of the head.
                if (tileIdx - (tileIdx / 6) * 6 == 0) {
                    return;
                }
                if (tileGrid[tileIdx - 1] != 0) {
                    return;
                }
                moveDirection = 4;
                pendingSteps = 28;
            }
            if ((keys & 8) != 0 && (tileGrid[tileIdx] & 128) != 0 && moveStep == 14) {
                int col = tileIdx - (tileIdx / 6) * 6;
                // Right checks the cell past the tail: a three-long log needs head col 2 or less
                // and cell + 3 free, a two-long one col 3 or less and cell + 2 free.
                if ((tileGrid[tileIdx] & 32) != 0) {
                    if (col > 2) {
                        return;
                    }
                    if (tileGrid[tileIdx + 3] != 0) {
                        return;
                    }
                } else {
                    if (col > 3) {
                        return;
                    }
                    if (tileGrid[tileIdx + 2] != 0) {
                        return;
                    }
                }
                moveDirection = 8;
                pendingSteps = 28;
            }
            // Fire sets 3 after the refresh to 32 above, so the next updateTimers drops it to 2
            // and the release begins at once.
            if ((keys & 16) != 0 && moveStep == 14) {
                waitTicks = 3;
            }
            return;
        }
        if (!isIdle) {
            return;
        }
        if ((keys & 1) != 0) {
            mouseFacing = 0;
            mouseY -= 6;
            if (mouseY < 10) {
                mouseY = 10;
            }
        }
        if ((keys & 4) != 0) {
            mouseFacing = 0;
            mouseX -= 6;
            if (mouseX < -1) {
                mouseX = -1;
            }
        }
        if ((keys & 2) != 0) {
            mouseFacing = 7;
            mouseY += 6;
            if (mouseY > 110) {
                mouseY = 110;
            }
        }
        if ((keys & 8) != 0) {
            mouseFacing = 7;
            mouseX += 6;
            if (mouseX > 139) {
                mouseX = 139;
            }
        }
        // hasMoveTarget stays set until the previous release ends, so fire cannot retarget during
        // it.
        if ((keys & 16) != 0 && hasMoveTarget == 0) {
            setMoveTarget();
        }
    }

    /**
     * Fetches each sprite sheet by file name from GameCanvas.instance.resources; the drawing code
     * assumes the frame sizes used here: 28 px mouse and wave frames, 52 px cat, 15 px butterfly,
     * 11 px font and 16 px title glyphs.
     */
    public void loadImages() {
        levelImage = GameCanvas.instance.resources.getImage("level.png");
        bottomImage = GameCanvas.instance.resources.getImage("bottom.png");
        backBottomImage = GameCanvas.instance.resources.getImage("back_bot.png");
        backUpImage = GameCanvas.instance.resources.getImage("back_up.png");
        mouseImage = GameCanvas.instance.resources.getImage("mouse.png");
        mouseShadowImage = GameCanvas.instance.resources.getImage("mousesha.png");
        mouseTailImage = GameCanvas.instance.resources.getImage("mousetai.png");
        mouseCopImage = GameCanvas.instance.resources.getImage("mousecop.png");
        logH2Image = GameCanvas.instance.resources.getImage("brevno2H.png");
        logH3Image = GameCanvas.instance.resources.getImage("brevno3H.png");
        logV2Image = GameCanvas.instance.resources.getImage("brevno2V.png");
        logV3Image = GameCanvas.instance.resources.getImage("brevno3V.png");
        logMidImage = GameCanvas.instance.resources.getImage("brevnoM.png");
        catImage = GameCanvas.instance.resources.getImage("cat.png");
        waveImage = GameCanvas.instance.resources.getImage("wave.png");
        menuOffImage = GameCanvas.instance.resources.getImage("menupoff.png");
        menuOnImage = GameCanvas.instance.resources.getImage("menupon.png");
        butterflyImage = GameCanvas.instance.resources.getImage("butterfl.png");
        fontImage = GameCanvas.instance.resources.getImage("font.png");
        soundOffImage = GameCanvas.instance.resources.getImage("soundoff.png");
    }

    /**
     * Drifts 0 or 1 px a frame in its direction. Past x -19 or 176 it gets a hidden countdown of
     * 0..127; a 0 leaves it active, so the test repeats next frame until a non-zero count hides
     * it.
     */
    public void moveButterfly(int base) {
        switch (butterflyState[base + 1]) {
            case 0:
                butterflyState[base + 2] -= random.nextInt() & 1;
                if (butterflyState[base + 2] < -19) {
                    butterflyState[base] = random.nextInt() & 127;
                }
                break;
            case 1:
                butterflyState[base + 2] += random.nextInt() & 1;
                if (butterflyState[base + 2] > 176) {
                    butterflyState[base] = random.nextInt() & 127;
                }
                break;
        }
    }

    /**
     * Formats play time since startTime as hours, minutes and seconds, each padded to two digits
     * when below 10; 100 hours or more show three. 3725 s gives 01:02:05, or 01 02 05 without
     * colons.
     */
    public String getElapsedTimeText(boolean withColon) {
        long totalSeconds = (System.currentTimeMillis() - startTime) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds / 60L - hours * 60L;
        long seconds = totalSeconds - (int)(totalSeconds / 60L) * 60;
        String hPad = hours < 10L ? "0" : "";
        String mPad = minutes < 10L ? "0" : "";
        String sPad = seconds < 10L ? "0" : "";
        return new StringBuffer().append(hPad).append(Long.toString(hours)).append(withColon ? ":" : " ").append(mPad).append(Long.toString(minutes)).append(withColon ? ":" : " ").append(sPad).append(Long.toString(seconds)).toString();
    }

    /**
     * Starts the exit. Input stops, a 99 px rightward slide is queued for the mouse and the
     * selected log, the bounce restarts, and waitTicks 300 keeps the mouse riding well beyond the
     * 17 frames the slide takes.
     */
    public void triggerWinState() {
        levelComplete = 1;
        pendingSteps = 99;
        moveDirection = 8;
        hasMoveTarget = 0;
        stepTimer = 18;
        waitTicks = 300;
    }

    /**
     * Commits a one-cell shift of the log whose id is tileId by moving its cell bytes. Copies
     * start at the leading edge and work back, so no segment is overwritten before it is read, and
     * the vacated trailing cell is set to 0. Up and left read the length bit from the head after
     * it has moved. Callers must already have checked that the destination is inside the grid and
     * empty.
     */
    public void applyMoveToTiles(int tileId, int dir) {
        int tileIdx = findTileIndex(tileId);
        switch (dir) {
            case 1:
                tileGrid[tileIdx - 6] = tileGrid[tileIdx];
                tileGrid[tileIdx] = tileGrid[tileIdx + 6];
                if ((tileGrid[tileIdx - 6] & 32) != 0) {
                    tileGrid[tileIdx + 6] = tileGrid[tileIdx + 12];
                    tileGrid[tileIdx + 12] = 0;
                } else {
                    tileGrid[tileIdx + 6] = 0;
                }
                break;
            case 2:
                if ((tileGrid[tileIdx] & 32) != 0) {
                    // A three-long log moving down moves its third segment first, into the cell
                    // handleInput found free.
                    tileGrid[tileIdx + 18] = tileGrid[tileIdx + 12];
                }
                tileGrid[tileIdx + 12] = tileGrid[tileIdx + 6];
                tileGrid[tileIdx + 6] = tileGrid[tileIdx];
                tileGrid[tileIdx] = 0;
                break;
            case 4:
                tileGrid[tileIdx - 1] = tileGrid[tileIdx];
                tileGrid[tileIdx] = tileGrid[tileIdx + 1];
                if ((tileGrid[tileIdx - 1] & 32) != 0) {
                    tileGrid[tileIdx + 1] = tileGrid[tileIdx + 2];
                    tileGrid[tileIdx + 2] = 0;
                } else {
                    tileGrid[tileIdx + 1] = 0;
                }
                break;
            case 8:
                if ((tileGrid[tileIdx] & 32) != 0) {
                    tileGrid[tileIdx + 3] = tileGrid[tileIdx + 2];
                }
                tileGrid[tileIdx + 2] = tileGrid[tileIdx + 1];
                tileGrid[tileIdx + 1] = tileGrid[tileIdx];
                tileGrid[tileIdx] = 0;
                break;
        }
        // The cat's log has reached the exit cell
        if ((tileGrid[16] & 31) == 31) {
            triggerWinState();
        }
    }

    /**
     * Full reset for a new game: the timer restarts, the opening transition is queued from the
     * centre, level 1 is loaded and the butterflies restart hidden.
     */
    public void resetGame() {
        startTime = System.currentTimeMillis();
        pauseStartTime = 0L;
        inMenu = false;
        menuIndex = 0;
        isIdle = true;
        letterSlideX = 0;
        transitionX = 88;
        transitionY = 104;
        leaving = false;
        scrollX = 0;
        mouseX = 74;
        mouseY = 100;
        catX = 0;
        catY = 0;
        blinkTimer = 0;
        catAnimFrame = 0;
        catStepIndex = 0;
        sitCounter = 0;
        tailState = 7;
        mouseFacing = 0;
        hasMoveTarget = 0;
        moveStep = 0;
        targetX = 0;
        targetY = 0;
        stepTimer = 0;
        selectedTile = 0;
        pendingSteps = 0;
        offsetX = 0;
        offsetY = 0;
        waitTicks = 0;
        moveDirection = 0;
        stateFlag = 0;
        levelComplete = 0;
        levelNumber = 1;
        heldKeys = 0;
        extraCounter = 0;
        mouseAnimTick = 0;
        loadLevel(levelNumber);
        resetLetterSlide();
        initButterflies();
    }

    /**
     * Rewrites the stored record. Bytes 0..23 are kept, byte 24 holds the level, 25..32 the
     * elapsed ms as a big-endian long and 33..68 the grid; bytes from 69 on are copied from the
     * old record. The loaded record must be at least 69 bytes. If an IOException stops the writes
     * before toByteArray, the loaded record is saved back unchanged.
     */
    public void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(stream);
        byte[] saveData = GameCanvas.instance.resources.loadRecord();
        try {
            dataOut.write(saveData, 0, 24);
            dataOut.writeByte(levelNumber);
            dataOut.writeLong(System.currentTimeMillis() - startTime);
            dataOut.write(tileGrid);
            // stream.size() is 69 here, so the rest of the old record keeps its offsets.
            dataOut.write(saveData, stream.size(), saveData.length - stream.size());
            saveData = stream.toByteArray();
            dataOut.close();
        } catch (IOException ioException) {
        }
        GameCanvas.instance.resources.saveRecord(saveData);
    }

    /**
     * Draws one frame to the current graphics target, in depth order: a black band at y 44..51 and
     * the blue water fill, waves and the upper bank, the logs (which place the cat), the lower
     * bank, the mouse with the cat, butterflies, the title and then the bottom bar. During the end
     * sequence the ending draws instead.
     */
    public void renderScene() {
        if (GameCanvas.instance.endingActive) {
            GameCanvas.instance.ending.drawFrame(graphics);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 44, 176, 8);
            graphics.setColor(85, 170, 255);
            graphics.fillRect(0, 52, 176, 113);
            drawWaterBackground();
            drawLogs();
            drawFrontBanks();
            drawMouse();
            updateButterflies();
            drawSlidingTitle();
            drawBottom();
        }
    }
}
