/*
 * Checks the system prompt that Prompts builds for a target language, and the glossary block added
 * after it.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PromptsTest {

    @Test
    void systemPromptNamesTheVariantEverywhere() {
        // For es_ar the {variante} placeholder is filled with the Argentine variant.
        String ar = Prompts.system("es_ar");
        assertFalse(ar.contains("{variante}"));
        assertTrue(ar.contains("al español de Argentina (rioplatense"));
        // A non-Spanish code gets the general wording, with no variant.
        assertTrue(Prompts.system("en_us").startsWith("Eres un traductor profesional de mods de Minecraft al español.\n"));
        // El modelo debe ver los escapes tal como tiene que escribirlos.
        assertTrue(ar.contains("comillas (\\\") y las barras invertidas (\\\\)") && ar.contains("(\\n)"));
    }

    @Test
    void glossaryIsAppendedOnlyWhenThereIsOne() {
        // An empty glossary returns the prompt unchanged.
        assertEquals("base", Prompts.withGlossary("base", Map.of()));
        Map<String, String> g = new LinkedHashMap<>();
        g.put("Iron", "Hierro");
        // Entries follow map order, so the LinkedHashMap keeps Iron before Gear in the expected
        // text.
        g.put("Gear", "Engranaje");
        assertEquals("base\nGlosario obligatorio (original → español):\n- Iron → Hierro\n- Gear → Engranaje\n",
                Prompts.withGlossary("base", g));
    }
}
