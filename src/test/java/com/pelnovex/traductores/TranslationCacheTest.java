package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TranslationCacheTest {

    private static final Path BACKUPS = Config.DIR.resolve("respaldos");

    @BeforeEach
    @AfterEach
    void clean() {
        for (Path dir : List.of(TranslationCache.ROOT, BACKUPS)) TestGame.delete(dir);
    }

    @Test
    void entriesSurviveAFlushOnlyForTheSameOriginal() throws IOException {
        TranslationCache cache = new TranslationCache("es_mx");
        cache.put("botania/manual", "k", "Mana Pool", "Estanque de maná", true, " ");
        cache.put("mymod", "k", "Iron", "Hierro", false, "m1");
        cache.markReviewed("mymod", "k");
        cache.flush();
        assertTrue(Files.exists(TranslationCache.ROOT.resolve("es_mx/botania__manual.json")));

        TranslationCache again = new TranslationCache("es_mx");
        assertEquals("Estanque de maná", again.get("botania/manual", "k", "Mana Pool"));
        // Si el inglés cambió, lo guardado ya no sirve.
        assertNull(again.get("botania/manual", "k", "Mana Tablet"));
        assertTrue(again.isConfirmed("botania/manual", "k"));
        assertFalse(again.isConfirmed("mymod", "k"));
        assertTrue(again.wasReviewed("mymod", "k"));
        assertEquals(Map.of("", 1, "m1", 1), again.countByModel());
        assertEquals(List.of("botania/manual", "mymod"), List.copyOf(again.loadAll().keySet()));
        assertNull(new TranslationCache("es_ar").get("mymod", "k", "Iron"));

        // Entradas a medias se descartan y un archivo dañado no impide seguir.
        Files.writeString(TranslationCache.ROOT.resolve("es_mx/half.json"),
                "{\"a\": {\"o\": \"Gold\"}, \"b\": {\"o\": \"Tin\", \"t\": \"Estaño\"}}");
        Files.writeString(TranslationCache.ROOT.resolve("es_mx/bad.json"), "{ roto");
        TranslationCache third = new TranslationCache("es_mx");
        assertNull(third.get("half", "a", "Gold"));
        assertEquals("Estaño", third.get("half", "b", "Tin"));
        assertTrue(third.loadAll().get("bad").isEmpty());
        third.updateText("half", "b", "Lata");
        third.flush();
        assertEquals("Lata", new TranslationCache("es_mx").get("half", "b", "Tin"));
    }

    @Test
    void looseFilesOfTheOldLayoutMoveToSpanishOfSpainOnly() throws IOException {
        Files.createDirectories(TranslationCache.ROOT);
        Files.writeString(TranslationCache.ROOT.resolve("old.json"), "{\"k\": {\"o\": \"Iron\", \"t\": \"Hierro\"}}");
        assertNull(new TranslationCache("es_mx").get("old", "k", "Iron"));
        assertTrue(Files.exists(TranslationCache.ROOT.resolve("old.json")));
        assertEquals("Hierro", new TranslationCache("es_es").get("old", "k", "Iron"));
        assertFalse(Files.exists(TranslationCache.ROOT.resolve("old.json")));
    }

    @Test
    void removeByModelBacksUpAndDropsOnlyThatEngine() throws IOException {
        TranslationCache cache = new TranslationCache("es_es");
        cache.put("a", "1", "Copper", "Cobre", false, "org/m1:free");
        cache.put("b", "2", "Tin", "Estaño", false, "org/m1:free");
        cache.put("b", "3", "Lead", "Plomo", false, "m2");
        cache.flush();

        assertEquals(0, cache.removeByModel("nadie"));
        assertFalse(Files.exists(BACKUPS));
        assertEquals(2, cache.removeByModel("org/m1:free"));
        assertNull(cache.get("a", "1", "Copper"));
        TranslationCache again = new TranslationCache("es_es");
        assertNull(again.get("b", "2", "Tin"));
        assertEquals("Plomo", again.get("b", "3", "Lead"));
        try (Stream<Path> files = Files.list(BACKUPS)) {
            Path backup = files.findFirst().orElseThrow();
            assertTrue(backup.getFileName().toString().startsWith("es_es_org_m1_free_"), backup.toString());
            String json = Files.readString(backup);
            assertTrue(json.contains("Cobre") && json.contains("Estaño") && !json.contains("Plomo"), json);
        }
    }

    @Test
    void translatedLikeFindsRealTranslationsSharingAWholeWord() {
        TranslationCache cache = new TranslationCache("es_mx");
        cache.put("m", "1", "Copper Block", "Bloque de cobre", false, null);
        cache.put("m", "2", "Copper Ingot", "Lingote de cobre", false, null);
        cache.put("m", "3", "Copper Wire", "Copper Wire", false, null);
        cache.put("m", "4", "Copperish Dust", "Polvo cobrizo", false, null);
        cache.put("m", "5", "Iron Block with copper", "Bloque de hierro con cobre", false, null);
        List<String[]> like = cache.translatedLike("m", "Copper Block", 5);
        // Ni el propio texto, ni copias sin traducir, ni palabras que solo contienen la buscada.
        assertEquals(List.of("Copper Ingot", "Iron Block with copper"),
                like.stream().map(p -> p[0]).sorted().toList());
        assertEquals(1, cache.translatedLike("m", "Copper Block", 1).size());
        assertEquals(List.of(), cache.translatedLike("m", "with this", 5));
    }
}
