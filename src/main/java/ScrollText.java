/*
 * Wraps a string into lines that fit a box and paints them, with a beveled scrollbar when they
 * overflow. setText must run before paint: it splits the text, fixes the visible line range and
 * sizes the thumb. paint then fills the optional background, draws the visible lines and draws the
 * bar.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

	private int x;
	private int y;
	private int width;
	private int height;

	/**
	 * The thumb's length scales with the share of lines visible on one page.
	 */
	private int thumbHeight;
	private int viewHeight;
	private int scrollbarWidth;
	private int thumbTop;
	private int scrollbarX;
	private int lineOffset;
	private int scrollStep;
	private int scrollPos;

	private String text;
	private String lines[];

	/**
	 * The visible lines run from firstLine up to but not including lastLine.
	 */
	private int firstLine;
	private int lastLine;
	private int linesPerPage;

	private int lineHeight;
	private int lineGap;

	private int padLeft;
	private int padRight;

	private int textColor;
	private int font;
	private int backColor;
	private int cursorIndex;
	private int highlightIndex;

	private boolean scrollable;

	private int pageIndex;

	private ScrollText(int x, int y, int width, int height, boolean scrollable) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// A backColor of -1 means no background fill, since paint fills only when it is
		// non-negative.
		highlightIndex = -1;
		font = -1;
		cursorIndex = -1;
		text = null;
		lines = null;
		backColor = -1;
		pageIndex = 0;
		lineOffset = 0;
		textColor = 0xffffff;
		this.scrollable = scrollable;
		scrollStep = 0;
		scrollPos = 0;
		padLeft = padRight = 4;
		thumbTop = 0;
	}

	public final void setBackColor(int i, int par) {
		textColor = 0;
		backColor = i;
	}

	public static ScrollText create(int x, int y, int width, int height, boolean scrollable) {
		return new ScrollText(0, 0, width, height, false);
	}

	public final void setText(String s, int i, int j) {
		int currentFont = -1;
		font = currentFont;
		lineHeight = DataUtils.fontHeight(currentFont);
		lineGap = 2;
		if (s == null || s == "") {
			lines = null;
			return;
		}
		if (scrollable)
			scrollbarWidth = 10;
		else
			scrollbarWidth = 0;
		// The wrap width drops the padding and the scrollbar, for example 120 - 4 - 4 - 10 = 102.
		lines = DataUtils.splitLines(s, width - padLeft - padRight
				- scrollbarWidth, currentFont);
		firstLine = 0;
		// The last line needs no trailing gap, so one gap is added to height: height 58, line
		// height 12 and gap 2 give 60 / 14 = 4 lines.
		linesPerPage = (height + lineGap) / (lineHeight + lineGap);
		if (lines != null && lines.length > linesPerPage) {
			firstLine = firstLine;
			if (firstLine < 0)
				firstLine = 0;
			else if (firstLine > lines.length - linesPerPage)
				firstLine = lines.length - linesPerPage;
			lastLine = firstLine + linesPerPage;
		} else {
			lastLine = lines.length;
		}
		if (lines.length > linesPerPage)
			thumbTop = ((viewHeight - thumbHeight) * firstLine)
					/ (lines.length - linesPerPage);

		viewHeight = height;
		// Example: a view of 58, 4 lines per page and 10 lines give a thumb of 232 / 10 = 23.
		thumbHeight = (viewHeight * linesPerPage) / lines.length;
		scrollbarX = (x + width - scrollbarWidth) - padRight;
		thumbTop = 0;
	}

	public final void paint(Graphics g, int i) {
		// With align 3, align & 0x32 is 2 and align & 0xd is 1, so lines are centered both
		// vertically and horizontally.
		int align = 3;
		if (highlightIndex < 0 && backColor >= 0) {
			g.setColor(backColor);
			g.fillRect(x, y, width, height);
		}
		g.setColor(textColor);
		int lineY = y;
		if (lines != null) {
			if (linesPerPage >= lines.length) {
				switch (align & 0x32) {
				case 32:
					lineY = (y + height) - lines.length * (lineHeight + lineGap)
							- lineGap;
					break;

				case 2:
					// Three lines of height 12 with gap 2 take 40 pixels, so in a height of 58 the
					// top is y + (58 - 42 + 2) / 2 = y + 9.
					lineY = y
							+ (height - lines.length * (lineHeight + lineGap) + lineGap)
							/ 2;
					break;
				}
			}
			for (int j = firstLine; j < lastLine; j++) {
				int lineX = (x + 2);
				switch (align & 0xd) {
				case 1:
					lineX = x + width / 2
							- DataUtils.stringWidth(lines[j], font) / 2;
					break;

				case 8:
					lineX = (x + width) - DataUtils.stringWidth(lines[j], font);
					break;
				}

				// Anchor 20 equals Graphics.TOP | Graphics.LEFT.
				DataUtils.drawAlignedString(g, lines[j], lineX, lineY, 20, font);
				lineY += lineHeight + lineGap;
			}

			if (lines.length > linesPerPage && scrollable) {
				// Dark top and left edges with light right and bottom edges bevel the track, and
				// the thumb uses the reverse to look raised.
				int l = y;
				g.setColor(125, 125, 125);
				g.fillRect(scrollbarX, l, scrollbarWidth, viewHeight);
				g.setColor(0, 0, 0);
				g.drawLine(scrollbarX - 1, l - 1, scrollbarX - 1, l - 1
						+ viewHeight + 1);
				g.drawLine(scrollbarX - 1, l - 1, (scrollbarX - 1)
						+ scrollbarWidth + 1, l - 1);
				g.setColor(255, 255, 255);
				g.drawLine((scrollbarX - 1) + scrollbarWidth + 1, l - 1,
						(scrollbarX - 1) + scrollbarWidth + 1, l - 1
								+ viewHeight + 1);
				g.drawLine((scrollbarX - 1) + scrollbarWidth + 1, (l - 1)
						+ viewHeight + 1, scrollbarX, (l - 1) + viewHeight + 1);
				g.setColor(200, 200, 200);
				g.fillRect(scrollbarX + 1, l + thumbTop, scrollbarWidth - 2,
						thumbHeight);
				g.setColor(255, 255, 255);
				g.drawLine(scrollbarX + 1, l + thumbTop, scrollbarX + 1, (l + thumbTop)
						+ thumbHeight - 1);
				g.drawLine(scrollbarX + 1, l + thumbTop, (scrollbarX + 1)
						+ scrollbarWidth - 2, l + thumbTop);
				g.setColor(0, 0, 0);
				g.drawLine(scrollbarX + scrollbarWidth, l + thumbTop,
						scrollbarX + scrollbarWidth, (l + thumbTop)
								+ thumbHeight);
				g.drawLine(scrollbarX + scrollbarWidth, (l + thumbTop)
						+ thumbHeight - 1, scrollbarX + 1, (l + thumbTop)
						+ thumbHeight - 1);
			}
		}
	}
}
