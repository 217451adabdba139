/*
 * Stand-in for the game's servers and the other hosts the app names (service.example,
 * images.example, server.example, appinfo.example, stats.example, the news feeds, the survey
 * host). It is no game server: it answers each request from the data folder it is given, and the
 * app reaches it through the JVM's standard proxy setting (http.proxyHost/http.proxyPort), so no
 * URL in the code changes.
 *
 * Data folder layout: DATA/HOST/PATH is the answer to a request for http://HOST/PATH. A request
 * whose (gzip-compressed) body is a methodCall naming comunio.METHOD is answered from
 * DATA/HOST/PATH/METHOD; a JSON request with a "met" field from DATA/HOST/PATH/MET; a folder from
 * its file "index". An answer file
 * holding {"accounts":[...], "refused":{...}} is a login: the account whose dom, nic and pas match
 * the request gets its "answer", any other gets "refused".
 *
 * The licence host (https://license.example) is a licence server: it always refuses. Its https
 * request would need a tunnel (CONNECT) through this proxy, and the JDK server grants none, so the
 * request always fails.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GameServer {
    private static final Pattern METHOD = Pattern.compile("<methodName>comunio\\.([A-Za-z0-9_]+)</methodName>");

    /** one request as it came: host, path and the (unzipped) body */
    public static class Request {
        public final String host, path, body;

        Request(String host, String path, String body) {
            this.host = host;
            this.path = path;
            this.body = body;
        }
    }

    private final File data;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public GameServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** points the JVM's HTTP (and HTTPS tunnel) proxy setting at this server */
    public GameServer useAsProxy() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", Integer.toString(port()));
        }
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host.replaceFirst(":\\d+$", "");
            String path = uri.getPath().replaceFirst("^/", "");
            String body = new String(unzip(readAll(ex.getRequestBody())), "UTF-8");
            requests.add(new Request(host, path, body));
            File f = new File(new File(data, host), path);
            Matcher m = METHOD.matcher(body);
            JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : null;
            if (m.find())
                f = new File(f, m.group(1));
            else if (json != null && json.has("met"))
                f = new File(f, json.getString("met"));
            else if (f.isDirectory())
                f = new File(f, "index");
            if (!f.isFile()) {
                reply(ex, 404, ("no answer for " + host + "/" + path).getBytes("UTF-8"));
                return;
            }
            byte[] answer = Files.readAllBytes(f.toPath());
            if (json != null && answer.length > 0 && answer[0] == '{') {
                JSONObject file = new JSONObject(new String(answer, "UTF-8"));
                if (file.has("accounts"))
                    answer = login(file, json).toString().getBytes("UTF-8");
            }
            reply(ex, 200, answer);
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static JSONObject login(JSONObject file, JSONObject req) throws Exception {
        JSONArray accounts = file.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("dom").equals(req.optString("dom")) && a.getString("nic").equals(req.optString("nic"))
                    && a.getString("pas").equals(req.optString("pas")))
                return a.getJSONObject("answer");
        }
        return file.getJSONObject("refused");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] unzip(byte[] b) throws IOException {
        if (b.length > 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b)
            return readAll(new GZIPInputStream(new ByteArrayInputStream(b)));
        return b;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
