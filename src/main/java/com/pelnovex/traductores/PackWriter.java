/*
 * Maintains a resource pack under Config.DIR/pack. ensureExists creates the assets folder and a
 * pack.mcmeta carrying Platform.PACK_FORMAT. write calls ensureExists first, then stores one
 * lang/<target>.json per namespace and deletes that target's file from namespaces no longer
 * supplied. Files are touched only when their content differs, and write reports whether anything
 * changed.
 */
package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Escribe las traducciones como resource pack en la carpeta de configuración.
 */
public final class PackWriter {

    public static final Path DIR = Config.DIR.resolve("pack");
    public static final String PACK_ID = "traductor_es/traducciones";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private PackWriter() {
    }

    /**
     * I/O errors are logged, not thrown; if assets is still missing, the Files.list call in write
     * then throws.
     */
    public static void ensureExists() {
        try {
            Files.createDirectories(DIR.resolve("assets"));
            Path meta = DIR.resolve("pack.mcmeta");
            String json = """
                    {
                      "pack": {
                        "pack_format": %d,
                        "description": "Traducciones al español generadas por Traductor ES"
                      }
                    }
                    """.formatted(Platform.PACK_FORMAT);
            // Solo se reescribe si el contenido cambió.
            if (!Files.exists(meta) || !Files.readString(meta, StandardCharsets.UTF_8).equals(json)) {
                Files.writeString(meta, json, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            TraductorES.LOG.error("[Traductor ES] No se pudo crear la carpeta del pack", e);
        }
    }

    /**
     * Reemplaza las traducciones de {@code target} con las de {@code byNamespace}.
     *
     * @return {@code true} si algún archivo cambió.
     */
    public static boolean write(Map<String, Map<String, String>> byNamespace, String target) throws IOException {
        ensureExists();
        boolean changed = false;
        Path assets = DIR.resolve("assets");

        for (var entry : byNamespace.entrySet()) {
            // Empty maps and namespaces starting with '@' are never written; an empty map's old
            // file is still removed by the cleanup loop.
            if (entry.getValue().isEmpty() || entry.getKey().startsWith("@")) continue;
            Path lang = assets.resolve(entry.getKey()).resolve("lang");
            Path file = lang.resolve(target + ".json");
            // The TreeMap sorts keys, so equal translations always serialize to equal text and the
            // comparison below can skip unchanged files.
            String json = GSON.toJson(new TreeMap<>(entry.getValue()));
            // No reescribe el archivo si ya tiene el mismo contenido.
            if (Files.exists(file) && Files.readString(file, StandardCharsets.UTF_8).equals(json)) continue;
            Files.createDirectories(lang);
            Path tmp = lang.resolve(target + ".json.tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            // Written to a .tmp sibling first and moved atomically, so the file is never seen
            // half-written.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            changed = true;
        }

        // Borra el archivo de los namespaces que ya no tienen traducciones.
        try (Stream<Path> dirs = Files.list(assets)) {
            for (Path nsDir : dirs.toList()) {
                Map<String, String> content = byNamespace.get(nsDir.getFileName().toString());
                if (content != null && !content.isEmpty()) continue;
                // Only this target's file goes; other languages and the folders stay. Example:
                // target es_es with no entries for jei deletes assets/jei/lang/es_es.json, and
                // changed turns true only if it existed.
                changed |= Files.deleteIfExists(nsDir.resolve("lang").resolve(target + ".json"));
            }
        }
        return changed;
    }
}
