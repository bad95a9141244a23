import java.util.Vector;

/**
 * One online request and its answer. The request is a GET of the address set as Online-Url in the
 * application descriptor; its query holds the text fields (f=) and, closing each command, the
 * command, the kind of its answer and a random challenge (c=kind,answer,challenge). The answer is
 * plain text, one item per line: a message, a code, then per command "answer challenge-hash"
 * ("answer -" when the command failed) and a line of table cells separated by tabs.
 */
public final class CodeGen
{
    private GameCanvas owner;
    private StringBuffer query = new StringBuffer();
    // The line each command's answer must have
    private Vector answers = new Vector();
    private String[] lines;

    public CodeGen(GameCanvas owner)
    {
        this.owner = owner;
    }

    public void addText(String text)
    {
        query.append("&f=");
        for (int n = 0; n < text.length(); n++)
        {
            char c = text.charAt(n);
            if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c))
            {
                query.append(c);
            }
            else
            {
                // Any other character is sent as %XX of its low byte. The 0x100 keeps the leading
                // zero, so a space becomes %20.
                query.append('%').append(Integer.toHexString(0x100 | c & 0xff).substring(1));
            }
        }
    }

    // Closes a command; returns its index for check()
    public int addRandom(int kind, int answer)
    {
        String challenge = Integer.toString(GameUtils.nextNonNegative());
        query.append("&c=").append(kind).append(',').append(answer).append(',').append(challenge);
        // This is the line check() expects for the command: the answer kind, a space and the
        // hashCode of the challenge string.
        answers.addElement(answer + " " + challenge.hashCode());
        return answers.size() - 1;
    }

    public void build()
    {
        // Cleared first, so ready() and check() report only the answer to this request.
        owner.responseOk = false;
        owner.responseData = null;
        // substring(1) drops the '&' before the first item, so at least one text or command must
        // be added first.
        owner.startLoad(owner.getAppProperty("Online-Url") + "?" + query.toString().substring(1));
    }

    public boolean ready()
    {
        return owner.responseData != null;
    }

    // True when the server answered and command index answered its challenge
    public boolean check(int index)
    {
        if (!owner.responseOk || !ready())
        {
            return false;
        }
        lines = split(new String(owner.responseData), '\n');
        // Command index has its answer line at 2 + 2*index and its cells at 3 + 2*index, so index
        // 0 needs at least four lines.
        return lines.length > 3 + 2 * index && lines[2 + 2 * index].equals(answers.elementAt(index));
    }

    public String code()
    {
        // Valid only after check() has split an answer.
        return lines[1];
    }

    public String message()
    {
        // Until an answer has been split, text 334 is the message.
        return lines != null && lines.length > 0 ? lines[0] : GameBase.getString(334);
    }

    // The table cells of command n
    public String[] getRow(int n)
    {
        return split(lines[3 + 2 * n], '\t');
    }

    private static String[] split(String text, char separator)
    {
        Vector parts = GameBase.split(text, separator);
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
