package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 5: con la IA en esta PC ("mientras jugás" en automático), entrar a un mundo pausa la
 * traducción y salir la retoma; una pausa puesta a mano sigue al salir.
 */
class WorldPauseJobTest {

    private static AiServer ai;
    private static GameHost host;

    @Test
    void joiningPausesTheLocalAiAndLeavingResumesIt() {
        TestGame.wipe();
        ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true, \"batchSize\": 1");
        TestGame.manyTexts("foo", 12);
        ai.delay(300);
        host = TestGame.start("es_ar");
        TestGame.progress(host, 1);

        String joined = host.perform("join");
        assertTrue(joined.contains("[aviso] Traductor ES — En pausa mientras jugás. Sigue al volver al menú"), joined);
        int asked = pausedRequests();
        host.perform("leave");
        assertTrue(host.waitUntil(() -> ai.requests() > asked, 10), "al salir del mundo sigue traduciendo");

        host.perform("join");
        pausedRequests();
        assertTrue(host.perform("/traductor pausar").contains("Traducción en pausa"));
        host.perform("leave");
        int held = ai.requests();
        host.perform("wait 1");
        assertEquals(held, ai.requests(), "la pausa a mano no se deshace al salir");
        assertTrue(host.perform("/traductor estado").contains("Traductor ES: en pausa "));
    }

    /** Corre el juego hasta que la pausa haga efecto; devuelve los pedidos hechos hasta ahí. */
    private static int pausedRequests() {
        assertTrue(host.waitUntil(() -> Traductor.job().state == TranslationJob.State.PAUSED, 10), "no se pausó");
        int asked = ai.requests();
        host.perform("wait 1");
        assertEquals(asked, ai.requests(), "en pausa no se piden traducciones");
        return asked;
    }
}
