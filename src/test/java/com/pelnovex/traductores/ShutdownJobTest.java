/*
 * Starts the game with a slowed-down AI service and one text per batch, so a translation is still
 * running when the game quits. It then checks that the cache file is written only on quit.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/** Tarea 6: cerrar el juego en medio de una traducción guarda su caché. */
class ShutdownJobTest {

    @Test
    void quittingWritesTheCacheOfTheRunningTranslation() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        // A batch size of 1 with a delay on each answer turns the 12 texts into many slow
        // requests.
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true, \"batchSize\": 1");
        TestGame.manyTexts("foo", 12);
        ai.delay(400);
        GameHost host = TestGame.start("es_ar");
        TestGame.progress(host, 2);

        String cache = "config/traductor_es/cache/es_ar/foo.json";
        assertTrue(Traductor.isRunning());
        // The cache must not exist yet; otherwise the test could not tell that quitting wrote it.
        assertFalse(Files.exists(TestGame.DIR.resolve(cache)), "antes de cerrar el caché todavía no se escribió");
        assertTrue(host.perform("quit").contains("[host] juego cerrado"));
        String written = TestGame.read(cache);
        // Cache entries pair the original under "o" with the translation under "t".
        assertTrue(written.contains("\"o\": \"Iron Sword\"") && written.contains("\"t\": \"Espada de hierro\""), written);
    }
}
