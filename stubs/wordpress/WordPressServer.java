// Stand-in for the WordPress REST API that the app reads its library from (net/API.java), which
// can't be had here. It serves the library in library.json beside this file, in WordPress's JSON
// shape, on 127.0.0.1, and the audio files that the items' URLs point at (a generated tone of
// the item's length in seconds, as WAV). Everything is computed from the data file per query.
package wordpress;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class WordPressServer {

    private final HttpServer server;
    private final JsonArray categories;
    private final JsonArray audios;
    /** While false, every request is dropped without an answer, as by a server that is down. */
    public volatile boolean answering = true;

    public WordPressServer(String dataFile) throws IOException {
        try (FileReader reader = new FileReader(dataFile)) {
            JsonObject data = new JsonParser().parse(reader).getAsJsonObject();
            categories = data.getAsJsonArray("categories");
            audios = data.getAsJsonArray("audios");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String baseUrl() {
        return address() + "/wp-json/wp/v2/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!answering) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (path.equals("/wp-json/wp/v2/audio_category-api")) {
            List<JsonObject> found = select(categories, c -> !query.containsKey("parent")
                    || c.get("parent").getAsString().equals(query.get("parent")));
            found.sort(Comparator.comparing(c -> c.get("name").getAsString()));
            send(exchange, 200, "application/json", page(found, query, this::term));
        } else if (path.equals("/wp-json/wp/v2/audios-api")) {
            List<JsonObject> found = select(audios, a -> !query.containsKey("audio_category-api")
                    || a.get("category").getAsString().equals(query.get("audio_category-api")));
            if ("slug".equals(query.get("orderby"))) {
                found.sort(Comparator.comparing(a -> a.get("slug").getAsString()));
            }
            if (!"asc".equals(query.get("order"))) {
                Collections.reverse(found);
            }
            send(exchange, 200, "application/json", page(found, query, this::post));
        } else if (path.startsWith("/files/")) {
            String slug = path.substring("/files/".length()).replace(".wav", "");
            List<JsonObject> found = select(audios, a -> a.get("slug").getAsString().equals(slug)
                    && !a.has("missing"));
            if (found.isEmpty()) {
                send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "audio/wav", wav(found.get(0).get("seconds").getAsInt()));
            }
        } else {
            send(exchange, 404, "application/json", "{\"code\":\"rest_no_route\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<JsonObject> select(JsonArray items, Predicate<JsonObject> keep) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement item : items) {
            if (keep.test(item.getAsJsonObject())) {
                found.add(item.getAsJsonObject());
            }
        }
        return found;
    }

    /** WordPress pages from 1 with per_page items (10 by default); past the last page the list is empty. */
    private static byte[] page(List<JsonObject> items, Map<String, String> query,
                               Function<JsonObject, JsonObject> shape) {
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JsonArray out = new JsonArray();
        // WordPress itself answers a posts page past the last one with a 400 error, while here any
        // page past the end gives an empty list with 200.
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) {
            out.add(shape.apply(items.get(i)));
        }
        return new Gson().toJson(out).getBytes(StandardCharsets.UTF_8);
    }

    /** A term of the audio_category-api taxonomy, with whether it has subcategories. */
    private JsonObject term(JsonObject category) {
        JsonObject term = category.deepCopy();
        String id = category.get("id").getAsString();
        term.addProperty("count", select(audios, a -> a.get("category").getAsString().equals(id)).size());
        term.addProperty("taxonomy", "audio_category-api");
        term.addProperty("have_childs", !select(categories, c -> c.get("parent").getAsString().equals(id)).isEmpty());
        return term;
    }

    /** A post of the audios-api type, with the URL of its audio file on this server. */
    private JsonObject post(JsonObject audio) {
        JsonObject post = new JsonObject();
        post.add("id", audio.get("id"));
        post.add("slug", audio.get("slug"));
        post.addProperty("type", "audios-api");
        JsonObject title = new JsonObject();
        title.add("rendered", audio.get("title"));
        post.add("title", title);
        JsonArray terms = new JsonArray();
        terms.add(audio.get("category"));
        post.add("audio_category-api", terms);
        post.addProperty("audio_url", address() + "/files/" + audio.get("slug").getAsString() + ".wav");
        return post;
    }

    /** A 440 Hz tone, 8 kHz mono 8-bit PCM. */
    private static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return b.array();
    }

    /** Sends the body in 4 KiB pieces, 5 ms apart, as over a slow link, so a download shows its progress. */
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // WordPress also sends the X-WP-Total and X-WP-TotalPages headers with each list, which
        // this stub never sets.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length; i += 4096) {
                out.write(body, i, Math.min(4096, body.length - i));
                out.flush();
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
