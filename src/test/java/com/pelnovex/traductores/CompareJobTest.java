package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 12: «¿Cuál conviene?» desde el panel. Con 1.500 textos por traducir cada fila muestra su
 * tiempo para esa cuenta (el plan gratis de OpenRouter pasa a días por su tope diario) y tocar una
 * fila deja puesto su servicio. Groq se elige sin clave: aplicarlo no le pide nada a la red.
 */
class CompareJobTest {
    private static final Pattern TIME = Pattern.compile("«(~[^»]*(?:min|h|días))»");

    @Test
    void rowsShowTimesForThePackAndPickingAppliesTheService() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true, \"autoStart\": false");
        StringBuilder lang = new StringBuilder("{");
        for (int i = 1; i <= 1500; i++) lang.append(i > 1 ? ", " : "").append("\"item.alpha.gear").append(i)
                .append("\": \"Iron Gear Mark ").append(i).append('"');
        TestGame.lang("alpha", "en_us", lang.append('}').toString());
        GameHost host = TestGame.start("es_ar");

        host.perform("/traductor panel");
        TestGame.click(host, "Conexión");
        TestGame.click(host, "¿Cuál conviene?");
        String rows = TestGame.screenUntil(host, "Para este modpack: 1.500 textos por traducir");
        // de pago 200/min, Groq 100, Gemini 60, OpenRouter gratis 1.000 por día, la PC 60
        assertEquals(List.of("~8 min", "~15 min", "~25 min", "~2 días", "~25 min"), times(rows));

        TestGame.click(host, "Groq");
        String panel = host.perform("screen");
        assertTrue(panel.contains("«Groq (nube)»") && panel.contains("Groq: Rápido."), panel);
        String cfg = TestGame.read("config/traductor_es/config.json");
        assertTrue(cfg.contains("\"apiUrl\": \"" + Preset.GROQ.url + "\"") && cfg.contains("\"parallelRequests\": 2"), cfg);
    }

    private static List<String> times(String screen) {
        List<String> out = new ArrayList<>();
        for (Matcher m = TIME.matcher(screen); m.find(); ) out.add(m.group(1));
        return out;
    }
}
