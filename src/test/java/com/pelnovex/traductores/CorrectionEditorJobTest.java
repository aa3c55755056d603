package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 4: el editor de correcciones ("/traductor corregir hierro") encuentra el texto, guarda la
 * corrección y el pack se reescribe con ella; guardar un texto vacío solo avisa.
 */
class CorrectionEditorJobTest {

    @Test
    void findsSavesAndAppliesACorrection() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true, \"autoStart\": false");
        TestGame.lang("alpha", "en_us", "{\"item.alpha.iron_gear\": \"Iron Gear\", \"item.alpha.gold_plate\": \"Gold Plate\","
                + " \"item.alpha.copper_wire\": \"Copper Wire\"}");
        // lo que ya tradujo la IA en una corrida anterior
        TestGame.write("config/traductor_es/cache/es_ar/alpha.json",
                "{\"item.alpha.iron_gear\": {\"o\": \"Iron Gear\", \"t\": \"Engranaje de hierro\"},"
                        + " \"item.alpha.gold_plate\": {\"o\": \"Gold Plate\", \"t\": \"Placa de oro\"}}");
        GameHost host = TestGame.start("es_ar");

        host.perform("/traductor corregir hierro");
        assertFalse(TestGame.screenUntil(host, "1 textos · página 1 de 1").contains("Gold Plate"));
        TestGame.click(host, "Iron Gear");
        TestGame.screenUntil(host, "editor «Engranaje de hierro»");

        // vacío: avisa y no guarda nada
        erase(host, "Engranaje de hierro");
        TestGame.click(host, "Guardar");
        TestGame.screenUntil(host, "La traducción está vacía");
        assertFalse(TestGame.read("config/traductor_es/correcciones.json").contains("iron_gear"));

        host.perform("type " + widget(host, "editor") + " Engranaje férreo");
        TestGame.click(host, "Guardar");
        TestGame.finish(host);
        TestGame.screenUntil(host, "Guardado y aplicado.");
        assertTrue(TestGame.read("config/traductor_es/correcciones.json")
                .contains("\"alpha:item.alpha.iron_gear\": \"Engranaje férreo\""));
        String pack = TestGame.read("config/traductor_es/pack/assets/alpha/lang/es_ar.json");
        assertTrue(pack.contains("\"item.alpha.iron_gear\": \"Engranaje férreo\"")
                && pack.contains("\"item.alpha.gold_plate\": \"Placa de oro\""), pack);

        // guardada durante una traducción, se aplica cuando la traducción termina
        ai.delay(1000);
        host.perform("/traductor iniciar");
        host.perform("/traductor corregir oro");
        TestGame.screenUntil(host, "«Gold Plate»");
        TestGame.click(host, "Gold Plate");
        erase(host, "Placa de oro");
        host.perform("type " + widget(host, "editor") + " Placa dorada");
        TestGame.click(host, "Guardar");
        TestGame.screenUntil(host, "Guardado. Se aplica cuando termine");
        TestGame.finish(host);
        TestGame.finish(host);
        pack = TestGame.read("config/traductor_es/pack/assets/alpha/lang/es_ar.json");
        assertTrue(pack.contains("\"item.alpha.gold_plate\": \"Placa dorada\"")
                && pack.contains("\"item.alpha.copper_wire\": \"Cable de cobre\""), pack);
    }

    /** Borra con la tecla de retroceso un texto del campo con foco. */
    private static void erase(GameHost host, String text) {
        for (int i = 0; i < text.length(); i++) host.perform("key 259");
    }

    /** Número del primer control de la pantalla cuya descripción empieza así ("editor", "campo"…). */
    private static String widget(GameHost host, String kind) {
        Matcher m = Pattern.compile("\\[(\\d+)\\] " + kind).matcher(host.perform("screen"));
        assertTrue(m.find(), "No hay un " + kind + " en la pantalla");
        return m.group(1);
    }
}
