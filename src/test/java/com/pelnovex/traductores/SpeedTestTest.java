package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.Test;

import standin.AiServer;

class SpeedTestTest {

    private static final ServiceGuide.Option FAST = ServiceGuide.OPTIONS.get(0); // 200/min
    private static final ServiceGuide.Option GROQ = ServiceGuide.OPTIONS.get(1); // 100/min

    @Test
    void estimateAppliesParallelismLocalFactorAndServiceCeiling() {
        // 20 textos en 10 s: 120 por minuto con un pedido a la vez.
        assertEquals(100, SpeedTest.estimate(10, 20, 2, false, GROQ));
        assertEquals(120, SpeedTest.estimate(10, 20, 0, false, FAST));
        // Local: 40 % de lo medido, sin paralelismo ni techo del servicio.
        assertEquals(240, SpeedTest.estimate(2, 20, 4, true, GROQ));
        assertEquals(1, SpeedTest.estimate(1000, 1, 1, false, FAST));
    }

    @Test
    void resultWarnsWhenTheServiceHoldsTheModelBack() {
        assertEquals("Rápida (~100 textos/min): responde a ~160/min, pero los límites del servicio la frenan",
                new SpeedTest.Result(160, 100).describe());
        assertEquals("Rápida (~100 textos/min)", new SpeedTest.Result(150, 100).describe());
    }

    @Test
    void measureFeedsTheGuideAndFailuresAreExplained() throws Exception {
        AiServer ai = TestGame.ai("m");
        Config cfg = new Config();
        cfg.model = "m";
        cfg.apiUrl = "http://127.0.0.1:" + ai.port() + "/v1/chat/completions";
        ai.stop();
        assertNull(SpeedTest.tryMeasure(new LlmClient(), cfg, "es_mx"));
        assertNotNull(SpeedTest.lastError());

        ai = TestGame.ai("m");
        try {
            cfg.apiUrl = "http://127.0.0.1:" + ai.port() + "/v1/chat/completions";
            SpeedTest.Result r = SpeedTest.tryMeasure(new LlmClient(), cfg, "es_mx");
            assertNull(SpeedTest.lastError());
            assertEquals(r.effective(), ServiceGuide.estimate(cfg).perMinute());
            assertFalse(r.limited());
        } finally {
            ai.stop();
        }
    }
}
