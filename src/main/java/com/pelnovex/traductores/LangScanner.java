package com.pelnovex.traductores;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Descubre los textos originales a traducir: lee todos los archivos assets/NAMESPACE/lang/*.json
 * de todos los paquetes de recursos, combinándolos en orden para que los últimos ganen sobre los
 * anteriores.
 */
public final class LangScanner {
    private static final Pattern LANG_FILE = Pattern.compile("lang/([a-z0-9_]+)\\.json");

    private LangScanner() {}

    /**
     * Devuelve: namespace -> (codigoIdioma -> (clave -> texto)).
     * Si el namespace trae en_us, solo se conservan en_us y las variantes es_*; si no, todos los
     * idiomas encontrados.
     */
    public static Map<String, Map<String, Map<String, String>>> scan(class_3300 resourceManager) {
        Map<class_2960, List<class_3298>> files =
                resourceManager.method_41265("lang", id -> LANG_FILE.matcher(id.method_12832()).matches());

        // ns -> idioma -> recursos de ese archivo en cada paquete.
        Map<String, Map<String, List<class_3298>>> byNamespace = new TreeMap<>();
        for (Map.Entry<class_2960, List<class_3298>> e : files.entrySet()) {
            Matcher m = LANG_FILE.matcher(e.getKey().method_12832());
            // The filter already matched this path, so this check only repeats the match to get
            // the language group.
            if (!m.matches()) continue;
            byNamespace.computeIfAbsent(e.getKey().method_12836(), k -> new TreeMap<>())
                    .put(m.group(1), e.getValue());
        }

        // TreeMap keeps namespaces sorted, so iteration order is stable across runs.
        Map<String, Map<String, Map<String, String>>> out = new TreeMap<>();
        for (Map.Entry<String, Map<String, List<class_3298>>> ns : byNamespace.entrySet()) {
            Map<String, List<class_3298>> langs = ns.getValue();
            // Si el namespace trae inglés, solo interesan el original en inglés y las traducciones
            // oficiales al español (es_*).
            boolean hasEnglish = langs.containsKey("en_us");
            Map<String, Map<String, String>> kept = new LinkedHashMap<>();
            for (Map.Entry<String, List<class_3298>> le : langs.entrySet()) {
                String lang = le.getKey();
                // With en_us present, a namespace with en_us, es_mx and fr_fr keeps only en_us and
                // es_mx. Without en_us every language is kept, so the caller must not assume an
                // English source exists.
                if (hasEnglish && !lang.equals("en_us") && !lang.startsWith("es_")) continue;
                Map<String, String> merged = read(le.getValue());
                if (!merged.isEmpty()) kept.put(lang, merged);
            }
            // Namespaces where no language yielded any string are omitted entirely, so callers
            // never see an empty inner map.
            if (!kept.isEmpty()) out.put(ns.getKey(), kept);
        }
        return out;
    }

    /**
     * Later resources in the list overwrite earlier keys through put, so the order given by the
     * resource manager decides which pack wins for a duplicate key.
     */
    private static Map<String, String> read(List<class_3298> stack) {
        Map<String, String> merged = new HashMap<>();
        for (class_3298 res : stack) {
            // Excluye nuestras propias traducciones cargadas vía el paquete interno, para no
            // mezclarlas con el original que intentamos leer.
            if (PackWriter.PACK_ID.equals(res.method_14480())) continue;
            try (Reader reader = res.method_43039()) {
                JsonElement el = JsonParser.parseReader(reader);
                // A file whose root is an array or a primitive is skipped without a log entry,
                // unlike a read or parse failure.
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    JsonElement v = e.getValue();
                    // Only string values are kept; numbers, booleans, nulls and nested objects are
                    // dropped silently.
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                        merged.put(e.getKey(), v.getAsString());
                    }
                }
            } catch (Exception ex) {
                TraductorES.LOG.debug("[Traductor ES] No se pudo leer un archivo de idioma de {}: {}",
                        res.method_14480(), ex.toString());
            }
        }
        return merged;
    }
}
