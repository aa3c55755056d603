package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FtbQuestsTest {

    private static final Path LANG = FtbQuests.langDir();
    private static final Path BACKUP = Config.DIR.resolve("ftbquests/original_es_es.snbt");

    @BeforeEach
    @AfterEach
    void clean() {
        for (Path dir : List.of(Platform.configDir().resolve("ftbquests"), Config.DIR.resolve("ftbquests"))) TestGame.delete(dir);
    }

    private static Map<String, String> extract(FtbQuests.Quests q) {
        Map<String, String> out = new LinkedHashMap<>();
        FtbQuests.extract(q, out::put);
        return out;
    }

    @Test
    void snbtReadsQuotedBareAndListValuesAndWritesThemBack() {
        Map<String, Object> m = FtbQuests.parse("""
                {
                \tquest.a.title: "Say \\"hi\\" \\\\ \\n"
                \t'quoted key': 'It\\'s', quest.c: ["One", 'Two',
                \t\t"Three"]
                \tquest.d: ["Solo"]
                }""");
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("quest.a.title", "Say \"hi\" \\ \\n");
        expected.put("quoted key", "It's");
        expected.put("quest.c", List.of("One", "Two", "Three"));
        expected.put("quest.d", List.of("Solo"));
        assertEquals(expected, m);
        assertEquals(List.copyOf(expected.keySet()), List.copyOf(m.keySet()));

        Map<String, Object> plain = new LinkedHashMap<>(expected);
        plain.remove("quoted key");
        String text = FtbQuests.format(plain);
        // Las listas de una línea quedan en una línea; las demás, una línea por texto.
        assertTrue(text.contains("\tquest.d: [\"Solo\"]\n"), text);
        assertTrue(text.contains("\tquest.c: [\n\t\t\"One\"\n\t\t\"Two\"\n\t\t\"Three\"\n\t]\n"), text);
        // Un salto \n sale escrito como estaba; solo la barra suelta se duplica.
        assertTrue(text.contains("\tquest.a.title: \"Say \\\"hi\\\" \\\\ \\n\"\n"), text);
        assertEquals(plain, FtbQuests.parse(text));

        assertEquals(Map.of(), FtbQuests.parse("sin llave"));
        assertThrows(IllegalArgumentException.class, () -> FtbQuests.parse("{ a: 5 }"));
        assertThrows(IllegalArgumentException.class, () -> FtbQuests.parse("{ a \"x\" }"));
        assertThrows(IllegalArgumentException.class, () -> FtbQuests.parse("{ a: \"abierto }"));
    }

    @Test
    void styledLinesGoOutAsTagsAndComeBackWithTheirStyle() {
        assertEquals("  Plain line", FtbQuests.translatable("  Plain line"));
        assertEquals("[WIP] Not json", FtbQuests.translatable("[WIP] Not json"));
        assertNull(FtbQuests.translatable("{image:ftbquests:textures/a.png width:10}"));
        assertNull(FtbQuests.translatable("{@pagebreak}"));
        assertNull(FtbQuests.translatable("   "));
        // Una clave de estilo que no se sabe rearmar deja la línea sin traducir.
        assertNull(FtbQuests.translatable("{\"text\": \"Hi\", \"score\": {}}"));

        String line = "[\"Press \", {\"text\": \"Jump\", \"color\": \"gold\"}, \" now\"]";
        assertEquals("Press <c1>Jump</c1> now", FtbQuests.translatable(line));
        assertEquals(JsonParser.parseString("[\"Pulsá \", {\"text\": \"Saltar\", \"color\": \"gold\"}, \" ahora\"]"),
                JsonParser.parseString(FtbQuests.restore(line, "Pulsá <c1>Saltar</c1> ahora")));
        // Si la parte con estilo pasa adelante, un texto vacío la precede para que no tiña el resto.
        assertEquals(JsonParser.parseString("[\"\", {\"text\": \"Saltar\", \"color\": \"gold\"}, \" ahora\"]"),
                JsonParser.parseString(FtbQuests.restore(line, "<c1>Saltar</c1> ahora")));
        // Una etiqueta que no existe o que apunta a texto sin estilo devuelve la línea original.
        assertEquals(line, FtbQuests.restore(line, "<c5>Saltar</c5> ahora"));
        assertEquals(line, FtbQuests.restore(line, "<c0>Pulsá</c0> <c1>Saltar</c1>"));
        // Un objeto solo sigue siendo un objeto.
        String single = "{\"text\": \"Hi\", \"bold\": true}";
        assertEquals("<c0>Hi</c0>", FtbQuests.translatable(single));
        assertEquals(JsonParser.parseString("{\"text\": \"Hola\", \"bold\": true}"),
                JsonParser.parseString(FtbQuests.restore(single, "<c0>Hola</c0>")));
        assertEquals("Hola", FtbQuests.restore("Hello", "Hola"));
    }

    @Test
    void writtenFileIsRecognisedByItsMarkUntilSomeoneReplacesIt() throws IOException {
        assertNull(FtbQuests.scan("es_es", List.of()));
        Files.createDirectories(LANG);
        Files.writeString(LANG.resolve("en_us.snbt"), """
                {
                \tquest.a.title: "Stone Age"
                \tquest.b.title: "Iron Age"
                \tquest.c.desc: ["First line", "{@pagebreak}", "Last line"]
                \tquest.d.title: "Gold Age"
                }
                """);
        Files.writeString(LANG.resolve("es_es.snbt"), "{ quest.a.title: \"Edad de piedra\", quest.gone: \"Vieja\" }");
        Files.writeString(LANG.resolve("es_mx.snbt"), "{ quest.b.title: \"Edad del hierro\", quest.a.title: \"No\" }");

        FtbQuests.Quests q = FtbQuests.scan("es_es", List.of("es_ar", "es_mx"));
        assertEquals(1, q.official());
        assertEquals(1, q.fromVariant());
        Map<String, String> texts = Map.of("quest.c.desc#0", "First line", "quest.c.desc#2", "Last line",
                "quest.d.title", "Gold Age");
        assertEquals(texts, extract(q));
        Map<String, String> done = Map.of("quest.c.desc#0", "Primera línea", "quest.d.title", "Edad del oro");
        assertTrue(FtbQuests.write(q, done));
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("quest.a.title", "Edad de piedra");
        expected.put("quest.b.title", "Edad del hierro");
        expected.put("quest.c.desc", List.of("Primera línea", "{@pagebreak}", "Last line"));
        expected.put("quest.d.title", "Edad del oro");
        assertEquals(expected, FtbQuests.parse(Files.readString(LANG.resolve("es_es.snbt"))));

        // El archivo escrito es nuestro: lo oficial sigue siendo la copia guardada y lo traducido
        // se vuelve a pedir (al caché) en vez de tomarse por oficial.
        q = FtbQuests.scan("es_es", List.of("es_mx"));
        assertEquals(1, q.official());
        assertEquals(texts, extract(q));
        assertFalse(FtbQuests.write(q, done));

        // Si otro lo reemplaza, pasa a ser la nueva traducción oficial.
        Files.writeString(LANG.resolve("es_es.snbt"), "{ quest.d.title: \"Oro oficial\" }");
        q = FtbQuests.scan("es_es", List.of());
        assertEquals(1, q.official());
        assertFalse(extract(q).containsKey("quest.d.title"));
        assertEquals("{ quest.d.title: \"Oro oficial\" }", Files.readString(BACKUP));

        // Sin archivo destino no queda nada oficial, ni su copia, y no se crea un archivo vacío.
        Files.delete(LANG.resolve("es_es.snbt"));
        q = FtbQuests.scan("es_es", List.of());
        assertEquals(0, q.official());
        assertFalse(Files.exists(BACKUP));
        assertFalse(FtbQuests.write(q, Map.of()));
        assertFalse(Files.exists(LANG.resolve("es_es.snbt")));
    }
}
