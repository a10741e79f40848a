// Replacement of VK's API server, which can't be had here: an HTTPS server for
// https://api.vk.com/method/<name> on 127.0.0.1:443 that answers from its own data (a JSON file
// with "user", the "audios" catalogue in popularity order, and the user's own list "my") and the
// request's parameters. Other addresses are files beside the data file (the user's photo).
// Its key store is the JVM's trust store (javax.net.ssl.trustStore), made by the build.
package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VkApiServer implements HttpHandler {
    private final File mDataDir;
    private final JSONObject mUser;
    private final List<JSONObject> mCatalogue = new ArrayList<JSONObject>();
    private final List<JSONObject> mMy = new ArrayList<JSONObject>();
    private int mNextId;
    private HttpsServer mServer;
    /** Each method call as "name {parameters}", in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public VkApiServer(File dataFile) throws IOException, JSONException {
        mDataDir = dataFile.getAbsoluteFile().getParentFile();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mUser = data.getJSONObject("user");
        read(data.getJSONArray("audios"), mCatalogue);
        read(data.getJSONArray("my"), mMy);
    }

    private void read(JSONArray array, List<JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getJSONObject(i));
            mNextId = Math.max(mNextId, array.getJSONObject(i).getInt("id") + 1);
        }
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/method/")) {
            Map<String, String> params = new TreeMap<String, String>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String method = path.substring("/method/".length());
            calls.add(method + " " + params);
            try {
                body = answer(method, params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            File file = new File(mDataDir, new File(path).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Every method is answered whatever its access_token, which only lands in calls, unlike VK,
     * which answers a method that needs authorization with an error when the token is missing or
     * invalid.
     */
    private synchronized JSONObject answer(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            // user_ids is ignored and the one stored user comes back, unlike VK, which returns
            // each user named.
            case "users.get":
                JSONObject user = new JSONObject();
                user.put("id", mUser.get("id"));
                user.put("first_name", mUser.get("first_name"));
                user.put("last_name", mUser.get("last_name"));
                for (String field : value(p, "fields", "").split(",")) {
                    if (mUser.has(field)) {
                        user.put(field, mUser.get(field));
                    }
                }
                return response(new JSONArray().put(user));
            case "audio.getPopular":
                int genre = Integer.parseInt(value(p, "genre_id", "0"));
                List<JSONObject> popular = new ArrayList<JSONObject>();
                for (JSONObject audio : mCatalogue) {
                    if (genre == 0 || audio.optInt("genre") == genre) {
                        popular.add(audio);
                    }
                }
                return response(page(popular, p));
            case "audio.getRecommendations":
                List<JSONObject> recommended = new ArrayList<JSONObject>();
                for (JSONObject audio : mCatalogue) {
                    if (!hasUrl(mMy, audio.getString("url"))) {
                        recommended.add(audio);
                    }
                }
                return items(recommended, p);
            // owner_id is ignored and the stored list my comes back, unlike VK, which lists the
            // audios of the owner named.
            case "audio.get":
                return items(mMy, p);
            case "audio.search":
                String q = value(p, "q", "").toLowerCase();
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject audio : mCatalogue) {
                    if (audio.getString("artist").toLowerCase().contains(q)
                            || audio.getString("title").toLowerCase().contains(q)) {
                        found.add(audio);
                    }
                }
                return items(found, p);
            case "audio.add":
                for (JSONObject audio : mCatalogue) {
                    if (String.valueOf(audio.getInt("owner_id")).equals(p.get("owner_id"))
                            && String.valueOf(audio.getInt("id")).equals(p.get("audio_id"))) {
                        JSONObject copy = new JSONObject(audio.toString());
                        copy.put("id", mNextId++);
                        copy.put("owner_id", mUser.getInt("id"));
                        mMy.add(0, copy);
                        return response(copy.getInt("id"));
                    }
                }
                return error(15, "Access denied: no such audio");
            default:
                return error(3, "Unknown method passed");
        }
    }

    private static boolean hasUrl(List<JSONObject> audios, String url) throws JSONException {
        for (JSONObject audio : audios) {
            if (audio.getString("url").equals(url)) {
                return true;
            }
        }
        return false;
    }

    private static String value(Map<String, String> p, String key, String otherwise) {
        return p.containsKey(key) ? p.get(key) : otherwise;
    }

    private static JSONArray page(List<JSONObject> audios, Map<String, String> p) {
        int offset = Math.min(Integer.parseInt(value(p, "offset", "0")), audios.size());
        int end = Math.min(offset + Integer.parseInt(value(p, "count", "100")), audios.size());
        return new JSONArray(audios.subList(offset, end));
    }

    private static JSONObject items(List<JSONObject> audios, Map<String, String> p) throws JSONException {
        return response(new JSONObject().put("count", audios.size()).put("items", page(audios, p)));
    }

    private static JSONObject response(Object value) throws JSONException {
        return new JSONObject().put("response", value);
    }

    /**
     * Unlike VK, whose error object also carries request_params, only the code and message are
     * sent.
     */
    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }
}
