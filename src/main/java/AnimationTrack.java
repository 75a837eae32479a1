/*
 * Draws a composite image from sprites placed at packed offsets from a drawing origin. read fills
 * three parallel arrays and registers each sprite id with SpriteManager. paint and getExtent then
 * decode the offsets and read the sprites from SpriteManager.resources as ImageSprites.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimationTrack {

	/**
	 * Parallel per-sprite arrays that stay null when the stream's count is zero or less.
	 */
	private short spriteIds[];
	private short xs[];
	private short ys[];

	public final void read(InputStream inputstream) throws IOException {
		SpriteManager manager = SpriteManager.getInstance();
		short count;
		if ((count = DataUtils.readShort(inputstream)) > 0) {
			spriteIds = new short[count];
			xs = new short[count];
			ys = new short[count];
		}
		for (int i = 0; i < count; i++) {
			spriteIds[i] = DataUtils.readShort(inputstream);
			xs[i] = DataUtils.readShort(inputstream);
			ys[i] = DataUtils.readShort(inputstream);
			manager.markRequested(spriteIds[i]);
		}

	}

	public final short[] getSpriteIds() {
		return spriteIds;
	}

	/**
	 * Selectors 0 and 1 give the smallest x and y offset, 2 and 3 give the bounding width and
	 * height, and any other value gives -1. Width example: a sprite at x 0 of width 10 and one at
	 * x -4 of width 6 span 10 - (-4) = 14.
	 */
	public final int getExtent(int i) {
		if (spriteIds == null || spriteIds.length == 0)
			return 0;
		SpriteManager manager = SpriteManager.getInstance();
		int extent = -1;
		switch (i) {
		default:
			break;

		case 0: // '\0'
			extent = decodeOffset(xs[0]);
			for (int j = 1; j < xs.length; j++)
				if (decodeOffset(xs[j]) < extent)
					extent = decodeOffset(xs[j]);

			break;

		case 1: // '\001'
			extent = decodeOffset(ys[0]);
			for (int j = 1; j < ys.length; j++)
				if (decodeOffset(ys[j]) < extent)
					extent = decodeOffset(ys[j]);

			break;

		case 2: // '\002'
			extent = 0;
			for (int j = 0; j < spriteIds.length; j++) {
				int offset = decodeOffset(xs[j]);
				int size = ((ImageSprite) manager.resources[spriteIds[j]])
						.getWidth();
				if (j == 0 || offset + size > extent)
					extent = offset + size;
			}

			extent = extent - getExtent(0);
			break;

		case 3: // '\003'
			extent = 0;
			for (int j = 0; j < spriteIds.length; j++) {
				int offset = decodeOffset(ys[j]);
				int size = ((ImageSprite) manager.resources[spriteIds[j]])
						.getHeight();
				if (j == 0 || offset + size > extent)
					extent = offset + size;
			}

			extent = extent - getExtent(1);
			break;
		}
		return extent;
	}

	public final void paint(Graphics g, int x, int y) {
		if (spriteIds == null || spriteIds.length == 0)
			return;
		SpriteManager manager = SpriteManager.getInstance();
		for (int k = 0; k < spriteIds.length; k++) {
			// bits 13-14 of both coordinates carry the draw flags
			byte flags = (byte) ((xs[k] & 0x6000) >>> 11 | (ys[k] & 0x6000) >>> 13);
			short offsetX = decodeOffset(xs[k]);
			short offsetY = decodeOffset(ys[k]);
			((ImageSprite) manager.resources[spriteIds[k]]).draw(g, x + offsetX,
					y + offsetY, flags);
		}

	}

	// strips the flag bits from a packed coordinate, keeping its sign
	private static short decodeOffset(short value) {
		// For example, 0x2005 gives 5, and negative 0x9FFD gets bits 13-14 set, giving 0xFFFD,
		// which is -3.
		return value >= 0 ? (short) (value & 0x1fff) : (short) (value | 0x6000);
	}
}
