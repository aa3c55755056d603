/*
 * Checks how ModelPicker sorts model ids by their names alone. kind() puts each id into a speed or
 * quality class, and weakReason() flags ids that are not meant for translating. ranked() and
 * recommend() use these to order a service's list, recommendFree() picks among free ids, and
 * suggestedReplacement() reads a successor model out of an error text. Each test only passes lists
 * and strings in and checks what comes back, so nothing is set up between tests.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModelPickerTest {

    @Test
    void kindSaleDelTamanoODeLaGama() {
        // Both a small size and a "-lite" line give FAST, while the plain "flash" line lands one
        // step up, in BALANCED.
        assertEquals(ModelPicker.Kind.FAST, ModelPicker.kind("llama-3.1-8b-instant"));
        assertEquals(ModelPicker.Kind.FAST, ModelPicker.kind("gemini-2.5-flash-lite"));
        assertEquals(ModelPicker.Kind.BALANCED, ModelPicker.kind("gemini-2.5-flash"));
        assertEquals(ModelPicker.Kind.BALANCED, ModelPicker.kind("qwen3-30b-a3b")); // a3b no es el tamaño
        // A 70b size and a "-pro" line both reach BEST, the top class.
        assertEquals(ModelPicker.Kind.BEST, ModelPicker.kind("llama-3.3-70b-versatile"));
        assertEquals(ModelPicker.Kind.BEST, ModelPicker.kind("models/gemini-2.5-pro"));
        // An "-exp" or "-preview" suffix wins over the family, so these flash ids go to PREVIEW
        // rather than BALANCED.
        assertEquals(ModelPicker.Kind.PREVIEW, ModelPicker.kind("gemini-2.0-flash-exp"));
        assertEquals(ModelPicker.Kind.PREVIEW, ModelPicker.kind("gemini-2.5-flash-preview-05-20"));
    }

    @Test
    void weakReasonMarcaLosQueNoTraducen() {
        // The list covers embedding, speech, voice, guard, vision, coder, distilled reasoning,
        // plain text and very small models.
        for (String m : List.of("nomic-embed-text", "whisper-large-v3", "playai-tts",
                "meta-llama/llama-guard-4-12b", "llama-3.2-11b-vision-instruct", "qwen2.5-coder:7b",
                "deepseek-r1-distill-llama-70b", "llama3:8b-text", "gemma3:1b", "qwen2.5:0.5b")) {
            // Each of these must get a non-null reason, and the id is the assertion message, so a
            // failure names the model.
            assertNotNull(ModelPicker.weakReason(m), m);
        }
        // translategemma:4b es el más chico que nombra la guía: no puede quedar marcado.
        assertNull(ModelPicker.weakReason("translategemma:4b"));
        // A normal chat model gets null, which means it is not weak.
        assertNull(ModelPicker.weakReason("gemini-2.5-flash"));
    }

    @Test
    void rankedYRecommend() {
        // Groq's list mixes a speech model, a test-tier id and three chat models of different
        // sizes.
        List<String> groq = List.of("whisper-large-v3", "compound-beta", "llama-3.1-8b-instant",
                "llama-3.3-70b-versatile", "qwen/qwen3-32b");
        // ranked keeps every id, weak ones included: the 32b qwen, then the 70b and 8b llamas,
        // then compound-beta, with the speech model last.
        assertEquals(List.of("qwen/qwen3-32b", "llama-3.3-70b-versatile", "llama-3.1-8b-instant",
                "compound-beta", "whisper-large-v3"), ModelPicker.ranked(Preset.GROQ, groq));
        // recommend returns the head of that ranking when a usable model is present.
        assertEquals("qwen/qwen3-32b", ModelPicker.recommend(Preset.GROQ, groq));
        // Si solo quedan de prueba o débiles, se elige igual: primero el de prueba.
        assertEquals("compound-beta", ModelPicker.recommend(Preset.GROQ, List.of("whisper-large-v3", "compound-beta")));
        // An empty list gives null instead of throwing.
        assertNull(ModelPicker.recommend(Preset.GROQ, List.of()));

        // En la misma familia, la versión más nueva primero.
        assertEquals("models/gemini-2.5-flash", ModelPicker.recommend(Preset.GEMINI,
                List.of("models/gemini-2.0-flash", "models/gemini-2.5-flash", "models/gemini-embedding-001")));

        // OpenRouter: sin saldo solo ":free"; con saldo, primero los de pago.
        List<String> or = List.of("openai/gpt-4o", "meta-llama/llama-3.3-70b-instruct:free",
                "google/gemma-3-27b-it:free");
        // Without credit the paid gpt-4o is skipped, and of the two ":free" ids gemma-3-27b wins.
        assertEquals("google/gemma-3-27b-it:free", ModelPicker.recommend(Preset.OPENROUTER, or, false));
        // With credit the same list puts the paid model first.
        assertEquals("openai/gpt-4o", ModelPicker.recommend(Preset.OPENROUTER, or, true));
        // With no credit and only paid ids there is nothing to pick, so the result is null.
        assertNull(ModelPicker.recommend(Preset.OPENROUTER, List.of("openai/gpt-4o"), false));

        // Ollama: los translategemma de la guía primero; en la PC, los grandes al final.
        assertEquals(List.of("translategemma:12b", "translategemma:4b", "qwen2.5:14b", "llama3.1:8b", "llama3.3:70b"),
                ModelPicker.ranked(Preset.OLLAMA, List.of("llama3.3:70b", "llama3.1:8b", "qwen2.5:14b",
                        "translategemma:4b", "translategemma:12b")));
    }

    @Test
    void recommendFreeSoloGratisYSinDebiles() {
        // The other free id, deepseek-r1, is passed over as weak, which leaves the 7b mistral.
        assertEquals("mistralai/mistral-7b-instruct:free", ModelPicker.recommendFree(List.of(
                "openai/gpt-4o", "deepseek/deepseek-r1:free", "mistralai/mistral-7b-instruct:free")));
        // A list with only paid ids gives null.
        assertNull(ModelPicker.recommendFree(List.of("openai/gpt-4o")));
    }

    @Test
    void suggestedReplacementLeeElTextoDeError() {
        // The backquoted id after "use" is taken, not the retired id that is named first.
        assertEquals("gemma2-9b-it", ModelPicker.suggestedReplacement("The model `gemma-7b-it` has been "
                + "decommissioned and is no longer supported. Please use `gemma2-9b-it` instead."));
        // The same works inside a JSON body whose quotes are escaped, reading the id after "switch
        // to".
        assertEquals("llama-3.3-70b-versatile", ModelPicker.suggestedReplacement(
                "{\"error\":{\"message\":\"The model \\\"llama3-70b-8192\\\" is deprecated, please switch to "
                        + "\\\"llama-3.3-70b-versatile\\\".\"}}"));
        // With no quotes at all, the bare id after "migrate to" is read, without the final period.
        assertEquals("llama-3.3-70b-versatile",
                ModelPicker.suggestedReplacement("llama3-70b is deprecated, migrate to llama-3.3-70b-versatile."));
        // A rate-limit text names no model, so the result is null.
        assertNull(ModelPicker.suggestedReplacement("Rate limit reached. Please try again in 7m12s."));
        // A link to the docs with no model id also gives null, so the URL is not taken as a model
        // name.
        assertNull(ModelPicker.suggestedReplacement("Please refer to https://console.groq.com/docs/deprecations "
                + "for a recommendation on which model to use instead."));
    }
}
