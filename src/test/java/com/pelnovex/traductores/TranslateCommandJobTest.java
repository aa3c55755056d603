package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tarea 2: "/traductor iniciar" en un modpack con un mod que trae el español del juego, otro con
 * solo otra variante, una corrección a mano, un texto ya en el caché, un libro de Patchouli y las
 * misiones de FTB Quests. Todo sale en español y el informe lo cuenta.
 */
class TranslateCommandJobTest {

    @Test
    void translatesThePackBooksAndQuests() throws IOException {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true, \"autoStart\": false");
        // alpha trae es_ar oficial para una clave; beta solo es_es
        TestGame.lang("alpha", "en_us", "{\"item.alpha.iron_gear\": \"Iron Gear\", "
                + "\"item.alpha.steel_plate\": \"Steel Plate\", \"item.alpha.copper_wire\": \"Copper Wire\"}");
        TestGame.lang("alpha", "es_ar", "{\"item.alpha.steel_plate\": \"Chapa de acero\"}");
        TestGame.lang("beta", "en_us", "{\"item.beta.gold_tank\": \"Gold Tank\", "
                + "\"item.beta.copper_tank\": \"Copper Tank\", \"item.beta.stone_door\": \"Stone Door\"}");
        TestGame.lang("beta", "es_es", "{\"item.beta.gold_tank\": \"Depósito de oro\"}");
        TestGame.write("config/traductor_es/correcciones.json", "{\"alpha:item.alpha.copper_wire\": \"Hilo de cobre\"}");
        TestGame.write("config/traductor_es/cache/es_ar/beta.json",
                "{\"item.beta.copper_tank\": {\"o\": \"Copper Tank\", \"t\": \"Tanque de cobre viejo\"}}");
        // una página de Patchouli y el book.json del libro de otro mod, dentro de su jar
        TestGame.write("mods/alpha/assets/alpha/patchouli_books/guide/en_us/entries/intro.json",
                "{\"name\": \"Welcome\", \"pages\": [{\"type\": \"patchouli:text\", \"text\": \"Use the Iron Sword\"}]}");
        jar("mods/gamma.jar", "data/gamma/patchouli_books/manual/book.json",
                "{\"name\": \"Steel Guide\", \"landing_text\": \"Welcome to the guide\", \"i18n\": true}");
        TestGame.write("config/ftbquests/quests/lang/en_us.snbt",
                "{\n\tchapter.1.title: \"Iron Quests\"\n\tquest.2.description: [\"Craft the Iron Sword\", \"{image:foo}\"]\n}\n");
        GameHost host = TestGame.start("es_ar");

        assertTrue(host.perform("/traductor iniciar").contains("Traducción iniciada"));
        TestGame.finish(host);

        String pack = "config/traductor_es/pack/assets/";
        assertEquals(Map.of("item.alpha.iron_gear", "Engranaje de hierro", "item.alpha.copper_wire", "Hilo de cobre"),
                json(pack + "alpha/lang/es_ar.json"));
        assertEquals(Map.of("item.beta.gold_tank", "Depósito de oro", "item.beta.copper_tank", "Tanque de cobre viejo",
                "item.beta.stone_door", "Puerta de piedra"), json(pack + "beta/lang/es_ar.json"));
        assertEquals(Map.of("Steel Guide", "Acero guía", "Welcome to the guide", "Bienvenido para el guía"),
                json(pack + "gamma/lang/es_ar.json"));
        String page = TestGame.read(pack + "alpha/patchouli_books/guide/es_ar/entries/intro.json");
        assertTrue(page.contains("\"name\": \"Bienvenido\"") && page.contains("\"text\": \"Usar el espada de hierro\""), page);
        String quests = TestGame.read("config/ftbquests/quests/lang/es_ar.snbt");
        assertTrue(quests.contains("\"Hierro misiones\"") && quests.contains("\"Fabricar el espada de hierro\"")
                && quests.contains("\"{image:foo}\""), quests);

        String report = TestGame.read("config/traductor_es/informe.txt");
        for (String line : new String[] {"Textos con español oficial (no se tocan): 1",
                "Copiados de otra variante del español: 1", "Correcciones manuales aplicadas: 1",
                "Reutilizados del caché: 1", "Archivos de libros con textos por traducir: 1",
                "Textos de misiones (FTB Quests) sin español: 2", "Textos únicos enviados a la IA: 8 de 8",
                "Fallidos (quedan en el idioma original): 0"}) {
            assertTrue(report.contains(line), line + "\n" + report);
        }
    }

    private static Map<String, String> json(String rel) {
        return new Gson().fromJson(TestGame.read(rel), new TypeToken<Map<String, String>>() {}.getType());
    }

    /** Un jar de mod con un único archivo. */
    private static void jar(String rel, String entry, String text) throws IOException {
        Files.createDirectories(TestGame.DIR.resolve(rel).getParent());
        try (OutputStream out = Files.newOutputStream(TestGame.DIR.resolve(rel));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
