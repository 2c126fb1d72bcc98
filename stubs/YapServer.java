// Stand-in for the Yapie server's push endpoint, the one thing the app calls:
// GET /api/push/poll?wait=W&after=A&nafter=N with "Authorization: Bearer TOKEN", on 127.0.0.1:PORT.
// Run: java stubs/YapServer.java PORT TOKEN, then type one JSON item a line. A "call": true item
// joins the calls stream (nafter), any other the messages stream (after).
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class YapServer {

    static final List<String> messages = new ArrayList<>();
    static final List<String> calls = new ArrayList<>();

    // A query value, or the default when the query lacks it.
    static long param(String query, String name, long dflt) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return Long.parseLong(pair.substring(name.length() + 1));
        }
        return dflt;
    }

    // The items above a cursor; -1 means from now, the stream's last number.
    static int from(long cursor, List<String> stream) {
        return (int) (cursor < 0 ? stream.size() : Math.min(cursor, stream.size()));
    }

    public static void main(String[] args) throws Exception {
        String auth = "Bearer " + args[1];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/push/poll", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = new byte[0];
            if (auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                List<String> items = new ArrayList<>();
                int after, nafter;
                synchronized (YapServer.class) {
                    after = from(param(query, "after", -1), messages);
                    nafter = from(param(query, "nafter", -1), calls);
                    long end = System.currentTimeMillis() + 1000 * param(query, "wait", 0);
                    for (long left; messages.size() == after && calls.size() == nafter
                            && (left = end - System.currentTimeMillis()) > 0; ) {
                        try { YapServer.class.wait(left); } catch (InterruptedException e) { break; }
                    }
                    items.addAll(messages.subList(after, messages.size()));
                    items.addAll(calls.subList(nafter, calls.size()));
                    after = messages.size();
                    nafter = calls.size();
                }
                body = ("{\"after\":" + after + ",\"nafter\":" + nafter + ",\"items\":["
                        + String.join(",", items) + "]}").getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
            } else {
                ex.sendResponseHeaders(401, -1);
            }
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        System.out.println("Yapie stand-in on http://127.0.0.1:" + args[0] + ", token " + args[1]
                + "; type one JSON item a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            synchronized (YapServer.class) {
                (line.matches(".*\"call\"\\s*:\\s*true.*") ? calls : messages).add(line.trim());
                YapServer.class.notifyAll();
            }
        }
    }
}
