/*
 * Checks that Estimator.estimate counts the unique English texts that would still be sent for
 * translation, and how many mods have at least one. Its input is a namespace → language → key →
 * text map, a target language and a Config. The translation cache directory is wiped before and
 * after the test, so only the entries stored here exist.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EstimatorTest {

    @BeforeEach
    @AfterEach
    void clean() {
        TestGame.delete(TranslationCache.ROOT);
    }

    @Test
    void countsEachUniqueTextThatWouldBeSentAndTheModsThatHaveOne() {
        TranslationCache cache = new TranslationCache("es_es");
        cache.put("moda", "cached", "Lead Plate", "Placa de plomo", false, null);
        // Lo guardado que ya no pasa el control se vuelve a pedir.
        cache.put("moda", "badCache", "%s Lead Rod", "Barra de plomo", false, null);
        cache.flush();

        // Trace for es_es: "Copper Ingot" appears in "new", "same" and modb but counts once (1).
        // "copied" equals the English, so it counts (2), and "badCache" is stale (3). The number,
        // the official text, the es_mx variant and the valid cache entry add nothing. modc is
        // fully official, "excluded" is configured out and "nolang" has no en_us, so only moda and
        // modb remain: Result(3, 2).
        Map<String, Map<String, Map<String, String>>> lang = Map.of(
                "moda", Map.of(
                        "en_us", Map.of("new", "Copper Ingot", "same", "Copper Ingot", "official", "Iron Ingot",
                                "copied", "Gold Ingot Block", "number", "42", "variant", "Tin Plate",
                                "cached", "Lead Plate", "badCache", "%s Lead Rod"),
                        "es_es", Map.of("official", "Lingote de hierro", "copied", "Gold Ingot Block"),
                        "es_mx", Map.of("variant", "Placa de estaño")),
                "modb", Map.of("en_us", Map.of("x", "Copper Ingot")),
                "modc", Map.of("en_us", Map.of("x", "Iron Ingot"), "es_es", Map.of("x", "Lingote de hierro")),
                "excluded", Map.of("en_us", Map.of("x", "Secret Text")),
                "nolang", Map.of("fr_fr", Map.of("x", "Lingot")));
        Config cfg = new Config();
        cfg.excludedNamespaces = List.of("excluded");

        // Copper Ingot (una vez para los dos mods), la copia del inglés y el caché inválido.
        assertEquals(new Estimator.Result(3, 2), Estimator.estimate(lang, "es_es", cfg));
        // Without variants, "Tin Plate" is no longer covered by es_mx and becomes a fourth text,
        // still from moda, so the mod count stays at 2.
        cfg.useSpanishVariants = false;
        assertEquals(new Estimator.Result(4, 2), Estimator.estimate(lang, "es_es", cfg));
    }
}
