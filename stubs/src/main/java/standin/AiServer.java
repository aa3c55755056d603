// Stand-in for an OpenAI-compatible AI service (Ollama, LM Studio, a cloud API): a small HTTP server
// on 127.0.0.1 so the mod's translation jobs, model lists and speed test can run here without a real
// model. It "translates" English to Spanish word by word from a small table of its own, leaving the
// codes the mod protects (⟦n⟧ tokens, %s, §a/&a, {…}, $(…), <…>) exactly where they stand.
//
// Command line: java -cp <stubs classes>:<gson jar> standin.AiServer
//                   [--port N] [--models a,b,c] [--key K] [--retired m] [--delay MS]
// In-process:   AiServer s = AiServer.start(0, List.of("m"), null, null); s.port(); s.stop();
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AiServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** English word → Spanish; looked up in lower case. */
    private static final Map<String, String> WORDS = new HashMap<>();
    static {
        String[] pairs = {
            "iron", "hierro", "gold", "oro", "golden", "oro", "copper", "cobre", "diamond", "diamante",
            "stone", "piedra", "wood", "madera", "wooden", "madera", "steel", "acero", "glass", "vidrio",
            "ingot", "lingote", "sword", "espada", "block", "bloque", "pickaxe", "pico", "axe", "hacha",
            "shovel", "pala", "gear", "engranaje", "wire", "cable", "plate", "placa", "nugget", "pepita",
            "dust", "polvo", "ore", "mena", "door", "puerta", "chest", "cofre", "tank", "tanque",
            "cell", "celda", "wheel", "rueda", "press", "prensa", "tool", "herramienta", "armor", "armadura",
            "helmet", "casco", "boots", "botas", "furnace", "horno", "generator", "generador", "pipe", "tubería",
            "the", "el", "of", "de", "and", "y", "with", "con", "a", "un", "an", "un", "to", "para",
            "is", "es", "are", "son", "you", "tú", "your", "tu", "this", "este", "that", "ese", "in", "en",
            "on", "en", "for", "para", "from", "de", "not", "no", "more", "más", "any", "cualquier",
            "energy", "energía", "machine", "máquina", "power", "potencia", "item", "objeto", "items", "objetos",
            "book", "libro", "chapter", "capítulo", "quest", "misión", "quests", "misiones", "page", "página",
            "welcome", "bienvenido", "guide", "guía", "craft", "fabricar", "crafting", "fabricación",
            "table", "mesa", "use", "usar", "open", "abrir", "menu", "menú", "click", "clic", "hold", "mantén",
            "information", "información", "enough", "suficiente", "can", "puede", "be", "ser",
            "placed", "colocado", "side", "lado", "sides", "lados", "change", "cambiar", "mode", "modo",
            "requires", "requiere", "signal", "señal", "operate", "funcionar", "increases", "aumenta",
            "processing", "procesamiento", "speed", "velocidad", "automatically", "automáticamente",
            "pulls", "extrae", "adjacent", "adyacentes", "inventory", "inventario", "inventories", "inventarios",
            "configure", "configura", "which", "qué", "accept", "aceptan", "fluid", "fluido", "fluids", "fluidos",
            "stores", "almacena", "upgrade", "mejora", "module", "módulo", "filter", "filtro", "storage", "almacenamiento",
            "world", "mundo", "player", "jugador", "water", "agua", "fire", "fuego", "right", "derecho", "left", "izquierdo",
        };
        for (int i = 0; i < pairs.length; i += 2) WORDS.put(pairs[i], pairs[i + 1]);
    }
    /** A material before one of NOUNS turns round: "Iron Ingot" → "Lingote de hierro". */
    private static final Set<String> MATERIALS = Set.of("iron", "gold", "golden", "copper", "diamond",
            "stone", "wood", "wooden", "steel", "glass");
    private static final Set<String> NOUNS = Set.of("ingot", "sword", "block", "pickaxe", "axe", "shovel",
            "gear", "wire", "plate", "nugget", "dust", "ore", "door", "chest", "tank", "pipe", "tool",
            "armor", "helmet", "boots", "wheel", "furnace", "generator", "table");

    /** Group 1: a code kept as it stands; group 2: a word. */
    private static final Pattern PIECE = Pattern.compile(
            "(⟦\\d+⟧|%(?:\\d+\\$)?[-#+0,(]*\\d*(?:\\.\\d+)?[a-zA-Z%]|[§&][0-9a-fk-orA-FK-OR]"
            + "|\\{[^{}]*}|\\$\\([^)]*\\)|</?[a-zA-Z][^<>]*>)|(\\p{L}+)");
    private static final Pattern NEXT_WORD = Pattern.compile(" (\\p{L}+)");

    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> models;
    private final String key;
    private final String retired;
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger ids = new AtomicInteger();
    /** How long each translation takes to answer, as a model on a PC does. */
    private volatile long delayMs;

    private AiServer(HttpServer server, ExecutorService pool, List<String> models, String key, String retired) {
        this.server = server;
        this.pool = pool;
        this.models = models;
        this.key = key;
        this.retired = retired;
    }

    /** Starts on 127.0.0.1:port (0 = a free port). key null = no key asked; retired null = none. */
    public static AiServer start(int port, List<String> models, String key, String retired) throws IOException {
        List<String> all = new ArrayList<>(models);
        if (retired != null && !all.contains(retired)) all.add(retired);
        // The socket is bound to the loopback address only, so programs on other machines cannot
        // reach it, unlike a cloud API. Port 0 lets the system choose a free port, which port()
        // then reports.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ai-standin");
            t.setDaemon(true);
            return t;
        });
        AiServer s = new AiServer(http, pool, List.copyOf(all), key, retired);
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Requests received so far (any path). */
    public int requests() { return requests.get(); }

    /** Sets how long each translation takes to answer (0 = at once). */
    public void delay(long ms) { delayMs = ms; }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String model = "-";
        int status;
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean chat = path.endsWith("/chat/completions");
            JsonObject req = null;
            if (chat) {
                try {
                    req = JsonParser.parseString(body).getAsJsonObject();
                } catch (RuntimeException e) {
                    // stays null: answered 400 below
                }
                JsonElement m = req == null ? null : req.get("model");
                if (m != null && m.isJsonPrimitive() && !m.getAsString().isBlank()) model = m.getAsString();
            }
            // Only the ending of the path is checked, so "/v1/models", "/api/models" or any other
            // prefix all reach the same handler. A real service routes by its full path and gives
            // 404 for a prefix it does not serve.
            if (!chat && !path.endsWith("/models")) {
                status = 404; reply = error("404 page not found");
            } else if (!method.equals(chat ? "POST" : "GET")) {
                status = 405; reply = error("method " + method + " not allowed");
            } else if (key != null && !("Bearer " + key).equals(
                    String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).trim())) {
                status = 401; reply = error("Invalid API key");
            } else if (!chat) {
                JsonArray data = new JsonArray();
                for (String m : models) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", m);
                    o.addProperty("object", "model");
                    o.addProperty("owned_by", "standin");
                    data.add(o);
                }
                JsonObject list = new JsonObject();
                list.addProperty("object", "list");
                list.add("data", data);
                status = 200; reply = GSON.toJson(list);
            } else if (req == null) {
                status = 400; reply = error("invalid JSON in request body");
            } else if (!(req.get("messages") instanceof JsonArray)) {
                status = 400; reply = error("messages is required");
            } else if (model.equals("-")) {
                status = 400; reply = error("model is required");
            } else if (model.equals(retired)) {
                String other = models.stream().filter(x -> !x.equals(retired)).findFirst().orElse(null);
                status = 404;
                reply = error("The model `" + model + "` has been decommissioned and is no longer supported."
                        + (other != null ? " Please use `" + other + "` instead." : ""));
            } else if (!models.contains(model)) {
                status = 404; reply = error("model '" + model + "' not found");
            } else {
                // The wait is a fixed delayMs for every translation, however long the text is. A
                // real model's answer time grows with the length of the prompt and of the reply.
                if (delayMs > 0) Thread.sleep(delayMs);
                status = 200; reply = complete(req, model);
            }
        } catch (RuntimeException | InterruptedException e) {
            status = 500; reply = error("internal error: " + e);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.println("[AiServer] " + method + " " + path + " model=" + model + " → " + status);
    }

    /** The chat completion: the user message's JSON object with each value translated. */
    private String complete(JsonObject req, String model) {
        String user = "";
        int promptChars = 0;
        for (JsonElement e : req.getAsJsonArray("messages")) {
            JsonElement c = e.isJsonObject() ? e.getAsJsonObject().get("content") : null;
            if (c == null || !c.isJsonPrimitive()) continue;
            promptChars += c.getAsString().length();
            JsonElement role = e.getAsJsonObject().get("role");
            if (role != null && "user".equals(role.getAsString())) user = c.getAsString();
        }
        // The reply is built from the fixed word table, not from a model. The same input always
        // gives the same output, words not in the table come back unchanged, and the prompt text
        // outside the user message has no effect on the answer.
        JsonObject texts = parseObject(user);
        String content;
        if (texts == null) {
            content = translate(user);  // no JSON object: plain text back, as a model would
        } else {
            JsonObject answer = new JsonObject();
            for (Map.Entry<String, JsonElement> en : texts.entrySet()) {
                JsonElement v = en.getValue();
                boolean text = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
                if (text) answer.addProperty(en.getKey(), translate(v.getAsString()));
                else answer.add(en.getKey(), v);
            }
            content = GSON.toJson(answer);
            // Without JSON mode a chat model tends to wrap its answer in a Markdown fence.
            JsonElement fmt = req.get("response_format");
            boolean jsonMode = fmt != null && fmt.isJsonObject() && fmt.getAsJsonObject().get("type") != null
                    && "json_object".equals(fmt.getAsJsonObject().get("type").getAsString());
            if (!jsonMode) content = "```json\n" + content + "\n```";
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // Token counts are estimated as a quarter of the character count, at least 1 each: 40
        // prompt characters give 10 prompt tokens. A real OpenAI-compatible service counts tokens
        // with the model's own tokenizer, so these numbers only roughly match real usage.
        int promptTokens = Math.max(1, promptChars / 4), completionTokens = Math.max(1, content.length() / 4);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", completionTokens);
        usage.addProperty("total_tokens", promptTokens + completionTokens);
        JsonObject out = new JsonObject();
        out.addProperty("id", "chatcmpl-" + ids.incrementAndGet());
        out.addProperty("object", "chat.completion");
        out.addProperty("created", System.currentTimeMillis() / 1000);
        out.addProperty("model", model);
        out.add("choices", choices);
        out.add("usage", usage);
        return GSON.toJson(out);
    }

    /** The JSON object in the text (whole, or from its first '{' to its last '}'); null if none. */
    private static JsonObject parseObject(String text) {
        int a = text.indexOf('{'), b = text.lastIndexOf('}');
        for (String s : new String[] {text, a >= 0 && b > a ? text.substring(a, b + 1) : ""}) {
            try {
                JsonElement e = JsonParser.parseString(s);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // try the next form
            }
        }
        return null;
    }

    /** Word by word from the table; codes and unknown words stay as they are. */
    static String translate(String text) {
        StringBuilder out = new StringBuilder();
        Matcher m = PIECE.matcher(text);
        int pos = 0;
        while (pos < text.length() && m.find(pos)) {
            out.append(text, pos, m.start());
            pos = m.end();
            if (m.group(1) != null) { out.append(m.group(1)); continue; }
            String word = m.group(2), low = word.toLowerCase(Locale.ROOT);
            Matcher next = NEXT_WORD.matcher(text).region(pos, text.length());
            if (MATERIALS.contains(low) && next.lookingAt() && NOUNS.contains(next.group(1).toLowerCase(Locale.ROOT))) {
                String noun = WORDS.get(next.group(1).toLowerCase(Locale.ROOT));
                String material = isUpper(word) ? WORDS.get(low).toUpperCase(Locale.ROOT) : WORDS.get(low);
                out.append(keepCase(word, noun)).append(isUpper(word) ? " DE " : " de ").append(material);
                pos = next.end();
                continue;
            }
            String es = WORDS.get(low);
            out.append(es == null ? word : keepCase(word, es));
        }
        return out.append(text.substring(Math.min(pos, text.length()))).toString();
    }

    private static boolean isUpper(String w) {
        return w.length() > 1 && w.equals(w.toUpperCase(Locale.ROOT));
    }

    private static String keepCase(String src, String es) {
        if (isUpper(src)) return es.toUpperCase(Locale.ROOT);
        if (Character.isUpperCase(src.charAt(0))) return Character.toUpperCase(es.charAt(0)) + es.substring(1);
        return es;
    }

    private static String error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return GSON.toJson(o);
    }

    public static void main(String[] args) throws IOException {
        int port = 11434;
        List<String> models = List.of("translategemma:12b", "llama3.1:8b");
        String key = null, retired = null;
        long delay = 0;
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) usage();
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--models" -> models = Arrays.stream(v.split(",")).map(String::trim).filter(m -> !m.isEmpty()).toList();
                case "--key" -> key = v;
                case "--retired" -> retired = v;
                case "--delay" -> delay = Long.parseLong(v);
                default -> usage();
            }
        }
        AiServer s = start(port, models, key, retired);
        s.delay(delay);
        System.out.println("[AiServer] listening on http://127.0.0.1:" + s.port() + "/v1/chat/completions"
                + " models=" + s.models + (key != null ? " (key required)" : "") + (retired != null ? " retired=" + retired : ""));
    }

    private static void usage() {
        System.err.println("Usage: standin.AiServer [--port N] [--models a,b,c] [--key K] [--retired m] [--delay MS]");
        System.exit(2);
    }
}
