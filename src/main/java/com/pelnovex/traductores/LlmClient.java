package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Cliente del protocolo chat/completions de OpenAI, el que hablan Ollama, LM Studio, Gemini, Groq
 * y OpenRouter. Una instancia por corrida o pantalla: recuerda la última cuota leída.
 */
public final class LlmClient {

    /** Sin escapar &lt; &gt; ni &amp;: el modelo tiene que ver los textos tal como son. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Uno para todo el mod. HTTP/1.1: algunos servidores locales no entienden el paso a HTTP/2. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Lo que algunos modelos piensan en voz alta antes de contestar. */
    private static final Pattern THINK = Pattern.compile("(?s)<think>.*?</think>");

    /** Cabeceras de límites de la última respuesta de Groq. */
    private volatile HttpHeaders groqHeaders;
    private volatile String lastQuota;

    /** Error que contestó el servicio; el mensaje es su propio texto. */
    public static class LlmException extends IOException {
        /** Estado HTTP; 0 si no vino de una respuesta. */
        public final int status;
        /** Espera pedida con Retry-After, en segundos; 0 si no pidió ninguna. */
        public final long retryAfterSeconds;

        public LlmException(String message) {
            this(0, 0, message);
        }

        LlmException(int status, long retryAfterSeconds, String message) {
            super(message);
            this.status = status;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        public boolean isModelNotFound() {
            return status == 404;
        }

        public boolean isAuthError() {
            return status == 401 || status == 403;
        }

        /** Límite de pedidos o caída pasajera: otro intento más tarde puede andar. */
        public boolean isTransient() {
            return status == 429 || status == 500 || status == 502 || status == 503 || status == 504;
        }
    }

    /** La dirección tal como se va a llamar: sin espacios y con http:// si no dice el esquema. */
    public static String normalizeUrl(String url) {
        String u = url == null ? "" : url.trim();
        return u.isEmpty() || u.contains("://") ? u : "http://" + u;
    }

    /**
     * Traduce los textos (clave → texto) y devuelve lo que contestó el modelo (clave → traducción).
     * Una respuesta cortada o sin un objeto JSON usable es un IOException.
     */
    public Map<String, String> translate(Config cfg, String systemPrompt, Map<String, String> texts)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", cfg.model);
        body.addProperty("temperature", cfg.temperature);
        body.addProperty("stream", false);
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt));
        messages.add(message("user", GSON.toJson(texts)));
        body.add("messages", messages);
        if (cfg.jsonMode) {
            JsonObject format = new JsonObject();
            format.addProperty("type", "json_object");
            body.add("response_format", format);
        }

        JsonObject answer = chat(cfg, body);
        JsonElement choices = answer.get("choices");
        if (choices == null || !choices.isJsonArray() || choices.getAsJsonArray().isEmpty()
                || !choices.getAsJsonArray().get(0).isJsonObject()) {
            throw new IOException("La IA no devolvió ninguna respuesta");
        }
        JsonObject choice = choices.getAsJsonArray().get(0).getAsJsonObject();
        if ("length".equals(string(choice, "finish_reason"))) {
            throw new IOException("Respuesta cortada: el modelo llegó a su tope de texto antes de terminar");
        }
        JsonElement msg = choice.get("message");
        String content = msg != null && msg.isJsonObject() ? string(msg.getAsJsonObject(), "content") : null;
        return texts(content);
    }

    /** Los modelos que lista el servicio; vacía si no los lista. */
    public List<String> listModels(Config cfg) throws IOException, InterruptedException {
        List<String> out = new ArrayList<>();
        String url = normalizeUrl(cfg.apiUrl);
        if (!url.contains("chat/completions")) return out; // no se sabe dónde los listaría
        HttpResponse<String> r = send(cfg, url.replace("chat/completions", "models"), null,
                Math.min(cfg.timeoutSeconds, 30));
        int s = r.statusCode();
        if (s == 404 || s == 405 || s == 501) return out;
        check(r);
        JsonElement e = parse(r.body());
        JsonElement data = e != null && e.isJsonObject() ? e.getAsJsonObject().get("data") : null;
        if (data == null || !data.isJsonArray()) return out;
        for (JsonElement m : data.getAsJsonArray()) {
            String id = m.isJsonObject() ? string(m.getAsJsonObject(), "id") : null;
            if (id == null || id.isBlank()) continue;
            // Gemini los lista como "models/…", pero en el chat se nombran sin ese prefijo
            if (id.startsWith("models/")) id = id.substring("models/".length());
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    /** El pedido más chico que prueba que el modelo contesta. */
    public void ping(Config cfg) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", cfg.model);
        body.addProperty("max_tokens", 16);
        body.addProperty("stream", false);
        JsonArray messages = new JsonArray();
        messages.add(message("user", "Hola"));
        body.add("messages", messages);
        chat(cfg, body);
    }

    /** ¿Pueden contestar los modelos de pago? Solo OpenRouter puede decir que no. */
    public boolean canPay(Config cfg) {
        if (Preset.fromUrl(cfg.apiUrl) != Preset.OPENROUTER) return true;
        if (ModelStatus.noCredit(cfg.apiUrl)) return false;
        try {
            String[] account = openRouterAccount(cfg);
            // sin la respuesta de la clave no se sabe nada: no se descarta ningún modelo
            if (account[0] == null) return true;
            remember(Quota.fromOpenRouter(account[0], account[1], cfg.model.endsWith(":free")));
            JsonElement e = parse(account[0]);
            JsonElement data = e != null && e.isJsonObject() ? e.getAsJsonObject().get("data") : null;
            JsonElement keyLeft = data != null && data.isJsonObject() ? data.getAsJsonObject().get("limit_remaining") : null;
            // a esta clave se le acabó el tope que le pusieron
            if (keyLeft != null && keyLeft.isJsonPrimitive() && keyLeft.getAsJsonPrimitive().isNumber()
                    && keyLeft.getAsDouble() <= 0) return false;
            Double balance = Quota.openRouterBalance;
            if (balance != null) return balance > 0;
            return !Boolean.TRUE.equals(Quota.openRouterFreeTier);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Vuelve a leer la cuota del servicio; null si no tiene o no se pudo leer. */
    public String quota(Config cfg) {
        try {
            String q = switch (Preset.fromUrl(cfg.apiUrl)) {
                case GROQ -> groqHeaders == null ? null : Quota.fromGroqHeaders(groqHeaders);
                case OPENROUTER -> {
                    String[] account = openRouterAccount(cfg);
                    yield Quota.fromOpenRouter(account[0], account[1], cfg.model.endsWith(":free"));
                }
                default -> null;
            };
            remember(q);
            return q;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** La última cuota que se pudo leer; null si todavía ninguna. */
    public String lastQuota() {
        return lastQuota;
    }

    /** Una frase corta para el jugador. */
    public static String describe(Throwable e) {
        if (e == null) return "Error desconocido";
        if (find(e, UnknownHostException.class) != null || find(e, UnresolvedAddressException.class) != null)
            return "No hay ninguna IA respondiendo en esa dirección: no se encuentra el servidor (revisá la URL y la conexión a internet)";
        if (find(e, ConnectException.class) != null || find(e, HttpConnectTimeoutException.class) != null)
            return "No hay ninguna IA respondiendo en esa dirección";
        LlmException le = find(e, LlmException.class);
        if (le != null && le.status != 0) {
            String why;
            if (le.isAuthError()) why = "La clave falta o no es válida";
            else if (le.status == 402) why = "No tiene saldo para usar este modelo";
            else if (le.isModelNotFound()) why = "No existe ese modelo en el servicio (o la URL no es la correcta)";
            else if (le.status == 429) why = "El servicio pide bajar el ritmo (límite de pedidos)";
            else if (le.status == 413) why = "El pedido es más grande de lo que acepta el servicio";
            else if (le.isTransient()) why = "El servicio está saturado o caído por un momento";
            else why = "El servicio respondió con error " + le.status;
            String text = le.getMessage();
            return text == null || text.isBlank() ? why : why + ": " + shorten(text, 160);
        }
        if (find(e, HttpTimeoutException.class) != null) return "La IA tardó demasiado en responder";
        String msg = e.getMessage();
        return msg == null || msg.isBlank() ? e.getClass().getSimpleName() : msg;
    }

    // ---- pedidos ----

    /** Manda un pedido de chat y devuelve el objeto de la respuesta; un error del servicio es LlmException. */
    private JsonObject chat(Config cfg, JsonObject body) throws IOException, InterruptedException {
        HttpResponse<String> r = send(cfg, normalizeUrl(cfg.apiUrl), GSON.toJson(body), cfg.timeoutSeconds);
        check(r);
        JsonElement e = parse(r.body());
        if (e == null || !e.isJsonObject())
            throw new IOException("La IA contestó algo que no es JSON: " + shorten(r.body(), 160));
        JsonObject answer = e.getAsJsonObject();
        // OpenRouter puede contestar 200 con el error del proveedor adentro
        if (answer.has("error") && !answer.has("choices")) {
            JsonElement err = answer.get("error");
            JsonElement code = err.isJsonObject() ? err.getAsJsonObject().get("code") : null;
            int status = code != null && code.isJsonPrimitive() && code.getAsJsonPrimitive().isNumber()
                    ? code.getAsInt() : 0;
            throw new LlmException(status, 0, errorText(r.body(), r.statusCode()));
        }
        return answer;
    }

    /** GET si {@code post} es null; si no, POST con ese JSON. Los fallos de conexión salen tal cual. */
    private HttpResponse<String> send(Config cfg, String url, String post, int timeoutSeconds)
            throws IOException, InterruptedException {
        HttpRequest.Builder b;
        try {
            b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(Math.max(1, timeoutSeconds)));
        } catch (IllegalArgumentException e) {
            throw new IOException("La dirección de la IA no es válida: " + url);
        }
        try {
            if (cfg.apiKey != null && !cfg.apiKey.isBlank()) b.header("Authorization", "Bearer " + cfg.apiKey.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("La clave tiene caracteres que no son válidos: revisá que esté bien copiada");
        }
        if (post != null) {
            b.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(post, StandardCharsets.UTF_8));
        }
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (Preset.fromUrl(cfg.apiUrl) == Preset.GROQ) {
            // Groq manda los límites en cada respuesta: se guardan para la cuota
            String q = Quota.fromGroqHeaders(r.headers());
            if (q != null) {
                groqHeaders = r.headers();
                lastQuota = q;
            }
        }
        return r;
    }

    /** Un estado que no es 2xx se vuelve LlmException con el texto del servicio. */
    private static void check(HttpResponse<String> r) throws LlmException {
        int s = r.statusCode();
        if (s / 100 != 2) throw new LlmException(s, retryAfter(r.headers()), errorText(r.body(), s));
    }

    /** Las respuestas de la clave y del crédito de OpenRouter; null en la que no se pudo leer. */
    private String[] openRouterAccount(Config cfg) {
        String base = normalizeUrl(cfg.apiUrl).replace("chat/completions", "");
        return new String[] {quietGet(cfg, base + "key"), quietGet(cfg, base + "credits")};
    }

    private String quietGet(Config cfg, String url) {
        try {
            HttpResponse<String> r = send(cfg, url, null, 20);
            return r.statusCode() / 100 == 2 ? r.body() : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private void remember(String quota) {
        if (quota != null) lastQuota = quota;
    }

    // ---- lectura de respuestas ----

    /** El objeto JSON de la respuesta, aunque venga entre ``` o con texto alrededor. */
    private static Map<String, String> texts(String content) throws IOException {
        if (content == null || content.isBlank()) throw new IOException("La IA contestó sin texto");
        String s = THINK.matcher(content).replaceAll("");
        int a = s.indexOf('{');
        int b = s.lastIndexOf('}');
        if (a < 0 || b < a) throw new IOException("La respuesta no trae un objeto JSON: " + shorten(content, 160));
        JsonElement e = parse(s.substring(a, b + 1));
        if (e == null || !e.isJsonObject())
            throw new IOException("La respuesta no es un JSON válido: " + shorten(content, 160));
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            if (en.getValue().isJsonPrimitive()) out.put(en.getKey(), en.getValue().getAsString());
        }
        if (out.isEmpty()) throw new IOException("La respuesta no trae ningún texto traducido");
        return out;
    }

    /** El texto de error del servicio: {"error":{"message":…}}, {"error":"…"} o una lista con eso (Gemini). */
    private static String errorText(String body, int status) {
        JsonElement e = parse(body);
        if (e != null && e.isJsonArray() && !e.getAsJsonArray().isEmpty()) e = e.getAsJsonArray().get(0);
        if (e != null && e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            JsonElement err = o.get("error");
            if (err != null && err.isJsonPrimitive()) return err.getAsString();
            if (err != null && err.isJsonObject()) {
                String msg = string(err.getAsJsonObject(), "message");
                // OpenRouter deja el detalle del proveedor en metadata.raw (ahí dice qué cupo se acabó)
                JsonElement meta = err.getAsJsonObject().get("metadata");
                JsonElement raw = meta != null && meta.isJsonObject() ? meta.getAsJsonObject().get("raw") : null;
                String detail = raw == null || raw.isJsonNull() ? null
                        : shorten(raw.isJsonPrimitive() ? raw.getAsString() : raw.toString(), 500);
                if (msg == null || msg.isBlank()) msg = detail;
                else if (detail != null && !detail.isBlank() && !msg.contains(detail)) msg = msg + ": " + detail;
                if (msg != null && !msg.isBlank()) return msg;
            }
            String msg = string(o, "message");
            if (msg != null && !msg.isBlank()) return msg;
        }
        String text = body == null ? "" : body.strip();
        return text.isEmpty() ? "HTTP " + status : shorten(text, 300);
    }

    /** Retry-After en segundos o como fecha; 0 si no vino. */
    private static long retryAfter(HttpHeaders headers) {
        String v = headers.firstValue("retry-after").orElse("").trim();
        if (v.isEmpty()) return 0;
        try {
            return Math.max(0, (long) Math.ceil(Double.parseDouble(v)));
        } catch (NumberFormatException e) {
            try {
                ZonedDateTime at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME);
                return Math.max(0, Duration.between(Instant.now(), at.toInstant()).getSeconds());
            } catch (DateTimeParseException x) {
                return 0;
            }
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    /** JSON leído con tolerancia; null si no lo es. */
    private static JsonElement parse(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String shorten(String text, int max) {
        String s = text == null ? "" : text.strip().replaceAll("\\s+", " ");
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    private static <T extends Throwable> T find(Throwable e, Class<T> type) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (type.isInstance(c)) return type.cast(c);
        }
        return null;
    }
}
