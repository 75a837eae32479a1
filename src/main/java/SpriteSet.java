/*
 * Holds AnimationTracks read from a stream and forwards extent queries and painting to one of
 * them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {

	private AnimationTrack parts[];

	public final void read(InputStream inputstream)
		throws IOException
	{
		int i;
		// A count of 0, or -1 at the end of the stream, leaves parts null, which the accessors
		// treat as empty.
		if((i = inputstream.read()) > 0)
		{
			parts = new AnimationTrack[i];
			for(int j = 0; j < i; j++)
			{
				AnimationTrack track = new AnimationTrack();
				track.read(inputstream);
				parts[j] = track;
			}

		}
	}

	public final AnimationTrack[] getParts()
	{
		return parts;
	}

	public final int getPartCount()
	{
		if(parts == null)
			return 0;
		else
			return parts.length;
	}

	public final int getExtent(int i, int j)
	{
		if(parts == null || parts.length == 0)
			return 0;
		else
			return parts[i].getExtent(j);
	}

	public final void paint(Graphics g, int part, int x, int y)
	{
		if(parts == null || parts.length == 0)
			return;
		// The index wraps around, so part 5 of 3 paints part 2.
		part %= parts.length;
		parts[part].paint(g, x, y);
	}
}
