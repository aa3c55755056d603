package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.TreeMap;

/**
 * Archivos COMPARTIDOS fuera de la carpeta de config del juego: viven en la
 * carpeta del usuario (~), así las claves guardadas sobreviven a cambios de
 * instancia o de versión.
 */
public final class Shared {
    private Shared() {}

    /** La carpeta compartida. */
    public static final Path DIR = Path.of(System.getProperty("user.home"), ".traductor_es");
    private static final Path KEYS = DIR.resolve("claves.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Si la última lectura falló: entonces no se guarda encima, para no perder las otras claves. */
    private static boolean unreadable;

    /**
     * Las claves guardadas (servicio → key). Se LEE derecho del disco cada vez.
     * Ante cualquier problema devuelve un mapa vacío.
     */
    static synchronized Map<String, String> loadKeys() {
        unreadable = false;
        try {
            if (Files.exists(KEYS)) {
                // Parsed as a TreeMap, so keys stay sorted and the rewritten file is stable.
                Map<String, String> m = GSON.fromJson(Files.readString(KEYS, StandardCharsets.UTF_8),
                        new TypeToken<TreeMap<String, String>>() {}.getType());
                // Gson gives null for an empty file, and that case becomes an empty map.
                if (m != null) return m;
            }
        } catch (Exception e) {
            TraductorES.LOG.warn("[Traductor ES] No se pudo leer {}: {}", KEYS, e.toString());
            unreadable = true;
        }
        return new TreeMap<>();
    }

    /**
     * Guarda las claves no vacías (fusiona con las ya guardadas; una vacía BORRA
     * la suya). Solo escribe si hubo cambios. Devuelve true si se guardó (o no
     * había nada que guardar); false si no se pudo, también si el archivo no se pudo leer.
     */
    static synchronized boolean saveKeys(Map<String, String> local) {
        // Reads the disk again first, so keys saved by other instances are merged and not
        // overwritten.
        Map<String, String> all = loadKeys();
        // A file that can't be read is not overwritten: false keeps the keys in config.json.
        if (unreadable) return false;
        boolean changed = false;
        for (var e : local.entrySet()) {
            // Null and whitespace-only values count as empty, which means delete.
            String v = e.getValue() == null ? "" : e.getValue().trim();
            String old = all.get(e.getKey());
            // A change is an empty value with an existing key, or a value different from the one
            // stored.
            if (v.isEmpty() ? old != null : !v.equals(old)) {
                if (v.isEmpty()) all.remove(e.getKey()); else all.put(e.getKey(), v);
                changed = true;
            }
        }
        // With no changes nothing is written, and the result still reports success.
        if (!changed) return true;
        try {
            Files.createDirectories(DIR);
            // Permissions are set only when the file is created; an existing file keeps the
            // permissions it has.
            if (!Files.exists(KEYS)) {
                // Crear con permisos 600 (solo el usuario lee las claves), si el SO lo soporta
                try {
                    // The folder is restricted to the owner too, before the file is made.
                    Files.setPosixFilePermissions(DIR, PosixFilePermissions.fromString("rwx------"));
                    Files.createFile(KEYS, PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------")));
                } catch (UnsupportedOperationException ignored) {
                    // Sin permisos POSIX (p. ej. Windows): quedan los permisos por defecto
                }
            }
            // Overwrites the whole file with the merged map.
            Files.writeString(KEYS, GSON.toJson(all), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            TraductorES.LOG.warn("[Traductor ES] No se pudo guardar {}: {}", KEYS, e.toString());
            return false;
        }
    }
}
