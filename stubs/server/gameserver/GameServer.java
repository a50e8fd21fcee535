// Stand-in for the game server (not available here), for tests and tries on this machine: an
// HTTP server on 127.0.0.1 that keeps registered players in memory, pairs games and routes
// packages through the push service stand-in (GoogleCloudMessaging.send). start() gives the
// address to put in MyPrefsFile's "server".
package gameserver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final Map<String, String> players = new LinkedHashMap<String, String>();
    private HttpServer http;

    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String form = body.toString("UTF-8");
            String data = URLDecoder.decode(form.substring(form.indexOf("data=") + 5), "UTF-8");
            switch (exchange.getRequestURI().getPath()) {
                case "/register": reply = register(data); break;
                case "/startgame": reply = startGame(data); break;
                case "/route": reply = route(data); break;
                default: status = 404; reply = "not found";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // data=<username>|<registration id>
    private synchronized String register(String data) {
        String[] fields = data.split("\\|", -1);
        players.put(fields[0], fields[1]);
        return "0";
    }

    // data=<opponent>|<username>|<registration id>|<game id>; an empty opponent asks for a
    // random other player.
    private synchronized String startGame(String data) throws JSONException {
        String[] fields = data.split("\\|", -1);
        String opponent = fields[0];
        if (opponent.isEmpty()) {
            List<String> others = new ArrayList<String>(players.keySet());
            others.remove(fields[1]);
            if (others.isEmpty()) {
                return "{\"code\":2}";
            }
            opponent = others.get(new Random().nextInt(others.size()));
        } else if (!players.containsKey(opponent)) {
            return "{\"code\":1}";
        }
        Map<String, String> push = new HashMap<String, String>();
        push.put("type", "101");
        push.put("opp_name", fields[1]);
        push.put("opp_regid", fields[2]);
        push.put("game_id", fields[3]);
        GoogleCloudMessaging.send(players.get(opponent), push);
        return new JSONObject().put("code", 0).put("opp_name", opponent)
                .put("opp_regid", players.get(opponent)).toString();
    }

    // data=<JSON package>, pushed to its receiver_regid with its msg_type.
    private String route(String data) throws JSONException {
        JSONObject pkg = new JSONObject(data);
        Map<String, String> push = new HashMap<String, String>();
        push.put("type", String.valueOf(pkg.get("msg_type")));
        push.put("package", data);
        GoogleCloudMessaging.send(pkg.getString("receiver_regid"), push);
        return "ok";
    }
}
