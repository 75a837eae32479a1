import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SectionSet
	implements ResourceReader
{

	public SectionSet()
	{
	}

	/**
	 * Reads the head and tail detail tables, then the sections, then sprite ids to mark as
	 * requested. An IOException returns null if it happens before the set is created, or a partly
	 * filled set after.
	 */
	public final ResourceReader readResource(DataInputStream datainputstream, int i)
	{
		SectionSet sectionSet = null;
		try
		{
			byte headDetails[] = new byte[datainputstream.read()];
			datainputstream.readFully(headDetails);
			byte tailDetails[] = new byte[datainputstream.read()];
			datainputstream.readFully(tailDetails);
			sectionSet = new SectionSet();
			InputStream inputstream = datainputstream;
			sectionSet.sections = new SectionData[inputstream.read()];
			for(int l = 0; l < sectionSet.sections.length; l++)
			{
				sectionSet.sections[l] = new SectionData();
				sectionSet.sections[l].read(inputstream, headDetails, tailDetails);
			}

			SpriteManager manager = SpriteManager.getInstance();
			int k1 = datainputstream.read();
			for(int l1 = 0; l1 < k1; l1++)
			{
				short spriteId = DataUtils.readShort(datainputstream);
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
