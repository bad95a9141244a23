import javax.microedition.lcdui.Graphics;

/**
 * One line of text entry. Mode 0 takes letters by multi-tap on the digit keys, mode 3 takes
 * digits.
 */
public final class InputField
{
    private StringBuffer text;
    private int maxLength;
    private int mode;
    // The key letters of the letter being tapped, and when it was last tapped
    private String tapped;
    private int tapIndex;
    private long tapTime;

    public InputField(int maxLength, int mode, String initial)
    {
        this.maxLength = maxLength;
        this.mode = mode;
        text = new StringBuffer(initial);
    }

    // Ends the tapped letter once a second has passed without a tap
    public void expireTap()
    {
        // Once a second has passed, the next press of the same key appends a letter instead of
        // changing the last one.
        if (System.currentTimeMillis() - tapTime >= 1000)
        {
            tapped = null;
        }
    }

    // letters: those of the key pressed this tick, ending in its digit (GameUtils.readText)
    public void typeKey(String letters)
    {
        if (letters.length() == 0)
        {
            return;
        }
        // In mode 0, a repeat of the same key within the tap time changes the last letter. In
        // other modes every press appends.
        if (mode == 0 && letters.equals(tapped))
        {
            // For "abc2", repeated taps give a, b, c, 2, then a again.
            tapIndex = (tapIndex + 1) % letters.length();
            text.setCharAt(text.length() - 1, letters.charAt(tapIndex));
        }
        else if (text.length() < maxLength)
        {
            // Mode 0 starts at the first letter; other modes take the last one, the key's digit.
            tapIndex = mode == 0 ? 0 : letters.length() - 1;
            text.append(letters.charAt(tapIndex));
            tapped = letters;
        }
        // Set on every press, including one ignored because the field is full.
        tapTime = System.currentTimeMillis();
    }

    public String getInput()
    {
        return text.toString();
    }

    public void deleteLast()
    {
        // The text must not be empty.
        text.setLength(text.length() - 1);
        tapped = null;
    }

    public void draw(Graphics g, int y)
    {
        // The underscore shows only while there is room. x 176 is half of 352, the width MenuItem
        // restores the clip to.
        GameCanvas.lineFont.drawText(g, text.length() < maxLength ? text + "_" : text.toString(), 176, y, Graphics.TOP | Graphics.HCENTER);
    }
}
