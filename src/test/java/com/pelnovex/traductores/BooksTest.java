/*
 * Tests the book pipeline end to end. A fake resource manager feeds files to Books.scan, which
 * finds guide books per format and sorts each file into English to translate, variant copies or
 * official translations. Books.extract and Books.apply turn text fields into pointer keys and
 * write them back, and parseLang and toLang handle flat lang files. Books.write lays the results
 * out under the pack folder, and bookTexts reads book titles from mod jars. Every test shares
 * PackWriter.DIR on disk, which is wiped before and after each one.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BooksTest {

    /**
     * Root under which Books.write places each book's folder; the tests build expected paths from
     * it.
     */
    private static final Path ASSETS = PackWriter.DIR.resolve("assets");

    /**
     * Runs on both sides of each test, so files left by another test or a failed run can't be
     * taken as stale or existing output.
     */
    @BeforeEach
    @AfterEach
    void clean() {
        TestGame.delete(PackWriter.DIR);
    }

    /**
     * Collects the pointer and text pairs Books.extract reports; the assertions compare with
     * Map.of, so only the set of pairs matters, not their order.
     */
    private static Map<String, String> extract(Books.Format f, String file, JsonElement el) {
        Map<String, String> out = new LinkedHashMap<>();
        Books.extract(f, file, el, out::put);
        return out;
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** Gestor de recursos con los archivos dados: id → pila de {paquete, contenido}, de menor a mayor prioridad. */
    private static class_3300 resources(Map<String, List<String[]>> files) {
        // Only the listing call is overridden; every id passed in becomes one or more resources,
        // each read from its in-memory string.
        return new class_3300(null, List.of()) {
            @Override
            public Map<class_2960, List<class_3298>> method_41265(String start, Predicate<class_2960> filter) {
                // A TreeMap returns the ids sorted, so the result does not depend on the insertion
                // order of the map passed in.
                Map<class_2960, List<class_3298>> out = new TreeMap<>();
                files.forEach((name, stack) -> {
                    class_2960 id = class_2960.method_60654(name);
                    // Imitates the listing rules: the path must sit under the start folder plus a
                    // slash and pass the filter; the namespace is not checked, so one start value
                    // spans all mods.
                    if (!id.method_12832().startsWith(start + "/") || !filter.test(id)) return;
                    // The stream supplier makes a new stream on every call, so a resource can be
                    // opened more than once.
                    for (String[] r : stack)
                        out.computeIfAbsent(id, k -> new ArrayList<>()).add(new class_3298(r[0],
                                () -> new ByteArrayInputStream(r[1].getBytes(StandardCharsets.UTF_8))));
                });
                return out;
            }
        };
    }

    @Test
    void scanFindsEachFormatsBooksByTheirPaths() {
        Map<String, List<String[]>> files = new LinkedHashMap<>();
        String page = "{\"name\": \"Page\"}";
        // Sin su marcador (book/loose, noie) no hay libro; «_skip.md» y fr_fr no se leen.
        for (String id : List.of("mymod:patchouli_books/guide/en_us/entries/b.json",
                "mymod:patchouli_books/guide/es_es/entries/b.json",
                "mymod:patchouli_books/guide/en_us/entries/c.json",
                "mymod:patchouli_books/guide/es_ar/entries/x.json",
                "mymod:patchouli_books/guide/es_mx/entries/c.json",
                "mymod:patchouli_books/guide/fr_fr/entries/d.json",
                "mymod:patchouli_books/guide/en_us/entries/e.json",
                "alex:book/dict/root.json", "alex:book/dict/en_us/intro.txt", "alex:book/loose/en_us/page.txt",
                "ie:manual/index.json", "ie:manual/en_us/wire.txt", "noie:manual/en_us/wire.txt",
                "ae2:ae2guide/index.md", "ae2:ae2guide/_skip.md", "ae2:ae2guide/items/x.md",
                "ae2:ae2guide/_es_es/items/x.md", "other:guides/a/b/page.md"))
            files.put(id, List.<String[]>of(new String[]{"mod", page}));
        // Gana el paquete de más prioridad, salvo que sea el nuestro; lo nuestro no cuenta como oficial.
        files.put("mymod:patchouli_books/guide/en_us/entries/a.json", List.of(new String[]{"mod", "{\"name\": \"Old\"}"},
                new String[]{"pack", "{\"name\": \"New\"}"}, new String[]{PackWriter.PACK_ID, "{\"name\": \"Nuevo\"}"}));
        files.put("mymod:patchouli_books/guide/es_es/entries/e.json", List.<String[]>of(new String[]{PackWriter.PACK_ID, page}));
        files.put("mymod:patchouli_books/guide/en_us/entries/broken.json", List.<String[]>of(new String[]{"mod", "{ roto"}));

        // Each row reads as format, namespace/book, English files, variant files and count of
        // official files. In the Patchouli guide, b.json has an es_es copy from another pack, so
        // it leaves English and counts as the single official file. e.json stays because its es_es
        // copy is ours. c.json comes from es_mx, x.json has no English source, fr_fr is ignored
        // and broken.json is dropped.
        List<String> found = Books.scan(resources(files), "es_es", List.of("es_ar", "es_mx")).stream()
                .map(b -> b.format + " " + b.ns + "/" + b.book + " " + b.english.keySet() + " "
                        + b.fromVariant.keySet() + " " + b.official).toList();
        assertEquals(List.of("PATCHOULI mymod/guide [entries/a.json, entries/e.json] [entries/c.json] 1",
                "CITADEL alex/dict [intro.txt] [] 0",
                "IE_MANUAL ie/manual [wire.txt] [] 0",
                "GUIDEME ae2/ae2guide [index.md] [] 1",
                "GUIDEME other/guides/a/b [page.md] [] 0"), found);
        // With no variants given, c.json has no other source and falls back into English; the
        // Patchouli guide sorts first.
        Books.Book guide = Books.scan(resources(files), "es_es", List.of()).get(0);
        // Stack is mod, pack, ours: the highest-priority pack that is not ours wins, so "New" and
        // not "Nuevo".
        assertEquals("New", guide.english.get("entries/a.json").get("name").getAsString());
        assertEquals(Set.of("entries/a.json", "entries/c.json", "entries/e.json"), guide.english.keySet());
    }

    @Test
    void extractTakesEachFormatsTextFieldsAndApplyPutsThemBack() {
        // For Patchouli the icon id, the key-like subtitle and the blank title are skipped, nested
        // objects under properties are read, and a list of plain strings such as effects is not.
        JsonObject page = json("""
                {"name": "Getting Started", "icon": "minecraft:stone", "subtitle": "mymod.book.sub",
                 "pages": [{"type": "patchouli:text", "text": "Some $(l)text$()"},
                           {"type": "patchouli:spotlight", "title": "Big Title", "text": "  "}],
                 "effects": ["Glows", "mymod:glow"], "properties": [{"text": "Nested"}]}""");
        // Ni ids, ni claves, ni textos en blanco; las listas solo en los formatos que las tienen.
        assertEquals(Map.of("/name", "Getting Started", "/pages/0/text", "Some $(l)text$()",
                "/pages/1/title", "Big Title", "/properties/0/text", "Nested"),
                extract(Books.Format.PATCHOULI, "a.json", page));
        // The same page under Mantle also reads the string list, keeping "Glows" but not the id
        // "mymod:glow", and leaves out the top-level name.
        assertEquals(Map.of("/pages/0/text", "Some $(l)text$()", "/pages/1/title", "Big Title",
                "/effects/0", "Glows", "/properties/0/text", "Nested"),
                extract(Books.Format.MANTLE, "a.json", page));

        // Un puntero que ya no existe en el original se salta; el original no se toca.
        JsonElement done = Books.apply(page, Map.of("/pages/1/title", "Gran título",
                "/effects/0", "Brilla", "/missing/0/text", "x", "/pages/7/text", "y", "/effects/5", "z"));
        // Pointers to a missing object or to index 7 or 5 past the array ends are ignored rather
        // than created or thrown on; the others land in place.
        assertEquals("Gran título", done.getAsJsonObject().getAsJsonArray("pages")
                .get(1).getAsJsonObject().get("title").getAsString());
        assertEquals("Brilla", done.getAsJsonObject().getAsJsonArray("effects").get(0).getAsString());
        assertFalse(done.getAsJsonObject().has("missing"));
        // The source tree keeps its English title, so apply writes into a copy.
        assertEquals("Big Title", page.getAsJsonArray("pages").get(1).getAsJsonObject().get("title").getAsString());
    }

    @Test
    void langFilesSplitAtTheFirstEqualsAndSkipKeysWithSlashes() throws IOException {
        // Input has a comment line, a line without "=", an "=" inside the value, a key with a
        // slash, a blank value and a repeated key.
        JsonObject lang = Books.parseLang(new StringReader(
                "// comentario\nsin igual\nintro=Hello = world\npage/1=Skipped\nblank= \nintro.b=Old\nintro.b=New\n"));
        // Keys become "/" plus the key. Splitting stops at the first "=", the slash key and blank
        // value are not extracted, and the second intro.b wins.
        assertEquals(Map.of("/intro", "Hello = world", "/intro.b", "New"),
                extract(Books.Format.MANTLE, "x.lang", lang));
        // The newline in the translation is written as a space, so "Hola\n= mundo" becomes "Hola =
        // mundo". Comment and malformed lines are dropped, unextracted lines come back unchanged,
        // and intro.b appears once with its last value.
        String out = Books.toLang(Books.apply(lang, Map.of("/intro", "Hola\n= mundo")));
        assertEquals("intro=Hola = mundo\npage/1=Skipped\nblank= \nintro.b=New\n", out);
    }

    @Test
    void writePutsEachBookInTheTargetFolderAndRemovesStaleFiles() throws IOException {
        // english holds files to translate; fromVariant holds files copied as they are.
        Books.Book patchouli = new Books.Book(Books.Format.PATCHOULI, "mymod", "guide");
        patchouli.english.put("entries/a.json", json("{\"name\": \"Start\", \"icon\": \"x\"}"));
        patchouli.english.put("entries/b.json", json("{\"name\": \"Untouched\"}"));
        patchouli.fromVariant.put("entries/c.json", json("{\"name\": \"Hecho en México\"}"));
        Books.Book guide = new Books.Book(Books.Format.GUIDEME, "ae2", "ae2guide");
        // The markdown heading becomes pointer /1, which the output below addresses as
        // "index.md#/1".
        guide.english.put("index.md", TextPages.parse(new StringReader("# Title\n"), TextPages.Kind.MARKDOWN));

        Path book = ASSETS.resolve("mymod/patchouli_books/guide");
        Path stale = book.resolve("es_es/old.json");
        Path otherLang = book.resolve("fr_fr/keep.json");
        Path modLang = ASSETS.resolve("mymod/lang/es_es.json");
        // Seeds a stale file and a copy of b.json in the target folder, plus a file in another
        // language folder and a mod lang file, to see what cleanup touches.
        for (Path p : List.of(stale, otherLang, modLang, book.resolve("es_es/entries/b.json"))) {
            Files.createDirectories(p.getParent());
            Files.writeString(p, "{}");
        }

        // Outer keys are each book's pseudo-namespace; inner keys join the file name and pointer
        // with "#".
        Map<String, Map<String, String>> output = Map.of(
                patchouli.pseudoNamespace(), Map.of("entries/a.json#/name", "Inicio"),
                guide.pseudoNamespace(), Map.of("index.md#/1", "Título"));
        // true means the pass changed something on disk.
        assertTrue(Books.write(List.of(patchouli, guide), output, "es_es"));

        // Only the translated field changes; the icon id is kept.
        assertEquals(json("{\"name\": \"Inicio\", \"icon\": \"x\"}"),
                JsonParser.parseString(Files.readString(book.resolve("es_es/entries/a.json"))));
        // The variant file is copied as is, without needing any translation.
        assertEquals(json("{\"name\": \"Hecho en México\"}"),
                JsonParser.parseString(Files.readString(book.resolve("es_es/entries/c.json"))));
        // GuideMe books write into a folder named with an underscore before the language, beside
        // the English pages.
        assertEquals("# Título\n", Files.readString(ASSETS.resolve("ae2/ae2guide/_es_es/index.md")));
        // Lo que esta pasada no escribió en la carpeta del destino se borra; lo demás queda.
        assertFalse(Files.exists(stale));
        // b.json got no translations in this pass, so its old copy goes like the stale file.
        assertFalse(Files.exists(book.resolve("es_es/entries/b.json")));
        // Cleanup stays inside the book's target-language folder; other languages and mod lang
        // files survive.
        assertTrue(Files.exists(otherLang) && Files.exists(modLang));

        // Sin cambios no se reescribe nada.
        assertFalse(Books.write(List.of(patchouli, guide), output, "es_es"));
        // Un archivo que se queda sin traducciones pierde su copia.
        assertTrue(Books.write(List.of(patchouli), Map.of(), "es_es"));
        // With empty output, a.json loses its copy, and the GuideMe page goes too even though that
        // book was not passed, while the variant copy of c.json stays.
        assertFalse(Files.exists(book.resolve("es_es/entries/a.json")));
        assertFalse(Files.exists(ASSETS.resolve("ae2/ae2guide/_es_es/index.md")));
        assertTrue(Files.exists(book.resolve("es_es/entries/c.json")));
    }

    @Test
    void bookTextsComeFromTranslatableBooksInsideModJars(@TempDir Path mods) throws IOException {
        // A jar is a zip, so this writes a small mod jar in the temporary folder.
        try (OutputStream os = Files.newOutputStream(mods.resolve("mymod.jar"));
             ZipOutputStream zip = new ZipOutputStream(os)) {
            // Only this book counts: under data, with i18n true. Its name and subtitle are
            // collected, and the landing_text value is not among the results.
            put(zip, "data/mymod/patchouli_books/guide/book.json",
                    "{\"name\": \"My Guide\", \"landing_text\": \"mymod.landing\", \"subtitle\": \"Basics\", \"i18n\": true}");
            // Without i18n the book is left out.
            put(zip, "data/other/patchouli_books/raw/book.json", "{\"name\": \"Raw Book\"}");
            // The same book under assets instead of data is left out.
            put(zip, "assets/mymod/patchouli_books/guide/book.json", "{\"name\": \"Wrong Place\", \"i18n\": true}");
        }
        // A jar that is not a zip must not make the scan fail.
        Files.writeString(mods.resolve("broken.jar"), "no es un zip");
        assertEquals(Map.of("mymod", Set.of("My Guide", "Basics")), Books.bookTexts(mods));
        // A folder that does not exist gives an empty map.
        assertEquals(Map.of(), Books.bookTexts(mods.resolve("missing")));
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
