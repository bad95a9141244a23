import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapped text box placed by a Graphics anchor inside its rectangle. Text taller than
 * the box scrolls a line per up or down key.
 */
public final class MenuItem
{
    public BitmapFont font;
    public String[] lines;
    public int left;
    public int top;
    public int width;
    public int height;
    public int align;
    /**
     * Always top + height; setTop keeps it that way.
     */
    public int bottom;
    // Width of the box the text is placed in
    public int boxWidth;
    /**
     * Index of the first shown line.
     */
    public int scrollLine;
    // The text is clipped to the box
    public boolean clipped;

    public MenuItem(BitmapFont font, String text, int left, int top, int width, int height, int align)
    {
        this(font, text, left, top, width, height, align, false);
    }

    public MenuItem(BitmapFont font, String text, int left, int top, int width, int height, int align, boolean clipped)
    {
        setup(font, text, left, top, width, height, align, true, clipped);
    }

    public void setup(BitmapFont font, String text, int left, int top, int width, int height, int align, boolean bullets, boolean clipped)
    {
        this.font = font;
        this.left = left;
        this.width = width;
        this.height = height;
        this.align = align;
        this.clipped = clipped;
        // The constructors always pass bullets as true.
        lines = GameUtils.wrapText(font, width, text, bullets);
        boxWidth = width;
        scrollLine = 0;
        setTop(top);
    }

    public void setTop(int top)
    {
        this.top = top;
        bottom = top + height;
    }

    // Height of the whole text
    public int height()
    {
        return lines.length * font.lineHeight;
    }

    private int shownLines()
    {
        // Text that fits shows all its lines. Otherwise as many whole lines as fit are shown, at
        // least one: height 50 at lineHeight 20 shows 2.
        return height() <= height ? lines.length : Math.max(1, height / font.lineHeight);
    }

    // y of the n-th shown line
    public int getLineY(int n)
    {
        int y = top;
        if ((align & Graphics.VCENTER) != 0)
        {
            y += (height - shownLines() * font.lineHeight) >> 1;
        }
        else if ((align & Graphics.BOTTOM) != 0)
        {
            // The text ends at top, as a Graphics anchor would place it
            y -= shownLines() * font.lineHeight;
        }
        return y + n * font.lineHeight;
    }

    public void paint(Graphics g)
    {
        // x is the anchor point: the middle for HCENTER, the right edge for RIGHT, and the left
        // edge otherwise.
        int x = (align & Graphics.HCENTER) != 0 ? left + (width >> 1) : (align & Graphics.RIGHT) != 0 ? left + width : left;
        if (clipped)
        {
            g.setClip(left, top, width, height);
        }
        for (int n = 0; n < shownLines(); n++)
        {
            // Each line is anchored at its top, and only the horizontal part of align is passed
            // on.
            font.drawText(g, lines[scrollLine + n], x, getLineY(n), Graphics.TOP | (align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)));
        }
        // The clip goes back to the whole 352-wide screen, also when clipped is false.
        g.setClip(0, 0, 352, GameCanvas.screenHeight);
    }

    // Paints the text inside a margin on each side of the box
    public void paintAligned(Graphics g, int margin)
    {
        // The box shrinks by margin on each side for this one paint. Every field, bottom included,
        // is put back afterwards.
        left += margin;
        width -= margin << 1;
        height -= margin << 1;
        setTop(top + margin);
        paint(g);
        left -= margin;
        width += margin << 1;
        height += margin << 1;
        setTop(top - margin);
    }

    public void handleKey(int keys)
    {
        // Both directions can step in one call. scrollLine stays between 0 and lines.length minus
        // the shown lines.
        if ((keys & 0x401) != 0 && scrollLine > 0)
        {
            scrollLine--;
        }
        if ((keys & 0x10002) != 0 && scrollLine + shownLines() < lines.length)
        {
            scrollLine++;
        }
    }
}
