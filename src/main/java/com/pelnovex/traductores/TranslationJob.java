/*
 * Runs one translation pass for a Minecraft language pack on a worker thread. run() calls
 * prepare(), which scans language files and, if enabled, book and quest texts. prepare() fills the
 * output map from manual corrections, other Spanish variants and the cache, and queues every
 * remaining unique English text as an Item. translateAll() groups those items into per-mod batches
 * and sends them through request(), which handles retries, shared back-off and automatic model or
 * service switches; each result ends in accept() or fail(). Public volatile fields are read by a
 * progress screen while workers write them, and finish() always flushes the cache, log, pack and
 * report before calling onFinish.
 */
package com.pelnovex.traductores;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3300;

/**
 * Flujo completo de una traducción. Corre en un hilo aparte para no trabar Minecraft.
 */
public class TranslationJob implements Runnable {

    /** Motivo de rechazo cuando la IA devolvió el texto sin traducir. */
    private static final String UNCHANGED = "devolvió el texto sin traducir";

    /**
     * SCANNING lasts until prepare() returns and TRANSLATING covers the batches. PAUSED is set
     * only inside waitWhilePaused(). isRunning() treats these three as live, and finish() always
     * ends in one of the other three.
     */
    public enum State { SCANNING, TRANSLATING, PAUSED, DONE, ERROR, CANCELLED }

    /**
     * The first alternative matches a backslash followed by n written literally in the text; the
     * second matches a real newline. Both count as line breaks for splitting and for the
     * line-break check.
     */
    private static final Pattern LINE_BREAK =
            Pattern.compile("\\\\n|\\n");
    /**
     * Connection failures within one request wait 5, 10, 20, 30, 30 and 30 seconds (125 s in
     * total). The seventh failure aborts the run as a setup problem.
     */
    private static final int CONNECT_RETRIES = 6;
    /**
     * Per request, rate-limit or busy errors are retried up to five times. The sixth goes to
     * countFailure instead.
     */
    private static final int TRANSIENT_RETRIES = 5;
    /**
     * This counter is shared by all request threads and reset by any successful response. Ten
     * unusable answers in a row across the whole run abort it.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 10;

    /** Clave de un texto en el archivo de traducción de un mod. */
    private record Target(String ns, String key) {}

    /** Un texto único en inglés, compartido por todas las claves que lo usan. */
    private static final class Item {
        /**
         * Exact English text used as the dedup key in byText. Every target that shares it gets the
         * same translation.
         */
        final String text;     // en inglés
        /**
         * Taken from the first occurrence queued. Later targets from other mods reuse it for
         * glossary selection, batching and the per-mod tallies.
         */
        final String modNs;    // mod al que pertenece (para elegir los términos del glosario)
        /**
         * Must be unique because all items of a batch go into one request map. enqueue appends
         * "~2", "~3" and so on on collision.
         */
        final String requestKey; // clave que se envía a la IA (única en toda la corrida)
        /**
         * True only for language keys matching Glossary.NAME_KEY; book and quest texts always pass
         * false. Name items are sent first and feed the glossary in accept().
         */
        final boolean isName;
        /**
         * Filled by enqueue for every (namespace, key) carrying this text. accept and fail act on
         * every entry, but the failure list shows only the first.
         */
        final List<Target> targets = new ArrayList<>();

        Item(String text, String modNs, String requestKey, boolean isName) {
            this.text = text;
            this.modNs = modNs;
            this.requestKey = requestKey;
            this.isName = isName;
        }
    }

    /** Error que aborta toda la traducción. */
    private static class FatalException extends Exception {
        /** Si es un problema de configuración (servicio, modelo, clave). */
        final boolean setup;

        /**
         * The two-argument form leaves setup false, so run() keeps setupProblem false for
         * interruptions and for too many consecutive failures.
         */
        FatalException(String msg, Throwable cause) { this(msg, cause, false); }

        /**
         * Setup true marks configuration problems such as no connection, a missing model, a
         * rejected key, no balance or no model left. run() copies it into setupProblem.
         */
        FatalException(String msg, Throwable cause, boolean setup) {
            super(msg, cause);
            this.setup = setup;
        }
    }

    /** El usuario canceló: salida silenciosa. */
    private static class Cancelled extends RuntimeException {}

    /**
     * lang maps namespace to language code to key to text, as returned by LangScanner.scan; books
     * is empty when book translation is off.
     */
    private record Scan(Map<String, Map<String, Map<String, String>>> lang, List<Books.Book> books) {}

    // estado observable por la pantalla de progreso
    public volatile State state = State.SCANNING;
    /**
     * Overwritten by finish() with the final result text.
     */
    public volatile String message = "Buscando textos…";
    /**
     * Written by whichever thread starts a batch, so with parallel requests it shows the most
     * recently started mod.
     */
    public volatile String currentNamespace = "";
    /**
     * total counts unique texts, not keys. done rises in both accept and fail, so it equals total
     * after a pass that was not cancelled.
     */
    public volatile int total, done, failed;
    /**
     * Filled during prepare() and shown in the report. official and fromVariants also add the
     * counts returned by the book and quest scanners.
     */
    public volatile int official, fromVariants, fromCache, corrected;
    /**
     * Counts English book files found, not individual book texts.
     */
    public volatile int bookFiles;
    /**
     * Zero means translation has not started. isSlow, ratePerMinute, recentRate and monitorSpeed
     * all return early on zero.
     */
    public volatile long translateStartMs;
    /** Milisegundos de las pausas manuales ya terminadas. */
    public volatile long pausedMs;
    /**
     * Accumulated with |= across every writePack, so once a write changed something the flag stays
     * true for the rest of the run.
     */
    public volatile boolean packChanged, questsChanged;
    /** La corrida terminó por un problema de configuración. */
    public volatile boolean setupProblem;
    /**
     * Epoch milliseconds until which every request thread waits in awaitPause. Only backoff raises
     * it, and switchAway resets it to zero.
     */
    private volatile long pauseUntil;
    /**
     * Label shown by waitingMessage while pauseUntil is in the future.
     */
    private volatile String pauseWhy;
    /**
     * Makes the compare-and-raise of pauseUntil in backoff atomic between threads.
     */
    private final Object pauseLock = new Object();

    /**
     * Read without the lock by the polling loops. Changes go through pauseStateLock so
     * pauseStartMs and pausedMs stay consistent.
     */
    private volatile boolean pauseRequested;      // el usuario pausó a mano
    /**
     * Set once and never cleared. Every loop that waits or submits work checks it.
     */
    private volatile boolean cancelRequested;
    /** Configuración de esta corrida; cambia si se pasa a otro modelo o servicio. */
    private volatile Config cfg;
    /**
     * Called exactly once, from finish(), on the job's own thread.
     */
    private final Consumer<TranslationJob> onFinish;
    /**
     * switchAway replaces it only when the service URL changes. quota() reads the current
     * instance, so the quota text restarts after a service change.
     */
    private volatile LlmClient client = new LlmClient();
    private final TranslationCache cache;
    /**
     * Records successes and failures per key and AI. enqueue asks it whether a text should be
     * skipped for the current aiId.
     */
    private final FailureLog failureLog;
    /** Identifica la IA en uso para el registro de fallos. */
    private volatile String aiId = "";
    /** Textos excluidos porque ya fallaron demasiadas veces con esta misma IA. */
    public volatile int skipped;

    /**
     * Language code used for cache, failure log, pack output and report.
     */
    public final String target;
    /** Variantes del español a las que se recurre si no hay traducción en el idioma pedido. */
    private final List<String> fallbacks;
    private final Map<String, Map<String, String>> output = new TreeMap<>();
    /**
     * Each entry holds the first target, the reason and an abbreviated original. The report lists
     * at most 1000 of them.
     */
    private final List<String> failures = new ArrayList<>(); // "ns:key — motivo — original"
    /**
     * Index 0 counts accepted items and index 1 failed ones. Entries are keyed by Item.modNs, so
     * book texts count under their real mod.
     */
    private final Map<String, int[]> perMod = new TreeMap<>(); // ns → [ok, fallidos]
    private List<Books.Book> books = List.of();
    /** Misiones de FTB Quests leídas en esta corrida. */
    private volatile FtbQuests.Quests quests;
    /**
     * Counts every non-trivial quest text, including corrected and cached ones, not only those
     * sent to the AI.
     */
    public volatile int questTexts;
    private Glossary glossary;
    /**
     * Touched only by the thread that drives runBatches, so maybeFlush writes to disk at most once
     * a minute.
     */
    private long lastFlushMs;
    /**
     * Keyed by requestKey, which is unique across the run, so concurrent batches never overwrite
     * each other's entries. Readers remove the entry when they use it.
     */
    private final Map<String, String> maskErrors = new ConcurrentHashMap<>(); // key -> motivo local de restauración
    /**
     * Incremented by countFailure on every thread and reset after a successful response or a
     * service switch.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger();
    /** Solo reescribe el pack desde las correcciones ya guardadas; no llama a ninguna IA. */
    public final boolean applyOnly;
    /**
     * Maps namespace to key to text, loaded in prepare(). Until then it is an empty map, which is
     * what applyOnly relies on never seeing.
     */
    private Map<String, Map<String, String>> corrections = Map.of();
    /**
     * Valid only while pauseRequested is true. It is written together with that flag under
     * pauseStateLock.
     */
    private long pauseStartMs;

    /**
     * A normal run that calls the AI.
     */
    public TranslationJob(Config cfg, String target, Consumer<TranslationJob> onFinish) {
        this(cfg, target, onFinish, false);
    }

    /**
     * Only stores values. The Spanish fallback variants are computed once from target and reused
     * by the variant, book and quest lookups.
     */
    public TranslationJob(Config cfg, String target, Consumer<TranslationJob> onFinish,
            boolean applyOnly) {
        this.applyOnly = applyOnly;
        this.cfg = cfg;
        this.target = target;
        this.fallbacks = SpanishTarget.fallbacks(target);
        this.cache = new TranslationCache(target);
        this.failureLog = new FailureLog(target);
        this.onFinish = onFinish;
    }

    /** ¿Traduce con una IA local? */
    public boolean usesLocalAi() { return cfg.isLocalAi(); }

    /**
     * Guards pauseRequested, pauseStartMs and pausedMs as one unit, so totalPausedMs never sees a
     * flag and a start time that do not match.
     */
    private final Object pauseStateLock = new Object();
    public volatile boolean restarting;
    /**
     * Epoch milliseconds of the last quota query. It keeps request() to one query every two
     * minutes across all threads.
     */
    private volatile long quotaCheckedMs;

    /**
     * A repeated pause() returns early, so the start time of a pause already running is not reset
     * and its time is not lost.
     */
    public void pause() {
        synchronized (pauseStateLock) {
            if (pauseRequested) return;
            pauseRequested = true;
            pauseStartMs = System.currentTimeMillis();
        }
    }

    /**
     * Adds the finished pause to pausedMs. For example, pausing at 10 000 ms and resuming at 25
     * 000 ms adds 15 000.
     */
    public void resume() {
        synchronized (pauseStateLock) {
            if (!pauseRequested) return;
            pausedMs += System.currentTimeMillis() - pauseStartMs;
            pauseRequested = false;
        }
    }

    /**
     * resume() releases the manual-pause wait loops. The next cancel check then throws Cancelled
     * or stops submitting batches.
     */
    public void cancel() { cancelRequested = true; resume(); } // despertar si está pausada

    public boolean isPauseRequested() { return pauseRequested; }

    /**
     * ¿Va lento frente al ritmo esperado del servicio? Solo se mira después de 3 minutos
     * traduciendo y si lo que falta llevaría más de media hora.
     */
    public boolean isSlow() {
        // Before translation starts, or during a manual pause, nothing is judged slow.
        if (state != State.TRANSLATING || isPaused() || translateStartMs == 0L) return false;
        // Requires three minutes of active time, not counting manual pauses, before judging.
        if (System.currentTimeMillis() - translateStartMs - totalPausedMs() < 180_000L) return false;
        double rate = displayRate();
        int left = total - done;
        // A rate of zero with texts still left counts as slow; zero left never does.
        if (rate <= 0) return left > 0;
        // For example, with an expected 40 texts per minute, 15 per minute is under half, and 600
        // left means 40 minutes, over 30, so it is slow.
        return rate < ServiceGuide.current(cfg).perMinute() * 0.5
                && left / rate > 30.0;
    }

    /** ¿Puede cambiar sola de modelo o servicio? Nunca con una IA local. */
    private boolean autoSwitchOn() {
        // Reads the global setting live, so changing it mid-run takes effect at the next check.
        // The local check uses this run's configuration.
        return Config.get().autoSwitch && !cfg.isLocalAi();
    }

    /** Se buscó otro modelo o servicio más rápido y no había. */
    private volatile boolean noAlternative;

    /**
     * noAlternative is set when monitorSpeed found nothing to switch to and cleared by a
     * successful switch, so the slow warning can appear again.
     */
    public boolean willAutoSwitch() {
        return autoSwitchOn() && !noAlternative;
    }

    /** Consejo para cuando la traducción va lenta. */
    public String slowAdvice() {
        if (willAutoSwitch())
            return "Si sigue así, en unos minutos pasa sola a otro modelo o servicio gratis con clave.";
        return usesLocalAi()
                ? "Un modelo más chico (por ejemplo translategemma:4b) o un servicio en la nube va más rápido."
                : "Cada modelo tiene su propio límite: probá otro en «Elegir…» o cambiá de servicio con «¿Cuál conviene?», y tocá «Usar este servicio».";
    }

    /** El aviso de lentitud sale una sola vez por corrida. */
    private volatile boolean slowNotified;

    /**
     * Runs from maybeFlush on the thread that drives batches. Warnings stay silent while an
     * automatic switch is still possible.
     */
    private void checkSlow() {
        if (slowNotified || applyOnly || !isSlow()) return;
        if (willAutoSwitch()) return;   // va a cambiar sola: no hace falta avisar
        // Set before the toast is queued, so later calls return at the first check even if the
        // toast has not shown yet.
        slowNotified = true;
        String msg = "Va lento (~" + Math.round(displayRate()) + " textos/min). "
                + (usesLocalAi() ? "Probá un modelo más chico o la nube: mirá el panel."
                                 : "Probá con otro modelo: mirá el panel.");
        TraductorES.LOG.info("[Traductor ES] {}", msg);
        // The toast is built inside the lambda given to class_310.method_1551().execute instead of
        // on this worker thread.
        class_310.method_1551().execute(() ->
                Platform.toast(
                        class_2561.method_43470("Traductor ES"),
                        class_2561.method_43470(msg)));
    }

    /** Tiempo total en pausa manual, incluida la pausa en curso. */
    public long totalPausedMs() {
        // Includes the pause in progress. For example, 15 000 ms finished plus a pause that
        // started 4 000 ms ago gives 19 000.
        synchronized (pauseStateLock) {
            return pausedMs + (pauseRequested ? System.currentTimeMillis() - pauseStartMs : 0);
        }
    }

    /** ¿El usuario pausó a mano una traducción en marcha? (distinto del reintento automático) */
    public boolean isPaused() { return pauseRequested && isRunning(); }

    /** Nombre legible del servicio y del modelo en uso. */
    public String aiLabel() {
        // A custom URL keeps only the host part: it strips the http or https scheme and everything
        // from the first slash after it.
        Preset p = Preset.fromUrl(cfg.apiUrl);
        String name = p == Preset.CUSTOM
                ? cfg.apiUrl.replaceFirst("^https?://", "").replaceFirst("/.*$", "")
                : p.label.replace(" (nube)", "").replace(" (en tu PC)", "");
        // A blank model shows only the service name.
        return cfg.model.isBlank() ? name : name + " · " + cfg.model;
    }

    /** La misma IA (servicio y modelo) con la que esta corrida hizo las traducciones. */
    public boolean usesAi(Config c) {
        // A blank model in c counts as the same AI, so a configuration that has not picked a model
        // yet still matches this run.
        return c.apiUrl.equals(cfg.apiUrl) && c.apiKey.equals(cfg.apiKey)
                && (c.model.equals(cfg.model) || c.model.isBlank());
    }

    /**
     * PAUSED is included, so a manually paused run still counts as running.
     */
    public boolean isRunning() {
        return state == State.SCANNING || state == State.TRANSLATING || state == State.PAUSED;
    }

    /** Guarda el caché a disco. */
    public void flushCache() { cache.flush(); }

    /**
     * Refreshed only by request() on the OPENROUTER preset, at most every two minutes, so it can
     * be stale or empty.
     */
    public String quota() {
        return client.lastQuota();
    }

    /**
     * Capitalización aprendida del español oficial de Minecraft en {@link #prepare()}; se aplica
     * a cada traducción que entra al pack, venga de la IA o del caché.
     */
    private Capitalization caps = Capitalization.DEFAULT;

    /** Duración estimada para traducir esa cantidad de textos. */
    public String guessDuration(int texts) {
        return ServiceGuide.estimate(cfg).duration(texts);
    }

    // ---- la marcha visible: textos por minuto desde que arrancó ----

    /** Textos por minuto desde que empezó la traducción; 0 si todavía no hay datos. */
    public double ratePerMinute() {
        // Manual pauses are excluded from elapsed time. For example, 300 done over 600 000 active
        // ms gives 30 texts per minute.
        long elapsed = System.currentTimeMillis() - translateStartMs - totalPausedMs();
        // Under one second of data the rate would be meaningless, so it reports zero.
        if (translateStartMs == 0 || elapsed < 1000) return 0;
        return done * 60000.0 / elapsed;
    }

    // ---- ejecución ----

    @Override
    public void run() {
        // Every path ends in exactly one finish() call, which is what guarantees onFinish runs
        // once.
        try {
            // With no model configured, one is picked before scanning. Passing null for the failed
            // model means this does not count toward MAX_MODEL_SWITCHES.
            if (cfg.model.isBlank() && !applyOnly) chooseModel(null, null);

            List<Item> pending = prepare();
            // Cancel is checked after the scan, which can take a while.
            if (cancelRequested) { finish(State.CANCELLED, "Cancelado"); return; }
            // In applyOnly mode prepare() has already written the pack with corrections, variants
            // and cached texts. The queued items are dropped without calling any AI.
            if (applyOnly) {
                finish(State.DONE, "Correcciones aplicadas");
                return;
            }
            if (pending.isEmpty()) {
                finish(State.DONE, "Todo traducido: no había textos nuevos");
                return;
            }
            // Returns normally on cancel too, so cancelRequested decides the final state.
            translateAll(pending);
            if (cancelRequested) {
                finish(State.CANCELLED, "Cancelado. Lo traducido se guardó y se retoma la próxima vez");
            } else {
                finish(State.DONE, failed == 0 ? "¡Traducción terminada!"
                        : "Traducción terminada (" + failed + " textos quedaron sin traducir)");
            }
        } catch (Cancelled e) {
            finish(State.CANCELLED, "Cancelado. Lo traducido se guardó y se retoma la próxima vez");
        } catch (FatalException e) {
            setupProblem = e.setup;
            Traductor.setConnection(Traductor.Connection.FAIL, e.getMessage());
            TraductorES.LOG.error("[Traductor ES] {}", e.getMessage(), e.getCause());
            finish(State.ERROR, e.getMessage());
        } catch (Throwable t) {
            TraductorES.LOG.error("[Traductor ES] Error inesperado", t);
            finish(State.ERROR, "Error inesperado: " + t);
        }
    }

    /** Textos únicos por traducir, en el orden en que los encontró el escaneo. */
    private final Map<String, Item> byText = new LinkedHashMap<>();
    /** prepare() completó el escaneo y quedó todo listo para traducir. */
    private volatile boolean prepared;
    /**
     * Touched only during prepare() on the job thread, before any request thread exists.
     */
    private final Set<String> usedRequestKeys = new HashSet<>();
    /**
     * Grows with each queued book text, which gives every book request key a distinct numeric
     * suffix.
     */
    private int bookCounter;

    /**
     * The order matters. Book texts must be merged before the mod loop, corrections before the mod
     * loop, and vanilla glossary and capitalization before any cached text is reused.
     */
    private List<Item> prepare() throws IOException {
        state = State.SCANNING;
        message = "Buscando textos en los mods…";
        // Computed after run() may have picked a model, so failure-log skips match the AI that
        // will actually be used.
        aiId = FailureLog.aiId(cfg);
        // El escaneo toca el gestor de recursos de Minecraft: que lo lea el hilo del juego
        Scan scan = scanOnMainThread();
        Map<String, Map<String, Map<String, String>>> all = scan.lang();
        // los textos de los libros entran como textos más de cada mod
        if (cfg.translateBooks) addBookTexts(all);

        // correcciones manuales: pisan a todo lo demás y alimentan el glosario
        corrections = Corrections.load();

        // The minecraft namespace supplies the official English–Spanish term pairs and the
        // capitalization style.
        Map<String, Map<String, String>> vanilla = all.getOrDefault("minecraft", Map.of());
        glossary = Glossary.create();
        glossary.addVanilla(vanilla.getOrDefault("en_us", Map.of()), vanilla.getOrDefault(target, Map.of()));
        caps = Capitalization.learn(vanilla.getOrDefault(target, Map.of()));

        // Excluded namespaces are skipped entirely, and their corrections are not written: the
        // later pass only adds corrections for namespaces missing from the scan.
        Set<String> excluded = new HashSet<>(cfg.excludedNamespaces);
        for (var nsEntry : all.entrySet()) {
            String ns = nsEntry.getKey();
            if (excluded.contains(ns)) continue;
            var langs = nsEntry.getValue();
            // Mods without en_us are translated from their largest non-Spanish language.
            Map<String, String> source = sourceLanguage(langs);
            Map<String, String> es = langs.getOrDefault(target, Map.of());
            Map<String, String> corr = corrections.getOrDefault(ns, Map.of());
            // Created even if nothing is added, so each scanned namespace has an entry for
            // PackWriter.
            Map<String, String> nsOut = output.computeIfAbsent(ns, k -> new TreeMap<>());
            // las correcciones manuales van directo al pack
            nsOut.putAll(corr);
            corrected += corr.size();

            // Copying into a TreeMap walks keys in sorted order, so queue order and request-key
            // suffixes are the same on every run.
            for (var kv : new TreeMap<>(source).entrySet()) {
                String key = kv.getKey();
                String text = kv.getValue();

                if (corr.containsKey(key)) { // ya la tenemos a mano, y el glosario aprende de ella
                    glossary.addModName(ns, key, text, corr.get(key));
                    continue;
                }
                // Official translations are counted and fed to the glossary but not copied into
                // the pack, since the mod already provides them.
                if (es.containsKey(key) && !Validator.isEnglishCopy(text, es.get(key))) { // oficial
                    official++;
                    glossary.addModName(ns, key, text, es.get(key));
                    continue;
                }
                // copia de otra variante del español
                String variant = cfg.useSpanishVariants ? fromVariant(langs, key, text) : null;
                if (variant != null) {
                    nsOut.put(key, variant);
                    fromVariants++;
                    glossary.addModName(ns, key, text, variant);
                    continue;
                }
                if (Validator.isTrivial(text)) continue; // nada que traducir
                // A cached value is used only if it still passes validation and the unchanged-text
                // rules in usableCache.
                String cached = usableCache(ns, key, text);
                if (cached != null) {
                    nsOut.put(key, cached);
                    fromCache++;
                    // lo del caché también alimenta el glosario
                    glossary.addModName(ns, key, text, cached);
                    continue;
                }
                // For mod language keys, namespace and mod are the same and the key doubles as the
                // request key. A key repeated across mods gets a "~n" suffix in enqueue.
                enqueue(ns, ns, key, key, text, Glossary.NAME_KEY.matcher(key).matches());
            }
        }

        // claves corregidas que apuntan a un mod que no está en esta corrida: se guardan tal cual
        corrections.forEach((ns, corr) -> {
            if (!all.containsKey(ns)) {
                output.computeIfAbsent(ns, k -> new TreeMap<>()).putAll(corr);
                corrected += corr.size();
            }
        });

        // libros y misiones van al final
        if (cfg.translateBooks) {
            // The books passed here are the ones scanned on the game thread, not a second scan.
            prepareBooks(scan.books());
            prepareQuests();
        }

        // Sorted once here and again after the name batches, because names accepted during
        // translation add terms.
        glossary.sort();
        // The pack is written before any AI call, so corrections, variants and cached texts reach
        // it even if translation fails right away.
        packChanged |= writePack();
        // finish() writes the pack only when this is true, so a run that failed during scanning
        // never replaces the pack with an incomplete output map.
        prepared = true;

        List<Item> pending = new ArrayList<>(byText.values());
        // Comparing on !isName puts false, meaning names, first. The sort is stable, so scan order
        // is kept within each group.
        pending.sort(Comparator.comparing(it -> !it.isName)); // los nombres primero: alimentan el glosario
        // Counts unique English texts, so one item shared by several keys counts once.
        total = pending.size();

        TraductorES.LOG.info("[Traductor ES] Glosario: {} términos. Oficiales: {}, variantes: {}, "
                        + "caché: {}, correcciones: {}, archivos de libros: {}, textos de misiones: {}, "
                        + "omitidos por fallar: {}, por traducir: {}",
                glossary.size(), official, fromVariants, fromCache, corrected, bookFiles, questTexts,
                skipped, total);
        return pending;
    }

    /** Reúne los textos de los libros: lo que está en el caché va al pack, el resto a la cola. */
    private void prepareBooks(List<Books.Book> scanned) {
        // Kept for writePack, which rewrites the book files from the output map.
        books = scanned;
        for (Books.Book book : books) {
            String pseudo = book.pseudoNamespace();
            Map<String, String> bookOut = output.computeIfAbsent(pseudo, k -> new TreeMap<>());

            fromVariants += book.fromVariant.size();
            official += book.official;
            bookFiles += book.english.size();

            for (var file : book.english.entrySet()) {
                // The callback runs once per text found in the file at the given pointer.
                Books.extract(book.format, file.getKey(), file.getValue(), (pointer, text) -> {
                    if (Validator.isTrivial(text)) return;
                    // The pointer is appended after "#", so one file yields one key per text
                    // location. For example, file F with pointer ".../text" gives "F#.../text".
                    String key = file.getKey() + "#" + pointer; // archivo y ubicación del texto
                    // Corrected book texts are already in the output map through the corrections
                    // pass in prepare().
                    if (corrections.getOrDefault(pseudo, Map.of()).containsKey(key)) return;
                    String cached = usableCache(pseudo, key, text);
                    if (cached != null) {
                        bookOut.put(key, cached);
                        fromCache++;
                        return;
                    }
                    // The last pointer segment, for example "text" from ".../text", becomes part
                    // of the request key.
                    String field = pointer.substring(pointer.lastIndexOf('/') + 1);
                    // The key reads format, book, field and a counter. For the seventh queued book
                    // text this is "<format>.<book>.text.7". The namespace is the pseudo one, but
                    // the glossary uses the book's real mod namespace.
                    enqueue(pseudo, book.ns, key, book.format.name().toLowerCase(Locale.ROOT)
                            + "." + book.book + "." + field + "." + (++bookCounter), text, false);
                });
            }
        }
    }

    /**
     * Suma los textos de libros de cada mod a su en_us, para que el resto de la lógica (caché,
     * omitir, glosario) los trate como uno más. No se toca un mod con idiomas pero sin en_us.
     */
    private void addBookTexts(Map<String, Map<String, Map<String, String>>> all) {
        // Book texts use the English text itself as both key and value, so a text shared by
        // several books ends up as one entry.
        Books.bookTexts(class_310.method_1551().field_1697.toPath().resolve("mods"))
             .forEach((ns, texts) -> {
                Map<String, Map<String, String>> langs = all.computeIfAbsent(ns, k -> new LinkedHashMap<>());
                // A namespace missing from the scan gets a new map containing only en_us. One with
                // other languages but no en_us is left alone so its source language is not mixed.
                if (!langs.isEmpty() && !langs.containsKey("en_us"))
                    return; // tiene idiomas pero no en_us: no se mezcla
                Map<String, String> en = langs.computeIfAbsent("en_us", k -> new HashMap<>());
                for (String text : texts)
                    en.putIfAbsent(text, text); // lo que el mod ya trajo en inglés tiene prioridad
            });
    }

    /** Las misiones de FTB Quests, bajo el espacio "@ftbquests". */
    private void prepareQuests() {
        // A failed quest scan is logged and quests stays null, so writePack skips quests and the
        // report says there were none.
        FtbQuests.Quests q;
        try {
            q = FtbQuests.scan(target, cfg.useSpanishVariants ? fallbacks : List.of());
        } catch (Exception e) {
            TraductorES.LOG.warn("[Traductor ES] No se pudieron leer las misiones de FTB Quests: {}", e.toString());
            return;
        }
        // A null result leaves quests null, the same as a failed scan.
        if (q == null) return;
        quests = q;

        official += q.official();
        fromVariants += q.fromVariant();
        Map<String, String> questOut = output.computeIfAbsent(FtbQuests.NS, k -> new TreeMap<>());
        // Corrected texts are counted in questTexts before being skipped, unlike cached ones,
        // which are counted and then reused.
        FtbQuests.extract(q, (key, text) -> {
            if (Validator.isTrivial(text)) return;
            questTexts++;
            if (corrections.getOrDefault(FtbQuests.NS, Map.of()).containsKey(key)) return;
            String cached = usableCache(FtbQuests.NS, key, text);
            if (cached != null) {
                questOut.put(key, cached);
                fromCache++;
                return;
            }
            // The pack namespace is "@ftbquests", the glossary uses "ftbquests", and the request
            // key is prefixed so it cannot collide with a mod key.
            enqueue(FtbQuests.NS, "ftbquests", key, "ftbquests." + key, text, false);
        });
    }

    /**
     * Returns null, which means "queue it", for a missing entry, an entry that fails validation,
     * or an unconfirmed or disputed "unchanged" entry. Otherwise it returns the cached text with
     * capitalization fixed.
     */
    private String usableCache(String ns, String key, String text) {
        String cached = cache.get(ns, key, text);
        // re-validar: lo guardado tiene que seguir pasando el control
        if (cached == null || Validator.check(text, cached) != null) return null;
        // un "sin traducir" del caché solo se usa si fue confirmado; y si otro texto igual
        // ya tiene una traducción distinta y esta clave no fue revisada, se vuelve a pedir
        if (cfg.retryUnchanged && Validator.looksUntranslated(text, cached)) {
            if (!cache.isConfirmed(ns, key)) return null;
            if (!cache.wasReviewed(ns, key) && !cache.translatedLike(ns, text, 1).isEmpty())
                return null;
        }
        // la capitalización se corrige al copiar, y también en el caché
        String fixed = caps.apply(text, cached);
        if (!fixed.equals(cached)) cache.updateText(ns, key, fixed);
        return fixed;
    }

    /** Agrupa la clave en su texto. Parámetros en orden (ns, modNs, key, requestKey, text) ya
     *  que ns y modNs suelen coincidir y confundirlos sería muy fácil. */
    private void enqueue(String ns, String modNs, String key, String requestKey, String text,
                         boolean isName) {
        // A skipped text is counted but never queued, so it stays in its original language in this
        // run.
        if (failureLog.shouldSkip(ns, key, text, aiId)) {
            skipped++;
            return;
        }
        // Dedup is by exact English text. For example, "Iron Plate" in two mods becomes one item
        // with two targets and is translated once.
        Item item = byText.get(text);
        if (item == null) {
            // los ids son únicos: si dos fuentes repiten la clave, la segunda lleva un sufijo
            String rk = requestKey;
            // For example, if "item.foo" is already used, the new item gets "item.foo~2", then
            // "item.foo~3".
            for (int n = 2; usedRequestKeys.contains(rk); n++) rk = requestKey + "~" + n;
            usedRequestKeys.add(rk);
            item = new Item(text, modNs, rk, isName);
            byText.put(text, item);
        }
        item.targets.add(new Target(ns, key));
    }

    /**
     * Loops until the scan runs at a moment when the check below finds nothing pending. It checks
     * for cancel between tries, which are 500 ms apart.
     */
    private Scan scanOnMainThread() {
        class_310 mc = class_310.method_1551();
        while (true) {
            if (cancelRequested) throw new Cancelled();
            CompletableFuture<Scan> f = new CompletableFuture<>();
            mc.execute(() -> {
                try {
                    // Completing with null is the signal to retry; only a non-null Scan ends the
                    // loop.
                    if (mc.method_18506() != null) { // hay una pantalla de carga: se reintenta luego
                        f.complete(null);
                        return;
                    }
                    class_3300 rm = mc.method_1478();
                    f.complete(new Scan(LangScanner.scan(rm),
                            cfg.translateBooks ? Books.scan(rm, target, cfg.useSpanishVariants ? fallbacks : List.of())
                                               : List.of()));
                } catch (Throwable t) {
                    f.completeExceptionally(t);
                }
            });
            Scan result;
            try {
                result = f.join();
            } catch (CompletionException e) {
                // Runtime causes are rethrown unwrapped so run() handles them by their own type.
                // Anything else stays wrapped and reaches the generic error branch.
                throw e.getCause() instanceof RuntimeException re ? re : e;
            }
            if (result != null) return result;
            sleepQuietly(500);
        }
    }

    /** Fuente de los textos a traducir: en_us si existe; si no, lo más completo que haya. */
    private static Map<String, String> sourceLanguage(Map<String, Map<String, String>> langs) {
        // Any "es_" language is excluded, and the largest remaining map wins; on a tie the first
        // one iterated stays. For example, fr_fr 120, es_mx 300 and de_de 150 gives de_de. Only
        // Spanish leaves an empty map.
        Map<String, String> en = langs.get("en_us");
        if (en != null) return en;
        Map<String, String> best = Map.of();
        for (var e : langs.entrySet()) {
            if (!e.getKey().startsWith("es_") && e.getValue().size() > best.size()) best = e.getValue();
        }
        return best;
    }

    /** Copia de otra variante del español, si hay una traducción distinta al inglés. */
    private String fromVariant(Map<String, Map<String, String>> langs, String key, String english) {
        // The fallbacks are tried in order and the first real translation wins. A value equal to
        // the English counts as a copy and is passed over.
        for (String v : fallbacks) {
            Map<String, String> m = langs.get(v);
            if (m != null && m.containsKey(key) && !Validator.isEnglishCopy(english, m.get(key)))
                return m.get(key);
        }
        return null;
    }

    /**
     * Synchronized with accept(), so output is not changed while files are written. Quest changes
     * go only to questsChanged, not to the return value.
     */
    private synchronized boolean writePack() throws IOException {
        boolean changed = PackWriter.write(output, target);
        changed |= Books.write(books, output, target);
        if (quests != null) questsChanged |= FtbQuests.write(quests, output.getOrDefault(FtbQuests.NS, Map.of()));
        return changed;
    }

    // ---- traducción por lotes ----

    private void translateAll(List<Item> pending) throws FatalException, IOException {
        // Clears the flush timer, so the first disk flush comes one minute after translation
        // starts.
        state = State.TRANSLATING;
        message = "Traduciendo";
        translateStartMs = System.currentTimeMillis();
        lastFlushMs = translateStartMs;
        // primero los nombres: alimentan el glosario para el resto
        runBatches(makeBatches(pending.stream().filter(it -> it.isName).toList()));
        glossary.sort();
        // After a cancel during the name pass, the second pass is skipped.
        if (!cancelRequested)
            runBatches(makeBatches(pending.stream().filter(it -> !it.isName).toList()));
    }

    /** Lotes que nunca mezclan mods y respetan el tope de textos y de caracteres. */
    private List<List<Item>> makeBatches(List<Item> items) {
        // For example, with batch size 3 and 100 characters, A(a,40) and B(a,50) fit at 90.
        // C(a,20) would reach 110 and starts a new batch, and D(b,5) starts another:
        // [[A,B],[C],[D]]. A single text over the limit still forms its own batch.
        List<List<Item>> batches = new ArrayList<>();
        List<Item> batch = new ArrayList<>();
        int chars = 0;
        for (Item next : items) {
            boolean fits = batch.size() < cfg.batchSize
                    && chars + next.text.length() <= cfg.batchMaxChars
                    && (batch.isEmpty() || next.modNs.equals(batch.get(0).modNs));
            if (!batch.isEmpty() && !fits) {
                batches.add(batch);
                batch = new ArrayList<>();
                chars = 0;
            }
            batch.add(next);
            chars += next.text.length();
        }
        if (!batch.isEmpty()) batches.add(batch);
        return batches;
    }

    /** Manda los lotes, de a uno o en paralelo según la configuración. */
    private void runBatches(List<List<Item>> batches) throws FatalException, IOException {
        // Zero or negative settings are treated as one request at a time.
        int parallel = Math.max(1, cfg.parallelRequests);
        if (parallel == 1) { // de a un lote
            for (List<Item> batch : batches) {
                // In serial mode, pause and cancel take effect only between batches, and each
                // batch runs to completion.
                waitWhilePaused();
                if (cancelRequested) return;
                currentNamespace = batch.get(0).modNs;
                translateBatch(batch, 0);
                maybeFlush();
            }
            return;
        }

        // hilos de baja prioridad para no trabar el juego
        var pool = Executors.newFixedThreadPool(parallel, r -> {
            Thread t = new Thread(r, "Traductor ES - petición");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        try {
            Iterator<List<Item>> it = batches.iterator();
            List<Future<?>> running = new ArrayList<>();
            while (it.hasNext() || !running.isEmpty()) {
                // Keeps at most `parallel` batches in flight. Once pause or cancel is requested,
                // no new batches start, but running ones finish.
                while (running.size() < parallel && it.hasNext()) {
                    if (pauseRequested || cancelRequested) break; // no empezar más
                    List<Item> batch = it.next();
                    // The lambda returns null, which makes it a Callable, so translateBatch's
                    // checked FatalException can be thrown and reach fut.get().
                    running.add(pool.submit(() -> {
                        currentNamespace = batch.get(0).modNs;
                        translateBatch(batch, 0);
                        return null;
                    }));
                }
                boolean progressed = false;
                var f = running.iterator();
                while (f.hasNext()) {
                    Future<?> fut = f.next();
                    if (!fut.isDone()) continue;
                    f.remove();
                    progressed = true;
                    try {
                        // get() on a finished future rethrows the worker's error. The first
                        // failure aborts the loop, and the finally block then stops the other
                        // requests.
                        fut.get();
                    } catch (ExecutionException e) {
                        Throwable c = e.getCause();
                        if (c instanceof FatalException fe) throw fe;
                        if (c instanceof RuntimeException re) throw re;
                        throw new IOException(c);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new FatalException("Traducción interrumpida", e);
                    }
                }
                // Pause and cancel are handled only once all in-flight requests have drained.
                if (running.isEmpty()) {
                    // sin peticiones en vuelo recién se atienden pausa y cancelación
                    if (cancelRequested) return;
                    if (pauseRequested) waitWhilePaused();
                }
                maybeFlush();
                // Waits 50 ms when no future finished, to avoid busy polling.
                if (!progressed) sleepQuietly(50);
            }
        } finally {
            // shutdownNow interrupts workers. A worker waiting in awaitPause then throws
            // Cancelled; the wait is limited to 30 seconds.
            pool.shutdownNow();
            try {
                if (!pool.awaitTermination(30, TimeUnit.SECONDS))
                    TraductorES.LOG.warn("[Traductor ES] Alguna petición no terminó a tiempo");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Called after every serial batch and every polling round, so speed checks run often, but disk
     * writes happen at most once a minute.
     */
    private void maybeFlush() throws IOException {
        monitorSpeed();
        checkSlow();     // aviso si va lento y no va a cambiar sola
        if (System.currentTimeMillis() - lastFlushMs < 60_000) return;
        cache.flush();
        failureLog.save();
        packChanged |= writePack();
        lastFlushMs = System.currentTimeMillis();
    }

    /**
     * Manda un pedido a la IA con reintentos por falta de conexión, límites y modelos caídos, y
     * devuelve las traducciones con las fichas restauradas.
     */
    private Map<String, String> request(Map<String, String> req, String modNs, String note)
            throws FatalException, IOException {
        // Built once per call: only glossary terms relevant to these texts and this mod are
        // included, and a retry note is appended last.
        String prompt = Prompts.withGlossary(cfg.effectivePrompt(target), glossary.relevant(req.values(), modNs));
        if (note != null) prompt = prompt + "\n" + note;

        // las fichas ⟦⟧ protegen los marcadores del texto original
        Map<String, String> masked = new LinkedHashMap<>();
        // Each text's placeholders are replaced by tokens before sending. The token lists are kept
        // by request key so they can be restored afterwards.
        Map<String, List<String>> tokens = new HashMap<>();
        req.forEach((key, v) -> {
            Masker.Masked mk = Masker.mask(v);
            masked.put(key, mk.text());
            tokens.put(key, mk.tokens());
        });

        // Locals keep the configuration and model of the current attempt, so errors are blamed on
        // the model that was actually called.
        Config c = cfg;
        String used = c.model;
        int connectFails = 0;
        int transientFails = 0;
        while (true) { // se sale con éxito o con un error
            final Map<String, String> raw;
            try {
                // Every attempt first waits out the shared back-off and any manual pause, so one
                // thread's rate limit holds all threads.
                awaitPause();
                // Re-read on each attempt so a switch made by another thread is picked up on the
                // next try.
                c = cfg;                 // releer: puede haber cambiado de modelo o servicio
                used = c.model;
                raw = client.translate(c, prompt, masked);

                ModelStatus.ok(c.apiUrl, used);
                // Thread-local, so accept() on this same thread stores the model that actually
                // answered, even if cfg changes meanwhile.
                lastUsedModel.set(used);
                Traductor.setConnection(Traductor.Connection.OK, used);
                // la cuota solo se consulta en OpenRouter, a lo sumo cada 2 minutos
                if (Preset.fromUrl(c.apiUrl) == Preset.OPENROUTER && System.currentTimeMillis() - quotaCheckedMs > 120_000) {
                    quotaCheckedMs = System.currentTimeMillis();

                    client.quota(c);
                }
                // Any successful response resets the shared failure streak.
                consecutiveFailures.set(0);
            } catch (ConnectException | HttpConnectTimeoutException
                   | UnknownHostException e) {
                // no se pudo llegar a la IA: se reintenta unas veces antes de abandonar
                if (++connectFails > CONNECT_RETRIES)
                    throw new FatalException("No se pudo conectar con la IA en " + cfg.apiUrl
                            + (cfg.isLocalAi() ? ". ¿Está abierto Ollama (o LM Studio)?" : ". ¿Hay conexión a internet?"),
                            e, true);
                // The wait grows from 5 s and doubles up to 30 s. The shift uses the count of
                // failures so far.
                backoff(Math.min(30, 5L << (connectFails - 1)), "Sin conexión");
                continue;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new FatalException("Traducción interrumpida", e);
            } catch (LlmClient.LlmException e) {
                // A non-null result means the error taught ModelStatus something about this model.
                // Up to six times per run, another model is chosen and the same request is retried
                // with it.
                ModelStatus.Info learned = ModelStatus.learn(c.apiUrl, used, e);

                if (learned != null && modelSwitches.get() < MAX_MODEL_SWITCHES) {
                    chooseModel(e, used); // si otro hilo ya cambió de modelo, no cambia de nuevo
                    continue;
                }
                if (e.isModelNotFound())
                    throw new FatalException("El servidor respondió 404: revisá que el modelo \"" + cfg.model
                            + "\" exista y que la URL sea correcta", e, true);
                if (e.isAuthError())
                    throw new FatalException("La IA rechazó la conexión: "+ e.getMessage() + ". Revisá el campo Clave", e, true);
                // HTTP 402 is tried first as a switch away. Without auto-switch or an alternative,
                // it becomes a setup error.
                if (e.status == 402) {
                    // sin saldo: se intenta pasar a otro modelo o servicio gratis
                    if (autoSwitchOn() && switchAway("se quedó sin saldo", used)) continue;
                    throw new FatalException("El servicio no tiene saldo para seguir: " + e.getMessage()
                            + ". Elegí un modelo gratis (en OpenRouter terminan en \":free\") o cambiá de servicio",
                            e, true);
                }
                // For example, a 10 s Retry-After gives an 11 s wait. With no hint, the third
                // transient failure waits 5<<2 = 20 s, and the fifth waits 80, capped at 60.
                // Hinted waits are capped at 120.
                if (e.isTransient() && ++transientFails <= TRANSIENT_RETRIES) { // límites/caídas: una pausa y otro intento
                    long asked = Math.max(e.retryAfterSeconds, ModelStatus.parseWait(e.getMessage()));
                    long wait = asked > 0 ? Math.min(asked + 1, 120) : Math.min(60, 5L << (transientFails - 1));
                    backoff(wait, e.status == 429 ? "Límite de la IA" : "IA ocupada");
                    continue;
                }
                // countFailure either returns the same exception to throw, or throws
                // FatalException on the tenth failure in a row.
                throw countFailure(e); // no reintentable: al contador

            } catch (IOException e) {
                throw countFailure(e); // respuesta inusable: al contador

            }
            // restaurar las fichas: si se rompieron, ese texto se rechaza
            Map<String, String> out = new HashMap<>();
            for (String k : req.keySet()) {
                String restored = Masker.unmask(raw.get(k), tokens.get(k));

                if (restored != null) out.put(k, restored);
                else if (raw.containsKey(k)) maskErrors.put(k, "fichas ⟦⟧ perdidas, repetidas o inventadas");
            }
            return out;
        }
    }

    /** El último modelo que respondió en este hilo, para guardarlo en el caché. */
    private final ThreadLocal<String> lastUsedModel = new ThreadLocal<>();
    /** Cambios automáticos de modelo o servicio en esta corrida. */
    private final AtomicInteger modelSwitches = new AtomicInteger();
    /** Tope de cambios automáticos de modelo o servicio. */
    private static final int MAX_MODEL_SWITCHES = 6;

    /**
     * Synchronized on this, the same monitor as accept and writePack. Callers pass the model that
     * failed, or null for the initial pick before scanning.
     */
    private synchronized void chooseModel(LlmClient.LlmException cause, String failed) throws FatalException {
        // Another thread already replaced the failed model. Returning lets the caller retry with
        // the current cfg.
        if (failed != null && !failed.equals(cfg.model)) return;
        String old = cfg.model;
        if (failed != null) modelSwitches.incrementAndGet();
        try {
            List<String> models = ModelStatus.usable(cfg.apiUrl, client.listModels(cfg));
            // The error text may suggest a replacement. A model ModelStatus already flags is
            // discarded.
            String pick = cause == null ? null : ModelPicker.suggestedReplacement(cause.getMessage());
            // no ir a un modelo que ya se sabe que tiene problemas
            if (pick != null && ModelStatus.get(cfg.apiUrl, pick) != null) pick = null;
            // The suggestion is dropped if it is missing, equal to the old model, or absent from a
            // non-empty model list. An empty list lets a suggestion through unchecked.
            if (pick == null || pick.equals(old) || !models.isEmpty() && !models.contains(pick)) {
                List<String> others = new ArrayList<>(models);
                others.remove(old);
                // ni a uno ya probado en esta corrida
                others.removeIf(m -> triedAis.contains(cfg.apiUrl + " " + m));
                // A ":free" model is replaced only by another free one.
                pick = old.endsWith(":free")
                        ? ModelPicker.recommendFree(others)
                        : ModelPicker.recommend(Preset.fromUrl(cfg.apiUrl), others);
                if (pick != null && pick.equals(failed)) pick = null;
            }
            if (pick == null) { // no queda otro modelo en este servicio
                ModelStatus.Info why = failed == null ? null : ModelStatus.get(cfg.apiUrl, failed);
                // antes de rendirse: probar otro servicio con clave
                if (why != null && autoSwitchOn() && switchAway("se acabó el cupo de " + failed, failed)) return;
                throw new FatalException(why != null
                        ? why.explain(failed) + " No queda otro modelo disponible en este servicio: cambiá de servicio en el panel («¿Cuál conviene?»)"
                        : "No hay un modelo elegido. Elegí uno en el panel (Probar conexión muestra los disponibles)", cause, true);
            }

            // A copy is edited so threads holding the previous configuration keep seeing it
            // unchanged.
            Config next = cfg.snapshot(); // la configuración anterior queda intacta
            next.model = pick;
            cfg = next;
            aiId = FailureLog.aiId(next);
            triedAis.add(aiId);

            // la configuración guardada pasa al modelo nuevo si seguía con el anterior
            Config live = Config.get();
            // The saved settings follow only if they are still on this service with a blank model
            // or the old one; a choice made meanwhile is kept.
            if (live.apiUrl.equals(cfg.apiUrl) && (live.model.isBlank() || live.model.equals(old))) {
                live.model = pick;
                live.save();
            }
            TraductorES.LOG.info("[Traductor ES] Modelo elegido automáticamente: {}{}", pick,
                    old.isBlank() ? "" : " (antes: " + old + ")");

            ModelStatus.Info why = failed == null ? null : ModelStatus.get(cfg.apiUrl, failed);
            // The toast is shown only when ModelStatus has an entry for the failed model, and its
            // wording depends on whether that model is out of quota.
            if (why != null) {
                String msg = (why.state() == ModelStatus.State.EXHAUSTED
                        ? "Se acabó el cupo de " : "No se puede usar ")
                        + failed + ". Sigue con " + pick + ".";
                class_310.method_1551().execute(() -> Platform.toast(
                        class_2561.method_43470("Traductor ES"), class_2561.method_43470(msg)));
            }
        } catch (FatalException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FatalException("Traducción interrumpida", e);
        } catch (IOException e) {
            // Failing to list models is treated as a setup problem.
            throw new FatalException("No se pudo elegir un modelo: " + LlmClient.describe(e), e, true);
        }
    }

    /** Suma un fallo seguido; con demasiados seguidos aborta la corrida. Un éxito lo vuelve a cero. */
    private IOException countFailure(IOException e) throws FatalException {
        // The count is shared by all request threads. For example, two threads each failing five
        // times in a row abort the run.
        int fails = consecutiveFailures.incrementAndGet();
        if (fails >= MAX_CONSECUTIVE_FAILURES)
            throw new FatalException("La IA falló " + fails + " veces seguidas. Último error: "
                    + LlmClient.describe(e), e);
        return e;
    }

    // ---- salto automático de servicio cuando va lento o se queda sin saldo ----

    /** Un cambio de modelo o servicio a la vez. */
    private final Object switchLock = new Object();
    /**
     * Identifiers of every AI this run has used or left. Model lookups in chooseModel and
     * pickModel test the service URL, a space and the model name.
     */
    private final Set<String> triedAis = ConcurrentHashMap.newKeySet();
    /** Muestras de [ms activos, textos hechos] para medir la velocidad reciente. */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    /**
     * Active-time mark. recentRate reports no data until a full window has passed since it, which
     * gives a new service three minutes before it is judged.
     */
    private volatile long windowStartMs;
    /**
     * Three minutes of active time.
     */
    private static final long SWITCH_WINDOW_MS = 180000L;

    /** Milisegundos traduciendo, sin contar las pausas. */
    private long activeMs() {
        // Manual pauses are excluded so a pause does not look like slowness.
        return System.currentTimeMillis() - translateStartMs - totalPausedMs();
    }

    /** Textos por minuto en los últimos 3 minutos; -1 si todavía no hay datos suficientes. */
    public double recentRate() {
        // For example, with samples (210 000, 90) and (230 000, 120), now at 400 000 and 290 done,
        // the first sample inside 180 s is at 230 000. That gives (290−120)·60000/170000 = 60 per
        // minute.
        synchronized (samples) {
            if (translateStartMs == 0L || samples.isEmpty()) return -1;
            long now = activeMs();
            if (now - windowStartMs < SWITCH_WINDOW_MS) return -1;
            long[] old = samples.peekFirst();
            for (long[] smp : samples) {
                if (now - smp[0] <= SWITCH_WINDOW_MS) { old = smp; break; }
            }
            long span = now - old[0];
            // With less than a minute of span it reports no data.
            return span < 60_000L ? -1 : (done - old[1]) * 60000.0 / span;
        }
    }

    /** Velocidad reciente si la hay; si no, la de toda la corrida. */
    public double displayRate() {
        // Falls back to the whole-run rate until the recent window has enough data.
        double r = recentRate();
        return r >= 0 ? r : ratePerMinute();
    }

    /** Toma muestras de velocidad y, si va demasiado lento, pasa a otro modelo o servicio. */
    private void monitorSpeed() {
        // Samples are skipped during manual pauses, in applyOnly mode, and before translation
        // starts.
        if (state != State.TRANSLATING || isPaused() || applyOnly || translateStartMs == 0L) return;
        long now = activeMs();
        synchronized (samples) {
            long[] last = samples.peekLast();
            // One sample at most every 10 s.
            if (last == null || now - last[0] >= 10_000L) samples.addLast(new long[]{now, done});
            while (samples.size() > 2 && now - samples.peekFirst()[0] > 210_000L) samples.removeFirst();
        }
        if (!autoSwitchOn()) return;
        double r = recentRate();
        if (r < 0) return;
        int left = total - done;
        String reason = null;
        if (r < SpeedLevel.SLOW.from) reason = "iba muy lenta";
        else if (r < SpeedLevel.NORMAL.from && r > 0 && left / r > 120.0)
            reason = "iba lenta y faltaban más de 2 horas";
        if (reason == null) return;
        if (!switchAway(reason + " (~" + Math.round(r) + " textos/min)", null)) {
            noAlternative = true;
            // The window restarts so the same slow rate is not retried for another three minutes.
            windowStartMs = now; // volver a medir una ventana entera antes de intentar de nuevo
        }
    }

    /**
     * Pasa a otro modelo del mismo servicio o a otro servicio gratis con clave. Devuelve true si
     * cambió (o si otro hilo ya había cambiado el modelo que falló).
     */
    boolean switchAway(String reason, String failedModel) {
        // One switch at a time across threads. Returning true when the failed model is already
        // replaced lets the caller simply retry.
        synchronized (switchLock) {
            Config cur = cfg;
            if (failedModel != null && !failedModel.equals(cur.model)) return true;
            // Local AIs and runs that already made six switches stay where they are.
            if (cur.isLocalAi() || modelSwitches.get() >= MAX_MODEL_SWITCHES) return false;
            // The current AI is marked as tried, so neither alternative search can return to it.
            triedAis.add(FailureLog.aiId(cur));
            Config next = sameServiceAlternative(cur);
            if (next == null) next = otherServiceAlternative(cur);
            if (next == null) {
                TraductorES.LOG.info("[Traductor ES] {}, pero no hay otro modelo ni servicio gratis con clave", reason);
                return false;
            }
            modelSwitches.incrementAndGet();
            // Captured before cfg changes, so the message can name both the old and the new AI.
            String from = aiLabel();
            Config old = cur;
            cfg = next;
            // A new client only when the URL changes, which resets the quota it reports.
            if (!next.apiUrl.equals(old.apiUrl)) client = new LlmClient();
            aiId = FailureLog.aiId(next);
            triedAis.add(aiId);
            noAlternative = false;
            // Clearing the shared deadline lets threads waiting on the old service's rate limit
            // retry right away on the new one.
            pauseUntil = 0L;
            consecutiveFailures.set(0);
            // Speed samples from the old AI would skew the new one, so the window starts again
            // from now.
            synchronized (samples) {
                samples.clear();
                windowStartMs = activeMs();
            }
            // la configuración guardada sigue al cambio si seguía con la IA anterior
            Config live = Config.get();
            if (live.apiUrl.equals(old.apiUrl) && (live.model.isBlank() || live.model.equals(old.model))) {
                // The preset is applied only when the service changed. The new model is saved
                // either way.
                if (!live.apiUrl.equals(next.apiUrl)) live.applyPreset(Preset.fromUrl(next.apiUrl));
                live.model = next.model;
                live.save();
            }
            String msg = "Con " + from + " " + reason + ". Sigue con " + aiLabel() + ".";
            TraductorES.LOG.info("[Traductor ES] Cambio automático: {}", msg);
            class_310.method_1551().execute(() -> Platform.toast(
                    class_2561.method_43470("Traductor ES"), class_2561.method_43470(msg)));
            return true;
        }
    }

    /** Otro modelo del mismo servicio en la nube, o null. */
    private Config sameServiceAlternative(Config cur) {
        // Only cloud presets are tried, and the model comes from pickModel's filtered list.
        Preset p = Preset.fromUrl(cur.apiUrl);
        if (!p.isCloud()) return null;
        String pick = pickModel(cur, p);
        if (pick == null) return null;
        Config next = cur.snapshot();
        next.model = pick;
        return next;
    }

    /** Otro servicio gratis para el que haya una clave guardada, o null. */
    private Config otherServiceAlternative(Config cur) {
        Preset from = Preset.fromUrl(cur.apiUrl);
        Config live = Config.get();
        // A shared key takes priority, then the saved settings, then this run's configuration. A
        // blank result skips the service.
        Map<String, String> shared = live.shareKeys ? Shared.loadKeys() : Map.of();
        // Services are tried in this fixed order, and the current one is skipped.
        for (Preset p : new Preset[]{Preset.GROQ, Preset.GEMINI, Preset.OPENROUTER}) {
            if (p == from) continue;
            String key = shared.getOrDefault(p.name(),
                    live.apiKeys.getOrDefault(p.name(), cur.apiKeys.getOrDefault(p.name(), "")));
            if (key == null || key.isBlank()) continue;
            Config next = cur.snapshot();
            next.apiUrl = p.url;
            next.apiKey = key;
            next.model = "";
            // The preset's parallel value replaces the old parallelism when it is positive.
            if (p.parallel > 0) next.parallelRequests = p.parallel;
            String pick = pickModel(next, p);
            if (pick != null) {
                next.model = pick;
                return next;
            }
        }
        return null;
    }

    /** El modelo recomendado del servicio, sin los ya probados, débiles o en vista previa. */
    private String pickModel(Config c, Preset p) {
        try {
            // Excludes models already tried, those ModelPicker names a weak reason for, and
            // preview models.
            List<String> models = new ArrayList<>(ModelStatus.usable(c.apiUrl, new LlmClient().listModels(c)));
            models.removeIf(m -> triedAis.contains(c.apiUrl + " " + m) || ModelPicker.weakReason(m) != null
                    || ModelPicker.kind(m) == ModelPicker.Kind.PREVIEW);
            // On the OPENROUTER preset only free models are recommended.
            if (p == Preset.OPENROUTER) return ModelPicker.recommendFree(models);
            return models.isEmpty() ? null : ModelPicker.recommend(p, models);
        } catch (Exception e) {
            TraductorES.LOG.info("[Traductor ES] No se pudo ver los modelos de {}: {}", p.label, LlmClient.describe(e));
            return null;
        }
    }

    /** Espera compartida por todos los hilos antes de reintentar. */
    private void backoff(long seconds, String why) {
        // The shared deadline only moves later. For example, if thread A set a 20 s wait and
        // thread B asks for 5 s, B also waits until A's deadline.
        long until = System.currentTimeMillis() + seconds * 1000L;
        synchronized (pauseLock) {
            if (until > pauseUntil) {
                TraductorES.LOG.info("[Traductor ES] {}: se reintenta en {} s", why, seconds);
                pauseWhy = why;
                pauseUntil = until;
            }
        }
        awaitPause();
    }

    /** Espera mientras dure el reintento o la pausa manual; corta si se canceló. */
    private void awaitPause() {
        // Also blocks during a manual pause. Cancel or thread interruption throws Cancelled, which
        // unwinds the request.
        while (System.currentTimeMillis() < pauseUntil || pauseRequested) {
            if (cancelRequested || Thread.currentThread().isInterrupted()) throw new Cancelled();
            sleepQuietly(250);
        }
    }

    /**
     * Rounds up, so 1 500 ms left shows as 2 s. Returns null when no wait is active.
     */
    public String waitingMessage() {
        long left = pauseUntil - System.currentTimeMillis();
        return left > 0 ? pauseWhy + " · " + ((left + 999) / 1000) + " s" : null;
    }

    /**
     * Keeps the interrupt flag set, so awaitPause notices it on the next loop.
     */
    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Results that fail checks are retried one by one with their reason. An unusable reply splits
     * the batch in half recursively, so five items become two and three, then single texts.
     */
    private void translateBatch(List<Item> batch, int depth) throws FatalException {
        Map<String, String> req = new LinkedHashMap<>();
        for (Item it : batch) req.put(it.requestKey, it.text);

        Map<String, String> result;
        try {
            result = request(req, batch.get(0).modNs, null);
        } catch (IOException e) {
            // respuesta inusable: partir el lote en mitades; con uno solo, intentarlo suelto
            if (batch.size() > 1) {
                int mid = batch.size() / 2;
                translateBatch(batch.subList(0, mid), depth + 1);
                translateBatch(batch.subList(mid, batch.size()), depth + 1);
            } else {
                // A single text that still gets an unusable reply is retried alone, using the
                // error message as its reason.
                translateSingle(batch.get(0), e.getMessage(), 1);

            }
            return;
        }

        List<Item> retry = new ArrayList<>();
        List<String> reasons = new ArrayList<>();
        for (Item it : batch) {

            String t = result.get(it.requestKey);
            // The mask reason is removed when read, so it cannot attach to a later retry of the
            // same key.
            String why = t == null ? maskErrors.remove(it.requestKey) : null;
            if (why == null) why = Validator.check(it.text, t);

            // With retryUnchanged on, a reply that passes validation but looks untranslated is
            // sent back with the examples note.
            if (why == null && cfg.retryUnchanged && Validator.looksUntranslated(it.text, t))
                why = UNCHANGED;
            if (why == null) accept(it, t);
            else { retry.add(it); reasons.add(why); }
        }
        // los rechazados se reintentan de a uno, con el motivo
        for (int k = 0; k < retry.size(); k++) translateSingle(retry.get(k), reasons.get(k), 1);
    }

    /**
     * Un texto suelto con el motivo del rechazo anterior: si fallaron los saltos de línea, se
     * traduce por renglones; si no, se pide de nuevo con una nota. Dos intentos y se registra el fallo.
     */
    private void translateSingle(Item it, String reason, int attempt) throws FatalException {
        // A line-break mismatch on multi-line text goes straight to line-by-line translation with
        // no second whole-text attempt.
        if (Validator.NEWLINES.equals(reason) && hasLineBreaks(it.text)) {
            String joined = translateByLines(it);
            if (joined != null) accept(it, joined);
            else fail(it, reason);
            return;
        }
        // si lo devolvió sin traducir, se le muestran traducciones parecidas del mismo mod
        List<String[]> examples = UNCHANGED.equals(reason) ? similarTranslated(it) : List.of();
        String note = UNCHANGED.equals(reason)
                ? "ATENCIÓN: en el intento anterior devolviste este texto sin traducir. Tradúcelo al "
                        + SpanishTarget.describe(target) + " salvo que sea un nombre propio o una marca; "
                        + "en ese caso devuélvelo igual." + examplesNote(examples)
                : "ATENCIÓN: en el intento anterior la traducción de este texto fue rechazada (" + reason
                        + "). Corrígelo y conserva exactamente los marcadores del original.";

        String t;
        String why;
        try {
            // One-item request; masking and restoring happen inside request().
            t = request(Map.of(it.requestKey, it.text), it.modNs, note).get(it.requestKey);
            why = t == null ? maskErrors.remove(it.requestKey) : null;

            if (why == null) why = Validator.check(it.text, t);
        } catch (IOException e) {
            t = null;
            why = e.getMessage();
        }
        if (why == null) {
            accept(it, t);
            // traducido con ejemplos a la vista: queda marcado como revisado
            if (!examples.isEmpty())
                for (Target tg : it.targets) cache.markReviewed(tg.ns(), tg.key());
        } else if (attempt < 2) {
            // The second attempt uses the newest reason, so its note describes the latest
            // rejection.
            translateSingle(it, why, attempt + 1);
        } else if (hasLineBreaks(it.text) && !Validator.NEWLINES.equals(reason)) {
            // último recurso: por renglones
            String joined = translateByLines(it);
            if (joined != null) accept(it, joined);
            else fail(it, why);

        } else {
            fail(it, why);
        }
    }

    /** Traducciones ya hechas en el mismo mod de textos con las mismas palabras. */
    private List<String[]> similarTranslated(Item it) {
        // Up to four examples, taken from the first target's namespace only.
        return it.targets.isEmpty() ? List.of() : cache.translatedLike(it.targets.get(0).ns(), it.text, 4);
    }

    /** Nota para la IA con esos ejemplos; vacía si no hay. */
    private static String examplesNote(List<String[]> examples) {
        // For example, one pair (a, b) produces the opening sentence, «a» → «b», and the closing
        // sentence; an empty list gives an empty string.
        if (examples.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" Otros textos de este mismo mod, con las mismas palabras, ya se tradujeron así: ");
        for (int i = 0; i < examples.size(); i++)
            sb.append(i > 0 ? "; " : "").append('«').append(examples.get(i)[0]).append("» → «")
                    .append(examples.get(i)[1]).append('»');
        return sb.append(". Así que no es un nombre propio: tradúcelo de la misma forma.").toString();
    }

    /** ¿Tiene saltos de línea, reales o escritos como \n? */
    private static boolean hasLineBreaks(String s) {
        // find() means a single break anywhere is enough.
        return LINE_BREAK.matcher(s).find();
    }

    /**
     * Traduce renglón por renglón y los vuelve a unir con los mismos saltos y espacios; null si
     * algún renglón no se pudo traducir o el resultado no pasa el control.
     */
    private String translateByLines(Item it) throws FatalException {
        // For example, "One\nTwo" becomes segments One and Two, break "\n", and keys linea1 and
        // linea2. Blank or trivial segments are copied unchanged.
        List<String> segments = new ArrayList<>();
        List<String> breaks = new ArrayList<>();
        Matcher m = LINE_BREAK.matcher(it.text);
        int last = 0;
        while (m.find()) {
            segments.add(it.text.substring(last, m.start()));
            breaks.add(m.group());
            last = m.end();
        }
        segments.add(it.text.substring(last));

        Map<String, String> req = new LinkedHashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            String seg = segments.get(i);
            if (!seg.isBlank() && !Validator.isTrivial(seg)) req.put("linea" + (i + 1), seg.strip());
        }
        Map<String, String> res = new HashMap<>();
        if (!req.isEmpty()) {
            // An unusable combined reply is ignored. Every line then fails the check below and is
            // retried alone.
            try { res.putAll(request(req, it.modNs,
                    "Cada valor es un renglón de un mismo texto. Tradúcelos sin unirlos ni agregar saltos de línea.")); }
            catch (IOException e) { // los renglones se reintentan de a uno abajo
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            String seg = segments.get(i);
            String id = "linea" + (i + 1);
            String out = seg;
            if (req.containsKey(id)) {
                String t = res.get(id);
                // Each line gets one solo retry. If it still fails, the whole text gives up with
                // null.
                if (Validator.check(req.get(id), t) != null) { // otro intento solo con este renglón
                    try { t = request(Map.of(id, req.get(id)), it.modNs, null).get(id); }
                    catch (IOException e) { return null; }
                    if (Validator.check(req.get(id), t) != null) return null;
                }
                // Surrounding whitespace is kept. For example, "  Hi " with translation t becomes
                // "  " + t + " ".
                int lead = seg.length() - seg.stripLeading().length();
                int trail = seg.length() - seg.stripTrailing().length();
                out = seg.substring(0, lead) + t + seg.substring(seg.length() - trail);
            }
            sb.append(out);
            if (i < breaks.size()) sb.append(breaks.get(i));
        }
        String joined = sb.toString();
        // The rebuilt text must still pass validation against the original as a whole.
        return Validator.check(it.text, joined) == null ? joined : null;
    }

    /**
     * Synchronized because parallel workers call it and it changes output, the cache, the glossary
     * and the counters.
     */
    private synchronized void accept(Item it, String translation) {
        // The capitalization learned from vanilla is applied before storing, so the cache and the
        // pack get the same text.
        translation = caps.apply(it.text, translation);
        for (Target t : it.targets) {
            failureLog.succeeded(t.ns(), t.key());
            // The thread-local model is read on the request thread that just got the reply. The
            // run's current model is used if none was recorded.
            String model = lastUsedModel.get(); // el que realmente contestó
            cache.put(t.ns(), t.key(), it.text, translation,
                    Validator.looksUntranslated(it.text, translation), model != null ? model : cfg.model);
            output.computeIfAbsent(t.ns(), k -> new TreeMap<>()).put(t.key(), translation);
            // Only name items feed the glossary here, under each of their targets.
            if (it.isName) glossary.addModName(t.ns(), t.key(), it.text, translation);
        }
        // Counted once per item, not per target.
        perMod.computeIfAbsent(it.modNs, k -> new int[2])[0]++;
        done++;
    }

    /**
     * Counted in done too, so progress reaches total. The failure log gets every target with the
     * current aiId.
     */
    private synchronized void fail(Item it, String why) {
        failed++;
        done++;
        perMod.computeIfAbsent(it.modNs, k -> new int[2])[1]++;
        for (Target tg : it.targets) failureLog.failed(tg.ns(), tg.key(), it.text, aiId);

        Target t = it.targets.get(0);
        // Only the first target is listed, so a shared text failing in several mods appears once.
        failures.add(t.ns() + ":" + t.key() + " — " + why + " — \"" + abbreviate(it.text) + "\"");
    }

    /** Espera mientras el usuario tenga pausada la traducción. */
    private void waitWhilePaused() {
        // Used by the serial loop and when the parallel loop has drained. Request threads wait
        // instead in awaitPause.
        if (!pauseRequested) return;
        state = State.PAUSED;
        // The cache is flushed before blocking, so a pause that turns into quitting the game loses
        // nothing.
        cache.flush(); // lo traducido queda guardado durante la pausa
        while (pauseRequested && !cancelRequested) {
            try { Thread.sleep(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        state = State.TRANSLATING;
    }

    /**
     * Files are written first and the state changes last, so the screen sees the final state only
     * after everything is on disk; onFinish runs after that.
     */
    private void finish(State end, String msg) {
        cache.flush();
        failureLog.save();
        // Without a finished scan the output map would be incomplete, so the pack is left as it
        // was.
        if (prepared) try { // el pack solo se escribe si el escaneo terminó
            packChanged |= writePack();
        } catch (IOException e) {
            TraductorES.LOG.error("[Traductor ES] No se pudo escribir el pack", e);
        }
        // applyOnly runs leave the report of the previous translation in place.
        if (!applyOnly) writeReport(msg);
        message = msg;
        currentNamespace = "";
        state = end;
        if (end != State.ERROR) TraductorES.LOG.info("[Traductor ES] {}", msg);
        onFinish.accept(this);
    }

    /** Escribe informe.txt con el resumen de la corrida. */
    private void writeReport(String msg) {
        // Copied under the monitor accept and fail use, so no worker changes them while the report
        // is built.
        List<String> failures;
        Map<String, int[]> perMod;
        synchronized (this) {
            failures = new ArrayList<>(this.failures);
            perMod = new TreeMap<>(this.perMod);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Traductor ES — informe\n");
        sb.append("Fecha: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append('\n');
        sb.append("Idioma de destino: ").append(target).append(" (").append(SpanishTarget.describe(target)).append(")\n");
        sb.append("Resultado: ").append(msg).append("\n\n");
        sb.append("Textos con español oficial (no se tocan): ").append(official).append('\n');
        sb.append("Copiados de otra variante del español: ").append(fromVariants).append('\n');
        sb.append("Correcciones manuales aplicadas: ").append(corrected).append('\n');
        sb.append("Reutilizados del caché: ").append(fromCache).append('\n');
        sb.append("Archivos de libros con textos por traducir: ").append(bookFiles).append('\n');
        sb.append("Textos de misiones (FTB Quests) sin español: ").append(questTexts).append(
                quests == null ? " (el modpack no tiene misiones con archivos de idioma)" : "").append('\n');
        // done includes failures, so this shows how many were attempted rather than how many
        // succeeded.
        sb.append("Textos únicos enviados a la IA: ").append(done).append(" de ").append(total).append('\n');
        sb.append("Fallidos (quedan en el idioma original): ").append(failed).append('\n');
        sb.append("Omitidos (fallaron ").append(FailureLog.MAX_RUNS).append(" veces con esta IA; se reintentan si cambiás de modelo o de servicio): ").append(skipped).append("\n\n");
        if (!perMod.isEmpty()) {
            sb.append("Por mod (traducidos / fallidos):\n");
            perMod.forEach((ns, c) -> sb.append("  ").append(ns).append(": ").append(c[0]).append(" / ").append(c[1]).append('\n'));
            sb.append('\n');
        }
        if (!failures.isEmpty()) {
            sb.append("Textos fallidos:\n");
            int n = 0;
            for (String l : failures) {
                // After 1000 lines, one summary line gives the rest's count.
                if (n++ >= 1000) { sb.append("… y ").append(failures.size() - 1000).append(" más\n"); break; }
                sb.append(l).append('\n');
            }
        }
        try {
            Files.createDirectories(Config.DIR);
            // The report is overwritten on every run.
            Files.writeString(Config.DIR.resolve("informe.txt"), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TraductorES.LOG.error("[Traductor ES] No se pudo escribir informe.txt", e);
        }
    }

    /**
     * Real newlines are shown as backslash-n, and the text is cut at 120 characters plus an
     * ellipsis.
     */
    private static String abbreviate(String s) {
        String one = s.replace("\n", "\\n");
        return one.length() <= 120 ? one : one.substring(0, 120) + "…";
    }
}
