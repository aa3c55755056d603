/*
 * Checks ServiceGuide's time estimates for each service. An Option holds a rate in texts per
 * minute and a daily cap, OPTIONS is the fixed catalogue, and current picks the entry for a URL
 * and model. measured records real speeds, which take the place of the catalogue rate in estimate.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceGuideTest {

    private static final List<ServiceGuide.Option> O = ServiceGuide.OPTIONS;

    @Test
    void durationRoundsAndTheDailyCapWins() {
        // A sample option with 60 texts per minute and 1000 per day.
        ServiceGuide.Option o = new ServiceGuide.Option("x", Preset.GROQ, true, false, 60, 1000, "", "");
        assertEquals("nada", o.duration(0));
        // Minutes round to the nearest, with at least one: 30 texts is half a minute, giving "~1
        // min"; 1000 texts is 16.7, giving "~17 min".
        assertEquals("~1 min", o.duration(30));
        assertEquals("~2 min", o.duration(90));
        assertEquals("~17 min", o.duration(1000));
        // Above the daily cap the rate drops to 1000/1440 per minute, so 2500 texts take 3600 min,
        // which is 2.5 days, shown as "~3 días".
        assertEquals("~3 días", o.duration(2500));
        assertEquals(60.0, o.effectiveRate(1000));
        assertEquals(1000 / 1440.0, o.effectiveRate(1001));
        // A daily cap of 0 means no cap.
        ServiceGuide.Option noCap = o.withPerDay(0);
        assertEquals("~1 h", noCap.duration(3600));
        assertEquals("~1 h 30 min", noCap.duration(5400));
        // 7140 texts take 119 min, which rounds up to "~2 h".
        assertEquals("~2 h", noCap.duration(7140));
        // Una velocidad medida de 0 no puede dividir por cero.
        assertEquals("~2 min", o.withSpeed(0).duration(2));
    }

    @Test
    void currentPicksTheCatalogueEntryOfTheService() {
        // OpenRouter ":free" ids map to entry 3, and paid ids map to entry 0.
        assertSame(O.get(3), ServiceGuide.current(Preset.OPENROUTER.url, "meta/llama:free", false));
        assertSame(O.get(0), ServiceGuide.current(Preset.OPENROUTER.url, "meta/llama", false));
        assertSame(O.get(2), ServiceGuide.current(Preset.GEMINI.url, "gemini-2.5-flash", false));
        assertSame(O.get(4), ServiceGuide.current(Preset.OLLAMA.url, "translategemma:12b", true));
        // Sin entrada propia: la de la PC si corre local, si no Groq como referencia.
        assertSame(O.get(4), ServiceGuide.current("http://localhost:5000/v1/chat/completions", "m", true));
        assertSame(O.get(1), ServiceGuide.current("http://192.0.2.1/v1/chat/completions", "m", false));
        assertSame(O.get(1), ServiceGuide.current(Preset.GROQ.url, "llama:free", false));
    }

    @Test
    void measuredSpeedsReplaceTheCatalogueOnes() throws InterruptedException {
        // Speeds are kept for each catalogue entry, and the newer of two ":free" readings wins;
        // the sleep keeps their times apart.
        ServiceGuide.measured(Preset.GROQ.url, "llama", 30);
        ServiceGuide.measured(Preset.OPENROUTER.url, "a:free", 10);
        Thread.sleep(5);
        ServiceGuide.measured(Preset.OPENROUTER.url, "b:free", 20);
        assertEquals(20, ServiceGuide.measuredFor(O.get(3)));
        assertEquals(30, ServiceGuide.measuredFor(O.get(1)));
        // Entry 0, paid OpenRouter, has no reading.
        assertNull(ServiceGuide.measuredFor(O.get(0)));

        Config cfg = new Config();
        cfg.apiUrl = Preset.GROQ.url;
        cfg.model = "llama";
        // estimate uses the measured 30 only for the model that was measured; another Groq model
        // gets 100.
        assertEquals(30, ServiceGuide.estimate(cfg).perMinute());
        cfg.model = "otro";
        assertEquals(100, ServiceGuide.estimate(cfg).perMinute());
    }
}
