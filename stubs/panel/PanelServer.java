/*
 * Stand-in for the panel server that the app's string panel_url points at, run in-process on this
 * machine by the tests and the start. billstorage hands out an upload URL whose path's
 * second-to-last dot-separated part is a new scan's hash id (with frame=, a URL for that frame);
 * that URL takes PUT and keeps the bytes. billprocesstext reads a receipt from the posted words.
 * billimagenotify, billmarkfinish and billerror record what they get. A call whose token is empty
 * or "null" is refused.
 */
package panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request under panelUrl's path is recorded in calls before api builds its JSON answer, with
 * body form fields replacing query fields of the same name. That answer always goes out with HTTP
 * 200, so a refused or unknown call shows only in its "error" field. A later start with a
 * different panelUrl still returns the first server.
 */
public class PanelServer {
    private static PanelServer running;

    /** Uploaded bytes by upload URL. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Each API call's fields, query and form, with its name under "endpoint". */
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String base;

    /** Starts the server at the port and path of panelUrl, once per process. */
    public static synchronized PanelServer start(String panelUrl) throws IOException {
        if (running == null) {
            running = new PanelServer(URI.create(panelUrl));
        }
        return running;
    }

    private PanelServer(final URI uri) throws IOException {
        base = "http://localhost:" + uri.getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String endpoint = exchange.getRequestURI().getPath().substring(uri.getPath().length()).split("/")[0];
                Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
                fields.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                fields.put("endpoint", endpoint);
                calls.add(fields);
                answer(exchange, 200, api(endpoint, fields).toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/upload/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestMethod().equals("PUT")) {
                    answer(exchange, 405, new byte[0]);
                    return;
                }
                uploads.put(base + exchange.getRequestURI(), exchange.getRequestBody().readAllBytes());
                answer(exchange, 200, new byte[0]);
            }
        });
        server.start();
    }

    private JsonObject api(String endpoint, Map<String, String> fields) {
        JsonObject answer = new JsonObject();
        String token = fields.containsKey("token") ? fields.get("token") : fields.get("api_token");
        if (token == null || token.isEmpty() || token.equals("null")) {
            answer.addProperty("error", "Brak autoryzacji.");
        } else if (endpoint.equals("billstorage")) {
            String frame = fields.get("frame");
            String hash = frame == null ? UUID.randomUUID().toString().replace("-", "") : fields.get("api_id");
            answer.addProperty("url", base + "/upload/receipt" + (frame == null ? "" : "-" + frame) + "." + hash + ".jpg");
        } else if (endpoint.equals("billprocesstext")) {
            JsonObject response = new JsonObject();
            response.addProperty("result", readReceipt(JsonParser.parseString(fields.get("text")).getAsJsonArray()).toString());
            answer.add("response", response);
        } else if (endpoint.equals("billimagenotify") || endpoint.equals("billmarkfinish") || endpoint.equals("billerror")) {
            answer.addProperty("ok", 1);
        } else {
            answer.addProperty("error", "Nieznane polecenie: " + endpoint);
        }
        return answer;
    }

    private static final Pattern NIP = Pattern.compile("NIP[:\\s]*([0-9][0-9 -]{8,14}[0-9])", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_YMD = Pattern.compile("(\\d{4})[-./](\\d{2})[-./](\\d{2})");
    private static final Pattern DATE_DMY = Pattern.compile("(\\d{2})[-./](\\d{2})[-./](\\d{4})");
    private static final Pattern NUMBER = Pattern.compile("(?:nr\\s*wydr|paragon\\s*nr|nr\\s*paragonu)[.:\\s#]*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUM = Pattern.compile("suma(?:\\s*pln)?[:\\s]*(\\d+[.,]\\d{2})", Pattern.CASE_INSENSITIVE);
    private static final Pattern CASH = Pattern.compile("(?:nr\\s*kasy|kasa)[.:\\s#]*(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PRODUCT = Pattern.compile(
            "^(.+?)\\s+\\d+(?:[.,]\\d+)?\\s*[x*]\\s*\\d+[.,]\\d{2}\\s+(\\d+[.,]\\d{2})\\s*[A-G]?$", Pattern.CASE_INSENSITIVE);

    /**
     * Groups the words into lines by their points, then finds NIP, date, receipt number, total,
     * cash register number and the product lines with their prices.
     */
    static JsonObject readReceipt(JsonArray words) {
        List<int[]> boxes = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (JsonElement element : words) {
            JsonObject word = element.getAsJsonObject();
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (JsonElement p : word.getAsJsonArray("points")) {
                minX = Math.min(minX, p.getAsJsonObject().get("x").getAsInt());
                minY = Math.min(minY, p.getAsJsonObject().get("y").getAsInt());
                maxY = Math.max(maxY, p.getAsJsonObject().get("y").getAsInt());
            }
            boxes.add(new int[]{minX, (minY + maxY) / 2, maxY - minY, texts.size()});
            texts.add(word.get("text").getAsString());
        }
        boxes.sort(Comparator.comparingInt(b -> b[1]));
        List<List<int[]>> lines = new ArrayList<>();
        for (int[] box : boxes) {
            List<int[]> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            if (line == null || Math.abs(box[1] - line.get(0)[1]) > Math.max(line.get(0)[2], box[2]) / 2) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(box);
        }
        List<String> lineTexts = new ArrayList<>();
        for (List<int[]> line : lines) {
            line.sort(Comparator.comparingInt(b -> b[0]));
            StringBuilder text = new StringBuilder();
            for (int[] box : line) {
                text.append(text.length() == 0 ? "" : " ").append(texts.get(box[3]));
            }
            lineTexts.add(text.toString());
        }

        Map<String, String> data = new HashMap<>();
        JsonArray products = new JsonArray();
        for (String line : lineTexts) {
            Matcher m = NIP.matcher(line);
            if (m.find() && !data.containsKey("nip") && m.group(1).replaceAll("\\D", "").length() == 10) {
                data.put("nip", m.group(1).replaceAll("\\D", ""));
            }
            if ((m = DATE_YMD.matcher(line)).find()) {
                data.putIfAbsent("date", m.group(1) + "-" + m.group(2) + "-" + m.group(3));
            } else if ((m = DATE_DMY.matcher(line)).find()) {
                data.putIfAbsent("date", m.group(3) + "-" + m.group(2) + "-" + m.group(1));
            }
            if ((m = NUMBER.matcher(line)).find()) {
                data.putIfAbsent("num", m.group(1));
            }
            if ((m = SUM.matcher(line)).find()) {
                data.putIfAbsent("sum", m.group(1).replace(',', '.'));
            }
            if ((m = CASH.matcher(line)).find()) {
                data.putIfAbsent("cash", m.group(1));
            }
            if ((m = PRODUCT.matcher(line)).find()) {
                JsonObject product = new JsonObject();
                product.addProperty("name", m.group(1));
                product.addProperty("price_total", m.group(2).replace(',', '.'));
                products.add(product);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", data.size() == 5 ? "OK" : "INCOMPLETE");
        JsonObject found = new JsonObject();
        for (Map.Entry<String, String> field : data.entrySet()) {
            found.addProperty(field.getKey(), field.getValue());
        }
        result.add("data", found);
        result.add("products", products);
        result.addProperty("text", String.join("\n", lineTexts));
        return result;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
