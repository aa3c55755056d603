/*
 * Tests Config: loading repairs or resets bad values and rewrites the file, and each service keeps
 * its own API key. Keys normally live in the shared Shared store rather than in config.json, and
 * stay in the file when that store fails. isLocalAi and translateWhilePlaying decide whether
 * translation runs during play, and a snapshot is an independent copy. Each test removes the
 * config file and the shared folder afterwards.
 */
package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class ConfigTest {

    private static void write(String json) throws Exception {
        Files.createDirectories(Config.DIR);
        Files.writeString(Config.FILE, json);
    }

    private static JsonObject file() throws Exception {
        return JsonParser.parseString(Files.readString(Config.FILE)).getAsJsonObject();
    }

    /**
     * Paths the tests create; both are removed after each test.
     */
    private static final List<Path> OURS = List.of(Config.FILE, Shared.DIR);

    @BeforeAll
    static void start() {
        TestGame.wipe();
    }

    @AfterEach
    void clean() throws Exception {
        // Empties a folder one level deep before deleting it, since a non-empty folder can't be
        // deleted.
        for (Path p : OURS) {
            if (Files.isDirectory(p)) try (var in = Files.list(p)) {
                for (Path f : in.toList()) Files.delete(f);
            }
            Files.deleteIfExists(p);
        }
    }

    @Test
    void loadRepairsBadValuesAndRewritesTheFile() throws Exception {
        // Unreadable JSON falls back to defaults, with a batch size of 20, and the file is
        // rewritten with them.
        write("{nope");
        assertEquals(20, Config.load().batchSize);
        assertEquals(20, file().get("batchSize").getAsInt());

        // Repairs traced: blank url to the Ollama preset, whose key "k" is dropped; null model and
        // prompt to ""; batch 0 to 1; parallel 40 to 16; batchMaxChars 5 to 200; timeout 1 to 10;
        // unknown whilePlaying and blank target to "auto"; null list to empty.
        write("{\"apiUrl\":\" \",\"apiKey\":\"k\",\"model\":null,\"batchSize\":0,\"parallelRequests\":40,"
                + "\"batchMaxChars\":5,\"timeoutSeconds\":1,\"whilePlaying\":\"yes\",\"targetLanguage\":\"\","
                + "\"excludedNamespaces\":null,\"systemPrompt\":null}");
        Config c = Config.load();
        assertEquals(List.of(Preset.OLLAMA.url, "", "", 1, 16, 200, 10, "auto", "auto", List.of(), ""),
                List.of(c.apiUrl, c.apiKey, c.model, c.batchSize, c.parallelRequests, c.batchMaxChars,
                        c.timeoutSeconds, c.whilePlaying, c.targetLanguage, c.excludedNamespaces, c.systemPrompt));
        // Un servicio en la nube conserva su clave.
        write("{\"apiUrl\":\"" + Preset.GROQ.url + "\",\"apiKey\":\"gk\",\"parallelRequests\":-3,\"shareKeys\":false}");
        // A negative parallel count is raised to 1.
        c = Config.load();
        assertEquals("gk", c.apiKey);
        assertEquals(1, c.parallelRequests);
        // load also makes the loaded instance the one Config.get returns.
        assertSame(c, Config.get());
    }

    @Test
    void eachServiceKeepsItsKeyAndSharedKeysStayOutOfTheFile() throws Exception {
        Config c = Config.load();
        // Switching presets stores the current key under the old service and loads the new one's
        // key, empty if none; parallelRequests is taken from the preset.
        c.applyPreset(Preset.GROQ);
        c.apiKey = "gk";
        c.applyPreset(Preset.OPENROUTER);
        assertEquals("", c.apiKey);
        assertEquals(Preset.OPENROUTER.parallel, c.parallelRequests);
        c.apiKey = "ok";
        c.applyPreset(Preset.OLLAMA);
        assertEquals("", c.apiKey);
        c.applyPreset(Preset.GROQ);
        assertEquals("gk", c.apiKey);
        // While the shared store works, neither apiKey nor the apiKeys map in config.json holds a
        // key.
        assertEquals("", file().get("apiKey").getAsString());
        assertEquals(0, file().getAsJsonObject("apiKeys").size());
        assertEquals(Map.of("GROQ", "gk", "OPENROUTER", "ok"), Shared.loadKeys());
        // A fresh load gets the key back from the shared store.
        assertEquals("gk", Config.load().apiKey);
        // Una clave borrada acá se borra también del almacén compartido.
        c.apiKey = "";
        c.save();
        assertEquals(Map.of("OPENROUTER", "ok"), Shared.loadKeys());
        // Una dirección propia también guarda su clave.
        c.apiUrl = "https://mi.servidor/v1/chat/completions";
        c.apiKey = "ck";
        c.save();
        assertEquals("ck", Config.load().apiKey);
    }

    @Test
    void keysStayInTheFileWhenTheSharedStoreFails() throws Exception {
        // A plain file where the shared folder should be makes the store fail.
        Files.createDirectories(Shared.DIR.getParent());
        Files.writeString(Shared.DIR, "no es una carpeta");
        Config c = new Config();
        c.apiUrl = Preset.GROQ.url;
        c.apiKey = "gk";
        c.save();
        // With the store failing, the key is written to both apiKey and the per-service map in the
        // file.
        assertEquals("gk", file().get("apiKey").getAsString());
        assertEquals("gk", file().getAsJsonObject("apiKeys").get("GROQ").getAsString());
        // Un claves.json que no se puede leer no se pisa: las otras claves siguen ahí.
        Files.delete(Shared.DIR);
        Files.createDirectories(Shared.DIR);
        Path keys = Shared.DIR.resolve("claves.json");
        // A truncated claves.json that can't be parsed is left untouched by save.
        Files.writeString(keys, "{\"OPENROUTER\": \"ok\",");
        c.save();
        assertEquals("{\"OPENROUTER\": \"ok\",", Files.readString(keys));
        assertEquals("gk", file().getAsJsonObject("apiKeys").get("GROQ").getAsString());
    }

    @Test
    void localAiDecidesWhetherToTranslateWhilePlaying() {
        Config c = new Config();
        for (String url : List.of("localhost:11434/v1/chat/completions", "127.0.0.1:1234/v1", "http://[::1]:8080/v1")) {
            c.apiUrl = url;
            assertTrue(c.isLocalAi(), url);
        }
        // The last url is local, and with the default whilePlaying a local AI does not translate
        // during play.
        assertFalse(c.translateWhilePlaying());
        c.apiUrl = "http://bad host/v1";
        // A url with a space can't be parsed and is not treated as local.
        assertFalse(c.isLocalAi());
        c.apiUrl = Preset.GROQ.url;
        // A cloud service translates during play by default; "no" turns that off and "si" turns it
        // on even for a local one.
        assertTrue(c.translateWhilePlaying());
        c.whilePlaying = "no";
        assertFalse(c.translateWhilePlaying());
        c.apiUrl = Preset.OLLAMA.url;
        c.whilePlaying = "si";
        assertTrue(c.translateWhilePlaying());
    }

    @Test
    void snapshotIsIndependentAndBlankPromptMeansTheDefault() {
        Config c = new Config();
        c.systemPrompt = "  ";
        // A prompt of only spaces means the built-in prompt for the target language.
        assertEquals(Prompts.system("es_ar"), c.effectivePrompt("es_ar"));
        c.systemPrompt = "Mi prompt";
        assertEquals("Mi prompt", c.effectivePrompt("es_ar"));
        // The snapshot gets its own list and map, so changes to it don't reach the original.
        Config s = c.snapshot();
        s.excludedNamespaces.add("create");
        s.apiKeys.put("GROQ", "x");
        assertTrue(c.excludedNamespaces.isEmpty() && c.apiKeys.isEmpty());
        assertEquals("Mi prompt", s.systemPrompt);
    }
}
