/*
 * Reads a list of sections as a resource and exposes them through getSections. On an IOException
 * it returns whatever set was built so far, or null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SectionSet
	implements ResourceReader
{

	public SectionSet()
	{
	}

	public final ResourceReader readResource(DataInputStream in, int i)
	{
		SectionSet sectionSet = null;
		try
		{
			// Each detail table has a one-byte length and gives a command's argument count.
			byte headDetails[] = new byte[in.read()];
			in.readFully(headDetails);
			byte tailDetails[] = new byte[in.read()];
			in.readFully(tailDetails);
			sectionSet = new SectionSet();
			sectionSet.sections = new SectionData[in.read()];
			for(int l = 0; l < sectionSet.sections.length; l++)
			{
				sectionSet.sections[l] = new SectionData();
				sectionSet.sections[l].read(in, headDetails, tailDetails);
			}

			SpriteManager manager = SpriteManager.getInstance();
			// A trailing list of short sprite ids is registered with SpriteManager.
			int count = in.read();
			for(int index = 0; index < count; index++)
			{
				short spriteId = DataUtils.readShort(in);
				manager.markRequested(spriteId);
			}
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		return sectionSet;
	}

	public final SectionData[] getSections()
	{
		return sections;
	}

	private SectionData sections[];
}
