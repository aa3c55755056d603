/*
 * Exercises Validator with JUnit 5 through fixed inputs and their expected answers. check compares
 * the codes of an English source with its translation, giving null when they agree or a Spanish
 * message naming the kind that differs. looksUntranslated and isEnglishCopy detect text left in
 * English, isTrivial marks text with nothing to translate, and related tells whether two texts
 * share a qualifying word.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorTest {

    @Test
    void checkReportsTheFirstCodeThatDiffers() {
        assertEquals("sin traducción", Validator.check("Hola", null));
        // A translation of whitespace alone counts as empty, but the next line shows that a blank
        // source lets an empty translation pass.
        assertEquals("traducción vacía", Validator.check("Iron", " "));
        assertNull(Validator.check(" ", ""));
        // El orden puede cambiar entre idiomas; la cantidad de cada código no.
        assertNull(Validator.check("%s of %d", "%d de %s"));
        // Positional specifiers, precision and the literal %% pass when the translation repeats
        // them.
        assertNull(Validator.check("%1$s at %2$.1f%%", "%1$s al %2$.1f%%"));
        // The message lists the source codes, then the translation's: one %s against none gives
        // [%s] → [].
        assertEquals("marcadores % distintos: [%s] → []", Validator.check("Stores %s FE", "Guarda FE"));
        assertEquals("códigos § distintos: [§a] → [§b]", Validator.check("§aGreen", "§bVerde"));
        assertTrue(Validator.check("&aGreen", "Verde").startsWith("códigos &"));
        assertTrue(Validator.check("Hi {player}", "Hola {jugador}").startsWith("marcadores {}"));
        assertTrue(Validator.check("See $(item)Iron$()", "Mira el hierro").startsWith("marcadores $()"));
        assertTrue(Validator.check("<b>Bold</b>", "Negrita").startsWith("etiquetas <>"));
        assertTrue(Validator.check("Press _Shift_", "Pulsa Shift").startsWith("resaltados _ _"));
        // Both % and § differ here, and the % message is the one given, so % is checked before §.
        assertTrue(Validator.check("%s §a", "§b").startsWith("marcadores %"));
        // No son marcadores: llaves con espacio ni guiones bajos dentro de un identificador.
        assertNull(Validator.check("Use { } on generate_power", "Usa generatepower"));
        // Los dos saltos: el real y el "\n" literal.
        assertEquals(Validator.NEWLINES, Validator.check("A\nB", "A B"));
        // Two literal \n against one fails, so the count matters and not only its presence.
        assertEquals(Validator.NEWLINES, Validator.check("A\\nB\\nC", "A\\nB C"));
    }

    @Test
    void copiesOfTheEnglishNeedTwoRealWords() {
        assertTrue(Validator.looksUntranslated("Right-click to open", "Right-click to open"));
        assertFalse(Validator.looksUntranslated("Right-click to open", "Clic derecho para abrir"));
        // A copied single word, such as a name, is not flagged.
        assertFalse(Validator.looksUntranslated("Steve", "Steve"));
        // Los marcadores no cuentan como palabras.
        assertFalse(Validator.looksUntranslated("$(item) Copper", "$(item) Copper"));
        // A missing translation is not counted as a copy.
        assertFalse(Validator.isEnglishCopy("Open the menu", null));
        assertTrue(Validator.isEnglishCopy("Open the menu", "Open the menu"));
    }

    @Test
    void trivialTextsHaveNothingToTranslate() {
        // Bare codes, numerals, ids, URLs, dotted or call-like names and a lone lowercase letter
        // all count as trivial.
        for (String s : List.of("%s", "§a{0}", "$(br)", "&a%d%%", "IV", "42 x2", "minecraft:stone",
                "https://example.com/a b", "config.value_name", "getItem()", "x"))
            assertTrue(Validator.isTrivial(s), s);
        // A lone capital, real words, a dotted abbreviation, or a code followed by a word is not
        // trivial.
        for (String s : List.of("A", "Iron Gear", "U.S.", "§aOk"))
            assertFalse(Validator.isTrivial(s), s);
    }

    @Test
    void relatedTextsShareALongUncommonWord() {
        assertTrue(Validator.related("Iron Gear", "A gear of iron"));
        // Sharing only "with" is not enough.
        assertFalse(Validator.related("Stone with moss", "Planks with vines"));
        // Identical texts are still unrelated when every word is three letters long.
        assertFalse(Validator.related("Red ore", "Red ore"));
    }
}
