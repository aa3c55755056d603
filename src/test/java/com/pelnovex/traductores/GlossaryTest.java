/*
 * Tests the glossary of fixed term translations sent along with texts. create() reads the user
 * file and creates a sample with a "_comentario" entry when the file is missing. addVanilla and
 * addModName add game and mod names, and sort runs after adding and before querying.
 * relevant(texts, namespace) returns the terms found as whole words, ordered user first, then
 * vanilla, then the same mod, then other mods, with at most 30 terms. The game data is wiped once
 * before all tests, and the user file is deleted after each one.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GlossaryTest {

    @BeforeAll
    static void start() {
        TestGame.wipe();
    }

    @AfterEach
    void clean() throws Exception {
        Files.deleteIfExists(Glossary.USER_FILE);
    }

    @Test
    void userFileIsCreatedOnceThenRead() throws Exception {
        // The first call writes the sample and the second reads it back; neither yields any terms.
        assertEquals(0, Glossary.create().size());
        assertTrue(Files.readString(Glossary.USER_FILE).contains("_comentario"));
        assertEquals(0, Glossary.create().size());
        // Keys starting with "_" are not terms, and matching ignores case: "A mana gem." finds
        // "Mana Gem".
        Files.writeString(Glossary.USER_FILE, "{\"_nota\": \"x\", \"Mana Gem\": \"Gema de maná\"}");
        assertEquals(Map.of("Mana Gem", "Gema de maná"), Glossary.create().relevant(List.of("A mana gem."), "x"));
        // A user file that does not parse gives an empty glossary instead of an exception.
        Files.writeString(Glossary.USER_FILE, "{roto");
        assertEquals(0, Glossary.create().size());
    }

    @Test
    void termsComeUserFirstThenVanillaThenTheSameModThenOthers() throws Exception {
        Files.createDirectories(Config.DIR);
        Files.writeString(Glossary.USER_FILE, "{\"Iron\": \"Fierro\"}");
        Glossary g = Glossary.create();
        Map<String, String> en = new LinkedHashMap<>();
        en.put("block.minecraft.iron_bars", "Iron Bars");
        en.put("item.minecraft.iron_ingot", "Iron Ingot");
        en.put("item.minecraft.iron", "iron");              // ya está el del usuario
        en.put("gui.minecraft.back", "Back");               // no es un nombre
        en.put("item.minecraft.tnt", "TNT");                // igual en los dos idiomas
        en.put("item.minecraft.ax", "Ax");                  // muy corto
        en.put("item.minecraft.bucket", "%s Bucket");       // con marcador
        Map<String, String> es = Map.of("block.minecraft.iron_bars", "Barrotes de hierro",
                "item.minecraft.iron_ingot", "Lingote de hierro", "item.minecraft.iron", "Hierro",
                "gui.minecraft.back", "Atrás", "item.minecraft.tnt", "TNT", "item.minecraft.ax", "Hacha",
                "item.minecraft.bucket", "Cubo de %s");
        // Of the seven vanilla pairs only Iron Bars and Iron Ingot are kept, for the reasons noted
        // beside each entry.
        g.addVanilla(en, es);
        g.addModName("create", "item.create.brass_ingot", "Brass Ingot", "Lingote de latón");
        // Unlike the brass ingot entry, this tooltip key is not counted as a name, so the size
        // below is 5: Iron, Iron Bars, Iron Ingot, Brass Ingot and Osmium Ingot.
        g.addModName("create", "tooltip.create.brass", "Brasswork", "Latonería");
        g.addModName("mekanism", "item.mekanism.ingot_osmium", "Osmium Ingot", "Lingote de osmio");
        g.sort();
        assertEquals(5, g.size());

        Map<String, String> r = g.relevant(List.of("Melt Iron Bars, an iron ingot, Brass Ingot", "Osmium Ingot.",
                "Back Ax TNT Bucket Brasswork"), "mekanism");
        // Within vanilla, Iron Ingot comes before Iron Bars even though Iron Bars was added first
        // and appears first in the text. Osmium Ingot, from the requested namespace "mekanism",
        // comes before Brass Ingot from "create".
        assertEquals(List.of(Map.entry("Iron", "Fierro"), Map.entry("Iron Ingot", "Lingote de hierro"),
                Map.entry("Iron Bars", "Barrotes de hierro"), Map.entry("Osmium Ingot", "Lingote de osmio"),
                Map.entry("Brass Ingot", "Lingote de latón")), new ArrayList<>(r.entrySet()));
        // Por palabra completa: «ironwood» no es «iron», pero una aparición suelta más adelante sí.
        assertTrue(g.relevant(List.of("Ironwood planks"), "x").isEmpty());
        // The first, partial match in "ironwood" is passed over, and the search goes on to the
        // standalone "iron".
        assertEquals(Map.of("Iron", "Fierro"), g.relevant(List.of("ironwood iron"), "x"));
    }

    @Test
    void batchesGetAtMostThirtyTermsDroppingOtherModsFirst() {
        Glossary g = new Glossary();
        StringBuilder text = new StringBuilder();
        // Each round adds one term to each of two mods and mentions both, giving 50 matching
        // terms. The limit of 30 keeps all 25 from "own" and fills the rest from "other".
        for (int i = 0; i < 25; i++) {
            g.addModName("own", "item.own.part" + i, "Part " + i, "Pieza " + i);
            g.addModName("other", "item.other.gizmo" + i, "Gizmo " + i, "Artilugio " + i);
            text.append("Part ").append(i).append(", Gizmo ").append(i).append(". ");
        }
        g.sort();
        Map<String, String> r = g.relevant(List.of(text.toString()), "own");
        assertEquals(30, r.size());
        assertEquals(25, r.keySet().stream().filter(k -> k.startsWith("Part")).count());
    }
}
