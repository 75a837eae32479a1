/*
 * Holds one image decoded from resource bytes and draws it anchored at its top-left corner,
 * optionally rotated or mirrored through a transform.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 一个单一图像构成的精灵
 */
public class ImageSprite implements Loadable 
{
	/* 图片 */
	protected Image image;

	/* 标志 */
	public byte flags;

	/* 静态标志 */
	public static boolean loaded;

	/*
	 * 绘制图片
	 */
	public final void draw(Graphics g, int x, int y, int transform) 
	{
		// A positive transform goes through drawRegion over the full image; zero or negative draws
		// the image unchanged.
		if (transform>0) 
		{
			g.drawRegion(image, 0, 0, getWidth(), getHeight(), transform, x, y, Graphics.TOP| Graphics.LEFT);
		}
		else 
		{
			g.drawImage(image, x, y, Graphics.TOP| Graphics.LEFT);
		}
	}

	/*
	 * 获取图片高度
	 */
	public final int getHeight() 
	{
		return image.getHeight();
	}

	/*
	 * 获取图片宽度
	 */
	public final int getWidth() 
	{
		return image.getWidth();
	}

	/*
	 * 读入图片
	 */
	public ResourceReader readResource(DataInputStream in, int size) 
	{
		ImageSprite sprite = new ImageSprite();

		try 
		{
			// size must be the exact byte length of the image; readFully throws if the stream ends
			// first, and any IOException makes this return null.
			byte[] imageData = new byte[size];

			/* 从输入流读满图片数据 */
			in.readFully(imageData);

			/* 创建图片 */
			sprite.image = Image.createImage(imageData, 0, size);
			sprite.flags = 0;
			return sprite;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
}
