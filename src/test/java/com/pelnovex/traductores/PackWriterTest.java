/*
 * Checks how PackWriter builds a resource pack under PackWriter.DIR. ensureExists writes
 * pack.mcmeta with Platform.PACK_FORMAT, and write(map, lang) turns a namespace to key to text map
 * into assets/<ns>/lang/<lang>.json files, returning whether anything on disk changed. clean()
 * deletes the pack folder before and after each test, so neither test sees the other's files.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PackWriterTest {

    /**
     * Root of the folders for each namespace.
     */
    private static final Path ASSETS = PackWriter.DIR.resolve("assets");

    @BeforeEach
    @AfterEach
    void clean() {
        TestGame.delete(PackWriter.DIR);
    }

    @Test
    void packMetaDeclaresTheFormatAndIsOnlyRewrittenWhenItChanges() throws IOException {
        PackWriter.ensureExists();
        Path meta = PackWriter.DIR.resolve("pack.mcmeta");
        assertEquals(Platform.PACK_FORMAT, JsonParser.parseString(Files.readString(meta))
                .getAsJsonObject().getAsJsonObject("pack").get("pack_format").getAsInt());
        // Setting the time to the epoch shows whether the next ensureExists rewrites the file; an
        // unchanged time means it did not.
        FileTime old = FileTime.fromMillis(0);
        Files.setLastModifiedTime(meta, old);
        PackWriter.ensureExists();
        assertEquals(old, Files.getLastModifiedTime(meta));
        // Replacing the content with "{}" forces a rewrite that restores the format.
        Files.writeString(meta, "{}");
        PackWriter.ensureExists();
        assertTrue(Files.readString(meta).contains("\"pack_format\": " + Platform.PACK_FORMAT));
    }

    @Test
    void writeReplacesTheTargetFilesOfEachNamespace() throws IOException {
        // An old es_es file of a namespace missing from the new map, and another language in the
        // same folder.
        Path gone = ASSETS.resolve("gone/lang/es_es.json");
        Path otherLang = ASSETS.resolve("gone/lang/es_mx.json");
        for (Path p : List.of(gone, otherLang)) {
            Files.createDirectories(p.getParent());
            Files.writeString(p, "{}");
        }
        // "@ftbquests" starts with "@" and gets no folder, and "empty" has no keys, so it gets no
        // file.
        Map<String, Map<String, String>> out = Map.of(
                "mymod", Map.of("b.key", "Bé <&>", "a.key", "A"),
                "@ftbquests", Map.of("quest.a", "Misión"),
                "empty", Map.of());
        assertTrue(PackWriter.write(out, "es_es"));
        // Claves ordenadas y sin escapes HTML, para que el mismo contenido dé el mismo archivo.
        assertEquals("{\n  \"a.key\": \"A\",\n  \"b.key\": \"Bé <&>\"\n}",
                Files.readString(ASSETS.resolve("mymod/lang/es_es.json")));
        assertFalse(Files.exists(ASSETS.resolve("@ftbquests")));
        assertFalse(Files.exists(ASSETS.resolve("empty/lang/es_es.json")));
        // The old es_es file is deleted but es_mx stays: only files of the target language are
        // replaced.
        assertFalse(Files.exists(gone));
        assertTrue(Files.exists(otherLang));

        // Writing the same map again returns false because nothing changed.
        assertFalse(PackWriter.write(out, "es_es"));
        // An empty map for a namespace counts as a change and removes its file.
        assertTrue(PackWriter.write(Map.of("mymod", Map.of()), "es_es"));
        assertFalse(Files.exists(ASSETS.resolve("mymod/lang/es_es.json")));
    }
}
