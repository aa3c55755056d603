/*
 * Checks Preset, which names the known AI services by their chat URL: fromUrl maps a URL back to a
 * service, and next/previous cycle through them.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PresetTest {

    @Test
    void fromUrlIgnoresCaseAndSpacesAndFallsBackToCustom() {
        // Case and surrounding spaces are ignored when matching.
        assertEquals(Preset.GROQ, Preset.fromUrl("  HTTPS://api.groq.com/openai/v1/chat/completions "));
        // null or an unknown URL gives CUSTOM.
        assertEquals(Preset.CUSTOM, Preset.fromUrl(null));
        assertEquals(Preset.CUSTOM, Preset.fromUrl("http://localhost:5000/v1/chat/completions"));
    }

    @Test
    void cyclingGoesRoundEveryServiceButCustom() {
        List<Preset> order = new ArrayList<>();
        Preset p = Preset.OLLAMA;
        // Five steps from OLLAMA must return to OLLAMA, and previous must undo each step.
        for (int i = 0; i < 5; i++) {
            order.add(p);
            assertEquals(p, p.next().previous());
            p = p.next();
        }
        assertEquals(Preset.OLLAMA, p);
        assertEquals(List.of(Preset.OLLAMA, Preset.LM_STUDIO, Preset.GEMINI, Preset.OPENROUTER, Preset.GROQ), order);
        // CUSTOM is outside the ring, but next and previous lead from it to the two ends.
        assertEquals(Preset.OLLAMA, Preset.CUSTOM.next());
        assertEquals(Preset.GROQ, Preset.CUSTOM.previous());
    }
}
