package com.pelnovex.traductores;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LlmClientTest {

    /**
     * These two entries are what every translate call sends as the user message.
     */
    private static final Map<String, String> TEXTS = Map.of("a", "Hello", "b", "Bye");

    /** Un servicio de mentira en 127.0.0.1: contesta lo que se le indica y guarda el último pedido. */
    private static HttpServer server;
    /**
     * These fields are volatile because the handler runs on the server's own thread, while the
     * test thread sets the reply and reads what was received.
     */
    private static volatile int status;
    private static volatile String reply;
    private static volatile String[] replyHeaders;
    private static volatile String gotPath;
    private static volatile String gotAuth;
    private static volatile String gotBody;

    private final LlmClient client = new LlmClient();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            gotPath = ex.getRequestURI().getPath();
            gotAuth = ex.getRequestHeaders().getFirst("Authorization");
            gotBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The varargs are read as name, value pairs, so an odd count would run past the end of
            // the array.
            for (int i = 0; i < replyHeaders.length; i += 2) ex.getResponseHeaders().add(replyHeaders[i], replyHeaders[i + 1]);
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count. For an empty body, a
            // length of 0 makes HttpServer use chunked encoding, which close then ends.
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Prepara la próxima respuesta y da una configuración que apunta al servicio de mentira. */
    private static Config serve(int code, String body, String... headers) {
        // The reply is shared static state, so each call to serve sets up only the next request
        // made against the server.
        status = code;
        reply = body;
        replyHeaders = headers;
        Config cfg = new Config();
        // The address has a leading space and no scheme; the first test's path check shows the
        // request still arrives.
        cfg.apiUrl = " 127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
        cfg.model = "m1";
        cfg.apiKey = "clave";
        cfg.timeoutSeconds = 10;
        return cfg;
    }

    /**
     * Builds a chat-completions answer with a single choice; a finish_reason of "length" marks a
     * reply that was cut off.
     */
    private static String chat(String finish, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("finish_reason", finish);
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject answer = new JsonObject();
        answer.add("choices", choices);
        return answer.toString();
    }

    @Test
    void translateSendsModelPromptsJsonModeAndKeyAndReadsAFencedAnswer() throws Exception {
        // The JSON arrives inside a fenced block after some prose, and translate still pulls out
        // the map.
        Config cfg = serve(200, chat("stop", "Aquí va:\n```json\n{\"a\": \"Hola\", \"b\": \"Chau\"}\n```"));
        assertEquals(Map.of("a", "Hola", "b", "Chau"), client.translate(cfg, "Traducí", TEXTS));

        assertEquals("/v1/chat/completions", gotPath);
        assertEquals("Bearer clave", gotAuth);
        JsonObject sent = JsonParser.parseString(gotBody).getAsJsonObject();
        assertEquals("m1", sent.get("model").getAsString());
        assertEquals("json_object", sent.getAsJsonObject("response_format").get("type").getAsString());
        JsonArray messages = sent.getAsJsonArray("messages");
        assertEquals("system", messages.get(0).getAsJsonObject().get("role").getAsString());
        assertEquals("Traducí", messages.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("user", messages.get(1).getAsJsonObject().get("role").getAsString());
        // Comparing parsed trees means only the JSON content counts, not key order or spacing.
        assertEquals(JsonParser.parseString("{\"a\":\"Hello\",\"b\":\"Bye\"}"),
                JsonParser.parseString(messages.get(1).getAsJsonObject().get("content").getAsString()));
    }

    @Test
    void failuresComeOutAsTheirKind() throws Exception {
        // A 404 counts as a missing model, and the text of error.message becomes the exception
        // message.
        var notFound = assertThrows(LlmClient.LlmException.class, () -> client.translate(
                serve(404, "{\"error\":{\"message\":\"model 'm1' not found\"}}"), "p", TEXTS));
        assertTrue(notFound.isModelNotFound());
        assertEquals("model 'm1' not found", notFound.getMessage());

        var auth = assertThrows(LlmClient.LlmException.class, () -> client.translate(
                serve(401, "{\"error\":\"Invalid API Key\"}"), "p", TEXTS));
        assertTrue(auth.isAuthError());
        assertFalse(auth.isTransient());

        var limit = assertThrows(LlmClient.LlmException.class, () -> client.translate(
                serve(429, "{\"error\":{\"message\":\"Rate limit reached\"}}", "Retry-After", "7"), "p", TEXTS));
        assertTrue(limit.isTransient());
        assertEquals(7, limit.retryAfterSeconds);

        // cortada o sin JSON: IOException común, no un error del servicio
        var cut = assertThrows(IOException.class, () -> client.translate(serve(200, chat("length", "{\"a\": \"Ho")), "p", TEXTS));
        assertFalse(cut instanceof LlmClient.LlmException);
        assertTrue(LlmClient.describe(cut).startsWith("Respuesta cortada"));
        var noJson = assertThrows(IOException.class, () -> client.translate(serve(200, chat("stop", "Lo siento.")), "p", TEXTS));
        assertFalse(noJson instanceof LlmClient.LlmException);

        // nadie escuchando: la ConnectException sale tal cual para que TranslationJob reintente
        Config closed = serve(200, "");
        int port;
        // The socket takes a free port and is closed at once, so connecting to that port is
        // refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        closed.apiUrl = "http://127.0.0.1:" + port + "/v1/chat/completions";
        assertThrows(ConnectException.class, () -> client.translate(closed, "p", TEXTS));
    }

    @Test
    void listModelsAsksTheModelsAddressBesideTheChat() throws Exception {
        // The models address is the chat address with "chat/completions" replaced by "models". A
        // "models/" prefix on an id is stripped. A 404 yields an empty list rather than an
        // exception.
        List<String> models = client.listModels(serve(200, "{\"data\":[{\"id\":\"a\"},{\"id\":\"models/b\"}]}"));
        assertEquals("/v1/models", gotPath);
        assertEquals(List.of("a", "b"), models);
        models.add("c"); // la lista se puede editar
        // un servicio que no lista modelos da una lista vacía, no un error
        assertTrue(client.listModels(serve(404, "")).isEmpty());
    }

    @Test
    void describeSaysWhatHappenedInOneSentence() {
        // describe picks its sentence by status: 401, 402, 404, 503 and 429 each get their own
        // wording, a refused connection gets a fixed sentence, and any other IOException returns
        // its own message.
        assertEquals("No hay ninguna IA respondiendo en esa dirección", LlmClient.describe(new ConnectException("refused")));
        assertTrue(LlmClient.describe(new LlmClient.LlmException(401, 0, "bad key")).startsWith("La clave falta o no es válida"));
        assertTrue(LlmClient.describe(new LlmClient.LlmException(402, 0, "no credits")).startsWith("No tiene saldo"));
        assertTrue(LlmClient.describe(new LlmClient.LlmException(404, 0, "gone")).startsWith("No existe ese modelo"));
        assertTrue(LlmClient.describe(new LlmClient.LlmException(503, 0, "overloaded")).startsWith("El servicio está saturado"));
        assertTrue(LlmClient.describe(new LlmClient.LlmException(429, 0, "slow down")).contains("bajar el ritmo"));
        assertEquals("otra cosa", LlmClient.describe(new IOException("otra cosa")));
    }
}
