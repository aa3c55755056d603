/*
 * Checks SpanishTarget: fallbacks lists the other Spanish locales to borrow from for a target, and
 * resolve picks the target from the setting and the game's language.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SpanishTargetTest {

    @Test
    void fallbacksPutTheNeighbourFirstSpainLastAndNeverTheTarget() {
        // For es_ar the neighbour es_uy comes first and es_es comes last; the target itself never
        // appears.
        assertEquals(List.of("es_uy", "es_mx", "es_cl", "es_ve", "es_ec", "es_es"), SpanishTarget.fallbacks("es_ar"));
        assertEquals(List.of("es_ar", "es_mx", "es_cl", "es_ve", "es_ec", "es_es"), SpanishTarget.fallbacks("es_uy"));
        assertEquals(List.of("es_ar", "es_cl", "es_uy", "es_ve", "es_ec", "es_es"), SpanishTarget.fallbacks("es_mx"));
        // For es_es, es_mx comes first, and the list still has six entries.
        assertEquals(List.of("es_mx", "es_ar", "es_cl", "es_uy", "es_ve", "es_ec"), SpanishTarget.fallbacks("es_es"));
    }

    @Test
    void resolveFollowsTheGameOnlyWhenItSpeaksSpanish() {
        // null, blank, or "auto" in any case all follow the game's language.
        for (String auto : Arrays.asList(null, " ", "AUTO"))
            assertEquals("es_cl", SpanishTarget.resolve(auto, "es_cl"));
        // With "auto" and a game that is not in Spanish, the result is null.
        assertNull(SpanishTarget.resolve("auto", "en_us"));
        assertEquals("es_es", SpanishTarget.resolve("es_es", "en_us"));
        // A setting that is not Spanish gives null, even when the game speaks Spanish.
        assertNull(SpanishTarget.resolve("fr_fr", "es_mx"));
    }
}
