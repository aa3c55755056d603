/*
 * Tests the per-target-language failure history. failed(namespace, key, text, service) counts
 * repeated failures. shouldSkip becomes true once MAX_RUNS is reached for the same text and
 * service, and a failure with a different text or service starts the count over. succeeded clears
 * the entry, and save writes "fallidos_<lang>.json" under Config.DIR, which a new FailureLog for
 * that language reads back. Damaged entries or files are discarded rather than raising errors.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FailureLogTest {

    /**
     * Only es_mx is saved by these tests; the es_ar file is deleted just in case, since that
     * language is only read.
     */
    private static final Path FILE = Config.DIR.resolve("fallidos_es_mx.json");

    @BeforeEach
    @AfterEach
    void clean() throws IOException {
        Files.deleteIfExists(FILE);
        Files.deleteIfExists(Config.DIR.resolve("fallidos_es_ar.json"));
    }

    /** Registra n fallos seguidos de la misma entrada. */
    private static void fail(FailureLog log, int n, String text, String ai) {
        for (int i = 0; i < n; i++) log.failed("mod", "k", text, ai);
    }

    @Test
    void anEntryIsSkippedAfterMaxRunsForTheSameTextAndService() {
        FailureLog log = new FailureLog("es_mx");
        // One failure short of MAX_RUNS is the boundary where the entry must still be tried.
        fail(log, FailureLog.MAX_RUNS - 1, "Iron", "ai1");
        assertFalse(log.shouldSkip("mod", "k", "Iron", "ai1"));
        fail(log, 1, "Iron", "ai1");
        assertTrue(log.shouldSkip("mod", "k", "Iron", "ai1"));
        // Otro texto u otro servicio no se saltan, y un fallo con ellos empieza la cuenta de nuevo.
        assertFalse(log.shouldSkip("mod", "k", "Iron bar", "ai1"));
        assertFalse(log.shouldSkip("mod", "k", "Iron", "ai2"));
        assertFalse(log.shouldSkip("otro", "k", "Iron", "ai1"));
        fail(log, 1, "Iron", "ai2");
        // After the ai2 failure reset the count, MAX_RUNS − 1 new ai1 failures again fall one
        // short, and the next one reaches the limit.
        fail(log, FailureLog.MAX_RUNS - 1, "Iron", "ai1");
        assertFalse(log.shouldSkip("mod", "k", "Iron", "ai1"));
        fail(log, 1, "Iron", "ai1");
        assertTrue(log.shouldSkip("mod", "k", "Iron", "ai1"));

        // Se guarda por idioma destino y sobrevive a un reinicio.
        log.save();
        assertTrue(new FailureLog("es_mx").shouldSkip("mod", "k", "Iron", "ai1"));
        // A history saved for es_mx does not affect es_ar.
        assertFalse(new FailureLog("es_ar").shouldSkip("mod", "k", "Iron", "ai1"));

        // Un acierto borra el historial.
        log.succeeded("mod", "k");
        assertFalse(log.shouldSkip("mod", "k", "Iron", "ai1"));
        log.save();
        assertFalse(new FailureLog("es_mx").shouldSkip("mod", "k", "Iron", "ai1"));
    }

    @Test
    void aDamagedHistoryStartsOver() throws IOException {
        Files.createDirectories(Config.DIR);
        // The "mod:k" entry has no "ai" field, while "mod:j" has a stored count of 3, which the
        // next assertion shows is already enough to skip.
        Files.writeString(FILE, "{\"mod:k\": {\"o\": \"Iron\", \"n\": 9}, \"mod:j\": {\"o\": \"Tin\", \"ai\": \"ai1\", \"n\": 3}}");
        FailureLog log = new FailureLog("es_mx");
        assertTrue(log.shouldSkip("mod", "j", "Tin", "ai1"));
        // La entrada sin servicio se descarta y no rompe un fallo nuevo.
        assertFalse(log.shouldSkip("mod", "k", "Iron", "ai1"));
        // Failing again on the key whose stored entry was discarded must start a new count without
        // throwing.
        log.failed("mod", "k", "Iron", "ai1");

        // A file that is not a JSON object drops the whole history, including "mod:j", which was
        // valid before.
        Files.writeString(FILE, "[roto");
        log = new FailureLog("es_mx");
        assertFalse(log.shouldSkip("mod", "j", "Tin", "ai1"));
        // A full MAX_RUNS count after the reset, saved over the damaged file, is read back as
        // skippable.
        fail(log, FailureLog.MAX_RUNS, "Iron", "ai1");
        log.save();
        assertTrue(new FailureLog("es_mx").shouldSkip("mod", "k", "Iron", "ai1"));
    }
}
