package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Glosario de nombres del usuario, de Minecraft y de los mods.
 *
 * <ul>
 *   <li>Los términos del usuario y de Minecraft van primero.</li>
 *   <li>Luego los del mismo mod del lote y después los de otros mods.</li>
 *   <li>La búsqueda es por palabra completa.</li>
 * </ul>
 */
public class Glossary {

    /**
     * The declaration order sets the sort order: USER before VANILLA.
     */
    private enum Source { USER, VANILLA, MOD }

    public static final Path USER_FILE = Config.DIR.resolve("glosario.json");

    // Solo claves de nombres: bloques, ítems, entidades, fluidos, efectos,
    // encantamientos y biomas.
    public static final Pattern NAME_KEY = Pattern.compile(
            "^(block|item|entity|fluid|fluid_type|effect|enchantment|biome)\\.[a-z0-9_]+\\.[a-z0-9_]+$");

    private record Term(String source, String lower, String target, Source kind, String ns) {}

    private final List<Term> fixed = new ArrayList<>();
    private final List<Term> mods = new ArrayList<>();
    private final Set<String> seen = new HashSet<>();

    /** Crea el glosario con los términos del usuario. */
    public static Glossary create() {
        Glossary g = new Glossary();
        for (var user : loadUser().entrySet()) g.add(user.getKey(), user.getValue(), Source.USER, "");
        return g;
    }

    /** Agrega los nombres de Minecraft que tienen traducción. */
    public void addVanilla(Map<String, String> en, Map<String, String> es) {
        for (var e : en.entrySet()) {
            String t = es.get(e.getKey());
            if (t != null && NAME_KEY.matcher(e.getKey()).matches())
                add(e.getValue(), t, Source.VANILLA, "minecraft");
        }
        sort();
    }

    /** Registra el nombre traducido de un componente de un mod. */
    public void addModName(String ns, String key, String en, String es) {
        if (NAME_KEY.matcher(key).matches()) add(en, es, Source.MOD, ns);
    }

    /**
     * The first term added for a given lowercase English text wins, whatever its source. create
     * adds user terms before any other terms, so they take priority over vanilla and mod names.
     * Terms shorter than 3 characters, format codes, and names that are the same in both languages
     * are ignored.
     */
    private synchronized void add(String en, String es, Source kind, String ns) {
        if (en == null || es == null || en.length() < 3) return;
        if (en.contains("%") || en.contains("§") || en.equals(es)) return;
        String lower = en.toLowerCase(Locale.ROOT);
        if (!seen.add(lower)) return;
        (kind == Source.MOD ? mods : fixed).add(new Term(en, lower, es, kind, ns));
    }

    // Por origen (usuario antes que vanilla) y luego del término más largo al más corto.
    public synchronized void sort() {
        Comparator<Term> c = Comparator.<Term, Source>comparing(t -> t.kind)
                .thenComparing(t -> -t.source.length());
        fixed.sort(c);
        mods.sort(Comparator.comparing(t -> -t.source.length()));
    }

    /** Cuántos términos conoce. */
    public synchronized int size() {
        return fixed.size() + mods.size();
    }

    /**
     * Términos que aparecen en los textos del lote, sin duplicados: primero los del usuario y de Minecraft,
     * luego los del mismo mod y por último los de otros mods.
     */
    public synchronized Map<String, String> relevant(Collection<String> texts, String ns) {
        String all = String.join("\n", texts).toLowerCase(Locale.ROOT);
        Map<String, String> out = new LinkedHashMap<>();
        collect(fixed, all, out, null);
        collect(mods, all, out, ns);
        collect(mods, all, out, null);
        return out;
    }

    /**
     * The limit covers all three passes together. Terms from other mods are the first to be
     * dropped.
     */
    private static final int MAX_TERMS_PER_BATCH = 30;

    private static void collect(List<Term> terms, String all, Map<String, String> out, String onlyNs) {
        for (Term t : terms) {
            if (out.size() >= MAX_TERMS_PER_BATCH) return;
            // The && binds before the ||. A term is skipped if its mod does not match, or if it is
            // already in the output.
            if (onlyNs != null && !onlyNs.equals(t.ns) || out.containsKey(t.source)) continue;
            // Every occurrence is tried, so a match inside a longer word does not hide a later
            // whole-word match. For example, "iron" in "ironwood iron" matches at index 9.
            for (int idx = all.indexOf(t.lower); idx >= 0; idx = all.indexOf(t.lower, idx + 1)) {
                if (isBoundary(all, idx - 1) && isBoundary(all, idx + t.lower.length())) {
                    out.put(t.source, t.target);
                    break;
                }
            }
        }
    }

    /**
     * Positions before the start or after the end count as boundaries. Any non-alphanumeric
     * character is also a boundary.
     */
    private static boolean isBoundary(String s, int i) {
        return i < 0 || i >= s.length() || !Character.isLetterOrDigit(s.charAt(i));
    }

    /** Lee glosario.json, o crea uno de ejemplo si no existe. */
    private static Map<String, String> loadUser() {
        try {
            // On first run, an example file is written and no terms are returned.
            if (!Files.exists(USER_FILE)) {
                Files.createDirectories(Config.DIR);
                Map<String, String> example = new LinkedHashMap<>();
                example.put("_comentario",
                        "Agrega aquí términos propios: \"Original\": \"Traducción\". Las claves que empiezan con _ se ignoran.");
                Files.writeString(USER_FILE,
                        new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(example),
                        StandardCharsets.UTF_8);
                return Map.of();
            }
            Map<String, String> m = new Gson().fromJson(Files.readString(USER_FILE, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, String>>() {}.getType());
            if (m == null) return Map.of();
            // Keys starting with "_" are comments, such as the example's "_comentario".
            m.keySet().removeIf(k -> k.startsWith("_"));
            return m;
        } catch (Exception e) {
            TraductorES.LOG.error("[Traductor ES] glosario.json inválido, se ignora", e);
            return Map.of();
        }
    }
}
