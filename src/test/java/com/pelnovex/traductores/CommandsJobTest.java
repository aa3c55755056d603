/*
 * Drives the chat commands against a simulated game and a fake AI server. It checks the replies
 * before any run, during a run, while paused, after resume and after cancel. Pausing must stop
 * requests to the server, and canceling must keep the texts already translated. A final step
 * switches the game to English and checks that starting is refused with the reason.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 3: "/traductor estado", "iniciar", "pausar", "reanudar" y "cancelar" contestan en el chat
 * y mandan sobre la traducción en curso.
 */
class CommandsJobTest {

    @Test
    void commandsAnswerInChatAndDriveTheRun() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        // autoStart false keeps anything from running before "iniciar". batchSize 1 sends each
        // text alone, so a pause shows up between requests.
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true, \"autoStart\": false, \"batchSize\": 1");
        // Twelve texts, so the run lasts long enough to pause and cancel partway.
        TestGame.manyTexts("foo", 12);
        GameHost host = TestGame.start("es_ar");

        assertTrue(host.perform("/traductor estado").contains("todavía no se ejecutó en esta sesión"));
        assertTrue(host.perform("/traductor pausar").contains("No hay ninguna traducción en curso"));

        // Delaying each server reply keeps the run going while the commands are sent.
        ai.delay(300);
        assertTrue(host.perform("/traductor iniciar").contains("Traducción iniciada"));
        assertTrue(host.perform("/traductor iniciar").contains("[Traductor ES] Ya hay una traducción en curso"));
        TestGame.progress(host, 1);
        assertTrue(host.perform("/traductor estado").contains("Traductor ES: traduciendo "));

        assertTrue(host.perform("/traductor pausar").contains("[Traductor ES] Traducción en pausa"));
        // The pause takes effect later than the reply, so the test waits for the PAUSED state
        // before counting requests.
        assertTrue(host.waitUntil(() -> Traductor.job().state == TranslationJob.State.PAUSED, 10));
        int asked = ai.requests();
        host.perform("wait 1");
        assertEquals(asked, ai.requests(), "en pausa no se piden traducciones");
        assertTrue(host.perform("/traductor estado").contains("Traductor ES: en pausa "));

        assertTrue(host.perform("/traductor reanudar").contains("[Traductor ES] Traducción reanudada"));
        assertTrue(host.waitUntil(() -> ai.requests() > asked, 10), "reanudada vuelve a pedir");

        assertTrue(host.perform("/traductor cancelar").contains("[Traductor ES] Cancelando… lo ya traducido se guarda"));
        // After cancel, finish waits for the run to stop; fewer than 12 done proves it stopped
        // early, and the pack still holds what was translated.
        TestGame.finish(host);
        String status = host.perform("/traductor estado");
        assertTrue(status.contains("Traductor ES: Cancelado") && Traductor.job().done < 12, status);
        assertTrue(TestGame.read("config/traductor_es/pack/assets/foo/lang/es_ar.json").contains("Espada de hierro"));

        // Con el juego en inglés no hay destino: el chat da el motivo, no una traducción en curso.
        TestGame.click(host, "Idioma");
        // With the game in English there is no Spanish target, so "iniciar" must answer with the
        // reason and start nothing.
        TestGame.click(host, "English");
        String reply = host.perform("/traductor iniciar");
        assertTrue(reply.contains("[Traductor ES] Elegí un idioma español en Opciones → Idioma.") && !Traductor.isRunning(), reply);
    }
}
