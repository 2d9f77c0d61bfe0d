// Stand-in for the SDK's server (sign-in, event report, ads, billing), which can't be had here: a
// small HTTPS server on this machine at the address of R.string.mutantbox_server, with the
// self-signed certificate of keystore.p12. Used by the tests and the start example; not shipped.
// Billing always answers unpaid unless a test's own call to markPaid says otherwise.
package sdkserver;

import com.cyvonor.mutantbox.utils.EncryptUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {
    public static final int PORT = 18443;
    private static final String DIR = "stubs/sdkserver/";
    private static final char[] PASSWORD = "stubpass".toCharArray();

    private final HttpsServer server;
    private final JsonObject ads;
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final Set<String> paidProducts = new HashSet<>();
    private String reportInterval = "60";

    /** Serves the ad list of stubs/sdkserver/ads.json. */
    public SdkServer() throws Exception {
        this(new String(Files.readAllBytes(new File(DIR + "ads.json").toPath()), StandardCharsets.UTF_8));
    }

    /** adsJson: {"msg": [ads as the SDK parses them], "off": [video names whose switch is off]}. */
    public SdkServer(String adsJson) throws Exception {
        ads = JsonParser.parseString(adsJson).getAsJsonObject();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public SdkServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Every event the report endpoint received, in order. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The report reply's "tims" from now on; null leaves it out. */
    public synchronized void setReportInterval(String tims) {
        reportInterval = tims;
    }

    /** Orders for this product are answered paid from now on. */
    public synchronized void markPaid(String productId) {
        paidProducts.add(productId);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/files/")) {
            File file = new File("src/main/res/raw", new File(path).getName());
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        JsonElement request = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/guest_login": {
                String device = string(request.getAsJsonObject(), "device_id");
                reply.addProperty("isSuc", !device.isEmpty());
                if (device.isEmpty()) {
                    reply.addProperty("msg", "no device id");
                } else {
                    reply.addProperty("openid", "guest_" + EncryptUtils.md5(device).substring(0, 16));
                }
                break;
            }
            case "/report":
                for (JsonElement event : request.getAsJsonArray()) {
                    reports.add(event.getAsJsonObject());
                }
                reply.addProperty("cent", "10007");
                if (reportInterval != null) {
                    reply.addProperty("tims", reportInterval);
                }
                break;
            case "/advertisements":
                reply.add("msg", ads.has("msg") ? ads.get("msg") : new JsonArray());
                break;
            case "/advertisement_switch": {
                JsonArray off = ads.has("off") ? ads.getAsJsonArray("off") : new JsonArray();
                reply.addProperty("msg", off.contains(request.getAsJsonObject().get("video_name")) ? "0" : "1");
                break;
            }
            case "/pay": {
                JsonObject order = request.getAsJsonObject();
                boolean paid = paidProducts.contains(string(order, "productId"));
                order.addProperty("orderId", "order" + (orders.size() + 1));
                order.addProperty("paid", paid);
                orders.add(order);
                reply.addProperty("isSuc", paid);
                reply.addProperty("msg", paid ? "paid" : "unpaid");
                reply.addProperty("orderId", string(order, "orderId"));
                reply.addProperty("productId", string(order, "productId"));
                break;
            }
            case "/pay/restore": {
                JsonArray unconsumed = new JsonArray();
                for (JsonObject order : orders) {
                    if (order.get("paid").getAsBoolean() && string(order, "roleId").equals(string(request.getAsJsonObject(), "roleId"))) {
                        unconsumed.add(order);
                    }
                }
                reply.addProperty("isSuc", true);
                reply.add("orders", unconsumed);
                break;
            }
            default:
                send(exchange, 404, new byte[0]);
                return;
        }
        send(exchange, 200, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
