/*
 * Answers each request in one synchronized pass over its query: f= parts pile up as fields, and
 * each c= part answers the command named by its first comma item from those fields, then clears
 * them. The reply holds the first message, replaced by any later failing one. Then comes the last
 * code given. Each command then adds a line with its second item and either the hash of its third
 * item or a dash, followed by a line of table cells.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online server, which is not part of this program. It keeps registered
 * nicknames and sent scores while it runs and answers the requests CodeGen sends (see CodeGen for
 * the format). Start: java OnlineServer [port] (default 8080); the address is then
 * http://localhost:port/online.
 */
public final class OnlineServer implements HttpHandler
{
    // nickname -> {secret, code}
    private final Map<String, String[]> players = new HashMap<String, String[]>();
    // nickname -> the fields of its last score request
    private final Map<String, List<String>> scores = new HashMap<String, List<String>>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Online stand-in server at http://localhost:" + port + "/online");
    }

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/online", new OnlineServer());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        List<String> fields = new ArrayList<String>();
        StringBuilder blocks = new StringBuilder();
        String message = null;
        String code = "";
        for (String part : (query == null ? "" : query).split("&"))
        {
            if (part.startsWith("f="))
            {
                fields.add(URLDecoder.decode(part.substring(2), "ISO-8859-1").replaceAll("[\t\n]", " "));
            }
            else if (part.startsWith("c="))
            {
                String[] command = part.substring(2).split(",");
                String[] result = answer(Integer.parseInt(command[0]), fields);
                boolean ok = result[2] != null;
                blocks.append(command[1]).append(' ').append(ok ? String.valueOf(command[2].hashCode()) : "-").append('\n');
                blocks.append(ok ? result[2] : "").append('\n');
                if (message == null || !ok)
                {
                    message = result[0];
                }
                code = result[1] != null ? result[1] : code;
                fields.clear();
            }
        }
        byte[] body = ((message == null ? "Empty request." : message) + "\n" + code + "\n" + blocks).getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // {message, code or null, table cells or null when the command failed}
    private String[] answer(int kind, List<String> fields)
    {
        // A group ranking request (34) sends the group (0 or 1) before the nickname
        String nick = fields.size() > (kind == 34 ? 1 : 0) ? fields.get(kind == 34 ? 1 : 0) : "";
        String[] player = players.get(nick);
        switch (kind)
        {
            case 10:
            case 14:
                if (nick.length() == 0)
                {
                    return new String[] {"No nickname is registered.", null, null};
                }
                if (player != null && !player[0].equals(fields.get(1)))
                {
                    return new String[] {"The nickname " + nick + " belongs to another player.", null, null};
                }
                if (player == null)
                {
                    player = new String[] {fields.get(1), String.valueOf(1000 + random.nextInt(9000))};
                    players.put(nick, player);
                }
                return new String[] {"Nickname " + nick + (kind == 10 ? " registered" : " is valid") + ". Your code is "
                    + player[1] + ".", player[1], ""};
            case 11:
                if (player == null)
                {
                    return new String[] {"The nickname " + nick + " is not registered here.", null, null};
                }
                if (!player[1].equals(fields.get(1)))
                {
                    return new String[] {"Wrong code.", null, null};
                }
                scores.put(nick, new ArrayList<String>(fields));
                return new String[] {"The scores of " + nick + " were sent with the code " + player[1] + ".", player[1], ""};
            case 36:
                return ranking(nick, new int[] {2, 3, 4, 5}, -1);
            case 33:
                return ranking(nick, new int[] {2, 6}, -1);
            case 32:
                return ranking(nick, new int[] {3, 6}, -1);
            case 34:
                return ranking(nick, new int[2], Integer.parseInt(fields.get(0)));
            default:
                return new String[] {"Unknown request " + kind + ".", null, null};
        }
    }

    /**
     * The table ChoiceMenu reads: own rank (-1 when not ranked), own values, the count and rows
     * (name, values) of the top ten, then the count and rows (rank, name, values) of the ten from
     * four places above the own rank. Rows are ordered by their first value, highest first. The
     * values are score fields by index, or for a group (0 or 1) the sums of its levels and scores.
     */
    private String[] ranking(String nick, final int[] columns, final int group)
    {
        final Map<String, int[]> values = new HashMap<String, int[]>();
        for (Map.Entry<String, List<String>> entry : scores.entrySet())
        {
            List<String> fields = entry.getValue();
            int[] row = new int[columns.length];
            for (int n = 0; n < columns.length && group < 0; n++)
            {
                row[n] = Integer.parseInt(fields.get(columns[n]));
            }
            for (int game = 7; group >= 0 && game + 4 < fields.size(); game += 5)
            {
                row[0] += Integer.parseInt(fields.get(game + 1 + 2 * group));
                row[1] += Integer.parseInt(fields.get(game + 2 + 2 * group));
            }
            values.put(entry.getKey(), row);
        }
        List<String> order = new ArrayList<String>(values.keySet());
        Collections.sort(order, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                int d = values.get(b)[0] - values.get(a)[0];
                return d != 0 ? d : a.compareTo(b);
            }
        });
        int own = order.indexOf(nick) + 1;
        List<String> cells = new ArrayList<String>();
        cells.add(String.valueOf(own == 0 ? -1 : own));
        for (int n = 0; n < columns.length; n++)
        {
            cells.add(own == 0 ? "0" : String.valueOf(values.get(nick)[n]));
        }
        int top = Math.min(10, order.size());
        cells.add(String.valueOf(top));
        for (int r = 0; r < top; r++)
        {
            addRow(cells, order.get(r), values.get(order.get(r)));
        }
        int first = Math.max(0, own - 5);
        int near = Math.min(10, order.size() - first);
        cells.add(String.valueOf(near));
        for (int r = first; r < first + near; r++)
        {
            cells.add(String.valueOf(r + 1));
            addRow(cells, order.get(r), values.get(order.get(r)));
        }
        return new String[] {"Rankings of " + order.size() + " players.", null, String.join("\t", cells)};
    }

    private static void addRow(List<String> cells, String name, int[] row)
    {
        cells.add(name);
        for (int value : row)
        {
            cells.add(String.valueOf(value));
        }
    }
}
