package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_2477;
import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_3288;

import standin.AiServer;
import standin.GameHost;

/**
 * Tareas 7 y 8, después de una traducción que arrancó sola: el tooltip con Alt muestra el inglés
 * original de lo traducido por el mod, y el pack del mod llega al juego por su gestor de packs.
 */
class TranslatedPackJobTest {

    private static GameHost host;

    @BeforeAll
    static void translate() {
        TestGame.wipe();
        AiServer ai = TestGame.ai("translategemma:12b");
        TestGame.config(ai, "translategemma:12b", "\"setupDone\": true");
        TestGame.lang("foo", "en_us", "{\"item.foo.sword\": \"Iron Sword\"}");
        // bar trae su propio español: sus textos no los tradujo el mod
        TestGame.lang("bar", "en_us", "{\"item.bar.gear\": \"Gold Gear\"}");
        TestGame.lang("bar", "es_ar", "{\"item.bar.gear\": \"Engranaje dorado\"}");
        host = TestGame.start("es_ar");
        TestGame.finish(host);
    }

    @AfterEach
    void releaseAlt() {
        host.perform("alt off");
    }

    @Test
    void altShowsTheEnglishOriginalOfOurLines() {
        // el inglés se carga aparte la primera vez
        assertTrue(host.waitUntil(() -> host.perform("tooltip item.foo.sword").contains("Alt: ver original"), 10));
        assertEquals("[tooltip] Espada de hierro\n[tooltip] Alt: ver original\n",
                host.perform("tooltip item.foo.sword"));
        assertEquals("[tooltip] Engranaje dorado\n", host.perform("tooltip item.bar.gear"));
        // con Alt todo el tooltip pasa al inglés
        host.perform("alt on");
        assertEquals("[tooltip] Iron Sword\n[tooltip] Gold Gear\n[tooltip] Original en inglés\n",
                host.perform("tooltip item.foo.sword item.bar.gear"));
    }

    @Test
    void theModsPackServesTheTranslationsThroughThePackManager() throws IOException {
        class_3283 packs = host.client().resourcePackManager();
        assertTrue(packs.providers().contains(PackRegistration.SOURCE), "el mixin agregó la fuente");
        List<class_3288> loaded = packs.profiles();
        class_3288 ours = loaded.get(loaded.size() - 1);
        assertEquals(PackWriter.PACK_ID, ours.id(), "el pack del mod queda arriba de todos");
        try (class_3262 pack = ours.open();
             InputStream in = pack.open(class_3264.field_14188, class_2960.method_60655("foo", "lang/es_ar.json"))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Espada de hierro"));
        }
        assertEquals("Espada de hierro", class_2477.method_10517().get("item.foo.sword"));

        // sin pack.mcmeta (carpeta borrada a mano) la fuente lo vuelve a armar al recargar
        Files.delete(PackWriter.DIR.resolve("pack.mcmeta"));
        host.client().method_1521();
        assertEquals(PackWriter.PACK_ID, packs.profiles().get(packs.profiles().size() - 1).id());
    }
}
