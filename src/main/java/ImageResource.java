/*
 * A PNG-backed sprite that keeps its encoded bytes so they can be decoded again with a swapped
 * palette. readResource reads i bytes into a new instance, decodes them and marks the instance
 * with flags 1. recolor copies the bytes, rewrites matching PLTE entries, recomputes that chunk's
 * CRC and decodes the copy. Both methods use SpriteManager.longValues as the CRC table, which the
 * first readResource fills.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageResource extends ImageSprite
{

    public ImageResource()
    {
    }

    /**
     * Works as a factory where i is the byte length, and it returns null if reading fails.
     */
    public final ResourceReader readResource(DataInputStream datainputstream, int i)
    {
    	
        // shared CRC-32 lookup table, built once
        if(SpriteManager.getInstance().longValues == null)
        {
        	SpriteManager manager = SpriteManager.getInstance();
            manager.longValues = new long[256];
            for(int n = 0; n < 256; n++)
            {
            	long c = n;
                for(int j = 0; j < 8; j++)
                    {
                    if((c & 1L) == 1L)
                        c = 0xedb88320L ^ c >> 1;
                    else
                        c >>= 1;
                    manager.longValues[n] = c;}
            }

        }
        try
        {
            ImageResource resource = new ImageResource();
            resource.data = new byte[i];
            datainputstream.readFully(resource.data);
            resource.image = Image.createImage(resource.data, 0, i);
            resource.flags = 1;
            return resource;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
      
        return null;
    }

    public final void recolor(int target, int palette[], int replacement[])
    {
        if(target == 0)
        {
            super.image = Image.createImage(data, 0, data.length);
            return;
        }
        // Edits go to a copy, so data keeps the original colors and each call starts from them.
        byte cpy[] = new byte[data.length];
        System.arraycopy(data, 0, cpy, 0, data.length);
        int i = 0;
        int j = 0;
        byte bytes[] = cpy;
        // locate the PLTE chunk of the PNG data
        for(j = 8; j < bytes.length; j += i + 12)
        {
            // Each chunk holds a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence
            // the step of i + 12 from offset 8, past the PNG signature.
            i = DataUtils.readInt(bytes, j);
            int chunkType;
            if((chunkType = DataUtils.readInt(bytes, j + 4)) == 0x504c5445)
                break;
        }

        // j now points at the first palette byte, and i is the palette length at three bytes per
        // entry.
        j += 8;
        byte rgb[] = new byte[4];
        for(int entry = 0; entry < i / 3; entry++)
        {
            rgb[0] = 0;
            rgb[1] = bytes[j];
            rgb[2] = bytes[j + 1];
            rgb[3] = bytes[j + 2];
            // The entry is compared as a zero-padded int, and the first matching palette index
            // supplies the replacement.
            int color = DataUtils.readInt(rgb, 0);
            for(int index = 0; index < palette.length; index++)
            {
                if(palette[index] != color)
                    continue;
                DataUtils.writeInt(replacement[index], rgb, 0);
                bytes[j] = rgb[1];
                bytes[j + 1] = rgb[2];
                bytes[j + 2] = rgb[3];
                rgb[0] = 0;
                rgb[1] = bytes[j];
                rgb[2] = bytes[j + 1];
                rgb[3] = bytes[j + 2];
                break;
            }

            j += 3;
        }

        // recompute the chunk CRC over type and palette data
        i += 4;
        // i is now the palette length plus 4, for example 9 + 4 = 13, so l points at the type
        // field and the CRC is written just past the data at j.
        int l = j - i;
        long crc = 4294967295L;
        long table[] = SpriteManager.getInstance().longValues;
        for(int k = 0; k < i; k++)
            crc = table[(int)((crc ^ (long)bytes[l + k]) & 255L)] ^ crc >> 8;

        DataUtils.writeInt((int)(crc ^ 4294967295L), bytes, j);
        super.image = Image.createImage(cpy, 0, cpy.length);
    }

    private byte data[];
}
