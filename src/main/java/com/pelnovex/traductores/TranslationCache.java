package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Caché persistente de la traducción, separada por idioma de destino.
 *
 * <pre>
 * cache/es_es/recipes.json   ← un archivo por idioma y namespace
 * cache/es_mx/recipes.json
 * </pre>
 *
 * Contiene <b>solo</b> el mapa de traducción ({@code original → traducido}).
 *
 * Cada entrada guarda además el texto original con que se tradujo: así, si
 * ese texto cambia, la entrada ya no se devuelve y se vuelve a traducir.
 */
public class TranslationCache {

    /** Datos de la caché: un campo por dato, para ser legibles a mano. */
    public static final class Entry {
        /**
         * {@code o} = Original. Nombre corto porque se repite en todas las
         * entradas, para poder ver el par original/traducción de un vistazo.
         */
        public String o;
        /** {@code t} = Traducción. */
        public String t;
        /** {@code true} si está confirmada; {@code null} si no. */
        public Boolean r;
        /** Qué motor la tradujo, o {@code null}. */
        public String m;
        /** {@code true} si ya se marcó como revisada; {@code null} si no. */
        public Boolean s;

        public Entry() {}

        /**
         * A non-confirmed entry stores r as null rather than false, so Gson omits the field and
         * the JSON stays short.
         */
        public Entry(String o, String t, boolean confirmed, String model) {
            this.o = o;
            this.t = t;
            this.r = confirmed ? Boolean.TRUE : null;
            // Un modelo vacío se guarda como null.
            this.m = model != null && !model.isBlank() ? model : null;
        }
    }

    /** Donde vive la caché, dentro de Config.DIR. */
    public static final Path ROOT = Config.DIR.resolve("cache");

    private final Path dir;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** ns -> (key -> entry). Solo lee el de su idioma. */
    private final Map<String, Map<String, Entry>> data = new ConcurrentHashMap<>();
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();

    /**
     * The directory is resolved per target language; migrateLegacy runs before any namespace is
     * loaded, so legacy es_es files are already in place when load reads them.
     */
    public TranslationCache(String targetLang) {
        this.dir = ROOT.resolve(targetLang);
        migrateLegacy(targetLang);
    }

    /** El español ocupaba .../cache de golpe; hoy vive en .../cache/es_es. */
    private static void migrateLegacy(String targetLang) {
        // Only es_es gets legacy files moved in; other languages never look at loose files in
        // ROOT.
        if (!"es_es".equals(targetLang)) return;
        try (Stream<Path> files = Files.list(ROOT)) {
            List<Path> legacy = files
                    .filter(f -> Files.isRegularFile(f) && f.toString().endsWith(".json"))
                    .toList();
            if (legacy.isEmpty()) return;
            Path dest = ROOT.resolve("es_es");
            Files.createDirectories(dest);
            // REPLACE_EXISTING lets a legacy file overwrite one already in es_es with the same
            // name.
            for (Path f : legacy) Files.move(f, dest.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            TraductorES.LOG.info("[Traductor ES] Caché anterior movido a {}", dest);
        } catch (IOException e) {
            // A missing ROOT also throws here; the error is logged only when the folder exists, so
            // a first run stays quiet.
            if (Files.isDirectory(ROOT)) TraductorES.LOG.error("[Traductor ES] No se pudo mover el caché anterior", e);
        }
    }

    /** @return la traducción si existe y fue hecha desde este mismo original. */
    public String get(String ns, String key, String source) {
        Entry e = namespace(ns).get(key);
        // A stored translation whose original differs from source is treated as absent, so a
        // changed source text gets translated again.
        return (e != null && source.equals(e.o)) ? e.t : null;
    }

    public boolean isConfirmed(String ns, String key) {
        Entry e = namespace(ns).get(key);
        return e != null && Boolean.TRUE.equals(e.r);
    }

    /** Marca la entrada como revisada, si existe y no lo estaba ya. */
    public void markReviewed(String ns, String key) {
        Entry e = namespace(ns).get(key);
        // Marking an entry that is already reviewed does not add its namespace to dirty, so it
        // causes no rewrite.
        if (e == null || Boolean.TRUE.equals(e.s)) return;
        e.s = Boolean.TRUE;
        dirty.add(ns);
    }

    public boolean wasReviewed(String ns, String key) {
        Entry e = namespace(ns).get(key);
        return e != null && Boolean.TRUE.equals(e.s);
    }

    /**
     * Hasta {@code max} pares {original, traducción} de textos PARECIDOS al
     * dado: comparten alguna palabra larga (ver {@link Validator#words}).
     * Se saltan las entradas sin traducir de verdad y el propio texto.
     */
    public List<String[]> translatedLike(String ns, String text, int max) {
        List<String[]> out = new ArrayList<>();
        Set<String> words = Validator.words(text);
        if (words.isEmpty()) return out;
        for (Entry e : namespace(ns).values()) {
            if (out.size() >= max) break;
            // Entries whose translation equals the original are skipped as untranslated, and so is
            // the entry for the text itself.
            if (e.o == null || e.t == null || e.o.equals(e.t) || e.o.equals(text)) continue;
            String lo = e.o.toLowerCase(Locale.ROOT);
            // A cheap substring test on the lowercased original runs first; related then requires
            // a whole shared word.
            if (!words.stream().anyMatch(lo::contains)) continue;
            if (!Validator.related(e.o, text)) continue;
            out.add(new String[]{ e.o, e.t });
        }
        return out;
    }

    /** Guarda una traducción. {@code model} es el motor que la hizo, o null. */
    public void put(String ns, String key, String source, String translation, boolean confirmed, String model) {
        namespace(ns).put(key, new Entry(source, translation, confirmed, model));
        // Every change adds its namespace to dirty; nothing is written until flush.
        dirty.add(ns);
    }

    /** Reescribe el TEXTO de una entrada ya guardada sin cambiar su ORIGINAL. */
    public void updateText(String ns, String key, String translation) {
        Entry e = namespace(ns).get(key);
        if (e == null || translation.equals(e.t)) return;
        e.t = translation;
        dirty.add(ns);
    }

    /**
     * Saca de la caché todas las traducciones hechas con este motor y devuelve
     * cuántas eran. Lo sacado se guarda antes en un respaldo JSON dentro de
     * {@code respaldos}.
     */
    public int removeByModel(String model) throws IOException {
        Map<String, Map<String, Entry>> removed = new TreeMap<>();
        for (var kv : loadAll().entrySet()) {
            Map<String, Entry> out = new TreeMap<>();
            // Matching entries are removed from the live maps at once, so later get calls no
            // longer see them even before flush.
            kv.getValue().entrySet().removeIf(e -> {
                if (!model.equals(e.getValue().m)) return false;
                out.put(e.getKey(), e.getValue());
                return true;
            });
            if (!out.isEmpty()) {
                removed.put(kv.getKey(), out);
                dirty.add(kv.getKey());
            }
        }
        // With nothing removed, no backup file is written and flush is not called.
        if (removed.isEmpty()) return 0;

        Path backups = Config.DIR.resolve("respaldos");
        Files.createDirectories(backups);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm"));
        // Characters outside letters, digits, dot, underscore and hyphen in the engine name become
        // "_", so a name like "a/b:c" gives "a_b_c" in the filename. The stamp has minute
        // precision, so two removals of the same engine in one minute overwrite one backup.
        Path f = backups.resolve(dir.getFileName() + "_" + model.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + stamp + ".json");
        Files.writeString(f, GSON.toJson(removed), StandardCharsets.UTF_8);
        // The backup is written before flush, so removed entries are on disk somewhere before the
        // cache files lose them.
        flush();
        int n = removed.values().stream().mapToInt(Map::size).sum();
        TraductorES.LOG.info("[Traductor ES] Se sacaron {} traducciones de {} (respaldo en {})", n, model, f.getFileName());
        return n;
    }

    /** Cuántas traducciones guardadas hay por cada motor ({@code ""} si no tienen motor). */
    public Map<String, Integer> countByModel() {
        Map<String, Integer> out = new TreeMap<>();
        for (Map<String, Entry> ns : loadAll().values())
            for (Entry e : ns.values())
                out.merge(e.m == null ? "" : e.m, 1, Integer::sum);
        return out;
    }

    private Map<String, Entry> namespace(String ns) {
        // Each namespace is read from disk at most once per instance; later calls share the same
        // live map.
        return data.computeIfAbsent(ns, this::load);
    }

    private Map<String, Entry> load(String ns) {
        Path f = fileFor(ns);
        if (Files.exists(f)) {
            try {
                Map<String, Entry> m = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), new TypeToken<TreeMap<String, Entry>>() {}.getType());
                if (m != null) {
                    // Entries missing their original or translation are dropped on load, so other
                    // methods can rely on o and t being non-null.
                    m.values().removeIf(e -> e == null || e.o == null || e.t == null);
                    return new ConcurrentHashMap<>(m);
                }
            } catch (Exception e) {
                TraductorES.LOG.error("[Traductor ES] Caché dañado para {}, se ignora", ns, e);
            }
        }
        return new ConcurrentHashMap<>();
    }

    /** Todos los namespaces que tienen archivo en disco, cargados. */
    public Map<String, Map<String, Entry>> loadAll() {
        Map<String, Map<String, Entry>> out = new TreeMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : files.filter(x -> x.toString().endsWith(".json")).toList()) {
                String name = p.getFileName().toString();
                // Reverses fileFor: "botania__manual.json" gives the namespace "botania/manual".
                String ns = name.substring(0, name.length() - ".json".length()).replace("__", "/");
                out.put(ns, namespace(ns));
            }
        } catch (IOException e) {
            if (Files.isDirectory(dir)) TraductorES.LOG.error("[Traductor ES] No se pudo leer el caché", e);
        }
        return out;
    }

    private Path fileFor(String ns) {
        // "botania/manual" -> "botania__manual.json": evita subcarpetas por namespace.
        return dir.resolve(ns.replace("/", "__") + ".json");
    }

    public void flush() {
        // The copy lets put calls from other threads add to dirty while this loop runs. Removing
        // before writing means a change made during the write marks the namespace again instead of
        // being lost.
        for (String ns : new HashSet<>(dirty)) {
            dirty.remove(ns);
            try {
                Files.createDirectories(dir);
                Path f = fileFor(ns);
                // Writing to a .tmp file and then moving it atomically keeps a crash mid-write
                // from leaving a half-written JSON.
                Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
                Files.writeString(tmp, GSON.toJson(new TreeMap<>(namespace(ns))), StandardCharsets.UTF_8);
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // On failure the namespace goes back into dirty so the next flush retries it.
                dirty.add(ns);
                TraductorES.LOG.error("[Traductor ES] No se pudo guardar el caché de {}", ns, e);
            }
        }
    }
}
