/*
 * A three-step setup wizard gets mods translated into Spanish by an AI service. Step 1 picks a
 * local or cloud mode. Step 2 runs background checks on the AI service, the model, the game
 * language and the count of untranslated texts. Step 3 shows a summary, sets two options and
 * starts translation. Background threads write into four Check rows and the volatile estimate, and
 * the render method reads them each frame. A static run counter paired with a thread-local run id
 * turns writes from superseded check threads into no-ops.
 */
package com.pelnovex.traductores;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class WizardScreen extends BaseScreen {

    /**
     * Id of the latest check run, bumped by each runChecks call; volatile so running check threads
     * see a newer value at once.
     */
    private static volatile int currentRun;
    /**
     * Set only on check threads; every other thread leaves it null.
     */
    private static final ThreadLocal<Integer> RUN = new ThreadLocal<>();

    // A check thread only writes results while its run is still the latest one.
    private static boolean current() {
        Integer r = RUN.get();
        // Threads that never set RUN, such as the UI thread and the early estimate thread, always
        // pass.
        return r == null || r == currentRun;
    }

    /**
     * Copies only the model name from a run's working config into the live config and saves it. It
     * is skipped if a newer run started, or if the live API URL no longer matches the one the run
     * tested, so a model from one service is not written under another.
     */
    private static void applyModel(Config work) {
        if (!current()) return;
        Config live = Config.get();
        if (!live.apiUrl.equals(work.apiUrl)) return;
        live.model = work.model;
        live.save();
    }

    private enum Status {PENDING, OK, FAIL, WARN}

    private enum Mode {LOCAL, CLOUD}

    /**
     * One status row of step 2. Fields are volatile because a check thread writes them while
     * render reads them.
     */
    private static final class Check {
        volatile Status status = Status.PENDING;
        volatile String title = "";
        volatile String detail = "";
        volatile String actionLabel;
        volatile Runnable action;

        void set(Status s, String t, String d) {
            if (!current()) return;
            status = s;
            title = t;
            detail = d;
            // Each set clears the row's button, so callers must call action after set for the
            // button to survive.
            actionLabel = null;
            action = null;
        }

        void action(String label, Runnable r) {
            if (!current()) return;
            actionLabel = label;
            action = r;
        }
    }

    /**
     * Pixel height of one check row, shared by the action-button placement, drawCheck and the
     * step-2 panel.
     */
    private static final int ROW = 28;

    private final class_437 parent;

    private int step = 1;
    private Mode mode;

    /**
     * Null while detection runs, then true or false; ollamaLine shows a different line for each of
     * the three states.
     */
    private volatile Boolean ollamaFound;

    private final Check cAi = new Check();
    private final Check cModel = new Check();
    private final Check cLang = new Check();
    private final Check cTexts = new Check();
    /**
     * The early estimate only fills this while it is still null, and a current check run always
     * overwrites it, so a check result is never replaced by the early guess.
     */
    private volatile Estimator.Result estimate;
    /**
     * True from runChecks until the latest run's thread finishes; it disables the recheck and Next
     * buttons and hides action buttons.
     */
    private volatile boolean checking;

    private int W, left, checksTop;
    /**
     * Game language at the last runChecks; init compares it with the current language to rerun
     * checks after the user changes language.
     */
    private String checkedLang;

    public WizardScreen(class_437 parent) {
        super(class_2561.method_43470("Asistente de Traductor ES"));
        this.parent = parent;
        // Preselects the mode from whichever preset the configured URL matches.
        this.mode = Preset.fromUrl(Config.get().apiUrl).isCloud() ? Mode.CLOUD : Mode.LOCAL;
        detectOllama();
        estimateEarly();
    }


    /**
     * Counts untranslated texts right away so step 1 and the compare screen can show times before
     * any check runs. If the game is not in a Spanish variant it assumes es_es.
     */
    private void estimateEarly() {
        var mc = class_310.method_1551();
        String assumed = SpanishTarget.resolve(Config.get().targetLanguage, mc.field_1690.field_1883);
        final String target = assumed != null ? assumed : "es_es";
        Thread t = new Thread(() -> {
            try {
                Estimator.Result r = Estimator.estimate(scanResources(mc), target, Config.get());
                // A check run may already have stored a result computed for the real target; do
                // not overwrite it.
                if (estimate == null) estimate = r;
            } catch (Throwable e) {
                // A failure here only leaves estimate null; step 1 then hides the modpack line and
                // compare receives -1.
                TraductorES.LOG.warn("[Traductor ES] No se pudo contar los textos: {}", e.toString());
            }
        }, "Traductor ES - contar textos");
        t.setDaemon(true);
        t.start();
    }

    /**
     * LangScanner runs as a task queued on the client thread, while the calling background thread
     * blocks on join. A failure inside the scan is rethrown from join, wrapped by
     * CompletableFuture.
     */
    static Map<String, Map<String, Map<String, String>>> scanResources(class_310 mc) {
        var scan = new CompletableFuture<Map<String, Map<String, Map<String, String>>>>();
        mc.execute(() -> {
            try {
                scan.complete(LangScanner.scan(mc.method_1478()));
            } catch (Throwable e) {
                scan.completeExceptionally(e);
            }
        });
        return scan.join();
    }

    /**
     * Passes the text count, or -1 when no estimate exists yet. When an option is chosen, mode
     * follows its preset, the option is applied, and then this screen is reopened at step 2, which
     * reruns all checks.
     */
    private void openCompare() {
        Estimator.Result r = estimate;
        field_22787.method_1507(new CompareScreen(this, r == null ? -1 : r.texts(), option -> {
            mode = option.preset().isCloud() ? Mode.CLOUD : Mode.LOCAL;
            CompareScreen.apply(option, () -> {
                field_22787.method_1507(this);
                goTo(2);
            });
        }));
    }

    /**
     * Probes the Ollama preset URL with a throwaway config and an empty key, so the live config is
     * untouched. Any exception from listing models counts as not found.
     */
    private void detectOllama() {
        Thread t = new Thread(() -> {
            Config probe = new Config();
            probe.apiUrl = Preset.OLLAMA.url;
            probe.apiKey = "";
            try {
                new LlmClient().listModels(probe);
                ollamaFound = true;
            } catch (Exception e) {
                ollamaFound = false;
            }
        }, "Traductor ES - buscar Ollama");
        t.setDaemon(true);
        t.start();
    }


    @Override
    protected void method_25426() {
        // Content width is capped at 440 with at least 12 pixels of margin per side; left centers
        // it, and by is the bottom button row, 28 pixels above the bottom.
        W = Math.min(field_22789 - 24, 440);
        left = (field_22789 - W) / 2;
        int by = field_22790 - 28;

        switch (step) {
            case 1 -> initStep1(by);
            case 2 -> {
                // Rerun checks when the game language changed since the last run, for example
                // after returning from the language screen, unless a run is still going.
                if (!checking && checkedLang != null && !checkedLang.equals(field_22787.field_1690.field_1883)) runChecks();
                initStep2(by);
            }
            default -> initStep3(by);
        }
    }

    private void initStep1(int by) {
        // Two cards side by side with an 8-pixel gap. The height is 100 but shrinks to keep 10
        // pixels above the button row.
        int cw = (W - 8) / 2, cy = 70, ch = Math.min(100, by - cy - 10);
        // Card lines come from a supplier and the selected state from a test of mode, so a click
        // only has to change mode.
        method_37063(new OptionCard(left, cy, cw, ch,
                class_2561.method_43470("En mi PC"),
                () -> List.of(
                        class_2561.method_43470("✓ Gratis · sin internet · sin cuentas").method_27692(class_124.field_1060),
                        class_2561.method_43470("Usa Ollama. Ideal con placa de video de 8 GB o más."),
                        ollamaLine()),
                b -> mode = Mode.LOCAL,
                () -> mode == Mode.LOCAL));
        method_37063(new OptionCard(left + cw + 8, cy, cw, ch,
                class_2561.method_43470("En la nube"),
                () -> List.of(
                        class_2561.method_43470("✓ Sin placa de video · rápido").method_27692(class_124.field_1060),
                        class_2561.method_43470("Gemini, Groq u OpenRouter. Necesitás una clave gratis; los textos se envían por internet.")),
                b -> mode = Mode.CLOUD,
                () -> mode == Mode.CLOUD));

        method_37063(class_4185.method_46430(class_2561.method_43470("Ahora no"), b -> notNow())
                .method_46434(left, by, 80, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("No mostrar más"), b -> neverAgain())
                .method_46434(left + 84, by, 100, 20).method_46431());
        // The compare button at W-214 must start after the two left buttons, which end at
        // left+184, plus a 4-pixel gap, which means W >= 402. With W=440 it sits on the bottom row
        // at left+226; with W=300 it moves 24 pixels up, right-aligned at left+190.
        boolean fits = left + W - 214 >= left + 188;
        method_37063(class_4185.method_46430(class_2561.method_43470("¿Cuál conviene?"), b -> openCompare())
                .method_46434(fits ? left + W - 214 : left + W - 110, fits ? by : by - 24, 110, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Siguiente"), b -> goTo(2))
                .method_46434(left + W - 100, by, 100, 20).method_46431());
    }

    private class_2561 ollamaLine() {
        Boolean found = ollamaFound;
        if (found == null) return class_2561.method_43470("Buscando Ollama en tu PC…").method_27692(class_124.field_1080);
        if (found) return class_2561.method_43470("Detectado: Ollama está abierto en tu PC").method_27692(class_124.field_1060);
        return class_2561.method_43470("No encontramos Ollama abierto (te ayudamos en el paso 2)").method_27692(class_124.field_1080);
    }

    /**
     * In cloud mode the service arrows and key field take two rows, pushing checksTop from 46 to
     * 100 (46+24+30); otherwise the checks start at 46.
     */
    private void initStep2(int by) {
        Config cfg = Config.get();
        int y = 46;
        if (mode == Mode.CLOUD) {
            int fx = left + 90, fw = W - 90;
            // Each arrow reads the preset from the live URL at click time, because switchCloud
            // changes that URL between clicks.
            method_37063(class_4185.method_46430(class_2561.method_43470("◀"),
                            b -> switchCloud(Preset.fromUrl(cfg.apiUrl).previous(), true))
                    .method_46434(fx, y, 20, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("▶"),
                            b -> switchCloud(Preset.fromUrl(cfg.apiUrl).next(), false))
                    .method_46434(fx + fw - 20, y, 20, 20).method_46431());
            y += 24;
            var key = new class_342(field_22793, fx, y, fw - 84, 20, class_2561.method_43470("Clave"));
            key.method_1880(256);
            key.method_1852(cfg.apiKey);
            // The trimmed key goes straight into the live config; it reaches disk on the next
            // runChecks save.
            key.method_1863(s -> cfg.apiKey = s.trim());
            ConfigScreen.hideSecret(key);
            key.method_47404(class_2561.method_43470("Pegá acá tu clave").method_27692(class_124.field_1063));
            method_37063(key);
            method_37063(class_4185.method_46430(class_2561.method_43470("Conseguir"), b -> {
                Preset p = Preset.fromUrl(cfg.apiUrl);
                if (p.helpUrl != null) class_156.method_668().method_670(p.helpUrl);
            }).method_46434(fx + fw - 80, y, 80, 20).method_46431());
            y += 30;
        }
        checksTop = y;
        Check[] checks = {cAi, cModel, cLang, cTexts};
        for (int i = 0; i < checks.length; i++) {
            Check c = checks[i];
            // Buttons are created only when widgets are built, so a finished run shows its action
            // buttons through the rebuild queued in runChecks' finally block.
            if (c.actionLabel != null && c.action != null && !checking) {
                var r = c.action;
                method_37063(class_4185.method_46430(class_2561.method_43470(c.actionLabel), b -> r.run())
                        .method_46434(left + W - 96, checksTop + i * ROW + 3, 96, 20).method_46431());
            }
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Atrás"), b -> goTo(1))
                .method_46434(left, by, 70, 20).method_46431());
        var again = method_37063(class_4185.method_46430(
                        class_2561.method_43470(checking ? "Comprobando…" : "Comprobar de nuevo"),
                        b -> runChecks())
                .method_46434(left + W / 2 - 60, by, 120, 20).method_46431());
        again.field_22763 = !checking;
        var next = method_37063(class_4185.method_46430(class_2561.method_43470("Siguiente"), b -> goTo(3))
                .method_46434(left + W - 100, by, 100, 20).method_46431());
        // The texts row is informational: Next needs only AI, model and language to be OK, and a
        // WARN on texts does not block it.
        next.field_22763 = !checking && cAi.status == Status.OK && cModel.status == Status.OK && cLang.status == Status.OK;
    }

    private void initStep3(int by) {
        Config cfg = Config.get();
        int y = field_22790 - 62,
                half = (W - 4) / 2;
        method_37063(class_4185.method_46430(ConfigScreen.whilePlayingLabel(cfg), b -> {
            // Cycles auto → si → no → auto; any other stored value restarts at auto. The change
            // stays in memory until finish or a later check saves.
            cfg.whilePlaying = switch (cfg.whilePlaying) {
                case "auto" -> "si";
                case "si" -> "no";
                default -> "auto";
            };
            b.method_25355(ConfigScreen.whilePlayingLabel(cfg));
        }).method_46434(left + half + 4, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(autoStartLabel(cfg), b -> {
            cfg.autoStart = !cfg.autoStart;
            b.method_25355(autoStartLabel(cfg));
        }).method_46434(left, y, half, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Atrás"), b -> goTo(2))
                .method_46434(left, by, 70, 20).method_46431());
        method_37063(class_4185.method_46430(
                        class_2561.method_43470("Empezar a traducir").method_27692(class_124.field_1060),
                        b -> finish())
                .method_46434(left + W - 140, by, 140, 20).method_46431());
    }

    private static class_2561 autoStartLabel(Config cfg) {
        return class_2561.method_43470("Al abrir el juego: ").method_10852(cfg.autoStart
                ? class_2561.method_43470("Sí").method_27692(class_124.field_1060)
                : class_2561.method_43470("No").method_27692(class_124.field_1061));
    }


    /**
     * Entering step 2 always first aligns the service with the chosen mode and then starts a fresh
     * check run; the widget rebuild lays out the new step.
     */
    private void goTo(int s) {
        step = s;
        if (s == 2) {
            prepareService();
            runChecks();
        }
        method_41843();
    }

    /**
     * Switches the provider only when the current preset disagrees with the mode, so an earlier
     * cloud choice is kept in cloud mode. Otherwise the defaults are Ollama for local and Gemini
     * for cloud.
     */
    private void prepareService() {
        Config cfg = Config.get();
        Preset current = Preset.fromUrl(cfg.apiUrl);
        if (mode == Mode.LOCAL && current.isCloud()) applyPreset(Preset.OLLAMA);
        if (mode == Mode.CLOUD && !current.isCloud()) applyPreset(Preset.GEMINI);
    }

    private void switchCloud(Preset p, boolean back) {
        while (!p.isCloud()) p = back ? p.previous() : p.next();
        applyPreset(p);
        runChecks();
        method_41843();
    }

    private static void applyPreset(Preset p) {
        Config.get().applyPreset(p);
    }


    /**
     * Saves the live config before taking the snapshot, so the run tests what is on disk. Bumping
     * currentRun invalidates every older check thread. The language row is filled right away on
     * the UI thread because it needs only local settings.
     */
    private void runChecks() {
        Config.get().save();
        Config cfg = Config.get().snapshot();
        int run = ++currentRun;
        var mc = class_310.method_1551();
        checking = true;
        checkedLang = mc.field_1690.field_1883;

        // On the UI thread RUN is null, so these resets always apply even if an old thread is
        // still running.
        for (Check c : new Check[]{cAi, cModel, cLang, cTexts})
            c.set(Status.PENDING, "Comprobando…", "");

        String target = SpanishTarget.resolve(cfg.targetLanguage, mc.field_1690.field_1883);
        if (target != null) {
            cLang.set(Status.OK, "El juego está en " + SpanishTarget.displayName(target), "se traduce a esa variante");
        } else {
            cLang.set(Status.FAIL, "El juego no está en español", "elegí cualquier español en el idioma del juego");
        }
        // The Cambiar button is attached in every case, so the language can be changed even when
        // it is already Spanish.
        cLang.action("Cambiar", () -> mc.method_1507(Platform.languageScreen(this)));

        Preset preset = Preset.fromUrl(cfg.apiUrl);
        Thread t = new Thread(() -> {
            // Tags the thread so its Check.set, action and applyModel calls become no-ops once a
            // newer run starts.
            RUN.set(run);
            try {
                checkAi(cfg, preset);
                // Texts can be counted only for a resolved Spanish target; otherwise the row just
                // explains why.
                if (target != null) {
                    var r = Estimator.estimate(scanResources(mc), target, cfg);
                    if (current()) estimate = r;
                    if (r.texts() == 0) {
                        cTexts.set(Status.OK, "No falta traducir nada", "todo está en tu español");
                    } else {
                        cTexts.set(Status.WARN,
                                Traductor.fmt(r.texts()) + " textos sin traducir en " + r.mods() + " mods",
                                "la primera vez tarda: " + r.duration(cfg) + " aprox.");
                        cTexts.action("Comparar", this::openCompare);
                    }
                } else {
                    cTexts.set(Status.WARN, "Textos por traducir", "se calculan cuando el juego esté en español");
                }
            } catch (Throwable e) {
                TraductorES.LOG.error("[Traductor ES] Error en la comprobación del asistente", e);
                // Only fill the texts row if nothing set it yet; for example, when checkAi throws,
                // the row is still pending and shows the error text.
                if (cTexts.status == Status.PENDING)
                    cTexts.set(Status.WARN, "No se pudo calcular cuánto falta", LlmClient.describe(e));
            } finally {
                // Only the latest run clears checking and queues a rebuild on the client thread,
                // so a late older thread cannot re-enable buttons during a newer run.
                if (run == currentRun) {
                    checking = false;
                    mc.execute(() -> method_41843());
                }
            }
        }, "Traductor ES - asistente");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Checks run in order: key present, list models, choose a model if needed, ping with model
     * switching, then speed and quota, then the model row. Each failure fills the AI and model
     * rows and returns early.
     */
    private void checkAi(Config cfg, Preset preset) {
        boolean cloud = preset.isCloud();
        if (cloud && cfg.apiKey.isBlank()) {
            cAi.set(Status.FAIL, "Falta la clave de " + preset.label.replace(" (nube)", ""),
                    "creala con «Conseguir» y pegala arriba");
            cAi.action("Conseguir", () -> class_156.method_668().method_670(preset.helpUrl));
            cModel.set(Status.PENDING, "Modelo", "primero tiene que responder la IA");
            return;
        }

        var client = new LlmClient();
        List<String> models;
        try {
            models = client.listModels(cfg);
        } catch (Exception e) {
            failAi(preset, e);
            return;
        }

        String where = cloud ? preset.label.replace(" (nube)", "")
                : cfg.apiUrl.replaceFirst("^https?://", "").replaceFirst("/v1/.*$", "");

        // An empty list from a local server means it answered but has no model, so the AI row is
        // OK and the model row fails. For cloud services an empty list does not stop the checks.
        if (models.isEmpty() && !cloud) {
            cAi.set(Status.OK, "La IA responde", "en " + where);
            if (preset == Preset.LM_STUDIO) {
                cModel.set(Status.FAIL, "No hay ningún modelo cargado",
                        "en LM Studio: bajá un modelo (por ejemplo Gemma 3 12B) y cargalo");
            } else {
                cModel.set(Status.FAIL, "No hay ningún modelo instalado",
                        "en una terminal: ollama pull translategemma:12b");
                cModel.action("Copiar comando",
                        () -> class_310.method_1551().field_1774.method_1455("ollama pull translategemma:12b"));
            }
            return;
        }

        // With no model list, paying ability is assumed and not queried. On OpenRouter without
        // credit, a model lacking the ":free" suffix forces a new pick.
        boolean canPay = models.isEmpty() || client.canPay(cfg);
        boolean paidWithoutCredit = preset == Preset.OPENROUTER && !canPay && !cfg.model.endsWith(":free");

        // Re-picks when the model is blank, not offered by the server, or paid without credit; a
        // pick is written back to the live config through applyModel.
        if (!models.isEmpty() && (cfg.model.isBlank() || !models.contains(cfg.model) || paidWithoutCredit)) {
            String pick = ModelPicker.recommend(preset, ModelStatus.usable(cfg.apiUrl, models), canPay);
            if (pick != null) { cfg.model = pick; applyModel(cfg); }
        }

        String switched = null;
        // Pings with the current model. An LlmException for a model that has a recorded bad status
        // switches to the next recommended usable model, excluding the failed one, for at most
        // three switches (attempts 0 to 2), so four pings in all. Any other failure ends the
        // check.
        for (int attempt = 0; ; attempt++) {
            try {
                ConfigScreen.pingPatiently(client, cfg, msg -> cAi.set(Status.PENDING, "Comprobando…", msg));
                ModelStatus.ok(cfg.apiUrl, cfg.model);
                break;
            } catch (LlmClient.LlmException e) {
                ModelStatus.Info bad = ModelStatus.get(cfg.apiUrl, cfg.model);
                List<String> rest = ModelStatus.usable(cfg.apiUrl, models);
                rest.remove(cfg.model);
                String next = bad != null && attempt < 3 ? ModelPicker.recommend(preset, rest, canPay) : null;
                if (next == null) { failAi(preset, e); if (bad != null)
                        cModel.set(Status.FAIL, "Modelo: " + cfg.model,
                                bad.tag().toLowerCase(Locale.ROOT) + " · elegí otro en el panel"); return; }
                // bad is non-null here because next is only chosen when bad != null; switched
                // keeps only the most recently replaced model.
                switched = cfg.model + ": " + bad.tag().toLowerCase(Locale.ROOT);
                TraductorES.LOG.info("[Traductor ES] Asistente: {} ({}), se prueba con {}", cfg.model, bad.tag(), next);
                cfg.model = next;
                applyModel(cfg);
            } catch (Exception e) { failAi(preset, e); return; }
        }

        Traductor.setConnection(Traductor.Connection.OK, cfg.model);
        cAi.set(Status.OK, "La IA responde", "en " + where + " · midiendo la velocidad…");

        String target = SpanishTarget.resolve(cfg.targetLanguage,
                class_310.method_1551().field_1690.field_1883);
        // The speed test runs only when allowed, with es_es as the target if the game is not in
        // Spanish.
        var speed = ConfigScreen.speedTestAllowed()
                ? SpeedTest.tryMeasure(client, cfg, target != null ? target : "es_es") : null;
        String quota = client.quota(cfg);

        // Replaces the interim row: the title gains the speed level when measured, and the quota
        // text takes the place of the location when the client returns one.
        cAi.set(Status.OK, "La IA responde" + (speed != null ? " · " + SpeedLevel.describe(speed.effective()) : ""),
                quota != null ? quota : "en " + where);

        cModel.set(Status.OK, "Modelo: " + cfg.model, switched != null ? "en vez de " + switched
                : cloud ? "elegido automáticamente" : "instalado en tu PC");
        // On Ollama, when neither the chosen model nor any installed one starts with
        // translategemma, the detail becomes a suggestion plus a button to copy the pull command.
        if (preset == Preset.OLLAMA && !cfg.model.startsWith("translategemma")
                && models.stream().noneMatch(m -> m.startsWith("translategemma"))) {
            cModel.set(Status.OK, "Modelo: " + cfg.model,
                    "consejo: translategemma:12b traduce mejor (mismo tamaño)");
            cModel.action("Copiar comando", () -> class_310.method_1551().field_1774
                    .method_1455("ollama pull translategemma:12b"));
        }
    }

    /**
     * Records the failure as the global connection state. The model row goes back to pending
     * because a model cannot be judged without an answering AI. Local presets label the help
     * button Descargar, cloud presets Conseguir.
     */
    private void failAi(Preset preset, Exception e) {
        Traductor.setConnection(Traductor.Connection.FAIL, LlmClient.describe(e));
        cAi.set(Status.FAIL, preset.isCloud() ? "La IA no responde" : "Ollama no responde",
                LlmClient.describe(e));
        if (preset.helpUrl != null) {
            cAi.action(preset.isCloud() ? "Conseguir" : "Descargar",
                    () -> class_156.method_668().method_670(preset.helpUrl));
        }
        cModel.set(Status.PENDING, "Modelo", "primero tiene que responder la IA");
    }


    private void notNow() {
        // Session-only flag: unlike neverAgain, nothing is saved to the config.
        Traductor.wizardDismissed = true;
        field_22787.method_1507(parent);
    }

    private void neverAgain() {
        Config cfg = Config.get();
        cfg.showWizard = false;
        cfg.save();
        field_22787.method_1507(parent);
    }

    /**
     * Saving here also persists the two step-3 toggles. The parent screen is shown before
     * translation starts.
     */
    private void finish() {
        Config cfg = Config.get();
        cfg.setupDone = true;
        cfg.save();
        TraductorES.LOG.info("[Traductor ES] Asistente completado: {} · {}", Preset.fromUrl(cfg.apiUrl).label, cfg.model);
        field_22787.method_1507(parent);
        Traductor.start();
    }


    @Override public void method_25393() {}

    @Override
    protected void renderPanels(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Height 118 covers the four 28-pixel check rows (112) plus padding around them.
        if (step == 2) UiKit.panel(graphics, left - 6, checksTop - 4, W + 12, 118);
        if (step == 3) {
            // Three cards with 6-pixel gaps; with W=440 each card is 142 pixels wide.
            int cw = (W - 12) / 3;
            for (int i = 0; i < 3; i++)
                UiKit.card(graphics, left + i * (cw + 6), 46, cw, 34);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_51433(field_22793, "Paso " + step + " de 3", left, 8, UiKit.DIM, false);
        for (int i = 0; i < 3; i++) {
            // Three 30-pixel progress segments, 34 apart, at the top right; a segment is gold
            // while its index is below step.
            int sx = left + W - 102 + i * 34;
            graphics.method_25294(sx, 10, sx + 30, 14, i < step ? UiKit.GOLD : 0xFF3A3A3A);
        }

        switch (step) {
            case 1 -> {
                graphics.method_51433(field_22793, "¡Hola! Vamos a poner tus mods en español", left, 24, UiKit.GOLD, true);
                UiKit.wrapped(graphics, field_22793, class_2561.method_43470(
                        "Una IA traduce los textos de los mods que no tienen español. Primero, ¿dónde querés que trabaje?"),
                        left, 40, W, UiKit.MUTED);
                var r = estimate;
                // Repeats the step-1 card math with by = height-28, so the line sits 6 pixels
                // under the cards, and it is drawn only when it fits above the button row.
                int sy = 70 + Math.min(100, field_22790 - 28 - 70 - 10) + 6;
                if (r != null && r.texts() > 0 && sy + 10 < field_22790 - 32) {
                    var o = ServiceGuide.OPTIONS;
                    // The last ServiceGuide option gives the PC time, and the first and third
                    // options give the cloud range.
                    String line = "Este modpack: " + Traductor.fmt(r.texts()) + " textos · En tu PC "
                            + o.get(o.size() - 1).duration(r.texts()) + " · En la nube "
                            + o.get(0).duration(r.texts()) + " a " + o.get(2).duration(r.texts());
                    graphics.method_51433(field_22793, field_22793.method_27523(line, W), left, sy, UiKit.DIM, false);
                }
            }
            case 2 -> {
                graphics.method_51433(field_22793, "Comprobando que todo esté listo", left, 24, UiKit.GOLD, true);
                if (mode == Mode.CLOUD) {
                    Preset p = Preset.fromUrl(Config.get().apiUrl);
                    graphics.method_51433(field_22793, "Servicio", left, 52, UiKit.MUTED, false);
                    graphics.method_25300(field_22793, p.label, left + 90 + (W - 90) / 2, 52, UiKit.WHITE);
                    graphics.method_51433(field_22793, "Clave (API key)", left, 76, UiKit.MUTED, false);
                }
                Check[] checks = {cAi, cModel, cLang, cTexts};
                for (int i = 0; i < checks.length; i++) drawCheck(graphics, checks[i], checksTop + i * ROW);
            }
            default -> {
                graphics.method_51433(field_22793, "¡Todo listo!", left, 24, UiKit.GOLD, true);
                Config cfg = Config.get();
                String target = SpanishTarget.resolve(cfg.targetLanguage, field_22787.field_1690.field_1883);
                var r = estimate;
                Preset p = Preset.fromUrl(cfg.apiUrl);
                String[][] cards = {
                        {"IA", p.label.replaceFirst(" \\(.*\\)", "") + " · " + cfg.model},
                        {"Idioma", target == null ? "—" : SpanishTarget.displayName(target)},
                        {"Por traducir", r == null ? "—" :
                                r.texts() == 0 ? "Nada pendiente" : Traductor.fmt(r.texts()) + " textos · " + r.duration(cfg)},
                };
                int cw = (W - 12) / 3;
                for (int i = 0; i < 3; i++) {
                    int cx = left + i * (cw + 6);
                    graphics.method_51433(field_22793, cards[i][0], cx + 6, 51, UiKit.DIM, false);
                    graphics.method_51433(field_22793, field_22793.method_27523(cards[i][1], cw - 12),
                            cx + 6, 64, UiKit.WHITE, false);
                }
                int y = 92;
                // The first hint depends on whether translation continues while playing and, if
                // so, on whether the AI is local.
                String playing = cfg.translateWhilePlaying()
                        ? (cfg.isLocalAi()
                            ? "• Sigue traduciendo mientras jugás. Ojo: con la IA en tu PC bajan los FPS y va más lento."
                            : "• Sigue traduciendo mientras jugás: la IA está en la nube y no usa tu placa de video.")
                        : "• Traduce mientras estás en el menú. Al entrar a un mundo se pausa, y sigue al volver.";
                for (String line : new String[]{
                        playing,
                        "• Si cerrás el juego, lo traducido queda guardado.",
                        "• Las próximas veces solo traduce lo nuevo, en segundos.",
                }) {
                    // wrapped returns the y below the wrapped text; 4 pixels are added between
                    // hints.
                    y = UiKit.wrapped(graphics, field_22793, class_2561.method_43470(line),
                            left, y, W, UiKit.MUTED) + 4;
                }
            }
        }
    }

    private void drawCheck(class_332 graphics, Check c, int y) {
        // Pending and any other status fall through to grey with an ellipsis mark.
        int color = switch (c.status) {
            case OK -> 0xFF2F7A35;
            case FAIL -> 0xFF8A2020;
            case WARN -> 0xFF8A6D1A;
            default -> 0xFF3A3A3A;
        };
        String mark = switch (c.status) {
            case OK -> "✓";
            case FAIL -> "✗";
            case WARN -> "!";
            default -> "…";
        };
        graphics.method_25294(left, y + 4, left + 14, y + 18, color);
        graphics.method_25300(field_22793, mark, left + 7, y + 7, UiKit.WHITE);

        // The text width shrinks by 100 when the row has an action button, which is 96 pixels wide
        // at the right edge.
        int tw = W - 22 - (c.actionLabel != null ? 100 : 0);
        graphics.method_51433(field_22793, field_22793.method_27523(c.title, tw), left + 22, y + 3, UiKit.TEXT, false);
        graphics.method_51433(field_22793, field_22793.method_27523(c.detail, tw), left + 22, y + 14, UiKit.DIM, false);
    }

    /**
     * Closing the screen acts like "Ahora no": the wizard is dismissed for this session only.
     */
    @Override public void method_25419() {
        notNow();
    }
}
