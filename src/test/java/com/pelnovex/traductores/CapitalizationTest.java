/*
 * Tests Capitalization, which turns title-case Spanish translations into sentence case only when
 * the English name is itself title case. Names that must keep a capital are acronyms, words with
 * inner capitals, known proper nouns and names carried over from the English. Sentences, formatted
 * text and long or single-word English are left as they are. Capitalization.learn builds a rule
 * set from official names, unlike the built-in DEFAULT.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CapitalizationTest {

    @Test
    void titleCaseNamesKeepOnlyTheCapitalsTheyNeed() {
        // "Block of Iron" is title case with a lowercase "of", so every word but the first is
        // lowered.
        assertEquals("Bloque de hierro", Capitalization.fix("Block of Iron", "Bloque De Hierro"));
        // Nombre propio conocido, préstamo en minúscula aunque el inglés lo capitalice, nombre del inglés.
        assertEquals("Estrella del Nether", Capitalization.fix("Nether Star", "Estrella Del Nether"));
        assertEquals("Antorcha de redstone", Capitalization.fix("Redstone Torch", "Antorcha De Redstone"));
        assertEquals("Núcleo de Mekanism", Capitalization.fix("Mekanism Core", "Núcleo De Mekanism"));
        // "Steve's" in the English supplies the name "Steve", which keeps its capital.
        assertEquals("Tubo de Steve", Capitalization.fix("Steve's Pipe", "Tubo De Steve"));
        // Siglas y mayúsculas internas se conservan; una letra sola no es sigla.
        assertEquals("Celda de energía FE CoFH", Capitalization.fix("Energy Cell", "Celda De Energía FE CoFH"));
        // Single-letter "A" is not treated as an acronym and is lowered like any word.
        assertEquals("Mejora nivel a", Capitalization.fix("Tier Upgrade", "Mejora Nivel A"));
        // Tras «:» o «(» empieza otra frase; «2x» no cuenta como palabra.
        assertEquals("Mejora: Velocidad (Turbo) rápida",
                Capitalization.fix("Upgrade: Speed Extra", "Mejora: Velocidad (Turbo) Rápida"));
        // The leading "2x" in the English doesn't stop it from counting as title case.
        assertEquals("Mejora de velocidad 2x", Capitalization.fix("2x Speed Upgrade", "Mejora De Velocidad 2x"));
    }

    @Test
    void sentencesAndFormattedTextsAreLeftAlone() {
        // A final period marks a sentence, which is never changed.
        assertEquals("Abre El Menú.", Capitalization.fix("Open The Menu.", "Abre El Menú."));
        // The English is not title case ("iron" is lowercase), so there is no case to fix.
        assertEquals("Bloque De Hierro", Capitalization.fix("Block of iron", "Bloque De Hierro"));
        // A one-word English name is not evidence of title case.
        assertEquals("Hierro Puro", Capitalization.fix("Iron", "Hierro Puro"));
        // Nine English words are too many for a name, so the translation is kept.
        assertEquals("Uno Dos", Capitalization.fix("One Two Three Four Five Six Seven Eight Nine", "Uno Dos"));
        // A § formatting code makes the text be left alone.
        assertEquals("§aBloque De Hierro", Capitalization.fix("Block of Iron", "§aBloque De Hierro"));
        // null passes through unchanged.
        assertNull(Capitalization.fix("Block of Iron", null));
    }

    @Test
    void learnsOnlyFromOfficialNamesPastTheFirstWord() {
        // Official translations to learn from, keyed by their lang keys.
        Capitalization c = Capitalization.learn(Map.of(
                "item.minecraft.totem_of_undying", "Tótem de la Inmortalidad",
                "item.minecraft.blaze_rod", "Vara de Blaze",
                "item.minecraft.blaze_powder", "Polvo de blaze",
                "biome.minecraft.dark_forest", "Bosque Oscuro",
                "gui.minecraft.options", "Menú de Opciones"));
        // "Inmortalidad" is capitalized past the first word in an official name, so it is kept;
        // DEFAULT never learned it and lowers it.
        assertEquals("Tótem de la Inmortalidad", c.apply("Totem of Undying", "Tótem De La Inmortalidad"));
        assertEquals("Tótem de la inmortalidad", Capitalization.DEFAULT.apply("Totem of Undying", "Tótem De La Inmortalidad"));
        // Vista de las dos formas: gana la minúscula, aun contra el inglés.
        assertEquals("Vara de blaze", c.apply("Blaze Rod", "Vara De Blaze"));
        // "Bosque" is capitalized only as a first word, so nothing is learned and it is lowered.
        assertEquals("Mapa del bosque", c.apply("Dark Forest Map", "Mapa Del Bosque"));
        // The capital in "Menú de Opciones" is not learned from this gui. entry, so "opciones" is
        // lowered.
        assertEquals("Menú de opciones", c.apply("Options Menu", "Menú De Opciones"));
    }
}
