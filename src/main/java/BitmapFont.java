import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text font. There is no glyph art, so it draws with the device font named by its metrics
 * resource (face, style, size bytes) in the colour of its palette resource (an RGB int).
 */
public final class BitmapFont
{
    private Font font;
    private int color;
    public int lineHeight;

    public BitmapFont(int glyphs, int metrics)
    {
        this(glyphs, metrics, -1);
    }

    public BitmapFont(int glyphs, int metrics, int palette)
    {
        byte[] data = GameBase.loadResource(metrics);
        // Bytes 0, 1 and 2 of the metrics resource are the face, style and size for Font.getFont;
        // glyphs is not read.
        font = Font.getFont(data[0], data[1], data[2]);
        // With no palette the colour is 0 (black). Otherwise it is the first four bytes,
        // big-endian.
        color = palette == -1 ? 0 : GameBase.readInt(GameBase.loadResource(palette), 0);
        lineHeight = font.getHeight();
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        // Device text has no vertical centre anchor: it is drawn from the top, half a line up.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // With lineHeight 20, y moves up 10 so the middle of the line sits on the given y.
            y -= lineHeight >> 1;
            // VCENTER is set here, so the XOR clears it and sets TOP.
            anchor ^= Graphics.VCENTER | Graphics.TOP;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public int stringWidth(String text, int start)
    {
        return font.substringWidth(text, start, text.length() - start);
    }

    public int stringWidth(String text)
    {
        return stringWidth(text, 0);
    }

    public int charWidth(char ch)
    {
        return font.charWidth(ch);
    }
}
