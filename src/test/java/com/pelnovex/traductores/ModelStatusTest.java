/*
 * Checks how ModelStatus turns an HTTP error from a model call into a remembered state, and how
 * long that state lasts. classify maps a status code, message, wait in seconds and current time to
 * an Info (state, until-time, limit in words), or to null when the error is left to a retry.
 * Per-day limits wait at least an hour, or until the next UTC midnight when no wait is given.
 * learn applies this to a service URL and model and saves marks to modelos.json, usable filters
 * marked models out, and ok clears a mark. The second test reads that file, which start() wipes
 * once before the class runs.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelnovex.traductores.ModelStatus.Info;
import com.pelnovex.traductores.ModelStatus.State;

class ModelStatusTest {

    /**
     * One minute and one day in milliseconds, used to build the expected until-times.
     */
    private static final long MIN = 60_000L, DAY = 86_400_000L;

    @Test
    void classifyTellsWhatTheAnswerMeansForTheModel() {
        long now = 1_000_000L;
        // A 404 marks the model RETIRED, with 0 as its until-time and no limit text.
        assertEquals(new Info(State.RETIRED, 0, null), ModelStatus.classify(404, null, 0, now));
        assertEquals(new Info(State.NO_CREDIT, 0, null), ModelStatus.classify(402, "Insufficient credits", 0, now));
        // A 503 gives null even with a 600 s wait, so the retry deals with it.
        assertNull(ModelStatus.classify(503, "overloaded", 600, now));
        // When a request is larger than the per-minute limit the model is TOO_SMALL, and the 6000
        // TPM from the message comes back as words.
        assertEquals(new Info(State.TOO_SMALL, 0, "6000 tokens por minuto"), ModelStatus.classify(413,
                "Request too large for model `m` on tokens per minute (TPM): Limit 6000, Requested 9000", 0, now));
        // A free-tier quota with limit 0 means NO_FREE.
        assertEquals(new Info(State.NO_FREE, 0, null), ModelStatus.classify(429,
                "Quota exceeded for metric: generate_content_free_tier_requests, limit: 0", 0, now));
        // Una espera corta se deja al reintento.
        assertNull(ModelStatus.classify(429, "Rate limit reached. Please try again in 20s", 0, now));
        // The third argument is the wait in seconds: 20 * 60 s gives now + 20 MIN, and "30
        // requests" becomes "30 peticiones".
        assertEquals(new Info(State.EXHAUSTED, now + 20 * MIN, "30 peticiones"),
                ModelStatus.classify(429, "limit: 30 requests per minute", 20 * 60, now));
        // Un cupo por día espera al menos una hora aunque pidan menos.
        assertEquals(new Info(State.EXHAUSTED, now + 60 * MIN, "500000 tokens por día"), ModelStatus.classify(429,
                "Rate limit reached on tokens per day (TPD): Limit 500000, Used 499000. Please try again in 5m10.5s", 0, now));
        // Por día sin espera informada: hasta la medianoche UTC.
        assertEquals(new Info(State.EXHAUSTED, 2 * DAY, null),
                ModelStatus.classify(429, "Rate limit exceeded: free-models-per-day", 0, DAY + DAY / 2));

        // parseWait adds up the hours, minutes and seconds and drops the fraction: 3600 + 1800 + 9
        // = 5409.
        assertEquals(5409, ModelStatus.parseWait("Please retry in 1h30m9.6s."));
        // A wait given only in milliseconds rounds down to 0 seconds.
        assertEquals(0, ModelStatus.parseWait("try again in 500ms"));
        // inWords rounds minutes up, so 61 s becomes "2 min", and a negative time still shows "1
        // min".
        assertEquals("2 min", ModelStatus.inWords(61_000));
        assertEquals("1 min", ModelStatus.inWords(-5));
        // Hours round to the nearest and a half goes up: 89 min is "1 h", 90 min is "2 h".
        assertEquals("1 h", ModelStatus.inWords(89 * MIN));
        assertEquals("2 h", ModelStatus.inWords(90 * MIN));
    }

    @Test
    void learnedStatesAreRememberedUntilTheModelAnswers() throws Exception {
        String groq = Preset.GROQ.url, or = Preset.OPENROUTER.url;
        // learn returns the Info it stored; the RETIRED mark removes "old" from usable and is
        // saved as a "GROQ old" entry.
        assertEquals(State.RETIRED, ModelStatus.learn(groq, "old", err(404, "model not found")).state());
        assertEquals(List.of("new"), ModelStatus.usable(groq, List.of("old", "new")));
        assertTrue(Files.readString(file()).contains("GROQ old"));
        // A successful answer clears the mark.
        ModelStatus.ok(groq, "old");
        assertNull(ModelStatus.get(groq, "old"));
        // En una URL propia un 404 puede ser la ruta, no el modelo.
        assertNull(ModelStatus.learn("http://192.0.2.1/v1/chat/completions", "m", err(404, "not found")));
        // Nothing is stored for that URL either.
        assertNull(ModelStatus.get("http://192.0.2.1/v1/chat/completions", "m"));
        // Sin saldo se marca la cuenta; solo un modelo de pago que contesta la limpia.
        assertNull(ModelStatus.learn(or, "paid/x", err(402, "Insufficient credits")));
        assertNull(ModelStatus.get(or, "paid/x"));
        assertTrue(ModelStatus.noCredit(or));
        // A ":free" model that answers leaves the flag set; only the paid model clears it.
        ModelStatus.ok(or, "meta/llama:free");
        assertTrue(ModelStatus.noCredit(or));
        ModelStatus.ok(or, "paid/y");
        assertFalse(ModelStatus.noCredit(or));
        // Un cupo agotado vuelve solo cuando pasa la espera.
        ModelStatus.set(groq, "busy", new Info(State.EXHAUSTED, System.currentTimeMillis() + DAY, null));
        ModelStatus.set(groq, "back", new Info(State.EXHAUSTED, System.currentTimeMillis() - 1, null));
        // usable lets an expired mark go: only "back" passes, and its entry is gone from the file
        // as well.
        assertEquals(List.of("back"), ModelStatus.usable(groq, List.of("busy", "back")));
        assertFalse(Files.readString(file()).contains("GROQ back"));
    }

    private static LlmClient.LlmException err(int status, String message) {
        return new LlmClient.LlmException(status, 0, message);
    }

    private static Path file() {
        // The file where learned marks are saved.
        return Shared.DIR.resolve("modelos.json");
    }

    @BeforeAll
    static void start() {
        TestGame.wipe();
    }
}
