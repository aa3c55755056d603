package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 16: el asistente que se abre la primera vez. En la PC, el paso 2 comprueba todo contra el
 * servicio de reemplazo y el paso 3 arranca la traducción y da la configuración por hecha; en la
 * nube sin clave, la comprobación de la IA falla sin llamar a ningún servicio.
 */
class WizardJobTest {

    @Test
    void checksPassThenStartsAndACloudWithoutKeyFails() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "\"autoStart\": false");
        TestGame.lang("alpha", "en_us", "{\"item.alpha.iron_gear\": \"Iron Gear\"}");
        GameHost host = TestGame.start("es_ar");
        TestGame.screenUntil(host, "Paso 1 de 3");

        TestGame.click(host, "Siguiente");
        String checks = TestGame.screenUntil(host, "«Comprobar de nuevo»");
        assertTrue(checks.contains("«La IA responde") && checks.contains("«Modelo: translategemma:12b»")
                && checks.contains("«El juego está en Español (Argentina)»")
                && checks.contains("«1 textos sin traducir en 1 mods»"), checks);
        TestGame.click(host, "Siguiente");
        TestGame.screenUntil(host, "¡Todo listo!");
        TestGame.click(host, "Empezar a traducir");
        TestGame.finish(host);
        assertTrue(TestGame.read("config/traductor_es/pack/assets/alpha/lang/es_ar.json")
                .contains("\"item.alpha.iron_gear\": \"Engranaje de hierro\""));
        assertTrue(TestGame.read("config/traductor_es/config.json").contains("\"setupDone\": true"));

        // de nuevo desde el panel, ahora en la nube y sin clave
        host.perform("/traductor panel");
        TestGame.click(host, "Herramientas");
        TestGame.click(host, "Asistente");
        TestGame.click(host, "En la nube");
        TestGame.click(host, "Siguiente");
        checks = TestGame.screenUntil(host, "«Comprobar de nuevo»");
        assertTrue(checks.contains("«Falta la clave de Google Gemini»") && checks.contains("botón «Siguiente» inactivo"),
                checks);
        // «◀» pasa al servicio en la nube anterior
        TestGame.click(host, "◀");
        checks = TestGame.screenUntil(host, "«Comprobar de nuevo»");
        assertTrue(checks.contains("«Falta la clave de Groq»"), checks);
    }
}
