/*
 * Drives an isometric map screen and, through its second constructor, a timed splash screen.
 * startLevel must run first: it loads the Stage for a map index, restores saved object states,
 * places the current side's units, and builds the walkable grid, the camera bounds and the
 * background buffer; clearLevel drops them again. The key and step handlers branch on
 * world.actionStage and mostly change the shared Level instance, and paintWorld draws the
 * background, floor, objects with the player sorted in by depth, then the overlay for the same
 * stage. The splash path decrypts the static payload with RC4 keyed by a SHA-1 digest, shows the
 * embedded image for 32 shown frames of 64 ms, then raises unlockState, which gates currentTime,
 * getResourceStream and currentDisplayable, and hands control to the MIDlet.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared game state, taken from GameCanvasBase.getInstance() in the no-argument constructor;
     * nearly every handler reads or writes its fields, so this canvas holds little game state of
     * its own.
     */
    private Level world;
    /**
     * Resource and sprite access, taken from world.sceneManager; supplies the Stage, text
     * resources, frame sizes and per-object evaluation used while painting.
     */
    private SpriteManager assets;
    /**
     * Current map, loaded in startLevel as resource mapIndex + 1; cells[0] is the floor layer and
     * cells[1] the object layer, both indexed [x][y].
     */
    public Stage map;
    /**
     * Top edge in pixels of the page-0 text box; startLevel fixes it at 60 and derives menuHeight
     * from it.
     */
    private int menuTop;
    private int menuHeight;
    private int menuWidth;
    /**
     * Focused row (0 to 2) in the appearance editor of action stage 1; both move keys wrap it
     * around that range.
     */
    private int cursorIndex;
    /**
     * Page shown in action stage 2: 0 is wrapped hint text, 1 the item and counter list, 2 the
     * stat bars; it cycles 0, 1, 2.
     */
    private int menuPage;
    /**
     * First visible row of the current page; kept between 0 and menuMaxScroll by handleDialogKey.
     */
    private int menuScroll;
    /**
     * Largest allowed menuScroll for the current page, set by openPages and updateMenuRange; it
     * can come out negative on page 0 when there are fewer lines than visibleRows.
     */
    private int menuMaxScroll;
    private int visibleRows;
    /**
     * Wrapped lines for page 0, rebuilt by buildMenuLines from world.pendingEffects.
     */
    private Vector menuLines;
    /**
     * Index of the unit chosen in selectSlot; it picks the row of rowTable, visitGrid and
     * player.scores used when a submenu entry is confirmed.
     */
    private int selectedOption;
    /**
     * Object being used in action stage 5; its stateE counts frames and its bonus fields feed the
     * gauge once the count runs out.
     */
    private StatBlock moveTarget;
    /**
     * Grid position stored by startMove; together with moveFromY and moveFromZ it forms the key
     * for the repeat history in world.eventQueue.
     */
    private int moveFromX;
    private int moveFromY;
    private int moveFromZ;
    /**
     * Unit highlighted while the slot menu or its gauge is open; it gets stateD 1 on selection and
     * is reset to stateD 0, stateE 0 whenever the selection is left.
     */
    private FrameData selectedSlot;
    /**
     * Stack of MenuSelection objects for action stage 3; the top entry takes the keys and is
     * drawn, and popping the last one leaves the stage.
     */
    private Vector menuStack;
    private int mapIndex;
    public int pendingAction;
    /**
     * Map size in tiles: [0] is the x extent (cells[0].length), [1] the y extent.
     */
    public int[] mapSize;
    /**
     * Map size in pixels at 16 pixels per tile, e.g. 10 by 12 tiles gives 160 by 192.
     */
    public int[] mapPixelSize;
    /**
     * Grid indexed [y][x] (note the order), set to 1 for empty floor cells, floor values 1 or 2,
     * and objects whose stateC is 0.
     */
    public byte[][] walkable;
    /**
     * Top-left of the view in screen-space pixels, recomputed by clampCamera from the player's
     * render position.
     */
    public int[] cameraPos;
    private int cameraMinX;
    private int cameraMaxX;
    private int cameraMinY;
    private int cameraMaxY;
    /**
     * Counter passed to every object's paint; handleDialogCancel adds one on each idle step of
     * stage 0.
     */
    private int animFrame;
    public int redrawRequested;
    public int turnCounter;
    /**
     * Event group for the current map, loaded from world.actorTable; while it has a selected event
     * it takes priority over the pending side groups in updates, input and painting.
     */
    public EventGroup cursor;
    /**
     * Top of the 180-pixel stat-bar page (9 rows of 20 pixels), centred vertically; dialogTopAlt
     * does the same for the 200-pixel item page (5 rows of 40).
     */
    private int dialogTop;
    private int dialogTopAlt;
    /**
     * On page 1 this holds the number of nonzero player.auxBytes entries and statCount the number
     * of nonzero counters; together they size the scroll range and split it between the two lists.
     */
    private int statPage;
    private int statCount;
    /**
     * Holds the action stage that was active when pauseGame switched to stage 6.
     */
    public int idleTicks;
    /**
     * Pixel extent of the diamond-shaped map drawing: 16 and 8 pixels per tile summed over both
     * axes, e.g. a 10 by 12 map gives 352 by 176.
     */
    private int spanWidth;
    private int spanHeight;
    /**
     * Eight ints: x, y, view width, view height, span width, span height, then background scroll x
     * and y, written by paintWorld and read by DataUtils.drawWrappedTiles.
     */
    private int[] viewport;
    /**
     * Triple built by createDiamondBackground: grid description, off-screen image and its
     * Graphics.
     */
    private Object[] backBuffer;
    /**
     * True when the map is narrower than the screen, in which case clampCamera centres it
     * horizontally instead of following the player.
     */
    private boolean centered;
    /**
     * Counts presses of action 10 in the page screen; the fourth press triggers the stat fill and
     * resets it to 0.
     */
    private int screenWidth;

    /**
     * Twenty strings: loadResources fills them with the decimal form of the first twenty
     * big-endian ints of the decrypted payload, then paint passes each through decodeString, one
     * per splash repaint; entries 15 and 17 feed the hash checks.
     */
    private static String[] decodedStrings;
    // encrypted splash data: 20 check values followed by the splash image
    private static byte[] payload;
    /**
     * How many splash repaints have run; it indexes the next decodedStrings entry to transform and
     * stops doing so at 20.
     */
    private int splashPaints = 0;
    /**
     * Milliseconds per splash frame; run sleeps out the rest of each frame and adds this amount to
     * elapsedTime whether or not the frame took longer.
     */
    private int frameInterval;
    /**
     * Splash length in counted milliseconds; at 64 per frame, 2048 means 32 shown frames.
     */
    private long totalTime;
    /**
     * Static splash progress, also subtracted inside the hash checks; after a completed splash it
     * equals exactly 2048, since it grows in steps of 64.
     */
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required first byte of the encrypted payload; decryptPayload rejects anything else.
     */
    private byte expectedHeader = 2;
    /**
     * RC4 permutation; rc4I and rc4J carry the stream position between rc4Crypt calls, so
     * consecutive calls continue one keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Running SHA-1 chaining values; sha1Count is the number of bits already compressed, and
     * sha1Pending the number of bytes waiting in sha1Buffer.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1Count;
    private int sha1Pending;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    /**
     * 0 until the splash thread finishes, then 1; the static gates and paint test it with >= 1 or
     * < 1.
     */
    private static int unlockState;
    /**
     * Fixed numbers compared by verifyKey0, verifyKey1 and isSuspended against hashString of a
     * decodedStrings entry minus elapsedTime; of these fields only checkValue15 and checkValue17
     * are read by those methods.
     */
    private static int checkValue0 = -2125584492;
    private static long checkValue1 = -1620181059;
    private static int checkValue2 = -779149751;
    private static long checkValue3 = 19551;
    private static int checkValue4 = 2080603819;
    private static long checkValue5 = 3172581;
    private static int checkValue6 = -1597112596;
    private static long checkValue7 = -1938690742;
    private static int checkValue8 = -956485776;
    private static long checkValue9 = -1620181059;
    private static int checkValue10 = -1597112596;
    private static long checkValue11 = -531976851;
    private static int checkValue12 = -270746416;
    private static long checkValue13 = 408513641;
    private static int checkValue14 = -1312988850;
    private static long checkValue15 = -1597112596;
    private static int checkValue16 = 162494330;
    private static long checkValue17 = -745015639;
    private static int checkValue18 = 19551;
    private static long checkValue19 = -1867857405;

    static {
        decodedStrings = new String[20];
        payload = new byte[] {
            2, 35, 32, 105, -86, 104, -55, -36, -100, -4, 39, 127, -114, 1, -82, 39, -89, -31, -110, 27,
            60, -39, -62, -102, -62, -19, -19, 60, 98, 11, -92, 23, -84, -7, 80, 9, 119, -64, 69, -60,
            -65, -25, 59, -6, 76, 99, -8, 0, -110, -15, 64, -10, 61, -40, 80, -41, 60, 26, -47, 17,
            79, 107, 112, -103, 1, -126, 13, -126, -31, -102, -95, 23, 3, 58, 23, 59, -20, 60, 60, 74,
            -38, -31, 43, -111, 11, -24, 115, -96, 89, 71, -80, -74, 112, -55, 109, -95, -48, -30, -92, 83,
            97, -76, 108, 75, -1, 40, -77, 80, -16, -115, -107, 76, 107, -44, -40, -62, -61, 77, 70, -99,
            -38, -12, 102, 12, 121, -100, 11, 9, -16, -4, 62, -72, 93, 6, -1, 23, 112, 11, 34, -67,
            -17, 33, -22, -32, 117, 65, -32, -81, 124, 22, -43, -105, -121, -71, 106, 104, -108, 21, 33, 14,
            -55, 0, -66, 36, -104, 76, -112, 14, -67, 120, 23, 65, 98, -121, -127, 103, 80, -47, 28, -10,
            -102, 76, -6, -25, -49, 6, 81, -5, 104, 116, 124, 83, 100, 70, -88, 39, 14, 64, -128, 88,
            -7, 58, -86, 119, 85, 11, -122, -125, 30, -29, -103, -109, 4, -42, -30, 107, 93, 29, -109, -85,
            -3, -116, -71, 126, -110, 88, 64, 88, 51, 47, -49, 126, 24, 112, 71, 17, -26, 84, -20, 51,
            100, 117, -125, -112, 104, -8, -8, -76, 92, -64, 40, 108, 21, 4, -76, -92, 4, 120, 69, -72,
            -29, -87, -61, -34, -40, -11, -110, -127, 93, 5, -116, -47, 4, -36, 51, -32, 93, 108, 54, 89,
            88, 66, 106, -59, 108, 109, -56, -83, 88, -87, -69, -13, -37, -80, -26, -27, -59, 65, 92, -125,
            126, -22, 49, -123, 112, -59, 28, 19, 28, 124, 40, -122, -116, -112, 72, 12, 79, -24, -125, -106,
            42, 15, 110, -100, -100, -125, 97, -14, 84, -114, 115, -16, 87, -91, 111, -116, -94, -94, 77, -125,
            21, 80, 111, -44, -109, 39, -62, 82, 26, -123, -67, -37, 20, 30, -20, -128, -123, 49, 84, 117,
            109, 83, -21, 54, 10, 24, 24, -8, 44, -127, 79, 87, 108, -19, -28, 13, -82, -90, 84, -14,
            34, -73, 47, 27, -86, 0, -41, -55, 14, 105, 65, 20, -2, -92, 7, 23, 119, -77, 34, -126,
            -30, 50, -13, -126, -70, -115, 45, -51, 38, 61, 125, -70, -81, -107, -1, -104, -48, -59, -43, 74,
            5, 85, 70, 88, 113, -85, -114, 14, -8, 58, 30, 112, -64, -57, -21, 42, 15, -126, 32, 62,
            8, -92, 79, -76, 20, -68, -50, 73, -77, 52, -115, -65, -116, -31, -17, -62, -22, -73, 92, -108,
            -39, 122, -90, -105, 86, 73, 115, -7, 37, 57, 6, -81, -40, 45, 108, -27, -30, -40, 32, -9,
            -8, -8, 125, -55, -106, 37, -96, 110, 79, 21, 35, -72, 72, 93, 88, -36, 27, 28, 74, 88,
            -68, 40, 117, 61, -16, 60, 47, 99, 82, -109, -32, 78, -25, 20, -91, 10, 38, -118, 107, -97,
            -55, 55, -65, 60, -123, -84, 67, 77, -72, 28, -102, 68, 111, 100, 35, 66, -14, -126, -46, 107,
            -9, -124, 97, 34, 3, -29, 4, -73, 123, -17, -97, 94, -83, -113, -57, -6, 66, 111, 76, -54,
            -117, 93, -126, 121, 113, 36, -14, -42, 65, -40, 39, 105, -29, -114, -27, 7, 67, -17, -71, -39,
            -22, -6, -108, -98, 115, -92, 123, -106, 65, -52, -2, 68, 124, -111, 38, -124, -112, -91, 96, -105,
            6, 24, 70, -61, 8, -7, -86, -47, -58, -6, -92, -19, 67, 63, -95, -121, -93, -16, 111, -28,
            -66, -115, -90, 57, 56, 93, -32, 13, 122, -28, 55, -102, 3, 33, 45, -104, -100, -48, -91, 20,
            16, -33, -85, -94, -78, -60, -107, 94, -114, -27, -44, -26, -41, 67, 49, -52, 18, 79, 91, -90,
            42, 54, -87, -60, -126, -78, -96, -64, 126, -65, -1, 4, -51, 121, -74, -66, 63, 57, -59, -10,
            -106, -71, -75, -33, -50, 59, -116, -98, -81, 81, -10, -66, 44, 53, 7, -47, -115, 54, -44, -39,
            -10, 25, -33, -86, -40, 22, 102, 30, 115, -84, -73, -9, -50, -32, 9, 39, 32, 72, -29, -82,
            -30, 39, -61, -75, 55, 97, -105, 87, 56, -11, 29, 77, -31, -125, 114, 5, 42, -13, 81, -15,
            -81, 110, -36, -79, 58, 97, 79, -121, 60, -8, 112, 113, 44, -91, -91, -45, 124, 106, -63, 2,
            63, 43, -25, 89, 33, 62, -102, 121, -106, -6, 69, -31, 1, 2, 37, -72, 69, -88, 10, 52,
            116, 8, 33, 31, 80, 82, -40, 43, 103, -108, -114, -29, -77, 112, 104, -11, 96, -64, 99, 21,
            -77, 8, -2, -22, 70, -9, 10, 117, 30, -38, 97, -21, -17, 98, 46, -16, -81, -44, 57, 91,
            22, -75, 90, -128, -127, -53, 56, 65, 124, -34, 36, -109, 30, 34, -38, 80, 88, 57, 115, -99,
            -28, -107, 122, 14, -32, 105, 114, 24, 44, 31, -110, 101, 64, 97, 58, 33, 78, 53, -17, 90,
            -12, 61, -117, 6, -50, 39, -118, 127, 48, 107, 22, 24, -114, -24, -39, -34, -52, -116, -67, 104,
            117, -81, 93, -57, 119, 69, 115, -73, 45, 61, -110, -60, 19, 6, 127, 5, -10, -13, -76, -9,
            41, 44, 42, -38, -80, 26, 51, -17, -77, -25, -128, 17, 20, -30, -125, 102, 125, -10, 14, -87,
            -86, -19, 75, 45, -21, 27, -61, 122, -8, 88, -11, 95, -5, 16, 116, -77, 83, -46, 49, -19,
            -93, 106, -37, 44, -69, 31, 4, 109, 20, 63, 21, 121, -124, -38, 13, -47, -61, -58, 19, 50,
            87, 52, -22, -71, 61, 74, -107, 85, 116, -115, 20, 124, 14, -69, 114, 37, -73, -127, 84, -48,
            -54, 82, 9, 37, -47, -22, 9, 59, 127, 81, -117, 74, 93, 36, 41, -53, -126, -115, -84, -28,
            -33, -4, -17, 92, 40, -26, 18, 42, -120, 121, -88, -26, 73, -5, 98, 122, 63, -20, -16, 65,
            -87, -54, 117, -105, 28, 103, -46, 54, 124, -62, -32, -4, -125, 72, 7, 114, 79, 72, 7, 31,
            105, -67, -40, 124, -56, 21, -95, -96, 71, -116, -30, -50, -89, 100, -16, -87, -101, 38, 101, 3,
            -107, -57, 3, 89, -107, -29, -114, -30, 45, 9, -47, 87, 96, 19, 114, 115, 7, -94, 97, 107,
            -37, -94, -30
        };
        // Static start: nothing is unlocked until a splash run completes.
        unlockState = 0;
    }

    /**
     * Builds a canvas for map play only; none of the splash fields are set up on this path.
     */
    public GameCanvas() {
        world = GameCanvasBase.getInstance();
        assets = world.sceneManager;
    }

    /**
     * Prepares everything a map needs; paintWorld, clampCamera and the handlers rely on the arrays
     * built here. Any exception is printed and swallowed, leaving the fields half set, so later
     * calls may fail on null arrays.
     */
    public final void startLevel(int mapIndex) {
        try {
            centered = false;
            // Page-0 text is wrapped to three quarters of the screen width, e.g. 180 pixels on a
            // 240-pixel screen; menuHeight leaves 60 pixels above and below, e.g. 200 on a
            // 320-pixel screen.
            menuWidth = world.screenWidth * 3 / 4;
            menuTop = 60;
            menuHeight = world.screenHeight - (menuTop << 1);
            this.mapIndex = mapIndex;
            redrawRequested = 0;
            map = (Stage) assets.getResource(mapIndex + 1);
            mapSize = new int[2];
            mapSize[0] = map.cells[0].length;
            mapSize[1] = map.cells[0][0].length;
            mapPixelSize = new int[2];
            mapPixelSize[0] = mapSize[0] << 4;
            mapPixelSize[1] = mapSize[1] << 4;
            spanWidth = 16 * (mapSize[0] + mapSize[1]);
            spanHeight = 8 * (mapSize[0] + mapSize[1]);
            // restore saved object states on a revisited map
            int stateIndex = 0;
            // A map seen before restores each object's state from world.tileVisited[mapIndex],
            // visiting cells x-major then y, with readState returning the next read position;
            // updateTiles writes in the same order, and changing either order would misalign every
            // later object.
            if (world.tileState[mapIndex] == 1) {
                PropertyBag[][] cells = map.cells[1];
                for (int x = 0; x < cells.length; x++) {
                    for (int y = 0; y < cells[x].length; y++) {
                        if (cells[x][y] != null) {
                            stateIndex = ((StateBlock) cells[x][y]).readState(world, world.tileVisited[mapIndex], stateIndex);
                        }
                    }
                }
            } else {
                world.tileState[mapIndex] = 1;
            }
            // place the current side's units that belong to this map
            for (int i = 0; i < world.levelData[world.selectedLevel].length; i++) {
                // Each levelData row is {map, x, y, facing} for the unit with the same index in
                // world.units; a unit is placed only on its own map and only if the target cell is
                // still empty.
                if (world.levelData[world.selectedLevel][i][0] == mapIndex
                        && map.cells[1][world.levelData[world.selectedLevel][i][1]][world.levelData[world.selectedLevel][i][2]] == null) {
                    map.cells[1][world.levelData[world.selectedLevel][i][1]][world.levelData[world.selectedLevel][i][2]] = world.units[i];
                }
            }
            // On maps 0 and 9, objects whose stateB lies in 100..199 get stateC reset to 0 while
            // world.visitFlags[stateB - 100] is still 0, e.g. stateB 103 checks visitFlags[3].
            if (this.mapIndex == 0 || this.mapIndex == 9) {
                for (int i = 0; i < mapSize[0]; i++) {
                    for (int j = 0; j < mapSize[1]; j++) {
                        if (map.cells[1][i][j] != null
                                && ((StateBlock) map.cells[1][i][j]).stateB >= 100
                                && ((StateBlock) map.cells[1][i][j]).stateB < 200
                                && world.visitFlags[((StateBlock) map.cells[1][i][j]).stateB - 100] == 0) {
                            ((StateBlock) map.cells[1][i][j]).stateC = 0;
                        }
                    }
                }
            }
            // Built after the two steps above so that restored and reset stateC values are what
            // decide object cells.
            walkable = world.newByteMatrix(mapSize[1], mapSize[0]);
            for (int layer = 0; layer < 2; layer++) {
                for (int y = 0; y < mapSize[1]; y++) {
                    for (int x = 0; x < mapSize[0]; x++) {
                        if (layer == 0) {
                            if (map.cells[layer][x][y] != null) {
                                if (map.cells[layer][x][y].getValue(0) == 1
                                        || map.cells[layer][x][y].getValue(0) == 2) {
                                    walkable[y][x] = 1;
                                }
                            } else {
                                walkable[y][x] = 1;
                            }
                        } else if (map.cells[layer][x][y] != null
                                && ((StateBlock) map.cells[layer][x][y]).stateC == 0) {
                            walkable[y][x] = 1;
                        }
                    }
                }
            }
            // Camera bounds: x runs from -((a1 - a0) * 16) to (a2 - a3 + 2) * 16 using the current
            // stage's tileMap row a, and y from -80 to 8 * (width + height). For a row {0, 3, 5,
            // 1} that is -48 to 96, a 144-pixel span.
            cameraPos = Level.newIntPair(2);
            menuStack = new Vector();
            cursor = world.actorTable.loadSection(mapIndex);
            cameraMinX = -(world.tileMap[world.currentStage][1] - world.tileMap[world.currentStage][0] << 4);
            cameraMaxX = world.tileMap[world.currentStage][2] - world.tileMap[world.currentStage][3] + 2 << 4;
            cameraMinY = -80;
            cameraMaxY = (mapSize[0] + mapSize[1] << 4) / 2;
            // With the example span of 144 on a 240-pixel screen the map is centred rather than
            // scrolled.
            if (cameraMaxX - cameraMinX < world.screenWidth) {
                centered = true;
            }

            menuLines = new Vector();
            // Rows of page-0 text that fit: menuHeight divided by font height plus 2 pixels of
            // spacing, e.g. 200 / (18 + 2) = 10.
            visibleRows = menuHeight / (DataUtils.fontHeight(445) + 2);
            pendingAction = 0;
            redrawRequested = 0;
            turnCounter = 0;
            cursorIndex = 0;
            selectedOption = 0;
            selectedSlot = null;
            menuScroll = 0;
            menuMaxScroll = 0;
            menuPage = 0;
            animFrame = 0;

            // Background scroll starts at 0,0; paintWorld overwrites entries 6 and 7 only when the
            // view is smaller than the span on that axis.
            viewport = new int[]{0, 0, world.screenWidth, world.screenHeight, spanWidth, spanHeight, 0, 0};
            backBuffer = createDiamondBackground(viewport);
            // Centres the 180-pixel stat page and, below, the 200-pixel item page; e.g. a
            // 320-pixel screen gives 70 and 60.
            dialogTop = (world.screenHeight - 180) / 2;
            dialogTopAlt = (world.screenHeight - 200) / 2;
            statPage = 0;
            statCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the map data; it must follow startLevel, since menuStack is used before being
     * nulled and a second call would fail on it.
     */
    public final void clearLevel() {
        map = null;
        mapSize = null;
        walkable = null;
        mapPixelSize = null;
        cameraPos = null;
        menuStack.removeAllElements();
        menuStack = null;
        cursor = null;
        menuLines = null;
        viewport = null;
        backBuffer = null;
    }

    /**
     * Runs one event step and then always clears the input and stage-change flags and recentres
     * the camera. The map's own group goes first; only when it has nothing selected are the side's
     * actor groups gathered, and only into an empty pendingList.
     */
    public final void advanceTurn() {
        if (!world.waitingInput && !world.stageChanged) {
            cursor.selectNext();
            if (cursor.selectedIndex != -1) {
                cursor.finishSelected();
            } else {
                if (world.pendingList.size() == 0) {
                    // Side 1 collects slots 0 to rowCount - 1, any other side slots rowCount to
                    // maxCols - 1; a slot joins only if selectNext finds an event.
                    if (world.selectedLevel == 1) {
                        for (int i = 0; i < world.rowCount; i++) {
                            if (world.actorSlots[i].selectNext() != -1) {
                                world.pendingList.addElement(world.actorSlots[i]);
                            }
                        }
                    } else {
                        for (int i = world.rowCount; i < world.maxCols; i++) {
                            if (world.actorSlots[i].selectNext() != -1) {
                                world.pendingList.addElement(world.actorSlots[i]);
                            }
                        }
                    }
                }
                // Only the head of the queue advances; it is dropped once its selection reaches
                // -1, so each queued group runs to completion before the next starts.
                if (world.pendingList.size() > 0) {
                    EventGroup evt = (EventGroup) world.pendingList.elementAt(0);
                    evt.finishSelected();
                    if (evt.selectedIndex == -1) {
                        world.pendingList.removeElementAt(0);
                    }
                }
            }
        }
        redrawRequested = 1;
        world.waitingInput = false;
        world.stageChanged = false;
        refreshView(true);
    }

    /**
     * Restores the map group from the saved profile, then restarts whichever event each group had
     * selected at its saved currentIndex, for the map group and for the current side's slots only.
     */
    public final void applyLoadedIndex() {
        new StringBuffer().append("loadIndex=").append(world.profile.offset).toString();
        world.profile.readObjectState(cursor);
        if (cursor.selectedIndex != -1) {
            ActionSequence sequence = cursor.getEvent(cursor.selectedIndex);
            sequence.start(sequence.currentIndex);
        }
        if (world.selectedLevel == 1) {
            for (int i = 0; i < world.rowCount; i++) {
                if (world.actorSlots[i].selectedIndex != -1) {
                    ActionSequence sequence = world.actorSlots[i].getEvent(world.actorSlots[i].selectedIndex);
                    sequence.start(sequence.currentIndex);
                }
            }
        } else {
            for (int i = world.rowCount; i < world.maxCols; i++) {
                if (world.actorSlots[i].selectedIndex != -1) {
                    ActionSequence sequence = world.actorSlots[i].getEvent(world.actorSlots[i].selectedIndex);
                    sequence.start(sequence.currentIndex);
                }
            }
        }
        redrawRequested = 1;
        world.waitingInput = false;
        world.stageChanged = false;
        refreshView(true);
    }

    /**
     * Writes each object's state into world.tileVisited[mapIndex] in the same x-then-y order that
     * startLevel reads it back; the returned index chains the objects.
     */
    public final void updateTiles() {
        int index = 0;
        PropertyBag[][] cells = map.cells[1];
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells[x].length; y++) {
                if (cells[x][y] != null) {
                    index = ((StateBlock) cells[x][y]).writeState(world, world.tileVisited[mapIndex], index);
                }
            }
        }
    }

    /**
     * Routes the pressed action by world.actionStage, with a separate table while a transition is
     * pending; the actions are handled in pairs such as 2/20, 3/12, 4/18, 5/14, 6/16 and 7/15.
     */
    public final void handleKeyPress() {
        // With the cheat enabled, action 10 flips world.firstFrame, which switches the halving and
        // zeroing of repeated gains in handleSubmenuKey and handleDialogCancel.
        if (world.pressedAction == 10 && world.cheatEnabled) {
            world.firstFrame = !world.firstFrame;
            new StringBuffer().append("").append(!world.firstFrame).toString();
        }
        if (!world.actionPending) {
            switch (world.actionStage) {
                // Stage 0 gives the keys to whatever is active, in the same order as the update
                // step: map group, then the head pending group, then the player.
                case 0: {
                    if (cursor.selectedIndex != -1) {
                        cursor.runSelected();
                    } else {
                        if (world.pendingList.size() > 0) {
                            EventGroup evt = (EventGroup) world.pendingList.elementAt(0);
                            evt.runSelected();
                        } else {
                            world.player.handleInput();
                        }
                    }
                    return;
                }
                case 1: {
                    switch (world.pressedAction) {
                        case 1:
                        case 11:
                        case 13:
                        case 17:
                        case 19: {
                            return;
                        }
                        // Leaving the appearance editor applies the chosen pose, face and body
                        // indexes and spends one step of world time.
                        case 2:
                        case 20: {
                            world.player.applyEquipment(world.player.poseIndex);
                            world.player.applyFaceOverlay(world.player.faceIndex);
                            world.player.applyBodyOverlay(world.player.bodyIndex);
                            world.actionStage = 0;
                            world.advanceTurn(1);
                            return;
                        }
                        // Row focus wraps, e.g. from row 0 it moves to row 2, and from row 2 down
                        // it returns to 0.
                        case 3:
                        case 12: {
                            cursorIndex -= 1;
                            if (cursorIndex < 0) {
                                cursorIndex = 2;
                            }
                            return;
                        }
                        case 4:
                        case 18: {
                            cursorIndex += 1;
                            if (cursorIndex > 2) {
                                cursorIndex = 0;
                            }
                            return;
                        }
                        // Left and right step the option of the focused row: 0 is pose, 1 face, 2
                        // body.
                        case 5:
                        case 14: {
                            switch (cursorIndex) {
                                case 0: {
                                    world.player.prevPose();
                                    return;
                                }
                                case 1: {
                                    world.player.prevFace();
                                    return;
                                }
                                case 2: {
                                    world.player.prevBody();
                                    return;
                                }
                            }
                            return;
                        }
                        case 6:
                        case 16: {
                            switch (cursorIndex) {
                                case 0: {
                                    world.player.nextPose();
                                    return;
                                }
                                case 1: {
                                    world.player.nextFace();
                                    return;
                                }
                                case 2: {
                                    world.player.nextBody();
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }
                case 2: {
                    handleDialogKey();
                    return;
                }
                case 3: {
                    handleSubmenuKey();
                    return;
                }
                case 4: {
                    // Gauge stage: before the gauge is done only 2/20 leave it; once done, 7/15
                    // leave it too. Leaving clears the unit highlight and world.selectedUnit.
                    if (world.gaugeDone) {
                        switch (world.pressedAction) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 16:
                            case 17:
                            case 18:
                            case 19: {
                                return;
                            }
                            case 2:
                            case 20: {
                                world.actionStage = 0;
                                world.selectedUnit = -1;
                                if (selectedSlot != null) {
                                    selectedSlot.stateD = 0;
                                    selectedSlot.stateE = 0;
                                    selectedSlot = null;
                                }
                                return;
                            }
                            case 7:
                            case 15: {
                                world.actionStage = 0;
                                world.selectedUnit = -1;
                                if (selectedSlot != null) {
                                    selectedSlot.stateD = 0;
                                    selectedSlot.stateE = 0;
                                    selectedSlot = null;
                                }
                                return;
                            }
                        }
                        return;
                    } else {
                        switch (world.pressedAction) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19: {
                                return;
                            }
                            case 2:
                            case 20: {
                                world.actionStage = 0;
                                world.selectedUnit = -1;
                                if (selectedSlot != null) {
                                    selectedSlot.stateD = 0;
                                    selectedSlot.stateE = 0;
                                    selectedSlot = null;
                                }
                                return;
                            }
                        }
                        return;
                    }
                }
                case 5: {
                    switch (world.pressedAction) {
                        // Sets the frame count to its end value; the next handleDialogCancel step
                        // then sees stateE > resolve - 1 and applies the result at once.
                        case 1: {
                            moveTarget.stateE = assets.resolve(moveTarget);
                            return;
                        }
                        case 2:
                        case 20: {
                            pauseGame();
                            return;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19: {
                            return;
                        }
                    }
                    return;
                }
                case 6: {
                    world.handlePauseMenu(0);
                    return;
                }
            }
        } else {
            // During a transition only stages 0 and 6 react; other stages ignore input until it
            // ends.
            switch (world.actionStage) {
                case 0: {
                    // During a transition, keys 2 and 20 pause the game; key 1 skips the rest of it, and
                    // fire closes the end of day's notice.
                    if (world.pressedAction != 2 && world.pressedAction != 20) {
                        // Skipping jumps world time by the frames still left (animLimit -
                        // animFrame) and switches to animState 1.
                        if (world.animState == 2) {
                            switch (world.pressedAction) {
                                case 1: {
                                    switch (world.extraState) {
                                        case 0: {
                                            world.advanceTurn(world.animLimit - world.animFrame);
                                            world.animState = 1;
                                            return;
                                        }
                                        case 1: {
                                            world.advanceTurn(world.animLimit - world.animFrame);
                                            world.animState = 1;
                                            return;
                                        }
                                    }
                                    return;
                                }
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                    return;
                            }
                            return;
                        } else if (world.animState == 3 && world.extraState == 1) {
                            switch (world.pressedAction) {
                                case 7:
                                case 15: {
                                    world.animState = 0;
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    } else {
                        pauseGame();
                        return;
                    }
                }
                case 6: {
                    world.handlePauseMenu(0);
                    return;
                }
            }
        }
    }

    /**
     * Keys of the page screen (stage 2): 2/20 close it, 3/12 and 4/18 scroll, 5/14 and 6/16 change
     * page and recompute the scroll range.
     */
    private void handleDialogKey() {
        switch (world.pressedAction) {
            case 1:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19: {
                return;
            }
            case 2:
            case 20: {
                world.actionStage = 0;
                return;
            }
            case 10: {
                // debug cheat, only when cheatEnabled is set: after several presses, fill stats
                // and unit health
                if (!world.cheatEnabled) {
                    return;
                }
                // Each level is set to the value drawn as that bar's maximum on page 2, and each
                // score to 100, the maximum used for score bars.
                screenWidth += 1;
                if (screenWidth > 3) {
                    System.out.println("debug tag cheat on");
                    screenWidth = 0;
                    for (int i = 0; i < world.player.levels.length; i++) {
                        world.player.levels[i] = world.colTable[(world.selectedLevel << 1) + 1][i];
                    }
                    for (int i = 0; i < world.player.scores.length; i++) {
                        world.player.scores[i] = 100;
                    }
                }
                return;
            }
            // Scroll stops at 0 going up.
            case 3:
            case 12: {
                menuScroll -= 1;
                if (menuScroll < 0) {
                    menuScroll = 0;
                    return;
                }
                return;
            }
            // Going down clamps to menuMaxScroll and then to 0, so a negative range, e.g. 7 lines
            // in 10 rows giving -3, leaves the scroll at 0.
            case 4:
            case 18: {
                menuScroll += 1;
                if (menuScroll > menuMaxScroll) {
                    menuScroll = menuMaxScroll;
                    if (menuScroll < 0) {
                        menuScroll = 0;
                        return;
                    }
                    return;
                }
                return;
            }
            // Page changes wrap, e.g. page 0 moving back goes to page 2, and reset the scroll
            // before the new range is computed.
            case 5:
            case 14: {
                menuPage -= 1;
                menuScroll = 0;
                if (menuPage < 0) {
                    menuPage = 2;
                }
                updateMenuRange();
                return;
            }
            case 6:
            case 16: {
                menuPage += 1;
                menuScroll = 0;
                if (menuPage > 2) {
                    menuPage = 0;
                }
                updateMenuRange();
                return;
            }
        }
    }

    /**
     * Sets menuMaxScroll for the current menuPage as total rows minus visible rows.
     */
    private void updateMenuRange() {
        switch (menuPage) {
            case 0: {
                buildMenuLines();
                menuMaxScroll = menuLines.size() - visibleRows;
                return;
            }
            case 1: {
                // Page 1 shows five rows; e.g. 4 nonzero aux entries and 3 nonzero counters give 7
                // rows and a range of 2, floored at 0.
                statCount = 0;
                statPage = 0;
                for (int i = 0; i < world.player.counters.length; i++) {
                    if (world.player.counters[i] != 0) {
                        statCount++;
                    }
                }
                for (int i = 0; i < world.player.auxBytes.length; i++) {
                    if (world.player.auxBytes[i] != 0) {
                        statPage++;
                    }
                }
                menuMaxScroll = statPage + statCount - 5;
                if (menuMaxScroll < 0) {
                    menuMaxScroll = 0;
                    return;
                }
                return;
            }
            case 2: {
                // Page 2 has three heading rows, one row per player level and one per other unit
                // (unitNames minus the own side), nine visible; e.g. 6 levels and 5 names give 4 +
                // 6 + 3 - 9 = 4.
                menuMaxScroll = world.unitNames.length - 1 + world.player.levels.length + 3 - 9;
                return;
            }
        }
    }

    /**
     * Handles the slot menu stack (stage 3). The menu offset tells the level: 0 is the root built
     * by selectSlot, 1 the item list, 2 the counter list.
     */
    private void handleSubmenuKey() {
        MenuSelection current = (MenuSelection) menuStack.elementAt(menuStack.size() - 1);
        switch (world.pressedAction) {
            case 2:
            case 20: {
                // Backing out of the root menu also ends the stage and clears the unit highlight;
                // the top is popped in every case.
                if (menuStack.size() == 1) {
                    world.actionStage = 0;
                    if (selectedSlot != null) {
                        selectedSlot.stateD = 0;
                        selectedSlot.stateE = 0;
                        selectedSlot = null;
                    }
                }
                menuStack.removeElementAt(menuStack.size() - 1);
                return;
            }
            case 12:
            case 3: {
                current.selectPrevious();
                return;
            }
            case 4:
            case 18: {
                current.selectNext();
                return;
            }
            case 1:
            case 7:
            case 15: {
                switch (current.getOffset()) {
                    case 0: {
                        // Root entry 1 builds a list with every entry whose counter is not
                        // positive disabled, and pushes it only if at least one counter is
                        // positive.
                        switch (current.getCurrent()) {
                            case 0: {
                                MenuSelection submenu = new MenuSelection(world.menuItemCount, 0, 1);
                                menuStack.addElement(submenu);
                                return;
                            }
                            case 1: {
                                MenuSelection submenu = new MenuSelection(world.extraCount, 0, 2);
                                boolean flag = true;
                                for (int i = 0; i < world.player.counters.length; i++) {
                                    if (world.player.counters[i] > 0) {
                                        flag = false;
                                    } else {
                                        submenu.disable(i);
                                    }
                                }
                                submenu.selectFirst();
                                if (!flag) {
                                    menuStack.addElement(submenu);
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // Both lists share one row of rowTable and visitGrid: the index is (offset -
                    // 1) * menuItemCount + choice, e.g. with 4 items, entry 1 of the counter list
                    // is index 5.
                    case 1:
                    case 2: {
                        world.allocTileBuffers(1);
                        world.tileBuf[0] = world.rowTable[selectedOption][(current.getOffset() - 1) * world.menuItemCount + current.getCurrent()];
                        world.initGauge(0, 1);
                        // With firstFrame set, a second use of the same entry halves the gain and
                        // any later use gives 0, e.g. 30, then 15, then 0; the visit count is
                        // stored capped at 2.
                        if (world.firstFrame) {
                            if (world.visitGrid[selectedOption][(current.getOffset() - 1) * world.menuItemCount + current.getCurrent()] == 1) {
                                world.tileBuf[0] /= 2;
                            } else {
                                if (world.visitGrid[selectedOption][(current.getOffset() - 1) * world.menuItemCount + current.getCurrent()] > 1) {
                                    world.tileBuf[0] = 0;
                                }
                            }
                        }
                        world.visitGrid[selectedOption][(current.getOffset() - 1) * world.menuItemCount + current.getCurrent()]++;
                        if (world.visitGrid[selectedOption][(current.getOffset() - 1) * world.menuItemCount + current.getCurrent()] > 2) {
                            world.visitGrid[selectedOption][(current.getOffset() - 1) * world.menuItemCount + current.getCurrent()] = 2;
                        }
                        // Gauge row 0 gets the unit index, current score, gain and a maximum of
                        // 100 before the score is actually raised.
                        world.setGaugeValue(0, 0, selectedOption);
                        world.setGaugeValue(1, 0, world.player.scores[selectedOption]);
                        world.setGaugeValue(2, 0, world.tileBuf[0]);
                        world.setGaugeValue(3, 0, 100);
                        world.stepGaugeFill();
                        world.player.addScore(selectedOption, world.tileBuf[0]);
                        world.actionStage = 4;
                        world.resultKind = 0;
                        world.advanceTurn(1);
                        // The counter list uses up one of the chosen counter; the item list
                        // instead sets the player to state 2, which stage 4 then ticks.
                        if (current.getOffset() == 2) {
                            world.player.counters[current.getCurrent()]--;
                        }
                        if (current.getOffset() != 1) {
                            break;
                        }
                        world.player.setState(2);
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs one update step of the current action stage; in stage 0 it advances events like
     * advanceTurn, but falls back to player.checkInteractions when no group is active.
     */
    public final void handleDialogCancel() {
        if (!world.actionPending) {
            switch (world.actionStage) {
                case 0: {
                    world.player.actionPending = 0;
                    cursor.selectNext();
                    if (cursor.selectedIndex != -1) {
                        cursor.finishSelected();
                    } else {
                        if (world.pendingList.size() == 0) {
                            if (world.selectedLevel == 1) {
                                for (int i = 0; i < world.rowCount; i++) {
                                    if (world.actorSlots[i].selectNext() != -1) {
                                        world.pendingList.addElement(world.actorSlots[i]);
                                    }
                                }
                            } else {
                                for (int i = world.rowCount; i < world.maxCols; i++) {
                                    if (world.actorSlots[i].selectNext() != -1) {
                                        world.pendingList.addElement(world.actorSlots[i]);
                                    }
                                }
                            }
                        }
                        if (world.pendingList.size() > 0) {
                            EventGroup evt = (EventGroup) world.pendingList.elementAt(0);
                            evt.finishSelected();
                            if (evt.selectedIndex == -1) {
                                world.pendingList.removeElementAt(0);
                            }
                        } else {
                            world.player.checkInteractions();
                        }
                    }
                    // With no action pending, the step advances animFrame and recentres the
                    // camera; otherwise the pending action is cleared and the world switches
                    // state: 1 to 20, 2 to 30, 3 to 40, 4 to 8, the last also clearing
                    // exitRequested.
                    if (pendingAction == 0) {
                        animFrame += 1;
                        redrawRequested = 1;
                        turnCounter = 0;
                        refreshView(false);
                    } else {
                        switch (pendingAction) {
                            case 1: {
                                pendingAction = 0;
                                world.setState(20);
                                return;
                            }
                            case 2: {
                                pendingAction = 0;
                                world.setState(30);
                                return;
                            }
                            case 3: {
                                pendingAction = 0;
                                world.setState(40);
                                return;
                            }
                            case 4: {
                                pendingAction = 0;
                                world.exitRequested = false;
                                world.setState(8);
                                return;
                            }
                        }
                    }
                    return;
                }
                case 1:
                case 2:
                case 3: {
                    return;
                }
                // Gauge stage: ticks the player when in state 2, advances the highlighted unit's
                // frame count, and steps the gauge fill.
                case 4: {
                    if (world.player.state == 2) {
                        world.player.tick++;
                    }
                    if (selectedSlot != null && selectedSlot.stateD == 1) {
                        selectedSlot.stateE++;
                    }
                    world.stepGauge();
                    return;
                }
                // Counts frames up to resolve(moveTarget) - 1; with 6 frames, stateE runs 0 to 5
                // and the step that reaches 6 applies the result.
                case 5: {
                    moveTarget.stateE += 1;
                    if (moveTarget.stateE > assets.resolve(moveTarget) - 1) {
                        world.advanceTurn(2);
                        moveTarget.stateE = 0;
                        moveTarget.stateD = 0;
                        // Two gauge rows: tileBuf holds the gains and overlayBuf the indexes of
                        // the player levels they raise, taken from the object's bonus fields in
                        // this pairing.
                        world.allocTileBuffers(2);
                        world.tileBuf[0] = (byte) moveTarget.defenseBonus;
                        world.tileBuf[1] = (byte) moveTarget.luckBonus;
                        world.overlayBuf[0] = (byte) moveTarget.attackBonus;
                        world.overlayBuf[1] = (byte) moveTarget.speedBonus;
                        world.initGauge(1, 2);
                        // how often this spot was used before: 0 new, 1 second time, 2 more
                        Vector history = world.eventQueue;
                        // Each history entry is {z, x, y, count}. A first match with count 1 is
                        // raised to 2 and gives repeat 1, a count above 1 gives repeat 2, and no
                        // match adds a new entry with count 1 and repeat 0.
                        int repeat = 0;
                        boolean found = false;
                        for (int i = 0; i < history.size(); i++) {
                            byte[] entry = (byte[]) history.elementAt(i);
                            if (entry[0] == moveFromZ && entry[1] == moveFromX && entry[2] == moveFromY) {
                                if (entry[3] == 1) {
                                    entry[3]++;
                                    repeat = 1;
                                    found = true;
                                    break;
                                }
                                if (entry[3] > 1) {
                                    repeat = 2;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            byte[] entry = new byte[4];
                            entry[0] = (byte) moveFromZ;
                            entry[1] = (byte) moveFromX;
                            entry[2] = (byte) moveFromY;
                            entry[3] = 1;
                            history.addElement(entry);
                            repeat = 0;
                        }
                        world.repeatLevel = repeat;
                        // Same halving and zeroing as the item path when firstFrame is set; each
                        // row shows the stat index, current level, gain and that stat's maximum
                        // from colTable before the level is raised.
                        for (int i = 0; i < 2; i++) {
                            if (world.firstFrame) {
                                if (world.repeatLevel == 1) {
                                    world.tileBuf[i] /= 2;
                                } else if (world.repeatLevel > 1) {
                                    world.tileBuf[i] = 0;
                                }
                            }
                            world.setGaugeValue(0, i, world.overlayBuf[i]);
                            world.setGaugeValue(1, i, world.player.levels[world.overlayBuf[i]]);
                            world.setGaugeValue(2, i, world.tileBuf[i]);
                            world.setGaugeValue(3, i, world.colTable[(world.selectedLevel << 1) + 1][world.overlayBuf[i]]);
                            world.player.addLevel(world.overlayBuf[i], world.tileBuf[i]);
                        }
                        world.stepGaugeFill();
                        world.actionStage = 4;
                        world.resultKind = 1;
                        return;
                    }
                    return;
                }
            }
        } else {
            // During a transition only stage 0 advances it.
            switch (world.actionStage) {
                case 0: {
                    world.tickTransition();
                }
            }
        }
    }

    /**
     * Opens the pause menu (stage 6), keeping the previous stage in idleTicks and stopping music.
     */
    public final void pauseGame() {
        world.menuIndex = 0;
        idleTicks = world.actionStage;
        world.actionStage = 6;
        world.subMode = 0;
        world.stopMusic();
    }

    /**
     * Highlights the chosen unit, turns it toward the player and opens a two-entry root menu.
     */
    public final void selectSlot(int slot) {
        selectedOption = slot;
        selectedSlot = world.units[selectedOption];
        selectedSlot.stateD = 1;
        selectedSlot.stateE = 0;
        // Compares x - y of the unit's tile centre with the player's position: e.g. tile (3,1) has
        // centre (56,24) and difference 32, so a player at (40,40) with difference 0 gives facing
        // 0; equal values leave the facing unchanged.
        int vecStartX = (world.levelData[world.selectedLevel][selectedOption][1] << 4) + 8;
        int vecStartY = (world.levelData[world.selectedLevel][selectedOption][2] << 4) + 8;
        if (vecStartX - vecStartY > world.player.position[0] - world.player.position[1]) {
            world.units[selectedOption].frameIndex = 0;
            world.levelData[world.selectedLevel][selectedOption][3] = 0;
        }
        if (vecStartX - vecStartY < world.player.position[0] - world.player.position[1]) {
            world.units[selectedOption].frameIndex = 1;
            world.levelData[world.selectedLevel][selectedOption][3] = 1;
        }
        world.actionStage = 3;
        menuStack.removeAllElements();
        // Root entry 1 is disabled when no counter is positive, so only entry 0 can be chosen.
        MenuSelection submenu = new MenuSelection(2, 0, 0);
        menuStack.addElement(submenu);
        boolean flag = true;
        for (int i = 0; i < world.player.counters.length; i++) {
            if (world.player.counters[i] > 0) {
                flag = false;
                break;
            }
        }
        if (flag) {
            submenu = (MenuSelection) menuStack.elementAt(0);
            submenu.disable(1);
        }
    }

    /**
     * Starts the stage 5 frame count on the object; the from position is the key later looked up
     * in the repeat history.
     */
    public final void startMove(StatBlock statBlock, int fromX, int fromY, int fromZ) {
        moveTarget = statBlock;
        moveFromX = fromX;
        moveFromY = fromY;
        moveFromZ = fromZ;
        world.actionStage = 5;
        moveTarget.stateE = 0;
        moveTarget.stateD = 1;
    }

    /**
     * Saves tile and profile state, then starts a transition whose length is counted in clock
     * quarters (drawClock shows frameCounter / 4 hours).
     */
    public final void enterState(int type) {
        updateTiles();
        world.profile.serialize();
        world.extraState = type;
        world.animFrame = 0;
        world.actionPending = true;
        // Type 0 lasts 16 quarters before 76 (19:00); from then on it runs to 28 the next day, 96
        // - frameCounter + 28, e.g. 80 gives 44.
        if (type == 0) {
            if (world.frameCounter < 76) {
                world.animLimit = 16;
            } else {
                world.animLimit = 96 - world.frameCounter + 28;
            }
            world.animState = 0;
        } else {
            // Other types run to 28 (7:00): 28 - frameCounter earlier that day, e.g. 10 gives 18,
            // otherwise 124 - frameCounter, e.g. 60 gives 64; they also start in animState 3 with
            // text 17 in the right dialog.
            if (world.frameCounter < 28) {
                world.animLimit = 28 - world.frameCounter;
            } else {
                world.animLimit = 96 - world.frameCounter + 28;
            }
            world.animState = 3;
            String str = ((TextResource) assets.getResource(55)).getTexts()[17];
            world.rightDialog.setText(str, 1, 449);
        }
        world.animPos = 0;
    }

    /**
     * Opens the page screen on page 0, scrolled to the top.
     */
    public final void openPages() {
        world.actionStage = 2;
        menuPage = 0;
        menuScroll = 0;
        buildMenuLines();
        menuMaxScroll = menuLines.size() - visibleRows;
    }

    /**
     * Each pending effect's short[] uses element 1 as an index into world.hintTexts; fields 0 and
     * 1 of that text are each wrapped to menuWidth, and a single blank line separates entries but
     * does not follow the last one.
     */
    private void buildMenuLines() {
        menuLines.removeAllElements();
        for (int i = 0; i < world.pendingEffects.size(); i++) {
            short[] val = (short[]) world.pendingEffects.elementAt(i);
            String str = world.hintTexts[val[1]];
            for (int i2 = 0; i2 < 2; i2++) {
                String str2 = Level.splitField(str, i2);
                String[] lines = DataUtils.splitLines(str2, menuWidth, 445);
                for (int j = 0; j < lines.length; j++) {
                    menuLines.addElement(lines[j]);
                }
            }
            if (i != world.pendingEffects.size() - 1) {
                menuLines.addElement(" ");
            }
        }
    }

    /**
     * The flag is not read; it only refreshes the player's render position and re-clamps the
     * camera.
     */
    public final void refreshView(boolean z) {
        world.player.updateRenderPos();
        clampCamera();
    }

    private void clampCamera() {
        // Aims to put the player's render position, shifted by 9 pixels, at the screen centre.
        cameraPos[0] = world.player.renderPos[0] + 9 - world.centerX;
        cameraPos[1] = world.player.renderPos[1] - world.centerY;
        // A narrow map is centred on its span: with bounds -48 and 96 on a 240-pixel screen, x
        // becomes -48 - (240 - 144) / 2 = -96.
        if (centered) {
            cameraPos[0] = cameraMinX - (world.screenWidth - (cameraMaxX - cameraMinX)) / 2;
        } else {
            if (cameraPos[0] < cameraMinX) {
                cameraPos[0] = cameraMinX;
            }
            if (cameraPos[0] > cameraMaxX - world.screenWidth) {
                cameraPos[0] = cameraMaxX - world.screenWidth;
            }
        }
        // The lower limit excludes the footer height; the upper clamp runs last, so on a short map
        // it wins, e.g. maxY 176, screen 320, footer 40 gives -104 rather than -80.
        if (cameraPos[1] < cameraMinY) {
            cameraPos[1] = cameraMinY;
        }
        if (cameraPos[1] > cameraMaxY - (world.screenHeight - world.footerHeight)) {
            cameraPos[1] = cameraMaxY - (world.screenHeight - world.footerHeight);
        }
    }

    /**
     * Paints in layers: background, floor tiles of value 1, objects with the player inserted by
     * depth, the active event group, then the overlay for the current stage.
     */
    public final void paintWorld(Graphics g) {
        // Adds (height - 1) * 16 to the camera x to get the scroll position inside the background
        // span.
        int offsetX = (mapSize[1] - 1) << 4;
        int scrollX = cameraPos[0] + offsetX;
        int scrollY = cameraPos[1];
        int viewW = viewport[2];
        int viewH = viewport[3];
        int spanW = viewport[4];
        int spanH = viewport[5];
        // keep the background scroll inside the drawable span
        if (viewW < spanW) {
            int limit = spanW - viewW;
            if (scrollX > limit) {
                scrollX = limit;
            }
            if (scrollX < 0) {
                scrollX = 0;
            }
            viewport[6] = scrollX;
        }
        if (viewH < spanH) {
            int limit = spanH - viewH;
            if (scrollY > limit) {
                scrollY = limit;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            viewport[7] = scrollY;
        }
        // The background tiles scroll with viewport[6] and [7] and are offset vertically by
        // viewport[7] - cameraPos[1].
        DataUtils.drawWrappedTiles(g, viewport, backBuffer, map.cells, 3234993, 0, viewport[7] - cameraPos[1]);
        int[] pos = new int[2];
        // Converts the camera to a tile origin, then moves 2 back in x and 1 on in y so the walk
        // starts just outside the view.
        Level.convertCoords(pos, cameraPos[0], cameraPos[1]);
        pos[0] -= 2;
        pos[1] += 1;
        // Walks diagonal rows: row i, column j visits x = origin x + i / 2 + j (plus 1 on odd
        // rows) and y = origin y + i / 2 - j; e.g. origin (5,3), i 3, j 2 gives tile (9,2). Cells
        // off the map are skipped.
        int cols = world.screenWidth / 32 + 6;
        int rows = (world.screenHeight << 1) / 16 + 10;
        int[] tilePos = new int[2];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int tileX = 0;
                int tileY = 0;
                if (i % 2 == 0) {
                    tileX = pos[0] + (i / 2) + j;
                    tileY = pos[1] + (i / 2) - j;
                } else {
                    tileX = pos[0] + 1 + (i / 2) + j;
                    tileY = pos[1] + (i / 2) - j;
                }
                if (tileX >= 0 && tileX <= mapSize[0] - 1 && tileY >= 0 && tileY <= mapSize[1] - 1 && map.cells[0][tileX][tileY] != null && map.cells[0][tileX][tileY].getValue(0) == 1) {
                    Level.isoToScreen(tilePos, tileX, tileY, 16);
                    assets.drawRoot(g, 0, tilePos[0] - cameraPos[0] + 16, tilePos[1] - cameraPos[1] + 8, map.cells[0][tileX][tileY]);
                }
            }
        }

        pos = new int[2];
        Level.convertCoords(pos, cameraPos[0], cameraPos[1]);
        pos[0] -= 2;
        pos[1] += 1;
        cols = (world.screenWidth >> 5) + 6;
        rows = (world.screenHeight >> 3) + 10;
        boolean playerDrawn = false;

        // Same walk for the object layer; the player is drawn at most once, before the first row
        // whose (origin x + origin y + i + 1) * 8 reaches the player's depth of render y + 9, so
        // objects in later rows cover it.
        world.player.updateRenderPos();
        int playerDepth = world.player.renderPos[1] + 9;
        tilePos = new int[2];
        for (int i = 0; i < rows; i++) {
            // the player is drawn once the rows reach its depth
            if (!playerDrawn && playerDepth <= pos[1] + pos[0] + i + 1 << 3) {
                world.player.render(g);
                playerDrawn = true;
            }
            for (int j = 0; j < cols; j++) {
                int tileX = 0;
                int tileY = 0;
                int half = i >> 1;
                if (i - (half << 1) == 0) {
                    tileX = pos[0] + half + j;
                    tileY = pos[1] + half - j;
                } else {
                    tileX = pos[0] + 1 + half + j;
                    tileY = pos[1] + half - j;
                }
                if (tileX >= 0 && tileX <= mapSize[0] - 1 && tileY >= 0 && tileY <= mapSize[1] - 1) {
                    Level.isoToScreen(tilePos, tileX, tileY, 16);
                    if (map.cells[1][tileX][tileY] != null) {
                        int drawX = tilePos[0] - cameraPos[0] + 16;
                        int drawY = tilePos[1] - cameraPos[1] + 8;
                        // evaluate packs two values: the part above bit 16 and the low byte are
                        // passed to paint separately.
                        int packed = assets.evaluate(map.cells[1][tileX][tileY]);
                        ((StateBlock) map.cells[1][tileX][tileY]).paint(g, drawX, drawY, packed >>> 16, packed & 255, animFrame);
                    }
                }
            }
        }
        if (cursor.selectedIndex != -1) {
            cursor.paint(g);
        } else if (world.pendingList.size() > 0) {
            EventGroup evt = (EventGroup) world.pendingList.elementAt(0);
            evt.paint(g);
        }
        // Overlays per stage; stage 0 shows the floor and buttons 3 and 4 only while no event
        // group is active.
        if (!world.actionPending) {
            switch (world.actionStage) {
                case 0: {
                    world.drawTiles(g);
                    drawClock(g);
                    if (cursor.selectedIndex == -1 && world.pendingList.size() == 0) {
                        world.drawFloor(g);
                        world.paintButton(g, 3);
                        world.paintButton(g, 4);
                    }
                    return;
                }
                case 1: {
                    world.paintTopStrip(g);
                    world.paintRowBand(g);
                    world.drawTiles(g);
                    world.drawFloor(g);
                    world.paintButton(g, 2);
                    assets.drawFrame(g, 441, 3, 0, world.screenWidth >> 1, 50);
                    world.player.drawParts(g, 0, 1, 1, world.player.poseIndex, world.player.faceIndex, world.player.bodyIndex, world.screenWidth >> 1, 122, 0);
                    // Each editor row lists its options at x = 65 + (frame width + 3) * j, frame 0
                    // or 1 by flagsTable; frame 2 marks the current choice and frame 3 is added on
                    // the focused row.
                    byte[] facing = new byte[]{(byte) world.player.poseIndex, (byte) world.player.faceIndex, (byte) world.player.bodyIndex};
                    for (int i = 0; i < 3; i++) {
                        int color = 445;
                        if (cursorIndex == i) {
                            color = 446;
                        }
                        String[] texts = ((TextResource) assets.getResource(55)).getTexts();
                        String str = Level.splitField(texts[8], i + 1);
                        DataUtils.drawAlignedString(g, new StringBuffer().append(str).append(":").toString(), 50, 210 + i * (DataUtils.fontHeight(445) + 20), 24, color);
                        for (int j = 0; j < world.flagsTable[i].length; j++) {
                            if (world.flagsTable[i][j] == 0) {
                                assets.drawFrame(g, 441, 16, 0, 65 + (assets.getFrameInfo(441, 16, 0, 2) + 3) * j, 210 + i * (DataUtils.fontHeight(445) + 20) + DataUtils.fontHeight(445) / 2);
                            } else {
                                assets.drawFrame(g, 441, 16, 1, 65 + (assets.getFrameInfo(441, 16, 0, 2) + 3) * j, 210 + i * (DataUtils.fontHeight(445) + 20) + DataUtils.fontHeight(445) / 2);
                            }
                        }
                        assets.drawFrame(g, 441, 16, 2, 65 + (assets.getFrameInfo(441, 16, 0, 2) + 3) * facing[i], 210 + i * (DataUtils.fontHeight(445) + 20) + DataUtils.fontHeight(445) / 2);
                        if (cursorIndex == i) {
                            assets.drawFrame(g, 441, 16, 3, 65 + (assets.getFrameInfo(441, 16, 0, 2) + 3) * facing[i], 210 + i * (DataUtils.fontHeight(445) + 20) + DataUtils.fontHeight(445) / 2);
                        }
                    }
                    return;
                }
                case 2: {
                    drawMenu(g);
                    return;
                }
                case 3: {
                    drawDialog(g);
                    return;
                }
                case 4: {
                    switch (world.resultKind) {
                        case 0:
                        case 1: {
                            world.paintGauge(g);
                            break;
                        }
                    }
                    world.drawTiles(g);
                    world.drawFloor(g);
                    drawClock(g);
                    world.paintButton(g, 2);
                    return;
                }
                case 5: {
                    world.drawTiles(g);
                    world.drawFloor(g);
                    drawClock(g);
                    world.paintButton(g, 5);
                    world.paintButton(g, 4);
                    return;
                }
                case 6: {
                    world.paintPauseMenu(g);
                    world.drawTiles(g);
                    world.drawFloor(g);
                    switch (world.subMode) {
                        case 0: {
                            world.paintButton(g, 0);
                            world.paintButton(g, 2);
                            break;
                        }
                        case 1: {
                            world.paintButton(g, 2);
                            break;
                        }
                        case 2: {
                            world.paintButton(g, 2);
                            break;
                        }
                        case 3: {
                            world.paintButton(g, 1);
                            world.paintButton(g, 7);
                            break;
                        }
                    }
                    drawClock(g);
                    break;
                }
            }
        } else {
            switch (world.actionStage) {
                case 0: {
                    world.paintTransition(g);
                    return;
                }
                case 6: {
                    world.paintTransition(g);
                    world.paintPauseMenu(g);
                    world.drawFloor(g);
                    switch (world.subMode) {
                        case 0: {
                            world.paintButton(g, 0);
                            world.paintButton(g, 2);
                            return;
                        }
                        case 1: {
                            world.paintButton(g, 2);
                            return;
                        }
                        case 2: {
                            world.paintButton(g, 2);
                            return;
                        }
                        case 3: {
                            world.paintButton(g, 1);
                            world.paintButton(g, 7);
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Shows frameCounter as a time in quarters: 30 gives 30 / 4 = 7 and 30 % 4 * 15 = 30, drawn
     * "7:30"; a multiple of 4, e.g. 28, is drawn "7:00".
     */
    public final void drawClock(Graphics g) {
        String str = null;
        int var = world.frameCounter / 4;
        if (world.frameCounter % 4 == 0) {
            str = new StringBuffer().append(var).append(":").append("00").toString();
        } else {
            str = new StringBuffer().append(var).append(":").append(world.frameCounter % 4 * 15).toString();
        }
        g.setColor(16777215);
        DataUtils.drawAlignedString(g, str, world.screenWidth >> 1, world.lineHeight >> 1, 3, 445);
    }

    /**
     * Draws the active page, then the shared footer and the page title with frames on both sides
     * of it.
     */
    private void drawMenu(Graphics g) {
        world.paintTopStrip(g);
        String str = "";
        switch (menuPage) {
            case 0: {
                Level.drawFramedBox(g, (world.screenWidth - menuWidth) / 2 - 5, menuTop - 20, menuWidth + 10, menuHeight + 40, 448, 12, 12, true, false);
                if (menuScroll > 0) {
                    assets.drawFrame(g, 441, 12, 0, world.screenWidth / 2, menuTop - 5);
                }
                if (menuScroll < menuMaxScroll) {
                    assets.drawFrame(g, 441, 13, 0, world.screenWidth / 2, menuTop + menuHeight + 5);
                }

                int count;
                // Draws at most visibleRows lines starting at menuScroll, which relies on the
                // scroll never passing size - visibleRows.
                if (menuLines.size() >= visibleRows) {
                    count = visibleRows;
                } else {
                    count = menuLines.size();
                }
                for (int i = 0; i < count; i++) {
                    int idx = i + menuScroll;
                    String line = (String) menuLines.elementAt(idx);
                    g.setColor(16777215);
                    DataUtils.drawAlignedString(g, line, (world.screenWidth - menuWidth) / 2, menuTop + (DataUtils.fontHeight(445) + 2) * i, 0, 445);
                }
                break;
            }
            // Up to five 40-pixel rows: nonzero aux entries first, then nonzero counters; the
            // first menuScroll entries of the combined list are skipped.
            case 1: {
                int drawnCount = 0;
                int statIndex = -1;
                int iconSize = assets.getFrameInfo(441, 4, 0, 2);
                int iconH = assets.getFrameInfo(441, 4, 0, 3);
                int textX = iconSize + 40 + 5;
                if (menuScroll != 0) {
                    assets.drawFrame(g, 441, 12, 0, world.screenWidth >> 1, dialogTopAlt - 5);
                }
                if (menuScroll != menuMaxScroll) {
                    assets.drawFrame(g, 441, 13, 0, world.screenWidth >> 1, dialogTopAlt + 200 + 5);
                }
                for (int i = 0; i < world.player.auxBytes.length; i++) {
                    if (world.player.auxBytes[i] != 0) {
                        statIndex++;
                        if (statIndex >= menuScroll) {
                            assets.drawFrame(g, 441, 4, 0, 40, dialogTopAlt + drawnCount * 40);
                            assets.drawFrame(g, 453, i, 0, 40 + iconSize / 2, dialogTopAlt + drawnCount * 40 + iconH / 2);
                            str = world.labelNames[i];
                            String str1 = Level.splitField(str, 1);
                            String[] lines = DataUtils.splitLines(str1, world.screenWidth - textX, 445);
                            g.setColor(255);
                            for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                                DataUtils.drawAlignedString(g, lines[lineIdx], textX, dialogTopAlt + drawnCount * 40 + (1 + DataUtils.fontHeight(445)) * lineIdx, 0, 445);
                            }
                            drawnCount++;
                            if (drawnCount >= 5) {
                                break;
                            }
                        }
                    }
                }
                // Counters use the scroll minus statPage (the aux row count); e.g. 4 aux entries
                // and scroll 5 skip all aux rows and the first nonzero counter.
                if (drawnCount < 5) {
                    statIndex = -1;
                    for (int i = 0; i < world.player.counters.length; i++) {
                        if (world.player.counters[i] != 0) {
                            statIndex++;
                            if (statIndex >= menuScroll - statPage) {
                                assets.drawFrame(g, 441, 4, 0, 40, dialogTopAlt + drawnCount * 40);
                                assets.drawFrame(g, 452, i, 0, 40 + iconSize / 2, dialogTopAlt + drawnCount * 40 + iconH / 2);
                                g.setColor(255);
                                DataUtils.drawAlignedString(g, new StringBuffer().append("").append(world.player.counters[i]).toString(), iconSize + 40, dialogTopAlt + drawnCount * 40 + iconH, 40, 445);
                                str = world.iconNames[i];
                                String[] lines = DataUtils.splitLines(str, world.screenWidth - textX, 445);
                                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                                    DataUtils.drawAlignedString(g, lines[lineIdx], textX, dialogTopAlt + drawnCount * 40 + (1 + DataUtils.fontHeight(445)) * lineIdx, 0, 445);
                                }
                                drawnCount++;
                                if (drawnCount >= 5) {
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Nine 20-pixel rows starting at menuScroll: 0, 5 and 8 are averages, 1 to 4 and 6 to
            // 7 are player levels, 9 onward are other units' scores.
            case 2: {
                int idx = menuScroll;
                for (int i = 0; i < 9; i++) {
                    switch (idx) {
                        case 0: {
                            drawStatBarRow(g, 0, idx);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            drawStatBar(g, idx, world.stepNames[idx - 1], world.player.levels[idx - 1], world.colTable[(world.selectedLevel << 1) + 1][idx - 1]);
                            break;
                        }
                        case 5: {
                            drawStatBarRow(g, 1, idx);
                            break;
                        }
                        case 6:
                        case 7: {
                            drawStatBar(g, idx, world.stepNames[idx - 2], world.player.levels[idx - 2], world.colTable[(world.selectedLevel << 1) + 1][idx - 2]);
                            break;
                        }
                        case 8: {
                            drawStatBarRow(g, 2, idx);
                            break;
                        }
                        default: {
                            // the current side's own unit is skipped
                            int statIdx = idx - 9;
                            // For side 1, row 9 shows unit 0 and row 10 shows unit 2.
                            if (statIdx >= world.selectedLevel) {
                                statIdx++;
                            }
                            drawStatBar(g, idx, world.unitNames[statIdx], world.player.scores[statIdx], 100);
                            break;
                        }
                    }
                    idx++;
                }
                if (menuScroll != 0) {
                    assets.drawFrame(g, 441, 12, 0, world.screenWidth >> 1, dialogTop - 5);
                }
                if (menuScroll != menuMaxScroll) {
                    assets.drawFrame(g, 441, 13, 0, world.screenWidth >> 1, dialogTop + 180 + 5);
                }
                break;
            }
        }
        world.drawTiles(g);
        world.drawFloor(g);
        world.paintButton(g, 2);
        String page = ((TextResource) assets.getResource(55)).getTexts()[9];
        String str2 = Level.splitField(page, menuPage);
        int textW = DataUtils.stringWidth(str2, 446);
        int textX = (world.screenWidth - textW) >> 1;
        int textY = world.lineHeight / 2;
        g.setColor(16711680);
        DataUtils.drawAlignedString(g, str2, textX, textY, 6, 446);
        assets.drawFrame(g, 438, 4, 0, textX - 5, textY);
        assets.drawFrame(g, 438, 5, 0, textX + textW + 5, textY);
    }

    /**
     * Centred 140-pixel heading bar showing field rowIndex + 1 of text 6 with the player's average
     * for that group; its y follows the scroll at 20 pixels per row.
     */
    private void drawStatBarRow(Graphics g, int rowIndex, int slot) {
        int fontH = assets.getFrameInfo(441, 1, 2, 3);
        int textY = (fontH - DataUtils.fontHeight(445)) >> 1;
        world.drawSlider(g, 441, 1, (world.screenWidth - 140) >> 1, dialogTop + (slot - menuScroll) * 20, 140);
        String[] texts = ((TextResource) assets.getResource(55)).getTexts();
        String col = Level.splitField(texts[6], rowIndex + 1);
        col = new StringBuffer().append(col).append(":").toString();
        col = new StringBuffer().append(col).append(world.player.getAverageStat(rowIndex)).toString();
        g.setColor(16711680);
        DataUtils.drawAlignedString(g, col, world.screenWidth >> 1, dialogTop + (slot - menuScroll) * 20 + textY, 17, 445);
    }

    /**
     * Bar from x 94 leaving 70 pixels at the right, e.g. 76 pixels on a 240-pixel screen; the fill
     * is barW * current / max, so 30 of 100 draws 22 pixels. max must not be zero.
     */
    private void drawStatBar(Graphics g, int slot, String name, int current, int max) {
        int barX = 94;
        int barW = (world.screenWidth - barX) - 70;
        String label = new StringBuffer().append(name).append(":").toString();
        g.setColor(255);
        DataUtils.drawAlignedString(g, label, 79, dialogTop + (slot - menuScroll) * 20, 24, 445);
        String val = new StringBuffer().append("").append(current).toString();
        val = new StringBuffer().append(val).append("/").toString();
        val = new StringBuffer().append(val).append(max).toString();
        DataUtils.drawAlignedString(g, val, world.screenWidth, dialogTop + (slot - menuScroll) * 20, 24, 445);
        // Both bars are centred vertically on the text line by half the height difference.
        int offTop = (DataUtils.fontHeight(445) - assets.getFrameInfo(441, 10, 0, 3)) / 2;
        int offTop2 = (DataUtils.fontHeight(445) - assets.getFrameInfo(441, 11, 0, 3)) / 2;
        world.drawSlider(g, 441, 10, barX, offTop + dialogTop + (slot - menuScroll) * 20, barW);
        world.drawSlider(g, 441, 11, barX, offTop2 + dialogTop + (slot - menuScroll) * 20, barW * current / max);
    }

    /**
     * Draws the top menu of the stack as centred 70-pixel bars, listing only enabled entries with
     * the text field given by indexOfEnabled, under a title bar with the unit's name.
     */
    private void drawDialog(Graphics g) {
        MenuSelection slot = (MenuSelection) menuStack.elementAt(menuStack.size() - 1);
        String[] texts = world.messageKeys;
        String menuText = texts[slot.getOffset()];
        int menuH = assets.getFrameInfo(441, 1, 2, 3);
        int textOff = (menuH - DataUtils.fontHeight(445)) >> 1;
        // Height is enabled entries times (bar height + 1) minus 1, centred on the screen.
        int menuHeight = (menuH + 1) * slot.countEnabled() - 1;
        int menuX = (world.screenWidth - 70) / 2;
        int menuY = (world.screenHeight - menuHeight) / 2;
        int titleH = assets.getFrameInfo(441, 22, 2, 3);
        int titleTextOff = (menuH - DataUtils.fontHeight(445)) >> 1;
        world.drawSlider(g, 441, 22, menuX, menuY - titleH - 1, 70);
        // The shift binds after the subtraction, so x = (screenWidth - text width) / 2, centring
        // the name.
        DataUtils.drawAlignedString(g, world.unitNames[selectedOption], world.screenWidth - DataUtils.stringWidth(world.unitNames[selectedOption], 445) >> 1, menuY - titleH - 1 + titleTextOff, 0, 445);
        for (int i = 0; i < slot.countEnabled(); i++) {
            // The highlighted row is the one whose position among enabled entries equals the
            // number of enabled entries before the current choice.
            if (slot.countEnabledBeforeCurrent() == i) {
                world.drawSlider(g, 441, 2, menuX, menuY + i * (menuH + 1), 70);
                g.setColor(16711680);
                DataUtils.drawAlignedString(g, Level.splitField(menuText, slot.indexOfEnabled(i)), world.screenWidth - DataUtils.stringWidth(Level.splitField(menuText, slot.indexOfEnabled(i)), 445) >> 1, menuY + i * (menuH + 1) + textOff, 0, 446);
            } else {
                world.drawSlider(g, 441, 1, menuX, menuY + i * (menuH + 1), 70);
                g.setColor(16777215);
                DataUtils.drawAlignedString(g, Level.splitField(menuText, slot.indexOfEnabled(i)), world.screenWidth - DataUtils.stringWidth(Level.splitField(menuText, slot.indexOfEnabled(i)), 445) >> 1, menuY + i * (menuH + 1) + textOff, 0, 445);
            }
        }
        world.drawTiles(g);
        world.drawFloor(g);
        drawClock(g);
        world.paintButton(g, 0);
        world.paintButton(g, 2);
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // Builds the 256-byte permutation; the key repeats when shorter than 256, and masking with
        // 0xff keeps j in range even though key bytes are signed.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Multiply-and-xor hash over the string's default-charset bytes, from the last byte to the
     * first, starting at 147; e.g. a single byte 65 gives 147 * 147 = 21609, xor 65 = 21544.
     * Overflow wraps silently.
     */
    private static final int hashString(String str) {
        byte[] buf = str.getBytes();
        int hash = 147;
        try {
            int length = buf.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ buf[length];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished, then the system clock.
     */
    public static long currentTime() {
        if (unlockState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until the splash has finished; without a class, a name lacking a leading slash
     * gets one so the lookup through the String class resolves from the root.
     */
    public static InputStream getResourceStream(Class clazz, String name) {
        if (unlockState >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Transforms each char to (char - 1) xor its position, e.g. code 0x62 at position 0 becomes
     * 0x61 and at position 1 becomes 0x60.
     */
    private String decodeString(String in) {
        char[] chars = new char[in.length()];
        in.getChars(0, in.length(), chars, 0);
        int rc = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ rc++);
        }
        return new String(chars);
    }

    /**
     * Standard RC4 output: step the two indexes, swap, and xor the input byte with the selected
     * state byte; input and output may be the same array.
     */
    private void rc4Crypt(byte[] in, int offsetIn, byte[] out, int offsetOut, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int c = 0; c < length; c++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            out[offsetOut + c] = (byte) (in[offsetIn + c] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the standard SHA-1 start values (the fifth assigned last) and allocates a fresh block
     * buffer and word schedule; it must precede every digest, because sha1Finish releases both.
     */
    private final void sha1Reset() {
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        sha1H2 = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        sha1Count = 0L;
        sha1Pending = 0;
        sha1H4 = 0xc3d2e1f0;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Stores val big-endian in four bytes from pos.
     */
    private static void writeInt(byte[] buf, int pos, int val) {
        int pos_temp = pos;
        byte[] buf_temp = buf;
        int val_temp = val;

        buf_temp[pos_temp] = (byte) (val_temp >>> 24);
        pos_temp++;
        buf_temp[pos_temp] = (byte) (val_temp >>> 16);
        pos_temp++;
        buf_temp[pos_temp] = (byte) (val_temp >>> 8);
        pos_temp++;
        buf_temp[pos_temp] = (byte) val_temp;
    }

    /**
     * Compresses one 64-byte block: big-endian words, schedule expanded to 80 words with a left
     * rotate by 1, then four rounds of 20 steps with their own mixing function and constant, added
     * back into the chaining values.
     */
    private void sha1Block(byte[] buffer, int offset) {
        int[] x = sha1Words;
        for (int i = 0, j = offset; i < 16; i++, j += 4) {
            x[i] = (buffer[j] << 24) | ((buffer[j + 1] & 0xff) << 16)
                    | ((buffer[j + 2] & 0xff) << 8) | (buffer[j + 3] & 0xff);
        }
        for (int i = 16; i < 80; i++) {
            int t = x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16];
            x[i] = (t << 1) | (t >>> 31);
        }

        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int ee = sha1H4;

        int i = 0;
        for (; i < 20; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + ee + x[i] + 0x5a827999;
            ee = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 40; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + ee + x[i] + 0x6ed9eba1;
            ee = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 60; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + ee + x[i] + 0x8f1bbcdc;
            ee = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 80; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + ee + x[i] + 0xca62c1d6;
            ee = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += ee;
        // Counts bits, so every full block adds 512.
        sha1Count += 512L;
    }

    /**
     * Pads and finalises once, then writes the five chaining values big-endian into digest; a
     * later call without sha1Reset writes the same values again.
     */
    private final void sha1Finish(byte[] digest, int offset) {
        if (sha1Buffer != null) {
            int i = sha1Pending;

            // The length is taken before padding: compressed bits plus pending bytes times 8.
            long bitsProcessed = sha1Count + (i << 3);
            sha1Buffer[i++] = (byte) 0x80;
            // The marker byte leaves no room for the 8-byte length when i passes 56, e.g. 56
            // pending bytes give i 57 and force an extra block, while 55 still fit.
            if (i > 56) {
                for (; i < 64; i++) {
                    sha1Buffer[i] = (byte) 0;
                }
                sha1Block(sha1Buffer, 0);
                i = 0;
            }
            for (; i < 56; i++) {
                sha1Buffer[i] = (byte) 0;
            }

            writeInt(sha1Buffer, 56, (int) (bitsProcessed >> 32));
            writeInt(sha1Buffer, 60, (int) bitsProcessed);
            sha1Block(sha1Buffer, 0);

            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(digest, offset, sha1H0);
        writeInt(digest, offset + 4, sha1H1);
        writeInt(digest, offset + 8, sha1H2);
        writeInt(digest, offset + 12, sha1H3);
        writeInt(digest, offset + 16, sha1H4);
    }

    /**
     * Returns a new 20-byte digest of everything fed since the last sha1Reset.
     */
    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Tops up a partial block first, compresses whole blocks straight from the input, then keeps
     * the remainder; e.g. 10 pending plus 100 new bytes compresses one block of 54 and leaves 46
     * pending.
     */
    private final void sha1Update(byte[] buffer, int offset, int length) {
        int num_left = length;
        int cur_offset = offset;

        int space_left;

        if ((sha1Pending > 0) && (num_left >= (space_left = 64 - sha1Pending))) {
            System.arraycopy(buffer, cur_offset, sha1Buffer, sha1Pending, space_left);
            sha1Block(sha1Buffer, 0);
            sha1Pending = 0;

            cur_offset += space_left;
            num_left -= space_left;
        }

        for (; num_left >= 64; cur_offset += 64, num_left -= 64) {
            sha1Block(buffer, cur_offset);
        }

        System.arraycopy(buffer, cur_offset, sha1Buffer, sha1Pending, num_left);
        sha1Pending += num_left;
    }

    /**
     * Returns null before the splash has finished or when the display has nothing current.
     */
    public static Displayable currentDisplayable() {
        return (Display.getDisplay(midlet).getCurrent() == null) ? null : unlockState < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void bumpUnlock() {
        unlockState++;
    }

    /**
     * Reads four bytes as a big-endian int, the inverse of writeInt.
     */
    private static int readInt(byte[] data, int pos) {
        int b0 = data[pos] & 0xff;
        int b1 = data[pos + 1] & 0xff;
        int b2 = data[pos + 2] & 0xff;
        int b3 = data[pos + 3] & 0xff;
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    // layout: header byte, 7 salt bytes, RC4 body (size, tag, content, SHA-1 of header and body)
    private byte[] decryptPayload(byte[] key, byte[] data) {
        // Needs at least 36 bytes: 8 clear bytes, 8 decrypted header bytes and a 20-byte hash,
        // with empty content.
        int len = data.length;
        if (len < 36 || data[0] != expectedHeader) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the SHA-1 of the seven salt bytes followed by the key.
        sha1Reset();
        sha1Update(data, 1, 7);
        sha1Update(key, 0, key.length);
        rc4Init(sha1Digest());
        byte[] decrypted = new byte[len - 8];
        rc4Crypt(data, 8, decrypted, 0, len - 8);
        // The check hashes the 8 clear bytes and the decrypted bytes before the last 20; since the
        // decrypted array is len - 8 long, the stored hash starts at len - 28.
        sha1Reset();
        sha1Update(data, 0, 8);
        sha1Update(decrypted, 0, len - 28);
        byte[] finalHash = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (finalHash[i] != decrypted[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // The second header int must be -1; the content is len - 36 bytes copied into an array of
        // the stated size, so a stated size below that makes the copy throw.
        int dSize = readInt(decrypted, 0);
        int tag = readInt(decrypted, 4);
        byte[] data2 = new byte[dSize];
        if (tag != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(decrypted, 8, data2, 0, len - 36);
        return data2;
    }

    /**
     * Builds a 16-byte key from two transformed 8-character strings and decrypts the payload; any
     * exception, including a bad hash or header, returns null.
     */
    private byte[] loadKey() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("f9h28d@@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("g3ah1418").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, payload);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the payload with its decrypted content: the first 80 bytes become twenty decimal
     * strings and the rest is read as the splash image. A null or malformed payload throws, which
     * releases it and ends the MIDlet.
     */
    private void loadResources() {
        try {
            payload = loadKey();
            int offset = 0;
            for (int i = 0; i < decodedStrings.length; i++) {
                decodedStrings[i] = new StringBuffer().append("")
                        .append((payload[offset] & 0xff) << 24
                        | (payload[offset + 1] & 0xff) << 16
                        | (payload[offset + 2] & 0xff) << 8
                        | payload[offset + 3] & 0xff).toString();
                offset += 4;
            }
            splashImage = Image.createImage(payload, 80, payload.length - 80);
            payload = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            payload = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws black copies one pixel up, left, right and down, then the white text on top, giving an
     * outline.
     */
    private static final void drawOutlinedString(Graphics g, String str, int x, int y) {
        g.setColor(0);
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Requires the MIDlet to be a Seed; run ignores any exception from here.
     */
    public void shutdownSeed() throws Exception {
        ((Seed) midlet).onSplashDone();
        ((Seed) midlet).startGame();
    }

    /**
     * Per-frame hook of the splash loop; it does nothing.
     */
    private void updateFrame() {}

    /**
     * Splash setup: decrypts before becoming current, so the first paint already has the image;
     * the timing loop itself starts only through startSplash.
     */
    public GameCanvas(MIDlet dlet) {
        frameInterval = 64;
        totalTime = 2048L;
        elapsedTime = 0L;
        midlet = dlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts splash time only while the canvas is shown: each shown frame adds 64 ms however long
     * it took, so the splash always lasts 32 shown frames.
     */
    public void run() {
        while (elapsedTime < totalTime) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < frameInterval) {
                    try {
                        Thread.sleep(frameInterval - spent);
                    } catch (Exception e) {
                    }
                }
                elapsedTime += (long) frameInterval;
            } else {
                // Waits a frame while hidden instead of spinning on isShown().
                try {
                    Thread.sleep(frameInterval);
                } catch (Exception e) {
                }
            }
        }
        // Unlocking comes before the hand-off, so code reached from shutdownSeed already sees
        // unlockState 1.
        bumpUnlock();
        try {
            shutdownSeed();
        } catch (Exception e) {
        }
    }

    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * Before unlocking, each repaint transforms the next decodedStrings entry until all 20 are
     * done and draws the image centred on black; after unlocking it draws nothing.
     */
    public void paint(Graphics g) {
        if (unlockState < 1) {
            if (splashPaints < decodedStrings.length) {
                decodedStrings[splashPaints] = decodeString(decodedStrings[splashPaints]);
                splashPaints++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * True when the stored value differs from the hash of entry 17 minus elapsedTime; after a full
     * splash elapsedTime is 2048.
     */
    public static boolean verifyKey0() {
        return checkValue17 != hashString(decodedStrings[17]) - elapsedTime;
    }

    public static boolean verifyKey1() {
        return checkValue17 != hashString(decodedStrings[17]) - elapsedTime;
    }

    /**
     * Same test as verifyKey0 using entry 15 and checkValue15.
     */
    public static boolean isSuspended() {
        return checkValue15 != hashString(decodedStrings[15]) - elapsedTime;
    }

    /**
     * Sizes an off-screen image one tile larger than the view on each axis, 16 by 8 pixels per
     * tile, e.g. a 240 by 320 view gives 16 columns and 41 rows, an image of 256 by 328.
     */
    private static Object[] createDiamondBackground(int[] viewRect) {
        int tileW = 16;
        int tileH = 8;
        int worldW = Integer.MAX_VALUE;
        int worldH = Integer.MAX_VALUE;
        int cols = (viewRect[2] / tileW) + 1;
        int rows = (viewRect[3] / tileH) + 1;
        int[] gridInfo = new int[]{
            tileW, tileH, worldW, worldH, cols, rows
        };
        int imgH = tileH * rows;
        int imgW = tileW * cols;
        GameCanvasBase.getInstance();
        new StringBuffer().append("createDiamondBackground buffer w:").append(imgW).append(" h:").append(imgH).toString();
        Image backImg = Image.createImage(imgW, imgH);
        Graphics backGc = backImg.getGraphics();

        // Returns the grid description, the image and its Graphics in that order, as paintWorld
        // passes them to DataUtils.drawWrappedTiles.
        return new Object[]{
            gridInfo, backImg, backGc
        };
    }
}
