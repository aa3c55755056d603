package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.AiServer;
import standin.GameHost;

/**
 * Tareas 9 a 11 en el panel (/traductor panel): «Elegir…», «Probar conexión» y los servicios con
 * sus claves y las opciones de la pestaña Traducción. Van en orden: las dos primeras usan el
 * servicio de reemplazo; la última deja claves de servicios en la nube, y después de eso nada más
 * prueba la conexión (a la nube no se llega nunca).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PanelJobTest {
    /** Widgets fijos de la pestaña Conexión. */
    private static final int URL = 7, KEY = 8, MODEL = 10;
    /** Los campos de la pestaña Traducción: textos por lote y a la vez. */
    private static final int BATCH = 13, PARALLEL = 14;

    private static AiServer ai;
    private static GameHost host;

    @BeforeAll
    static void startGame() {
        TestGame.wipe();
        ai = TestGame.ai("llama3.1:8b", "qwen2.5:14b", "llama3.3:70b", "gemma2:2b");
        TestGame.config(ai, "", "\"setupDone\": true, \"autoStart\": false");
        TestGame.lang("alpha", "en_us", "{\"item.alpha.iron_sword\": \"Iron Sword\", \"item.alpha.gold_ingot\": \"Gold Ingot\"}");
        host = TestGame.start("es_ar");
    }

    @Test
    @Order(1)
    void chooseGroupsFiltersAndSetsTheModel() {
        TestGame.panel(host, "Conexión");
        TestGame.click(host, "Elegir");
        // el servicio los da en otro orden: arriba el recomendado, después por tipo
        String list = TestGame.screenUntil(host, "«★ Recomendado»");
        assertTrue(list.contains("«Mejor calidad»") && list.contains("«Rápidos»"), list);
        assertEquals(List.of("Volver", "qwen2.5:14b", "llama3.3:70b", "llama3.1:8b", "gemma2:2b  NO RECOMENDADO"), TestGame.buttons(list));

        host.perform("type 1 llama");
        String filtered = host.perform("screen");
        assertEquals(List.of("Volver", "llama3.3:70b", "llama3.1:8b"), TestGame.buttons(filtered));
        assertFalse(filtered.contains("Recomendado"), filtered);

        TestGame.click(host, "llama3.3:70b");
        assertTrue(host.perform("screen").contains("[" + MODEL + "] campo «llama3.3:70b»"));
        assertTrue(TestGame.read("config/traductor_es/config.json").contains("\"model\": \"llama3.3:70b\""));
    }

    @Test
    @Order(2)
    void testConnectionPicksAModelOrAsksForAKey() {
        TestGame.panel(host, "Conexión");
        TestGame.retype(host, MODEL, "");
        TestGame.click(host, "Probar conexión");
        String shown = TestGame.screenUntil(host, "Otros modelos");
        assertTrue(shown.contains("«Conectado · qwen2.5:14b»"), shown);
        assertTrue(shown.contains("Conexión correcta con «qwen2.5:14b»") && shown.contains("Se eligió el modelo"), shown);
        assertTrue(shown.contains("[" + MODEL + "] campo «qwen2.5:14b»"), shown);

        // Groq sin clave: se avisa antes de mandar nada
        TestGame.click(host, "◀");
        TestGame.click(host, "Probar conexión");
        String cloud = host.perform("screen");
        assertTrue(cloud.contains("«Groq (nube)»") && cloud.contains("creala y pegala"), cloud);
        assertFalse(cloud.contains("Probando"), cloud);
    }

    @Test
    @Order(3)
    void servicesKeepTheirKeysAndOptionsAreSaved() throws Exception {
        TestGame.panel(host, "Traducción");
        TestGame.click(host, "Claves compartidas");
        TestGame.click(host, "Conexión");
        TestGame.retype(host, URL, "http://127.0.0.1:" + ai.port() + "/v1/chat/completions");
        TestGame.click(host, "◀");
        host.perform("type " + KEY + " gsk-uno");
        TestGame.click(host, "◀");
        TestGame.click(host, "◀");
        host.perform("type " + KEY + " AIza-dos");
        TestGame.click(host, "▶");
        TestGame.click(host, "▶");
        String groq = host.perform("screen");
        assertTrue(groq.contains("«Groq (nube)»") && groq.contains("[" + KEY + "] campo «•••••••»"), groq);
        // un servicio local no lleva clave ni borra la de Groq
        TestGame.click(host, "▶");
        assertTrue(host.perform("screen").contains("[" + KEY + "] campo «» vacío: «No hace falta con Ollama» no editable"));
        TestGame.click(host, "◀");
        assertTrue(host.perform("screen").contains("[" + KEY + "] campo «•••••••»"));
        String local = TestGame.read("config/traductor_es/config.json");
        assertTrue(local.contains("\"GROQ\": \"gsk-uno\"") && local.contains("\"GEMINI\": \"AIza-dos\""), local);
        assertFalse(Files.exists(Shared.DIR.resolve("claves.json")));

        TestGame.click(host, "Traducción");
        TestGame.click(host, "Automático");
        TestGame.click(host, "Mientras juego");
        TestGame.click(host, "Libros y misiones");
        TestGame.click(host, "Original con Alt");
        TestGame.retype(host, BATCH, "10");
        TestGame.retype(host, PARALLEL, "3");
        TestGame.click(host, "Claves compartidas");
        TestGame.click(host, "Guardar y volver");

        String cfg = TestGame.read("config/traductor_es/config.json");
        for (String saved : List.of("\"targetLanguage\": \"es_es\"", "\"whilePlaying\": \"si\"", "\"translateBooks\": false",
                "\"originalOnAlt\": false", "\"batchSize\": 10", "\"parallelRequests\": 3", "\"shareKeys\": true",
                "\"apiKey\": \"\"", "\"apiKeys\": {}")) {
            assertTrue(cfg.contains(saved), saved + " en\n" + cfg);
        }
        String shared = Files.readString(Shared.DIR.resolve("claves.json"));
        assertTrue(shared.contains("\"GROQ\": \"gsk-uno\"") && shared.contains("\"GEMINI\": \"AIza-dos\""), shared);
    }
}
