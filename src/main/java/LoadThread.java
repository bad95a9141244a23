import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one online request (an HTTP GET of url) and hands the status code and the body to
 * owner.onResponse: code -1 and an empty body when the server cannot be reached.
 */
public final class LoadThread extends Thread
{
    public GameCanvas owner;
    public String url;

    public void run()
    {
        int code;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try
        {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            // The status is kept, and the body is read for any status.
            code = connection.getResponseCode();
            InputStream in = new ReadBuffer(connection.openInputStream());
            for (int b; (b = in.read()) != -1;)
            {
                body.write(b);
            }
            in.close();
            connection.close();
        }
        catch (Exception e)
        {
            // Any failure, while connecting or while reading, sets code -1.
            code = -1;
        }
        // Runs on this thread, not on the frame thread.
        owner.onResponse(code, body.toByteArray());
    }
}
