package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;

/**
 * Tareas 13 y 14, en la pestaña Herramientas del panel: «Exportar» y «Rehacer…». El juego arranca
 * y traduce solo el mod alpha con llama3.1:8b («Al abrir el juego»).
 */
class ToolsJobTest {
    private static final int MODEL = 10;

    private static GameHost host;
    private static AiServer ai;

    @BeforeAll
    static void startGame() {
        TestGame.wipe();
        ai = TestGame.ai("translategemma:12b", "llama3.1:8b");
        TestGame.config(ai, "llama3.1:8b", "\"setupDone\": true");
        TestGame.lang("alpha", "en_us", "{\"item.alpha.iron_sword\": \"Iron Sword\", "
                + "\"item.alpha.gold_ingot\": \"Gold Ingot\", \"block.alpha.stone_table\": \"Stone Table\"}");
        host = TestGame.start("es_ar");
        TestGame.finish(host);
    }

    @Test
    void exportZipsThePackOrSaysThereIsNone() throws IOException {
        Files.delete(PackWriter.DIR.resolve("pack.mcmeta"));
        TestGame.panel(host, "Herramientas");
        TestGame.click(host, "Exportar");
        // el aviso se ve en la pestaña Conexión
        TestGame.click(host, "Conexión");
        assertTrue(host.perform("screen").contains("todavía no hay traducciones para exportar"));

        TestGame.click(host, "Traducir ahora");
        TestGame.finish(host);
        TestGame.click(host, "Herramientas");
        assertTrue(TestGame.click(host, "Exportar")
                .contains("[aviso] Traductor ES — Pack exportado a resourcepacks/TraductorES-traducciones.zip"));
        Map<String, String> zip = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(
                TestGame.DIR.resolve("resourcepacks/TraductorES-traducciones.zip")))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) zip.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(zip.get("pack.mcmeta").contains("Traductor ES"), zip.toString());
        assertTrue(zip.get("assets/alpha/lang/es_ar.json").contains("\"item.alpha.iron_sword\": \"Espada de hierro\""), zip.toString());
    }

    @Test
    void redoCountsByModelBacksUpAndRetranslates() throws IOException {
        // una versión nueva del modpack trae beta, que se traduce con otro modelo
        TestGame.lang("beta", "en_us", "{\"item.beta.copper_wire\": \"Copper Wire\", \"item.beta.steel_plate\": \"Steel Plate\"}");
        host.client().method_1521();
        TestGame.panel(host, "Conexión");
        TestGame.retype(host, MODEL, "translategemma:12b");
        TestGame.click(host, "Traducir ahora");
        TestGame.finish(host);

        TestGame.click(host, "Herramientas");
        TestGame.click(host, "Rehacer…");
        String list = TestGame.screenUntil(host, "textos»");
        assertEquals(List.of("Volver", "llama3.1:8b  ·  3 textos", "translategemma:12b  ·  2 textos"), TestGame.buttons(list));

        // el modelo elegido ahora no se rehace
        TestGame.click(host, "translategemma");
        TestGame.click(host, "Rehacer 2 textos");
        assertTrue(host.perform("screen").contains("es el modelo elegido"));
        assertFalse(Files.exists(Config.DIR.resolve("respaldos")));

        TestGame.click(host, "Cancelar");
        TestGame.click(host, "llama3.1:8b");
        // la IA tarda, así la corrida nueva sigue en curso al mirarla
        ai.delay(300);
        TestGame.click(host, "Rehacer 3 textos");
        assertTrue(Traductor.isRunning());
        TestGame.click(host, "Conexión");
        assertTrue(host.perform("screen").contains("Se van a traducir de nuevo 3 textos"));
        TestGame.finish(host);

        List<Path> backups;
        try (Stream<Path> s = Files.list(Config.DIR.resolve("respaldos"))) {
            backups = s.toList();
        }
        assertEquals(1, backups.size());
        String backup = Files.readString(backups.get(0));
        assertTrue(backups.get(0).getFileName().toString().startsWith("es_ar_llama3.1_8b_")
                && backup.contains("\"t\": \"Espada de hierro\"") && backup.contains("\"m\": \"llama3.1:8b\""), backup);
        String cache = TestGame.read("config/traductor_es/cache/es_ar/alpha.json");
        assertTrue(cache.contains("\"t\": \"Espada de hierro\"") && !cache.contains("llama3.1:8b"), cache);
    }
}
