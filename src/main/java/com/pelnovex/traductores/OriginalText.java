/*
 * Rewrites item tooltips so that, while Alt is held, any line this mod's pack translated is shown
 * with the English text gathered from every en_us.json, followed by a note. When Alt is not held,
 * a hint line is appended instead. onTooltip calls ensureLoaded, which starts a background thread
 * whenever the language instance changes; that thread fills the shared volatile fields ours and
 * english. Until the thread finishes, english is null and tooltips are left alone. Detection goes
 * through usesKey and conversion through toEnglish, and both recurse into arguments and siblings.
 */
package com.pelnovex.traductores;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Con Alt sobre un tooltip traducido por nosotros, muestra el texto original en inglés.
 *
 * El inglés se vuelve a cargar cuando cambia el idioma activo.
 */
public final class OriginalText {

    /** Prefijo de una clave que no existe, para que siempre se muestre el texto de respaldo en inglés. */
    private static final String MISSING = "traductor_es.original.";

    /**
     * Null before the first load and while a reload runs; onTooltip treats null as not ready and
     * skips.
     */
    private static volatile Map<String, String> english;
    /** Claves que aparecen en los .json de nuestro pack para el idioma destino. */
    private static volatile Set<String> ours = Set.of();
    /**
     * Language instance the current data was loaded for, compared by reference, so any new
     * instance triggers a reload; setting it back to null after a failure makes the next tooltip
     * retry.
     */
    private static volatile class_2477 builtFor;
    private static volatile boolean loading;

    private OriginalText() {}

    public static void onTooltip(List<class_2561> lines) {
        // Returning here, before ensureLoaded, means nothing is read from disk until a tooltip is
        // shown with the option on.
        if (lines.isEmpty() || !Config.get().originalOnAlt) return;
        ensureLoaded();
        // Each volatile is read once into a local so the whole tooltip works from one snapshot
        // even if the loader swaps them meanwhile.
        Map<String, String> en = english;
        if (en == null) return;
        Set<String> mine = ours;
        boolean translatedByUs = false;
        for (class_2561 line : lines) if (usesKey(line, mine)) { translatedByUs = true; break; }
        if (!translatedByUs) return;

        if (class_437.method_25443()) {
            // Replaces the caller's list entries in place; a line without known keys is rebuilt
            // with the same text.
            lines.replaceAll(line -> toEnglish(line, en));
            lines.add(class_2561.method_43470("Original en inglés").method_27695(class_124.field_1063, class_124.field_1056));
        } else {
            lines.add(class_2561.method_43470("Alt: ver original").method_27692(class_124.field_1063));
        }
    }

    /** Reconstruye el componente usando el inglés; si no conoce la clave, la deja traducible como estaba. */
    static class_2561 toEnglish(class_2561 component, Map<String, String> en) {
        class_5250 out;
        if (component.method_10851() instanceof class_2588 tc) {
            // Cloned so that swapping in converted arguments does not alter the array of the
            // component still being displayed.
            Object[] args = tc.method_11023().clone();
            for (int i = 0; i < args.length; i++) if (args[i] instanceof class_2561 arg) args[i] = toEnglish(arg, en);
            String text = en.get(tc.method_11022());
            // Example: key item.mod.gear with English "Gear" becomes key
            // traductor_es.original.item.mod.gear with fallback "Gear"; a key absent from the
            // English map stays as it was and keeps rendering in the active language.
            out = text != null
                    ? class_2561.method_48322(MISSING + tc.method_11022(), text, args)
                    : class_2561.method_43469(tc.method_11022(), args);
        } else {
            out = class_5250.method_43477(component.method_10851());
        }
        // The rebuilt node takes the source's style before siblings are appended.
        out.method_10862(component.method_10866());
        // Siblings are converted too, so a plain line whose translated part is a sibling is still
        // rewritten.
        for (class_2561 sibling : component.method_10855()) out.method_10852(toEnglish(sibling, en));
        return out;
    }

    /**
     * True if this component, any component argument or any sibling, at any depth, uses a key from
     * keys; e.g. a line whose own key is not ours but whose argument uses one of ours counts.
     */
    private static boolean usesKey(class_2561 component, Set<String> keys) {
        if (component.method_10851() instanceof class_2588 tc) {
            if (keys.contains(tc.method_11022())) return true;
            for (Object arg : tc.method_11023()) if (arg instanceof class_2561 a && usesKey(a, keys)) return true;
        }
        for (class_2561 s : component.method_10855()) if (usesKey(s, keys)) return true;
        return false;
    }

    private static void ensureLoaded() {
        class_2477 current = class_2477.method_10517();
        if (current == builtFor || loading) return;
        loading = true;
        builtFor = current;
        // Clearing english first makes tooltips stay untouched until both new sets are ready.
        english = null;
        class_310 mc = class_310.method_1551();
        class_3300 rm = mc.method_1478();
        // Resolved on the calling thread; a null result leaves ours empty, so no line counts as
        // ours.
        String ourLang = SpanishTarget.resolve(Config.get().targetLanguage, mc.field_1690.field_1883);
        // La lectura va en un hilo aparte para no frenar el juego.
        Thread t = new Thread(() -> {
            try {
                // ours is assigned before english, so once a tooltip sees the new English map the
                // matching key set is already in place.
                ours = ourLang == null ? Set.of() : packKeys(ourLang);
                english = readEnglish(rm);
            } catch (Exception e) {
                TraductorES.LOG.debug("[Traductor ES] No se pudo cargar el inglés original: {}", e.toString());
                // Any failure, including malformed pack JSON, clears builtFor so the next tooltip
                // starts a fresh attempt; english stays null meanwhile.
                builtFor = null;
            } finally {
                loading = false;
            }
        }, "Traductor ES - original");
        // Daemon, so the loader never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Junta las claves de todos los en_us.json cargados. */
    private static Map<String, String> readEnglish(class_3300 rm) {
        Map<String, String> out = new HashMap<>();
        // Only resources whose path is exactly lang/en_us.json, in any namespace, are merged into
        // one map; a key found in several files keeps the value read last.
        rm.method_41265("lang", location -> location.method_12832().equals("lang/en_us.json"))
                .values().forEach(resources -> resources.forEach(resource -> {
                    try (Reader r = resource.method_43039()) {
                        var element = JsonParser.parseReader(r);
                        // Files that are not a JSON object, or fail to open or parse, are skipped
                        // so one bad file does not stop the rest; non-primitive values are skipped
                        // as well.
                        if (!element.isJsonObject()) return;
                        element.getAsJsonObject().entrySet().forEach(entry -> {
                            if (entry.getValue().isJsonPrimitive()) {
                                out.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }));
        return out;
    }

    /** Claves que nuestro pack tiene para el idioma destino. */
    private static Set<String> packKeys(String target) throws IOException {
        Set<String> keys = new HashSet<>();
        Path assets = PackWriter.DIR.resolve("assets");
        // With no assets folder yet, the set is empty and no tooltip is treated as ours.
        if (!Files.isDirectory(assets)) return keys;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : namespaces.toList()) {
                // Example: target es_es checks assets/<namespace>/lang/es_es.json in every
                // namespace folder; only the keys are kept.
                Path file = ns.resolve("lang/" + target + ".json");
                if (!Files.isRegularFile(file)) continue;
                var element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (element.isJsonObject()) keys.addAll(element.getAsJsonObject().keySet());
            }
        }
        return keys;
    }
}
