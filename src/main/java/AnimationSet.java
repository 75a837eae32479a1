/*
 * Loads a list of sprite-group frames from a stream and serves them by frame number, wrapping any
 * non-negative frame index with modulo so the animation loops. readResource builds a fresh
 * instance and fills it through readFrames; the three lookup methods then all pick frames[frame %
 * length].
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 动画组,由多个精灵组按帧构成
 */
public class AnimationSet implements ResourceReader 
{
	/* 精灵组对象数组 */
	protected SpriteSet[] frames;

	/*
	 * 读入资源
	 */
	public ResourceReader readResource(DataInputStream in, int size) 
	{
		try 
		{
			/* 创建对象 */
			AnimationSet animation = new AnimationSet();

			/* 读入精灵组 */
			animation.readFrames(in);

			return animation;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * 读入精灵组
	 */
	protected final void readFrames(InputStream in) throws IOException 
	{
		/* 获取精灵组对象数组的长度 */
		int len = in.read();
		if (len>0) 
		{
			frames = new SpriteSet[len];
			for (int i = 0; i<len; i++) 
			{
				/* 创建精灵组对象 */
				SpriteSet sprites = new SpriteSet();

				/* 读入精灵组 */
				sprites.read(in);

				frames[i] = sprites;
			}
		}
	}

	/*
	 * 获取某一帧精灵组的数值
	 */
	public final int getFrameDelay(int frame) 
	{
		if (frames==null || frame<0 || frames.length==0) 
		{
			return 0;
		}
		// Example: frame 7 with 3 frames uses frames[1].
		return frames[frame%frames.length].getPartCount();
	}

	/*
	 * 获取某一帧的参数
	 */
	public final int getFrameValue(int frame, int parameterIndex, int fieldIndex) 
	{
		if (frames==null || frame<0 || frames.length==0) 
		{
			return 0;
		}
		return frames[frame%frames.length].getExtent(parameterIndex, fieldIndex);
	}

	/*
	 * 绘制精灵组
	 */
	public final void drawFrame(Graphics g, int frame, int part, int x, int y) 
	{
		if (frames==null || frame<0 || frames.length==0) 
		{
			return;
		}
		frames[frame%frames.length].paint(g, part, x, y);
	}
}
