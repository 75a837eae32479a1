/*
 * Static helpers for a MIDP game: big-endian packing of ints and shorts into byte arrays and
 * streams, a compact one-or-two-byte short decoder, text measuring and anchor-aware drawing, line
 * splitting at '/' and at a width limit, and a scrolling tile-buffer renderer. Text is drawn
 * either through Graphics.drawString or through the TextRenderer held by GameCanvasBase, and
 * stringWidth and fontHeight choose between them by the sign of index. splitLines calls
 * findLineEnd for each line, and findLineEnd measures each candidate substring with stringWidth.
 * drawWrappedTiles keeps its state in the caller's src array: it repaints only the buffer slots
 * whose map tile changed, records the new camera position there, and then copies the buffer to the
 * screen in four pieces so that it scrolls like a ring.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class DataUtils {
    private DataUtils() {
    }

    /**
     * Reads two bytes, most significant first: 0x12 then 0x34 gives 0x1234.
     */
    public static short readShort(InputStream is) throws IOException {
        int highByte = is.read();
        int lowByte = is.read();
        return (short) ((highByte << 8) + lowByte);
    }

    // Reads a value stored in one byte, or in two bytes when the first byte is negative.
    public static short readCompactShort(DataInputStream is) throws IOException {
        // The sign of the first byte picks the format, so 0..127 comes back from a single byte.
        short firstByte = (short) is.readByte();
        if (firstByte < 0) {
            short secondByte = (short) is.readByte();
            // With bit 0x40 clear, the low six bits of the first byte become the high bits of a
            // non-negative value, so this form covers 0..16383; for example 0x81 0x02 gives 258.
            if ((firstByte & 0x40) == 0) {
                firstByte = (short) ((firstByte & 0x7F) << 8 | secondByte & 0xFF);
            } else {
                // With bit 0x40 set, the sign-extended first byte is shifted up, so this form
                // covers -16384..-1; for example 0xFF 0xFE gives -2 and 0xC0 0x00 gives -16384.
                firstByte = (short) (firstByte << 8 | secondByte & 0xFF);
            }
        }
        return firstByte;
    }

    /**
     * Stores value big-endian in buffer[offset..offset+3], and readInt reverses it. The arithmetic
     * shift of the top byte leaves sign bits above bit 7, and the byte cast drops them.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset + 3] = (byte) (0xFF & value);
        buffer[offset + 2] = (byte) ((0xFF00 & value) >> 8);
        buffer[offset + 1] = (byte) ((0xFF0000 & value) >> 16);
        buffer[offset] = (byte) ((0xFF000000 & value) >> 24);
    }

    /**
     * Each byte is masked with 0xFF so that its sign extension cannot spill into higher bits; for
     * example the bytes FF 00 00 01 give -16777215.
     */
    public static int readInt(byte[] buffer, int offset) {
        return (0xFF & buffer[offset]) << 24
                | (0xFF & buffer[offset + 1]) << 16
                | (0xFF & buffer[offset + 2]) << 8
                | (0xFF & buffer[offset + 3]);
    }

    /**
     * Two-byte big-endian counterpart of writeInt, read back by readShortAt, whose short cast
     * restores negative values: the bytes 0xFF 0xFE read as -2.
     */
    public static void writeShort(short value, byte[] buffer, int offset) {
        buffer[offset + 1] = (byte) (0xFF & value);
        buffer[offset] = (byte) ((0xFF00 & value) >> 8);
    }

    public static short readShortAt(byte[] buffer, int offset) {
        return (short) ((0xFF & buffer[offset]) << 8 | (0xFF & buffer[offset + 1]));
    }

    /**
     * Moves x and y from the anchor point to the top-left corner. It then draws through
     * Graphics.drawString when index < 0, and otherwise through the shared TextRenderer after
     * setting index as its color key.
     */
    public static void drawAlignedString(Graphics graphics, String text, int x, int y, int alignment, int index) {
        // Only HCENTER (1) and RIGHT (8) move x, by half or all of the width; LEFT (4), or a mix
        // such as 5, matches no case and leaves x unchanged.
        switch (alignment & 0x0D) {
            case 1:
                x -= stringWidth(text, index) / 2;
                break;
            case 8:
                x -= stringWidth(text, index);
                break;
        }

        // VCENTER (2) raises y by half the font height and BOTTOM (32) by all of it; TOP (16)
        // leaves y as is, and BASELINE (64) is masked out.
        switch (alignment & 0x32) {
            case 2:
                y -= fontHeight(index) / 2;
                break;
            case 32:
                y -= fontHeight(index);
                break;
        }

        if (index < 0) {
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            TextRenderer renderer = GameCanvasBase.getInstance().renderer;
            renderer.setColorKey(index);
            renderer.drawText(graphics, x, y, text);
        }
    }

    /**
     * A null text returns 0 without measuring. Both branches measure with TextRenderer.font, and
     * the non-negative branch first sets index as the renderer's color key.
     */
    public static int stringWidth(String text, int index) {
        int width = 0;
        if (text == null || text == "") {
            return 0;
        }
        if (index < 0) {
            GameCanvasBase.getInstance();
            width = TextRenderer.font.stringWidth(text);
        } else {
            TextRenderer renderer = GameCanvasBase.getInstance().renderer;
            renderer.setColorKey(index);
            width = TextRenderer.font.stringWidth(text);
        }
        return width;
    }

    /**
     * For index < 0 the height is GameCanvasBase's backKey value; otherwise the color key is set
     * and a fixed 20 is returned, which drawAlignedString halves for VCENTER.
     */
    public static int fontHeight(int index) {
        int height = 0;
        if (index < 0) {
            height = GameCanvasBase.getInstance().backKey;
        } else {
            TextRenderer renderer = GameCanvasBase.getInstance().renderer;
            renderer.setColorKey(index);
            height = 20;
        }
        return height;
    }

    // Splits text into lines no wider than maxWidth; '/' forces a line break.
    public static final String[] splitLines(String text, int maxWidth, int index) {
        // Lines are gathered in a Vector and copied to an array at the end, so an empty or
        // all-space text gives an empty array.
        Vector lines = new Vector();
        int pos = 0;

        while (pos < text.length()) {
            int start = pos;
            // This skips leading spaces. A '/' directly after a space is also skipped, so it does
            // not produce an empty line; nothing left after them ends the text.
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
                if (start >= text.length()) {
                    break;
                }
                if (text.charAt(start) == '/') {
                    start++;
                }
            }
            if (start >= text.length()) {
                break;
            }

            // findLineEnd returns the exclusive end of the line: the next '/' or the longest
            // prefix narrower than maxWidth, and never less than one character unless a '/' sits
            // at start.
            pos = findLineEnd(text, start, maxWidth, index);
            lines.addElement(text.substring(start, pos));

            // The '/' that ended the line is consumed so the next pass starts after it; two
            // slashes in a row give an empty line, so "a//b" becomes "a", "" and "b".
            if (pos < text.length() && text.charAt(pos) == '/') {
                pos++;
            }
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Grows the end one character at a time, measures text.substring(start, next) with
     * stringWidth, and returns the last end whose width stayed strictly below maxWidth. It stops
     * early at the first '/' or at the end of the text, and breaks can fall inside words.
     */
    private static int findLineEnd(String text, int start, int maxWidth, int index) {
        GameCanvasBase.getInstance();
        int slash = text.indexOf('/', start);
        // The first end tried is start+1, so a single character wider than maxWidth still becomes
        // a line of its own and splitLines keeps advancing.
        int next = start + 1;
        int pos;

        // A '/' at start itself ends the line at once with nothing in it.
        if (slash != -1 && (slash < next || next == -1)) {
            pos = slash;
        } else {
            if (next != -1) {
                pos = next;
                // If each character measured 10 and maxWidth were 30, widths 10 and 20 would pass
                // and 30 would fail, so the line keeps two characters.
                for (String substr = text.substring(start, next); stringWidth(substr, index) < maxWidth; substr = text.substring(start, next)) {
                    pos = next;
                    // Once a fitting measurement reaches the slash or the text end, that end is
                    // returned.
                    if (next == slash || next == text.length()) {
                        return pos;
                    }

                    next++;
                    if (next >= text.length()) {
                        next = -1;
                    }

                    // After stepping, next is clamped to the slash or to text.length(), so the
                    // loop never moves past either.
                    if (slash != -1 && (slash < next || next == -1)) {
                        next = slash;
                    } else if (next == -1) {
                        next = text.length();
                    }
                }
                return pos;
            }
            pos = text.length();
        }
        return pos;
    }

    // Repaints the buffer tiles whose map tile changed since the last call, then copies
    // the wrapped buffer to the screen in four parts.
    public static final void drawWrappedTiles(Graphics g, int[] dst, Object[] src, PropertyBag[][][] wrappedTiles, int fillColor, int maxShiftY, int fillYOffset) {
        // src holds the state kept between calls: clipPosition = {tile width, tile height, camera
        // x and y at the last call, buffer width and height in tiles}, then the buffer image and a
        // Graphics that draws into it.
        int[] clipPosition = (int[]) src[0];
        Image copy = (Image) src[1];
        Graphics wrappedGraphics = (Graphics) src[2];
        // dst[0..3] is the screen clip rectangle, and dst[6..7] is the current camera position in
        // pixels.
        int cameraX = dst[6];
        int cameraY = dst[7];
        int tileWidth = clipPosition[0];
        int tileHeight = clipPosition[1];
        int oldCameraX = clipPosition[2];
        int oldCameraY = clipPosition[3];
        int clipWidth = clipPosition[4];
        int clipHeight = clipPosition[5];

        // Only the first layer of wrappedTiles is drawn; its two lengths act as tilesX and tilesY,
        // and their sum is the limit passed to wrapTileIndex.
        PropertyBag[][] exposedTiles = wrappedTiles[0];
        int tilesX = exposedTiles.length;
        int tilesY = exposedTiles[0].length;

        for (int row = 0; row < clipHeight; row++) {
            for (int col = 0; col < clipWidth; col++) {
                // Each slot is mapped with both the current and the previous camera; while the
                // camera stays within the same tile, both give the same index and the slot is left
                // untouched.
                int tileX = wrapTileIndex(cameraX, col, clipWidth, tilesX + tilesY, tileWidth);
                int tileY = wrapTileIndex(cameraY, row, clipHeight, tilesY + tilesX, tileHeight);
                int toTileX = wrapTileIndex(oldCameraX, col, clipWidth, tilesX + tilesY, tileWidth);
                int toTileY = wrapTileIndex(oldCameraY, row, clipHeight, tilesY + tilesX, tileHeight);

                if (tileX != toTileX || tileY != toTileY) {
                    // Two map cells per buffer tile: cell indices at 0..3, column/row offsets at 4..7.
                    int[] exposeArray = new int[8];
                    // Four regions are tested against tilesX and tilesY. In each one, a single
                    // diagonal maps to one cell, the side beyond it maps to none (-1), and the
                    // inside uses the shared two-cell formula.
                    if (tileX < tilesY && tileY < tilesY) {
                        // Example with tilesY = 4: tileX 1 and tileY 2 sum to 3, so only cell
                        // [0][2] is drawn, shifted one tile right and one down.
                        if (tileX + tileY == tilesY - 1) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = 0;
                            exposeArray[3] = tileY;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 1;
                            exposeArray[7] = 1;
                        } else if (tileX + tileY < tilesY - 1) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = -1;
                            exposeArray[3] = -1;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 0;
                            exposeArray[7] = 0;
                        } else {
                            exposeArray[0] = (tileX + tileY - tilesY) / 2;
                            // % and * bind left to right, so tileX % 2 * tileY % 2 means ((tileX %
                            // 2) * tileY) % 2. Example with tilesX = tilesY = 4 and tileX = tileY
                            // = 2: [0] = 0 and [1] = 2 - 0 - 1 - 0 = 1, and the sum 8 is even, so
                            // cells [0][1] and [0][2] are drawn at offsets (1,0) and (0,1).
                            exposeArray[1] = (tilesY + tileY - tileX + tilesY % 2) / 2 - tileX % 2 * tileY % 2 - (tileX + 1) % 2 * (tileY + 1) % 2
                                    - (tileX + tileY) % 2 * tilesY % 2;
                            if ((tileX + tileY + tilesY) % 2 == 0) {
                                exposeArray[2] = exposeArray[0];
                                exposeArray[3] = exposeArray[1] + 1;
                                exposeArray[4] = 1;
                                exposeArray[5] = 0;
                                exposeArray[6] = 0;
                                exposeArray[7] = 1;
                            } else {
                                exposeArray[2] = exposeArray[0] + 1;
                                exposeArray[3] = exposeArray[1];
                                exposeArray[4] = 0;
                                exposeArray[5] = 0;
                                exposeArray[6] = 1;
                                exposeArray[7] = 1;
                            }
                        }
                    } else if (tileX >= tilesY && tileY < tilesX) {
                        // On this edge (tileX - tileY == tilesY) only cell [tileX - tilesY][0] is
                        // drawn, at offset (0,1).
                        if (tileX - tileY == tilesY) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = tileX - tilesY;
                            exposeArray[3] = 0;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 0;
                            exposeArray[7] = 1;
                        } else if (tileX - tileY > tilesY) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = -1;
                            exposeArray[3] = -1;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 0;
                            exposeArray[7] = 0;
                        } else {
                            exposeArray[0] = (tileX + tileY - tilesY) / 2;
                            exposeArray[1] = (tilesY + tileY - tileX + tilesY % 2) / 2 - tileX % 2 * tileY % 2 - (tileX + 1) % 2 * (tileY + 1) % 2
                                    - (tileX + tileY) % 2 * tilesY % 2;
                            if ((tileX + tileY + tilesY) % 2 == 0) {
                                exposeArray[2] = exposeArray[0];
                                exposeArray[3] = exposeArray[1] + 1;
                                exposeArray[4] = 1;
                                exposeArray[5] = 0;
                                exposeArray[6] = 0;
                                exposeArray[7] = 1;
                            } else {
                                exposeArray[2] = exposeArray[0] + 1;
                                exposeArray[3] = exposeArray[1];
                                exposeArray[4] = 0;
                                exposeArray[5] = 0;
                                exposeArray[6] = 1;
                                exposeArray[7] = 1;
                            }
                        }
                    } else if (tileX < tilesX && tileY >= tilesY) {
                        // On this edge only cell [tileY - tilesY][tilesY - 1] is drawn, at offset
                        // (1,0).
                        if (tileY - tileX == tilesY) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = tileY - tilesY;
                            exposeArray[3] = tilesY - 1;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 1;
                            exposeArray[7] = 0;
                        } else if (tileY - tileX > tilesY) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = -1;
                            exposeArray[3] = -1;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 0;
                            exposeArray[7] = 0;
                        } else {
                            exposeArray[0] = (tileX + tileY - tilesY) / 2;
                            exposeArray[1] = (tilesY + tileY - tileX + tilesY % 2) / 2 - tileX % 2 * tileY % 2 - (tileX + 1) % 2 * (tileY + 1) % 2
                                    - (tileX + tileY) % 2 * tilesY % 2;
                            if ((tileX + tileY + tilesY) % 2 == 0) {
                                exposeArray[2] = exposeArray[0];
                                exposeArray[3] = exposeArray[1] + 1;
                                exposeArray[4] = 1;
                                exposeArray[5] = 0;
                                exposeArray[6] = 0;
                                exposeArray[7] = 1;
                            } else {
                                exposeArray[2] = exposeArray[0] + 1;
                                exposeArray[3] = exposeArray[1];
                                exposeArray[4] = 0;
                                exposeArray[5] = 0;
                                exposeArray[6] = 1;
                                exposeArray[7] = 1;
                            }
                        }
                    } else if (tileX >= tilesX && tileY >= tilesX) {
                        // On this edge only cell [tilesX - 1][tileY - tilesX] is drawn, with no
                        // offset.
                        if (tileX + tileY - tilesX * 2 == tilesY - 1) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = tilesX - 1;
                            exposeArray[3] = tileY - tilesX;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 0;
                            exposeArray[7] = 0;
                        } else if (tileX + tileY - tilesX * 2 > tilesY - 1) {
                            exposeArray[0] = -1;
                            exposeArray[1] = -1;
                            exposeArray[2] = -1;
                            exposeArray[3] = -1;
                            exposeArray[4] = 0;
                            exposeArray[5] = 0;
                            exposeArray[6] = 0;
                            exposeArray[7] = 0;
                        } else {
                            exposeArray[0] = (tileX + tileY - tilesY) / 2;
                            exposeArray[1] = (tilesY + tileY - tileX + tilesY % 2) / 2 - tileX % 2 * tileY % 2 - (tileX + 1) % 2 * (tileY + 1) % 2
                                    - (tileX + tileY) % 2 * tilesY % 2;
                            if ((tileX + tileY + tilesY) % 2 == 0) {
                                exposeArray[2] = exposeArray[0];
                                exposeArray[3] = exposeArray[1] + 1;
                                exposeArray[4] = 1;
                                exposeArray[5] = 0;
                                exposeArray[6] = 0;
                                exposeArray[7] = 1;
                            } else {
                                exposeArray[2] = exposeArray[0] + 1;
                                exposeArray[3] = exposeArray[1];
                                exposeArray[4] = 0;
                                exposeArray[5] = 0;
                                exposeArray[6] = 1;
                                exposeArray[7] = 1;
                            }
                        }
                    }

                    int left = col * tileWidth;
                    int top = row * tileHeight;
                    // The clip confines drawing to this slot, so cells drawn one tile right or
                    // down show only the part that overlaps it; the fill first clears what the old
                    // tile left behind.
                    wrappedGraphics.setClip(left, top, tileWidth, tileHeight);
                    wrappedGraphics.setColor(fillColor);
                    wrappedGraphics.fillRect(left, top, tileWidth, tileHeight);
                    for (int i = 0; i <= 2; i += 2) {
                        int drawX = (col + exposeArray[i + 4]) * tileWidth;
                        int drawY = (row + exposeArray[i + 5]) * tileHeight;
                        // A -1 index or a null map cell leaves that half showing only the fill
                        // color.
                        if (exposeArray[i] >= 0 && exposedTiles[exposeArray[i]][exposeArray[i + 1]] != null) {
                            SpriteManager.getInstance().drawRoot(wrappedGraphics, 0, drawX, drawY, exposedTiles[exposeArray[i]][exposeArray[i + 1]]);
                        }
                    }
                }
            }
        }

        // Storing the camera here lets the next call repaint only the slots whose tile changed
        // since this one; the first call compares against whatever the caller put in
        // clipPosition[2..3].
        clipPosition[2] = cameraX;
        clipPosition[3] = cameraY;
        // Example: tileWidth 16, clipWidth 10 and cameraX 100 give a 4-pixel shift, start slot 6,
        // maxTileX 96 and xShift 64.
        int tilesShiftX = cameraX % tileWidth;
        int tilesShiftY = cameraY % tileHeight;
        int startTileX = cameraX / tileWidth % clipWidth;
        int startTileY = cameraY / tileHeight % clipHeight;
        int maxTileX = tileWidth * startTileX;
        int maxTileY = tileHeight * startTileY;
        int xShift = tileWidth * (clipWidth - startTileX);
        int yShift = tileHeight * (clipHeight - startTileY);
        g.setClip(dst[0], dst[1], dst[2], dst[3]);
        // The buffer part from the start slot to the right and bottom edges goes to the screen's
        // top-left corner, and the next three calls place the wrapped left, top and top-left parts
        // after it. All four are raised by the sub-tile shift and lowered by fillYOffset, so in
        // the example buffer columns 96..159 land at dst[0] - 4 and columns 0..95 at dst[0] + 60.
        drawImageRegion(g, copy, dst[0] - tilesShiftX, dst[1] + fillYOffset - tilesShiftY, maxTileX, maxTileY, xShift, yShift, 0);
        drawImageRegion(g, copy, dst[0] + xShift - tilesShiftX, dst[1] + fillYOffset - tilesShiftY, 0, maxTileY, maxTileX, yShift, 0);
        drawImageRegion(g, copy, dst[0] - tilesShiftX, dst[1] + fillYOffset + yShift - tilesShiftY, maxTileX, 0, xShift, maxTileY, 0);
        drawImageRegion(g, copy, dst[0] + xShift - tilesShiftX, dst[1] + fillYOffset + yShift - tilesShiftY, 0, 0, maxTileX, maxTileY, 0);
    }

    // Returns the map tile index currently shown in the given buffer slot.
    private static int wrapTileIndex(int camera, int slot, int slotCount, int limit, int tileSize) {
        // Finds the smallest tile index at or after the camera's tile that falls into this slot,
        // then steps it back one wrap if it reaches limit. Example: camera 100, tileSize 16 and
        // slotCount 5 put tile 6 in slot 1, so slot 3 shows tile 8 and slot 0 shows tile 10, or
        // tile 5 if limit is 10.
        int index = camera / tileSize;
        int slotOfIndex = index % slotCount;
        if (slot > slotOfIndex) {
            index += slot - slotOfIndex;
        }
        if (slot < slotOfIndex) {
            index += slot + slotCount - slotOfIndex;
        }
        if (index >= limit) {
            index -= slotCount;
        }
        return index;
    }

    /**
     * Draws the region untransformed, anchored at its top-left corner.
     */
    private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int regionX, int regionY, int regionWidth, int regionHeight, int transform) {
        graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
