package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 1, primera vez: sin el asistente resuelto, el menú principal abre el asistente y no
 * arranca ninguna traducción, aunque el juego esté en español; tampoco después de "Ahora no".
 */
class FirstStartJobTest {

    @Test
    void firstStartOpensTheWizardAndWaitsForIt() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "");
        TestGame.lang("foo", "en_us", "{\"item.foo.sword\": \"Iron Sword\"}");
        GameHost host = TestGame.start("es_ar");

        String screen = host.perform("screen");
        assertTrue(screen.contains("[pantalla] WizardScreen") && screen.contains("Paso 1 de 3"), screen);
        assertNull(Traductor.job(), "con el asistente abierto no se traduce");

        String back = TestGame.click(host, "Ahora no");
        host.perform("wait 1");
        assertTrue(host.perform("screen").contains("[pantalla] class_442"), back);
        assertNull(Traductor.job(), "sin el asistente resuelto no arranca sola");
    }
}
