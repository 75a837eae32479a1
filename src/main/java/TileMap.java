/*
 * An animation set whose tiles can be recolored from a stored table, where row 0 lists source
 * colors and each other row holds the replacements for one palette. readResource reads the table,
 * then reads the frames through readFrames. The recolor methods hand a row to each sprite that is
 * an ImageResource.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap extends AnimationSet {
	private int recolor[][];

	public TileMap() {
	}

	public final ResourceReader readResource(DataInputStream ds,int i)
	{
		try
		{
			TileMap map = new TileMap();
			byte rowCount = ds.readByte();
			byte colCount = ds.readByte();
			// Rows are palettes and columns are color entries, so 3 rows of 4 read 12 ints.
			map.recolor = new int[rowCount][colCount];
			for(int i1 = 0; i1 < rowCount; i1++)
			{
				for(int j1 = 0; j1 < colCount; j1++)
					map.recolor[i1][j1] = ds.readInt();

			}
	
			map.readFrames(ds);
			return map;
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		return null;
	}

	public final void recolorTile(int index1, int index2, int palette)
	{
		SpriteManager manager = SpriteManager.getInstance();
		if(frames == null || 0 >= frames.length)
			return;
		AnimationTrack spriteseq[];
		if((spriteseq = frames[0].getParts()) == null || 0 >= spriteseq.length)
			return;
		short spriteIds[];
		if((spriteIds = spriteseq[0].getSpriteIds()) == null)
			return;
		// Only the sprites of the first track in the first frame are recolored here, while
		// recolorAll walks every frame and track.
		for(int j1 = 0; j1 < spriteIds.length; j1++)
		{
			ImageSprite sprite = (ImageSprite)manager.resources[spriteIds[j1]];
			// flags 1 is set by ImageResource.readResource, which makes the cast hold.
			if(sprite.flags == 1)
			{
				ImageResource image = (ImageResource)sprite;
				// Palette 0 rebuilds the image from its unchanged bytes.
				image.recolor(palette, recolor[0], recolor[palette]);
			}
		}

	}

	public final void recolorAll(int palette)
	{
		SpriteManager manager = SpriteManager.getInstance();
		if(frames == null)
			return;
		for(int i = 0; i < frames.length; i++)
		{
			AnimationTrack tracks[];
			// A frame with no parts is skipped.
			if((tracks = frames[i].getParts()) == null)
				continue;
			for(int i1 = 0; i1 < tracks.length; i1++)
			{
				short ids[];
				// Tracks without sprite ids are skipped.
				if((ids = tracks[i1].getSpriteIds()) == null)
					continue;
				for(int j1 = 0; j1 < ids.length; j1++)
				{
					ImageSprite sprite = (ImageSprite)manager.resources[ids[j1]];
					if(sprite.flags == 1)
					{
						ImageResource image = (ImageResource)sprite;
						image.recolor(palette, recolor[0], recolor[palette]);
					}
				}

			}

		}

	}
}
