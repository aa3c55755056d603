/*
 * Tests the corrections store, which keeps hand-made translation overrides in one JSON file with
 * entries written as "namespace:key". The first load creates a sample file whose "_comentario"
 * entry is not read as a correction. Put and remove rewrite the file but keep whatever was edited
 * by hand in between. A file that no longer parses reads as empty and is never overwritten.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CorrectionsTest {

    @BeforeEach
    @AfterEach
    void clean() throws IOException {
        Files.deleteIfExists(Corrections.FILE);
        // The temporary sibling is deleted as well, so no file the store leaves beside it carries
        // over between tests.
        Files.deleteIfExists(Corrections.FILE.resolveSibling("correcciones.json.tmp"));
    }

    @Test
    void correctionsAreGroupedByNamespaceAndKeepHandEdits() throws IOException {
        // La primera lectura deja un archivo de ejemplo, cuyo comentario no cuenta.
        assertEquals(Map.of(), Corrections.load());
        assertTrue(Files.readString(Corrections.FILE).contains("_comentario"));

        Corrections.put("mymod", "block.mymod.a", "Bloque A");
        Corrections.put("@ftbquests", "quest.x:y#0", "Misión");
        // Lo que se editó a mano entre dos cambios se conserva.
        String hand = Files.readString(Corrections.FILE).replaceFirst("\\{",
                "{\"mymod:item.b\": \"Ítem B\", \":sin_ns\": \"x\", \"sin_ns\": \"x\", \"mymod:nulo\": null,");
        // Of the four injected entries only "mymod:item.b" survives: an empty namespace, a key
        // without a colon and a null value are all dropped.
        Files.writeString(Corrections.FILE, hand);
        Corrections.put("mymod", "block.mymod.a", "Bloque A2");
        // The "@ftbquests" key keeps its own colon, "quest.x:y#0", so only the first colon
        // separates namespace from key.
        assertEquals(Map.of("mymod", Map.of("block.mymod.a", "Bloque A2", "item.b", "Ítem B"),
                "@ftbquests", Map.of("quest.x:y#0", "Misión")), Corrections.load());

        Corrections.remove("mymod", "item.b");
        // Removing a key that does not exist does nothing and throws nothing.
        Corrections.remove("mymod", "no.existe");
        assertEquals(Map.of("block.mymod.a", "Bloque A2"), Corrections.load().get("mymod"));
    }

    @Test
    void aBrokenFileIsIgnoredButNeverOverwritten() throws IOException {
        Files.createDirectories(Corrections.FILE.getParent());
        Files.writeString(Corrections.FILE, "{ \"mymod:a\": \"roto");
        assertEquals(Map.of(), Corrections.load());
        // Put refuses to write over a file it could not parse, and the next line checks that the
        // content is unchanged byte for byte.
        assertThrows(Exception.class, () -> Corrections.put("mymod", "b", "B"));
        assertEquals("{ \"mymod:a\": \"roto", Files.readString(Corrections.FILE));
    }
}
