/*
 * Stand-in for the site's API server, which can't be had here: /api/auth/ (addGCMKey, removeGCMKey),
 * /neoapi/mail/ (getMessagesByIds), /neoapi/journal/ (getRecordsWidgetsByIds) and any upload action
 * a page names (a multipart post). It answers from the data its caller puts in, looked up by the ids
 * asked for, over http on port 80 and https on 443 of 127.0.0.1, with the certificate in the
 * keystore named by the system property site.keystore, and notes the paths asked for over plain http.
 * The tests' hosts file points the site's host names at this machine.
 */
package example.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern FIELD_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    /** GCM keys added and not removed. */
    public final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** Message previews by message id. */
    public final JSONObject messages = new JSONObject();
    /** Record widgets by record id. */
    public final JSONObject widgets = new JSONObject();
    /** Uploaded files by their field name. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Paths asked for over plain http. */
    public final Set<String> cleartext = ConcurrentHashMap.newKeySet();

    private HttpServer http;
    private HttpsServer https;

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!(exchange instanceof HttpsExchange)) {
            cleartext.add(exchange.getRequestURI().getPath());
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject answer;
        try {
            if (type != null && type.startsWith("multipart/form-data")) {
                answer = upload(type.substring(type.indexOf("boundary=") + "boundary=".length()), body);
            } else {
                answer = api(exchange.getRequestURI().getPath(), form(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        int status = answer == null ? 404 : 200;
        byte[] out = (answer == null ? "{\"code\":404}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject api(String path, Map<String, String> form) throws JSONException {
        String method = path + " " + form.get("method");
        if (method.equals("/api/auth/ addGCMKey")) {
            keys.add(form.get("rid"));
        } else if (method.equals("/api/auth/ removeGCMKey")) {
            keys.remove(form.get("rid"));
        } else if (method.equals("/neoapi/mail/ getMessagesByIds")) {
            return new JSONObject().put("messages_preview", held(messages, form.get("MeSsages")));
        } else if (method.equals("/neoapi/journal/ getRecordsWidgetsByIds")) {
            return new JSONObject().put("widgets", held(widgets, form.get("RiDs")));
        } else {
            return null;
        }
        return new JSONObject().put("code", 0);
    }

    private static JSONObject held(JSONObject data, String id) throws JSONException {
        JSONObject found = new JSONObject();
        if (id != null && data.has(id)) {
            found.put(id, data.get(id));
        }
        return found;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Keeps the file part of a multipart body; answers with its field name and size. */
    private JSONObject upload(String boundary, byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("filename=")) {
                continue;
            }
            Matcher name = FIELD_NAME.matcher(part.substring(0, headersEnd));
            name.find();
            byte[] file = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            uploads.put(name.group(1), file);
            return new JSONObject().put("field", name.group(1)).put("size", file.length);
        }
        return null;
    }
}
