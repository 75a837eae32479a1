/*
 * A player cursor that moves over a tile map, finds nearby map objects to act on, and draws itself
 * as six stacked sprite parts. Each frame, handleInput turns action codes into pendingMove and
 * board commands, and checkInteractions runs updateMovement and then scans the tiles around the
 * cursor. updateMovement sets targetPos from the pending move, clamps it to the map, and slides
 * position one axis at a time against blocked cells of game.board.walkable. updateRenderPos must
 * run before render, which reads renderPos, tick and state. The pose, face and body cyclers step
 * through game.flagsTable and recolor TileMap resources that drawParts later draws.
 */
import javax.microedition.lcdui.Graphics;

public final class Cursor {
    private Level game;
    private SpriteManager sprites;
    public int dirX;
    public int dirY;
    public int state;
    private short[] frameIds;
    private short[] frameColors;
    public int tick;
    /**
     * Drawing order for the six frameIds slots: slot 3 is drawn first and slot 5 last.
     */
    private byte[] partOrder;
    public int poseIndex;
    public int faceIndex;
    public int bodyIndex;
    /**
     * -1 means no move. Codes 0 to 3 step 5 pixels up, down, left or right, and codes 4 to 7 are
     * diagonals; updateMovement consumes the code and resets it.
     */
    public int pendingMove;
    public int[] targetPos;
    /**
     * Top-left pixel of a 9 by 9 box, from position to position+8 on each axis; the blocked-tile
     * probes and the clamping assume this size.
     */
    public int[] position;
    public int[] renderPos;
    public byte[] auxBytes;
    /**
     * These three arrays are not allocated in the constructor, so they must be assigned before the
     * stat methods run; getAverageStat reads levels[0] to levels[5].
     */
    public short[] levels;
    public short[] scores;
    public byte[] counters;
    public byte actionPending;
    /**
     * Indexed as [game.selectedLevel][0 for pose, 1 for face][index], and the entry is passed to
     * recolorTile or recolorAll. selectedLevel must be 0 or 1, and an index must stay below the
     * row length (8 and 8 for poses, 7 and 6 for faces).
     */
    private byte[][][] frameTable;
    
    public Cursor() {
        // game is obtained as a Level from GameCanvasBase.getInstance; every board, map and table
        // lookup in this class goes through it.
        game = GameCanvasBase.getInstance();
        sprites = game.sceneManager;
        partOrder = new byte[6];

        partOrder[0] = 3;
        partOrder[1] = 2;
        partOrder[2] = 1;
        partOrder[3] = 0;
        partOrder[4] = 4;
        partOrder[5] = 5;
        actionPending = 0;
        // prepare sprite info.
        frameTable = new byte[2][2][];
        frameTable[0][0] = new byte[8];
        frameTable[0][0][0] = 0;
        frameTable[0][0][1] = 1;
        frameTable[0][0][2] = 2;
        frameTable[0][0][3] = 3;
        frameTable[0][0][4] = 4;
        frameTable[0][0][5] = 5;
        frameTable[0][0][6] = 0;
        frameTable[0][0][7] = 6;

        frameTable[0][1] = new byte[7];
        frameTable[0][1][0] = 0;
        frameTable[0][1][1] = 1;
        frameTable[0][1][2] = 2;
        frameTable[0][1][3] = 3;
        frameTable[0][1][4] = 4;
        frameTable[0][1][5] = 5;
        frameTable[0][1][6] = 6;

        frameTable[1][0] = new byte[8];
        frameTable[1][0][0] = 0;
        frameTable[1][0][1] = 1;
        frameTable[1][0][2] = 2;
        frameTable[1][0][3] = 0;
        frameTable[1][0][4] = 3;
        frameTable[1][0][5] = 4;
        frameTable[1][0][6] = 5;
        frameTable[1][0][7] = 0;

        frameTable[1][1] = new byte[6];

        frameTable[1][1][0] = 1;
        frameTable[1][1][1] = 0;
        frameTable[1][1][2] = 0;
        frameTable[1][1][3] = 0;
        frameTable[1][1][4] = 2;
        frameTable[1][1][5] = 3;


        // All three pairs start at zero; updateMovement only changes a targetPos axis named by the
        // move code, so the other axis keeps the value it copied from position last time.
        targetPos = Level.newIntPair(2);
        position = Level.newIntPair(2);
        renderPos = Level.newIntPair(2);
        state = 0;

        dirX = 1;
        dirY = 1;
        pendingMove = -1;

        frameIds = Level.newShortArray(6);
        frameColors = Level.newShortArray(6);

        // reset goes through setState, so if GameCanvas.verifyKey0() is true the state stays 0
        // only by default.
        reset();
    }
    /**
     * Both switches run on every call, so a held move and a pressed command can take effect in the
     * same frame. For example, held code 3 or 12 sets move 6 (up-left diagonal), and pressed code
     * 7 or 15 sets turnCounter to 1, which makes the next interaction scan act instead of only
     * flagging.
     */
    public final void handleInput() {
        switch (game.heldAction) {
            case 3:
            case 12:
                pendingMove = 6;
                break;
            case 4:
            case 18:
                pendingMove = 5;
                break;
            case 5:
            case 14:
                pendingMove = 7;
                break;
            case 6:
            case 16:
                pendingMove = 4;
                break;
            case 11:
                pendingMove = 2;
                break;
            case 13:
                pendingMove = 0;
                break;
            case 17:
                pendingMove = 1;
                break;
            case 19:
                pendingMove = 3;
        }

        switch (game.pressedAction) {
            case 1:
                game.board.openPages();
                break;
            case 2:
            case 20:
                game.board.pauseGame();
                break;
            case 7:
            case 15:
                game.board.turnCounter = 1;
        }
    }
    /**
     * Movement is applied before the frame-window test, so the cursor still moves on frames that
     * end in enterState(1). For example, frameCounter 27 or 92 falls outside the window from 28 to
     * 91.
     */
    public final void checkInteractions() {
        updateMovement();
        if (!(game.frameCounter < 92 && game.frameCounter >= 28)) {
            game.board.enterState(1);
            return;
        }

        // look for a unit in the tiles around the cursor
        if (actionPending == 0) {
            // Adding 4 uses the box centre. For example, position (20, 35) gives tile (1, 2), and
            // the scan covers columns 0 to 2 and rows 1 to 3.
            int tileX = (position[0] + 4) / 16;
            int tileY = (position[1] + 4) / 16;

            for (int i = tileX - 1; i < tileX + 2; i++) {
                // the scan of a column ends at the first tile outside the map
                for (int j = tileY - 1; j < tileY + 2 && i >= 0 && i <= game.board.mapSize[0] - 1 && j >= 0 && j <= game.board.mapSize[1] - 1; j++) {
                    // Only layer 1 of the map is searched; getCount() == 2 marks a cell that can
                    // be cast to FrameData, and its stateA is checked against game.unitCount.
                    if (game.board.map.cells[1][i][j] != null && game.board.map.cells[1][i][j].getCount() == 2) {
                        if (((FrameData)game.board.map.cells[1][i][j]).stateA < game.unitCount) {
                            // With turnCounter 1 the cursor turns to the unit and selects its
                            // slot. Otherwise actionPending becomes 1, which shows the overlay in
                            // render and makes both scans skip while it stays nonzero.
                            if (game.board.turnCounter == 1) {
                                faceToward(tileX, tileY, i, j);
                                game.board.selectSlot(((FrameData)game.board.map.cells[1][i][j]).stateA);
                            } else {
                                actionPending = 1;
                            }
                            // Pushing i past the last column ends the outer loop after the break
                            // ends the inner one, so only the first match in column-major order is
                            // handled.
                            i = tileX + 2;
                            break;
                        }
                    }
                }
            }
        }

        // look for an enemy in the tiles around the cursor
        if (actionPending == 0) {
            int tileX = (position[0] + 4) / 16;
            int tileY = (position[1] + 4) / 16;


            for (int i = tileX - 1; i < tileX + 2; i++) {
                for (int j = tileY - 1; j < tileY + 2 && i >= 0 && i <= game.board.mapSize[0] - 1 && j >= 0 && j <= game.board.mapSize[1] - 1; j++) {
                    // getCount() == 3 marks a cell cast to StatBlock, and startMove receives it
                    // with its tile coordinates and game.currentStage.
                    if (game.board.map.cells[1][i][j] != null && game.board.map.cells[1][i][j].getCount() == 3) {
                        if (game.board.turnCounter == 1) {
                            faceToward(tileX, tileY, i, j);
                            game.board.startMove((StatBlock) game.board.map.cells[1][i][j], i, j, game.currentStage);
                        } else {
                            actionPending = 1;
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
    /**
     * tick advances on every call; setState(1) or setState(0) clears it only when the state
     * actually changes, so a held move keeps the animation running.
     */
    public final void updateMovement() {
        tick++;
        
        if (pendingMove != -1) {
            setState(1);

            switch (pendingMove) {
                case 0:
                    targetPos[1] = position[1] - 5;
                    dirX = 1;
                    dirY = 0;
                    break;
                case 1:
                    targetPos[1] = position[1] + 5;
                    dirX = 0;
                    dirY = 1;
                    break;
                case 2:
                    targetPos[0] = position[0] - 5;
                    dirX = 0;
                    dirY = 0;
                    break;
                case 3:
                    targetPos[0] = position[0] + 5;
                    dirX = 1;
                    dirY = 1;
                    break;
                case 4:
                    // Diagonal up-right: if right is blocked and up is free, it moves up 5; if
                    // only up is blocked, it moves right 5; if both are blocked, targetPos is
                    // unchanged; otherwise it steps 3 right and 3 up.
                    boolean obstacleRight = isBlockedRight();
                    boolean obstacleUp = isBlockedUp();

                    if (obstacleRight) {
                        if (!obstacleUp) {
                            dirX = 1;
                            dirY = 0;
                            targetPos[1] = position[1] - 5;
                        }
                    } else if (obstacleUp) {
                        dirX = 1;
                        dirY = 1;
                        targetPos[0] = position[0] + 5;
                    } else {
                        dirX = 1;
                        dirY = 1;
                        targetPos[0] = position[0] + 3;
                        targetPos[1] = position[1] - 3;

                    }
                    break;
                case 5:
                    // Diagonal down-right follows the same rules as case 4, but the free diagonal
                    // step is 4 pixels on each axis.
                    boolean obstacleRight_1 = isBlockedRight();
                    boolean obstacleDown = isBlockedDown();

                    if (obstacleRight_1) {
                        if (!obstacleDown) {
                            dirX = 0;
                            dirY = 1;
                            targetPos[1] = position[1] + 5;
                        }
                    } else if (obstacleDown) {
                        dirX = 1;
                        dirY = 1;
                        targetPos[0] = position[0] + 5;
                    } else {
                        dirY = 1;
                        targetPos[0] = position[0] + 4;
                        targetPos[1] = position[1] + 4;
                    }
                    break;
                case 6:
                    // Diagonal up-left mirrors case 5: it slides up 5 or left 5 when one side is
                    // blocked, or steps 4 and 4.
                    boolean obstacleLeft_1 = isBlockedLeft();
                    boolean obstacleUp_1 = isBlockedUp();

                    if (obstacleLeft_1) {
                        if (!obstacleUp_1) {
                            dirX = 1;
                            dirY = 0;
                            targetPos[1] = position[1] - 5;
                        }
                    } else if (obstacleUp_1) {
                        dirX = 0;
                        dirY = 0;
                        targetPos[0] = position[0] - 5;
                    } else {
                        dirY = 0;
                        targetPos[0] = position[0] - 4;
                        targetPos[1] = position[1] - 4;
                    }
                    break;
                case 7:
                    // Diagonal down-left mirrors case 4, with a free diagonal step of 3 pixels on
                    // each axis.
                    boolean obstacleLeft = isBlockedLeft();
                    boolean obstacleDown_1 = isBlockedDown();

                    if (obstacleLeft) {
                        if (!obstacleDown_1) {
                            dirX = 0;
                            dirY = 1;
                            targetPos[1] = position[1] + 5;
                        }
                    } else if (obstacleDown_1) {
                        dirX = 0;
                        dirY = 0;
                        targetPos[0] = position[0] - 5;
                    } else {
                        dirX = 0;
                        dirY = 1;
                        targetPos[0] = position[0] - 3;
                        targetPos[1] = position[1] + 3;
                    }
            }

            // Keeps the 9-pixel box inside the map. For example, a width of 160 allows x from 0 to
            // 151, so the box ends at pixel 159.
            for (int i = 0; i < 2; i++) {
                if (targetPos[i] < 0) {
                    targetPos[i] = 0;
                }
                if (targetPos[i] + 8 > game.board.mapPixelSize[i] - 1) {
                    targetPos[i] = game.board.mapPixelSize[i] - 1 - 8;
                }
            }
        }else{
            setState(0);
        }
        
        int tile;
        int startTile;
        int endTile;
        int snapPos = 0;

        // move along each axis, stopping against blocked tiles
        for (int i = 0; i < 2; i++) {
            boolean blocked = false;

            if (targetPos[i] != position[i]) {
                if (targetPos[i] > position[i]) {
                    if (i == 0) {
                        // Moving right tests the tile under the leading edge at target+8, across
                        // the rows the box covers at its current y.
                        tile = (targetPos[0] + 8) / 16;
                        startTile = position[1] / 16;
                        endTile = (position[1] + 8) / 16;
                        for (int k = startTile; k <= endTile; k++) {
                            if (game.board.walkable[k][tile] != 0) {
                                blocked = true;
                                // Snaps the box so its right edge sits just before the blocked
                                // tile. For example, target x 40 gives tile 3, and snap 48-9 = 39
                                // covers pixels 39 to 47.
                                snapPos = (tile << 4) - 9;
                            }
                        }
                    } else {
                        tile = (targetPos[1] + 8) / 16;
                        startTile = position[0] / 16;
                        endTile = (position[0] + 8) / 16;
                        for (int k = startTile; k <= endTile; k++) {
                            if (game.board.walkable[tile][k] != 0) {
                                blocked = true;
                                snapPos = (tile << 4) - 9;
                            }
                        }
                    }
                } else if (i == 0) {
                    tile = targetPos[0] / 16;
                    startTile = position[1] / 16;
                    endTile = (position[1] + 8) / 16;
                    for (int k = startTile; k <= endTile; k++) {
                        if (game.board.walkable[k][tile] != 0) {
                            blocked = true;
                            // + binds tighter than <<, so this is (tile+1)*16, the first pixel
                            // past the blocked tile. For example, target x 30 gives tile 1 and
                            // snap 32.
                            snapPos = tile + 1 << 4;
                        }
                    }
                } else {
                    tile = targetPos[1] / 16;
                    startTile = position[0] / 16;
                    endTile = (position[0] + 8) / 16;
                    for (int k = startTile; k <= endTile; k++) {
                        if (game.board.walkable[tile][k] != 0) {
                            blocked = true;
                            snapPos = tile + 1 << 4;
                        }
                    }
                }
                if (blocked) {
                    targetPos[i] = snapPos;
                }
                position[i] = targetPos[i];
            }
        }
        // Clearing the code makes each input move the cursor once; handleInput must set it again
        // on the next frame.
        pendingMove = -1;
    }
    
    /**
     * A pixel left of the map counts as blocked; otherwise it checks the column just left of the
     * box across rows from position[1] to position[1]+8.
     */
    private boolean isBlockedLeft() {
        int x = position[0] - 1;
        if (x < 0) {
            return true;
        }
        x /= 16;
        int startY = position[1] / 16;
        int endY = (position[1] + 9 - 1) / 16;

        for (int y = startY; y <= endY; y++) {
            if (game.board.walkable[y][x] != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlockedRight() {
        // position+9 is the first pixel past the 9-wide box, so this probes the column the box
        // would enter.
        int x = position[0] + 9;
        if (x > game.board.mapPixelSize[0] - 1) {
            return true;
        }
        x /= 16;
        int startY = position[1] / 16;
        int endY = (position[1] + 9 - 1) / 16;

        for (int y = startY; y <= endY; y++) {
            if (game.board.walkable[y][x] != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlockedUp() {
        int y = position[1] - 1;
        if (y < 0) {
            return true;
        }
        // y was already checked to be at least 0, so dividing by 16 gives the row just above the
        // box.
        y = (position[1] - 1) / 16;
        int startX = position[0] / 16;
        int endX = (position[0] + 9 - 1) / 16;

        for (int x = startX; x <= endX; x++) {
            if (game.board.walkable[y][x] != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlockedDown() {
        int y = position[1] + 9;
        if (y > game.board.mapPixelSize[1] - 1) {
            return true;
        }
        // position[1]+9 is the first row below the box; the range check above keeps this index
        // inside the map.
        y = (position[1] + 9) / 16;
        int startX = position[0] / 16;
        int endX = (position[0] + 9 - 1) / 16;

        for (int x = startX; x <= endX; x++) {
            if (game.board.walkable[y][x] != 0) {
                return true;
            }
        }
        return false;
    }

    public final void updateRenderPos() {
        // Converts map pixels to screen space through Level.isoToScreen, then shifts 7 pixels
        // right; render subtracts the camera from this result.
        Level.isoToScreen(renderPos, position[0], position[1], 1);
        renderPos[0] += 7;
    }

    public final void render(Graphics graphics) {
        Graphics g = graphics;
        
        int xPos = renderPos[0] - game.board.cameraPos[0] + 9;
        int yPos = renderPos[1] - game.board.cameraPos[1] + 4;
        int frameTime = 0;

        // While moving (state 1) the animation uses tick directly; states 0 and 2 run at half
        // rate, so tick 7 gives frame time 3, and any other state uses 0.
        switch (state) {
            case 1:
                frameTime = tick;
                break;
            case 0:
            case 2:
                frameTime = tick >> 1;
                break;
        }
        //draw parts
        drawParts(graphics, state, dirX, dirY, poseIndex, faceIndex, bodyIndex, xPos, yPos, frameTime);
        
        if(actionPending != 0)
            sprites.drawFrame(g, 433, 0, tick, xPos, yPos-55);
    }

    public final void reset() {
        setState(0);
        pendingMove = -1;
    }

    public final void setState(int nextState) {
        Object gfx = null;

        // When GameCanvas.verifyKey0() is true the call changes nothing, not even tick.
        if (GameCanvas.verifyKey0()) {
            return;
        }
        int prev = state;
        state = nextState;
        if (prev != state) {
            tick = 0;
        }

    }

    /**
     * The resources recolored here (455 and 456, or 519 and 520 when selectedLevel is 0) are the
     * base ids that drawParts uses for slots 3 and 4.
     */
    private void applyPose(int pose) {
        poseIndex = pose;
        Object g = null;
        int idx = 455;
        int idy = 456;
        if (game.selectedLevel == 0) {
            idx = 519;
            idy = 520;
        }
        TileMap frameB = (TileMap) sprites.getResource(idx);
        frameB.recolorTile(0, 0, frameTable[game.selectedLevel][0][pose]);
        frameB = (TileMap) sprites.getResource(idy);
        frameB.recolorTile(0, 0, frameTable[game.selectedLevel][0][pose]);
    }

    /**
     * Recolors four resources, idx and idy and the ones 4 above each, all with the pose row of
     * frameTable, and stores index in poseIndex.
     */
    public final void applyEquipment(int index) {
        poseIndex = index;
        Object g = null;
        int idx = 576;
        int idy = 577;
        if (game.selectedLevel == 0) {
            idx = 584;
            idy = 585;
        }
        TileMap frameB = (TileMap) sprites.getResource(idx);
        frameB.recolorAll(frameTable[game.selectedLevel][0][index]);

        frameB = (TileMap) sprites.getResource(idx + 4);
        frameB.recolorAll(frameTable[game.selectedLevel][0][index]);
        frameB = (TileMap) sprites.getResource(idy);
        frameB.recolorAll(frameTable[game.selectedLevel][0][index]);
        frameB = (TileMap) sprites.getResource(idy + 4);
        frameB.recolorAll(frameTable[game.selectedLevel][0][index]);
    }

    /**
     * Recolors the base id of slot 1 in drawParts, using the face row of frameTable.
     */
    private void applyFace(int index) {
        faceIndex = index;
        int idx = 466;
        if (game.selectedLevel == 0) {
            idx = 530;
        }
        Object g = null;

        TileMap frameB = (TileMap) sprites.getResource(idx);

        frameB.recolorTile(0, 0, frameTable[game.selectedLevel][1][index]);
    }

    /**
     * Recolors two resources, idx and idx+4, using the face row of frameTable, and stores index in
     * faceIndex.
     */
    public final void applyFaceOverlay(int index) {
        faceIndex = index;
        int idx = 578;
        if (game.selectedLevel == 0) {
            idx = 586;
        }
        Object g = null;
        TileMap frameB = (TileMap) sprites.getResource(idx);
        frameB.recolorAll(frameTable[game.selectedLevel][1][index]);

        frameB = (TileMap) sprites.getResource(idx + 4);
        frameB.recolorAll(frameTable[game.selectedLevel][1][index]);

    }

    /**
     * Unlike pose and face, the body index is passed to recolorTile directly rather than looked up
     * in frameTable; resource 470 or 531 is the base id of slot 2.
     */
    private void applyBody(int index) {
        bodyIndex = index;
        int idx = 470;
        if (game.selectedLevel == 0) {
            idx = 531;
        }
        Object g = null;

        TileMap frameB = (TileMap) sprites.getResource(idx);
        frameB.recolorTile(0, 0, index);
    }

    /**
     * Like applyBody, this passes index straight to recolorAll, and it does nothing when
     * GameCanvas.verifyKey0() is true.
     */
    public final void applyBodyOverlay(int index) {
        Object gfx = null;

        if (GameCanvas.verifyKey0()) {
            return;
        }
        bodyIndex = index;
        int idx = 579;
        if (game.selectedLevel == 0) {
            idx = 587;
        }
        Object g = null;

        TileMap frameB = (TileMap) sprites.getResource(idx);
        frameB.recolorAll(index);
        frameB = (TileMap) sprites.getResource(idx + 4);
        frameB.recolorAll(index);
    }

    public final void drawParts(Graphics gfx, int state, int xDir, int yDir, int poseIndex, int faceIndex, int bodyIndex, int xPos, int yPos, int time) {
        // Base frame ids for each level; any selectedLevel other than 1 uses the second set.
        if (game.selectedLevel == 1) {
            frameIds[0] = 458;
            frameIds[1] = 466;
            frameIds[2] = 470;
            frameIds[3] = 455;
            frameIds[4] = 456;
            frameIds[5] = 457;
        } else {
            frameIds[0] = 522;
            frameIds[1] = 530;
            frameIds[2] = 531;
            frameIds[3] = 519;
            frameIds[4] = 520;
            frameIds[5] = 521;
        }
        

        frameColors[0] = (short) state;
        frameColors[1] = (short) state;
        frameColors[2] = (short) state;
        frameColors[3] = (short) state;
        frameColors[4] = (short) state;
        frameColors[5] = (short) state;
                
        int skip;
        
        // Each facing uses its own block of frames, 16 ids per step on level 1 or 13 on level 0.
        // For example, base 458 on level 1 becomes 474 with xDir 0, 490 with yDir 0, and 506 with
        // both 0.
        if (xDir == 0) {
            for (skip = 0; skip < 6; skip++) {
                if (game.selectedLevel == 1) {
                    frameIds[skip] += 16;
                } else {
                    frameIds[skip] += 13;
                }

            }
        }
        if (yDir == 0) {
            for (skip = 0; skip < 6; skip++) {
                if (game.selectedLevel == 1) {
                    frameIds[skip] += 16 << 1;
                } else {
                    frameIds[skip] += 13 << 1;
                }

            }
        }

        // These offsets read the fields this.poseIndex and this.faceIndex; the parameters with the
        // same names do not affect which frame is drawn.
        frameIds[0] += this.poseIndex;

        // The face offset applies only on level 1 and only for face indices 1 to 3; other values
        // keep the base frame.
        if (game.selectedLevel == 1) {
            switch (this.faceIndex) {
                case 1:
                case 2:
                case 3:
                    frameIds[1] += this.faceIndex;
                    break;
            }
        }

        // Shifts the sprite left when xDir is 1 and right otherwise, then lifts it by 50 or 53
        // pixels so the figure stands above the cursor point.
        if (xDir == 1) {
            if (game.selectedLevel == 1) {
                xPos -= 12;
            } else {
                xPos -= 14;
            }
        } else if (game.selectedLevel == 1) {
            xPos += 12;
        } else {
            xPos += 14;
        }
        if (game.selectedLevel == 1) {
            yPos -= 50;
        } else {
            yPos -= 53;
        }
        for (skip = 0; skip < 6; skip++) {
            // Each slot is drawn with its own id and the shared state value, in partOrder order.
            sprites.drawFrame(gfx, frameIds[partOrder[skip]], frameColors[partOrder[skip]], time, xPos, yPos);
        }
    }

    public final void nextPose() {
        Object gfx = null;

        // Returns without changing the pose when GameCanvas.verifyKey1() is true.
        if (GameCanvas.verifyKey1()) {
            return;
        }

        // Steps forward with wrap-around until an entry equals 1, so row 0 needs at least one 1 or
        // the loop never ends. For example, flags {1,0,0,1} from index 0 stop at 3, and the next
        // call wraps to 0.
        do {
            poseIndex++;
            if (poseIndex > game.flagsTable[0].length - 1) {
                poseIndex = 0;
            }
        } while (game.flagsTable[0][poseIndex] != 1);

        applyPose(poseIndex);
    }

    public final void prevPose() {
        // Same search as nextPose but backwards, wrapping from -1 to the last index; there is no
        // verifyKey1 guard here.
        do {
            poseIndex--;
            if (poseIndex < 0) {
                poseIndex = game.flagsTable[0].length - 1;
            }
        } while (game.flagsTable[0][poseIndex] != 1);
        applyPose(poseIndex);
    }
    /**
     * The face row is searched the same way; the chosen index must also fit frameTable's face row,
     * which has 7 entries on level 0 and 6 on level 1.
     */
    public final void nextFace() {
        do {
            faceIndex++;
            if (faceIndex > game.flagsTable[1].length - 1) {
                faceIndex = 0;
            }
        } while (game.flagsTable[1][faceIndex] != 1);

        applyFace(faceIndex);
    }

    public final void prevFace() {
        do {
            faceIndex--;
            if (faceIndex < 0) {
                faceIndex = game.flagsTable[1].length - 1;
            }
        } while (game.flagsTable[1][faceIndex] != 1);
        applyFace(faceIndex);
    }

    /**
     * The chosen body index is passed as a color directly, so it is not limited by frameTable.
     */
    public final void nextBody() {
        do {
            bodyIndex++;
            if (bodyIndex > game.flagsTable[2].length - 1) {
                bodyIndex = 0;
            }
        } while (game.flagsTable[2][bodyIndex] != 1);
        applyBody(bodyIndex);
    }

    public final void prevBody() {
        do {
            bodyIndex--;
            if (bodyIndex < 0) {
                bodyIndex = game.flagsTable[2].length - 1;
            }
        } while (game.flagsTable[2][bodyIndex] != 1);
        applyBody(bodyIndex);
    }

    /**
     * Index 0 averages levels[0..3] and index 1 averages levels[4..5], both with integer division;
     * any other index returns 0.
     */
    public final int getAverageStat(int index) {
        int avg = 0;
        switch (index) {
            case 0:
                for (int i = 0; i < 4; i++) {
                    avg += levels[i];
                }
                avg /= 4;
                break;
            case 1:
                for (int i = 0; i < 2; i++) {
                    avg += levels[i + 4];
                }
                avg /= 2;
                break;
            case 2:
                // Averages scores without the entry at selectedLevel. For example, {40, 70, 90}
                // with selectedLevel 1 gives (40+90)/2 = 65; with a single score the divisor is 0
                // and an ArithmeticException is thrown.
                for (int i = 0; i < scores.length; i++) {
                    if (i != game.selectedLevel) {
                        avg += scores[i];
                    }
                }
                avg /= scores.length - 1;
                break;
        }
        return avg;
    }

    public final void addLevel(int index, int amount) {
        // The compound assignment narrows to short, so a sum past 32767 wraps negative and is then
        // clamped to 0.
        levels[index] += amount;
        if (levels[index] < 0) {
            levels[index] = 0;
        }
        // The cap comes from row selectedLevel*2+1 of colTable, so row 1 for level 0 and row 3 for
        // level 1.
        if (levels[index] > game.colTable[(game.selectedLevel << 1) + 1][index]) {
            levels[index] = game.colTable[(game.selectedLevel << 1) + 1][index];
        }
    }

    public final void addScore(int index, int amount) {
        scores[index] += amount;
        if (scores[index] < 0) {
            scores[index] = 0;
        }
        // Scores are kept between 0 and 100 inclusive.
        if (scores[index] > 100) {
            scores[index] = 100;
        }
    }

    public final void incrementCounter(int index, int amount) {
        // The counter grows by one on each call whatever amount is, and is capped at 100, which
        // fits within the byte limit of 127.
        counters[index] += 1;
        if (counters[index] > 100) {
            counters[index] = 100;
        }
    }

    /**
     * Uses diagonal tile axes: x-y decides dirX and x+y decides dirY, and a tie leaves that flag
     * unchanged. For example, from (5,5) to (6,5) both flags become 1, while from (5,5) to (4,6)
     * dirX becomes 0 and dirY is unchanged.
     */
    public final void faceToward(int x, int y, int x2, int y2) {
        int x1 = x2 - y2;
        int x0 = x - y;
        int sum1 = x2 + y2;
        int sum0 = x + y;

        if (x1 > x0) {
            dirX = 1;
        } else if (x1 < x0) {
            dirX = 0;
        }

        if (sum1 > sum0) {
            dirY = 1;
            return;
        }
        if (sum1 < sum0) {
            dirY = 0;
        }
    }
}
