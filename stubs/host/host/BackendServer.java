/*
 * Stand-in for the app's own backend (www.app-backend.example and www.appservice.example), which
 * can't be had here. It answers from a data file, {"publicationsList":[...],"newsList":[...]} in
 * the JSON form that Publication(JsonReader) and News(JsonReader) read, read again on every
 * request: checklistService.php, extendedPublicationsSearchService.php (title, idSerie, ISBN,
 * ISSN with the optional upcEanExtension), thumbnails and covers (a plain JPEG for a publication
 * whose image is true, 404 otherwise) and crashCollectorService.php (each report body is kept in
 * crashReports). An unreadable data file gives "status":"KO" followed by the reason. The app
 * reaches it unchanged through the JVM's HTTP proxy setting (useAsProxy), so requests carry
 * absolute URLs and are routed on their path; ACRA's client takes no proxy setting, so
 * useForCrashReports points its form URI here instead.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final Pattern IMAGE = Pattern.compile(".*/images/(thumbnails|covers)/.*?(\\d{4})/(\\d{2})/(\\d+)\\.jpg");

    /** Every request received, as "METHOD path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The body of every crash report received, in order. */
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());
    private final File dataFile;
    private final HttpServer server;

    public BackendServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's HTTP proxy setting at this server. */
    public BackendServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    /** Points ACRA's form URI at this server: ACRA's Apache HTTP client takes no JVM proxy setting. */
    public BackendServer useForCrashReports() {
        ACRA.getConfig().setFormUri("http://127.0.0.1:" + server.getAddress().getPort() + "/APPS/mangamemo/crashCollectorService.php");
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            for (int b; (b = in.read()) != -1; ) received.write(b);
        }
        byte[] body = null;
        String type = "application/json; charset=UTF-8";
        Matcher image = IMAGE.matcher(path);
        if (path.endsWith("/checklistService.php") || path.endsWith("/extendedPublicationsSearchService.php")) {
            body = answer(path.endsWith("/checklistService.php"), params(query)).getBytes(StandardCharsets.UTF_8);
        } else if (image.matches() && hasImage(image.group(4), image.group(2) + "-" + image.group(3))) {
            body = jpeg(image.group(1).equals("covers") ? new Color(0x3F51B5) : new Color(0xFF9800));
            type = "image/jpeg";
        } else if (path.endsWith("/crashCollectorService.php") && exchange.getRequestMethod().equals("POST")) {
            crashReports.add(new String(received.toByteArray(), StandardCharsets.UTF_8));
            body = new byte[0];
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private String answer(boolean checklist, Map<String, String> params) {
        JSONObject response = new JSONObject();
        try {
            JSONObject data = readData();
            JSONArray all = data.getJSONArray("publicationsList"), publications = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if (checklist || matches(p, params)) publications.put(p);
            }
            response.put("status", "OK");
            response.put("requestCountry", params.get("country"));
            response.put("publicationsList", publications);
            response.put("newsList", checklist ? data.optJSONArray("newsList") : new JSONArray());
        } catch (Exception e) {
            response = new JSONObject();
            try {
                response.put("status", "KO");
                response.put("message", "data file not readable: " + e);
            } catch (Exception ignored) {
            }
        }
        return response.toString();
    }

    private static boolean matches(JSONObject p, Map<String, String> params) {
        String title = params.get("title"), idSerie = params.get("idSerie"), isbn = params.get("ISBN"), issn = params.get("ISSN");
        if (title != null) return p.optString("title").toLowerCase().contains(title.toLowerCase());
        if (idSerie != null) return idSerie.equals(p.optString("idSerie"));
        if (isbn != null) return isbn.equals(p.optString("ISBN"));
        String extension = params.get("upcEanExtension");
        return issn != null && issn.equals(p.optString("ISSN"))
                && (extension == null || extension.equals(p.optString("ISSN_UPC_EAN_extension")));
    }

    private boolean hasImage(String id, String yearMonth) {
        try {
            JSONArray all = readData().getJSONArray("publicationsList");
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if (id.equals(p.optString("id")) && p.optBoolean("image") && p.optString("publicationDate").startsWith(yearMonth))
                    return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 60, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
