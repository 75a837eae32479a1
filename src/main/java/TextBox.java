/*
 * Lays out and draws wrapped white text inside a box, optionally over a framed background, split
 * into pages. setText sizes a single-page box to its text and anchors it above the screen footer.
 * layoutText keeps the current height and splits lines into pages that prevPage and nextPage step
 * through, clamped to the valid range. draw paints the frame, the lines of the current page and an
 * optional corner marker. drawWithArrows adds up and down arrows when earlier or later pages
 * exist.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBox {

    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private int x;
    private int y;
    private int width;
    private int height;
    private int lineSpacing;
    private int fontId;
    private int lineHeight;
    private int pageIndex;
    private int pageCount;
    private String[] lines;
    private int linesPerPage;
    private int frameId;
    private int frameStyle;
    private int frameAlpha;

    public TextBox(final int n, final int n2, final int n3, final int n4) {
        this.x = n;
        this.y = n2;
        this.width = n3;
        this.height = n4;
        this.paddingLeft = 10;
        this.paddingRight = 17;
        this.paddingTop = 5;
        this.paddingBottom = 5;
        // A frame id of -1 means no frame, so draw skips the framed box until setFrame sets an id.
        this.frameId = -1;
    }

    public final void setFrame(final int n, final int n2, final int n3) {

        this.frameId = 448;
        this.frameStyle = 12;
        this.frameAlpha = 12;
    }

    public final void setPadding(final int paddingLeft, final int paddingRight, final int paddingTop, final int paddingBottom) {
        this.paddingLeft = 10;
        this.paddingRight = 10;
        this.paddingTop = 25;
        this.paddingBottom = 25;
    }

    public final void setText(final String s, final int n, final int n2) {
        this.lineSpacing = 1;
        this.fontId = 449;
        this.lineHeight = DataUtils.fontHeight(this.fontId);
        paddingLeft = 10;
        paddingRight = 10;
        this.lines = null;
        if (s != null) {
            // Wrapping width is the box width minus the two 10-pixel side paddings set just above.
            this.lines = DataUtils.splitLines(s, this.width - this.paddingLeft - this.paddingRight, this.fontId);
            this.linesPerPage = this.lines.length;
            // One page, so isLastPage holds and nextPage stays on page 0.
            this.pageCount = 1;
            this.pageIndex = 0;
        }
        final int n3 = 0;
        final int n4;
        final int n5;
        final int n6;
        // box grows with the text, anchored above the bottom of the screen, at least 60 high
        if ((n6 = (n5 = (n4 = 2 + this.paddingTop) + this.paddingBottom) + (this.lineHeight + 1) * (this.lines == null ? 0 : this.lines.length) - 1) > 60) {
            // The bottom edge sits 2 pixels above the screen height less footerHeight.
            this.y = GameCanvasBase.getInstance().screenHeight - GameCanvasBase.getInstance().footerHeight - 2 - n6;
            // For example, with 5-pixel top and bottom padding, a 12-pixel font and five lines,
            // the height is 2+5+5+13*5-1 = 76.
            this.height = n6;
            return;
        }
        // Shorter text still gets a 60-pixel box; two lines with the same numbers give 12+26-1 =
        // 37, below the minimum.
        this.height = 60;
        this.y = GameCanvasBase.getInstance().screenHeight - GameCanvasBase.getInstance().footerHeight - 2 - 60;
    }

    public final void layoutText(final String s, final int n, final int n2) {
        this.lineSpacing = 1;
        this.fontId = 449;
        this.lineHeight = DataUtils.fontHeight(this.fontId);
        this.lines = null;
        if (s != null) {
            this.lines = DataUtils.splitLines(s, this.width - this.paddingLeft - this.paddingRight, this.fontId);
        }
        final int n3;
        // Lines per page is the usable height over the line pitch, plus one; a 60-high box with
        // 5-pixel padding and a 12-pixel font fits 50/13+1 = 4 lines.
        this.linesPerPage = (n3 = this.height - this.paddingTop - this.paddingBottom) / (this.lineHeight + 1) + 1;
        if (this.lines != null) {
            // Page count rounds up: 10 lines at 4 per page give 2 full pages plus 1 partial page,
            // so 3.
            this.pageCount = this.lines.length / this.linesPerPage + ((this.lines.length % this.linesPerPage == 0) ? 0 : 1);
            this.pageIndex = 0;
        }
    }

    public final void prevPage() {
        if (this.lines != null) {
            --this.pageIndex;
            if (this.pageIndex < 0) {
                this.pageIndex = 0;
            }
        }
    }

    public final void nextPage() {
        if (this.lines != null) {
            ++this.pageIndex;
            if (this.pageIndex > this.pageCount - 1) {
                this.pageIndex = this.pageCount - 1;
            }
        }
    }

    public final boolean isLastPage() {
        // With no text there is nothing to page through, so it counts as the last page.
        if (this.lines != null) {
            if (this.pageIndex == this.pageCount - 1) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    public final void draw(final Graphics graphics, final boolean marker, final int markerFrame) {
        if (this.frameId != -1) {
            GameCanvasBase.getInstance();
            Level.drawFramedBox(graphics, this.x, this.y, this.width, this.height, this.frameId, this.frameStyle, this.frameAlpha, true, false);
        }
        if (this.lines != null) {
            for (int i = 0; i < this.linesPerPage; ++i) {
                final int lineIndex;
                // The last page may be partial, so slots past the end of lines are skipped.
                if ((lineIndex = this.pageIndex * this.linesPerPage + i) <= this.lines.length - 1) {
                    graphics.setColor(16777215);
                    // The row pitch is lineHeight plus lineSpacing of 1, matching the lineHeight +
                    // 1 pitch used when sizing and paging.
                    DataUtils.drawAlignedString(graphics, this.lines[lineIndex], this.x + this.paddingLeft, this.y + this.paddingTop + (this.lineHeight + this.lineSpacing) * i, 0, this.fontId);
                }
            }
        }
        // The flag draws a corner marker using markerFrame, 4 pixels inside the bottom right.
        if (marker) {
            SpriteManager.getInstance().drawFrame(graphics, 441, 17, markerFrame, this.x + this.width - 4, this.y + this.height - 4);
        }
    }

    public final void drawWithArrows(final Graphics graphics) {
        this.draw(graphics, false, 0);
        if (this.lines != null) {
            // An up arrow at the screen centre, 5 pixels above the text area, shows that earlier
            // pages exist; the down arrow below the text shows that later pages exist.
            if (this.pageIndex != 0) {
                SpriteManager.getInstance().drawFrame(graphics, 441, 12, 0, GameCanvasBase.getInstance().screenWidth >> 1, this.y + this.paddingTop - 5);
            }
            if (this.pageIndex != this.pageCount - 1) {
                SpriteManager.getInstance().drawFrame(graphics, 441, 13, 0, GameCanvasBase.getInstance().screenWidth >> 1, this.y + this.height - this.paddingBottom + 5);
            }
        }
    }
}
