/*
 * Draws a string with a black drop shadow in the small system font, shared by all renderers,
 * taking the text colour from a table keyed by an id set beforehand.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 使用预定义和索引颜色渲染文本
 */
public final class TextRenderer
{
	/* 字体 */
	public static Font font;

	/* 颜色对:ID和真实的颜色值 */
	private int[] colorTable;
	private int colorKey;
	private int shadowOffset;

	/** 构造函数,定义字体 */
	public TextRenderer() 
	{
		// Entries come in pairs: an even slot holds a colour key and the next holds its RGB value.
		this.colorTable = new int[] 
		{
			445,
			0xFFFFFF,
			
			443,
			0xFF00,
			
			442,
			0xFFFFFF,
			
			446,
			0xFFFF00, 
			
			449,
			0xFFFFFF,
			
			450,
			0xFFFF00
		};

		this.shadowOffset = 2;		

		/* 字体 */
		if (font==null) 
		{
			font = Font.getFont(0, 0, Font.SIZE_SMALL );
		}
	}

	/*
	 * 设置当前颜色ID
	 */
	public final void setColorKey(int key) 
	{
		this.colorKey = key;
	}

	/*
	 * 绘制带阴影的文本,颜色按当前颜色ID匹配
	 */
	public final void drawText(Graphics g, int x, int y, String text) 
	{
		// Centres text in a 20-pixel line: a 14-pixel font gives (20-14+1)>>1 = 3, then the shadow
		// offset adds 2.
		y += (20-font.getHeight()+1)>>1;
		g.setFont(font);
		y += shadowOffset;
		int color = g.getColor();
		// Shadows are drawn only when the current colour isn't black; with no matching key the
		// restored colour draws the text.
		if (color != 0) 
		{
			g.setColor(0);
			drawString(g, x + 1, y + 1, text);
			drawString(g, x + 1, y, text);
			drawString(g, x, y + 1, text);
			g.setColor(color);
		}
		for (int j=0; j<colorTable.length; j+=2) 
		{
			if (colorTable[j]==colorKey) 
			{
				g.setColor(colorTable[j+1]);
				break;
			}
		}
		drawString(g, x, y, text);
	}

	/*
	 * 绘制文本
	 */
	private static void drawString(Graphics g, int x, int y, String text) 
	{
		g.drawString(text, x, y, Graphics.TOP| Graphics.LEFT);
	}
}
