package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 1, con el asistente ya resuelto: en inglés el menú principal no traduce nada; al pasar el
 * juego a un español y volver al menú, la traducción arranca sola.
 */
class TitleScreenJobTest {

    @Test
    void startsByItselfOnlyWithASpanishLanguage() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true");
        TestGame.lang("foo", "en_us", "{\"item.foo.sword\": \"Iron Sword\"}");
        GameHost host = TestGame.start("en_us");

        host.perform("wait 0.5");
        String menu = host.perform("screen");
        assertTrue(menu.contains("[pantalla] class_442") && !menu.contains("Traduc"), menu);
        assertNull(Traductor.job(), "en inglés no arranca");

        TestGame.click(host, "Idioma");
        TestGame.click(host, "Español (Argentina)");
        assertNotNull(Traductor.job(), "en español arranca sola al volver al menú");
        TestGame.finish(host);
        menu = host.perform("screen");
        assertTrue(menu.contains("¡Traducción terminada!"), menu);
        assertTrue(TestGame.read("config/traductor_es/pack/assets/foo/lang/es_ar.json").contains("Espada de hierro"));
    }
}
