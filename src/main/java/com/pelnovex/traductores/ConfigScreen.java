/*
 * Builds the mod's settings screen with three tabs (connection, translation and tools) around one
 * shared config object. Widget callbacks write into that config in place, and it is saved before
 * the screen opens another screen, switches tab, tests or closes. Init computes a centred layout,
 * builds only the open tab's widgets, then adds the run, cancel and back buttons. Rendering
 * repeats the same offsets to draw labels, cards, a status chip and a progress bar. The connection
 * test runs on a background daemon thread that can swap models and measure speed, and it reports
 * through the volatile message field while per-tick updates keep buttons in step with the
 * translation job.
 */
package com.pelnovex.traductores;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/**
 * Panel de control: conexión a la IA, preferencias, el botón que traduce y las herramientas.
 */
public class ConfigScreen extends BaseScreen {
    /**
     * Vertical step between form rows; the render method reuses it so labels line up with the
     * widgets built by the init helpers.
     */
    private static final int ROW = 22;
    /**
     * Width reserved at the left of the inner area for row labels; fields start at innerX plus
     * this value.
     */
    private static final int LABEL_W = 100;
    /**
     * Width of the side button next to the key and model fields; those fields shrink by this plus
     * a 4 px gap so both fit on one row.
     */
    private static final int HELP_W = 74;
    /** Modelos que se nombran en la descripción antes de resumir el resto en cantidad. */
    private static final int MAX_MODELS_SHOWN = 4;

    /**
     * Tabs in display order; values() drives both the row of tab buttons and which init helper
     * runs.
     */
    private enum Tab {
        CONEXION("Conexión"),
        TRADUCCION("Traducción"),
        HERRAMIENTAS("Herramientas");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Cycle order for the target-language button: 'auto' first, then each code from
     * SpanishTarget.CODES, filled once by the static block below.
     */
    private static final List<String> TARGETS = new ArrayList<>();

    static {
        TARGETS.add("auto");
        TARGETS.addAll(SpanishTarget.CODES);
    }

    /** La pestaña abierta. Se conserva mientras dura el juego. */
    private static Tab tab = Tab.CONEXION;

    /**
     * Screen shown again when this one closes.
     */
    private final class_437 parent;

    /**
     * Reset to null on every init and assigned only by the connection tab, so other code must
     * check it before use.
     */
    private class_342 modelField;
    private class_4185 runBtn;
    private class_4185 cancelBtn;
    private class_4185 helpBtn;
    private class_4185 testBtn;
    private class_4185 useBtn;

    /**
     * Written by widget callbacks and by the test thread, read each frame by drawMessage; null
     * hides the message.
     */
    private volatile class_2561 message;
    /**
     * True while a connection test thread runs; updateButtons and tick use it to disable the test
     * and use buttons, and the thread clears it in its finally block.
     */
    private volatile boolean testing;
    /** Informe de la última traducción, leído al armar el panel. */
    private String lastReport = "";

    /** Layout, recalculado en {@link #method_25426()}. */
    private int W, left, contentTop, contentBottom, fieldX, fieldW, innerX, innerW;

    /**
     * Only stores the parent; the widgets are built by the init override, which the screen system
     * runs when the screen opens and again on resize or re-init.
     */
    public ConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Traductor ES"));
        this.parent = parent;
    }

    /**
     * Recomputes the layout from the current window size. For example, an 854 px wide window gives
     * W = min(838, 460) = 460, left = 197, innerX = 205, innerW = 444, fieldX = 305 and fieldW =
     * 344. lastReport is re-read here, so the tools card shows the report as of the last rebuild.
     */
    @Override
    protected void method_25426() {
        Config cfg = Config.get();
        W = Math.min(field_22789 - 16, 460);
        left = (field_22789 - W) / 2;
        contentTop = 46;
        // Leaves 36 px at the bottom for the progress line and the buttons drawn at height - 30.
        contentBottom = field_22790 - 36;
        innerX = left + 8;
        innerW = W - 16;
        fieldX = innerX + LABEL_W;
        fieldW = innerW - LABEL_W;
        lastReport = readLastReport();
        // Cleared first because only the open tab's helper reassigns these, and a widget from a
        // previous build must not stay referenced after a tab switch or resize.
        modelField = null;
        helpBtn = null;
        testBtn = null;
        useBtn = null;

        // Guide button pinned to the top-right corner, 58 px wide; drawConnectionChip sizes the
        // chip to stop short of it.
        method_37063(class_4185.method_46430(class_2561.method_43470("Guía"), b -> openGuide())
                .method_46434(left + W - 58, 6, 58, 18).method_46431());

        int tx = left;
        for (Tab t : Tab.values()) {
            // Each tab is at most 110 px and never wider than a third of the panel; with W = 460
            // that is min(110, 150) = 110, so the tabs start at left, left + 112 and left + 224.
            int tw = Math.min(110, (W - 8) / 3);
            // The last argument reports whether this tab is the open one, read from the static tab
            // field.
            method_37063(new TabButton(tx, 28, tw, 18, class_2561.method_43470(t.label),
                    b -> switchTab(t), () -> tab == t));
            tx += tw + 2;
        }

        // Both the init helpers and the render method start the tab content 8 px below contentTop,
        // so the two must change together.
        int y = contentTop + 8;
        switch (tab) {
            case CONEXION -> initConexion(cfg, y);
            case TRADUCCION -> initTraduccion(cfg, y);
            case HERRAMIENTAS -> initHerramientas();
        }

        // Bottom bar: run (92 px), cancel (66 px) and back (100 px) end exactly at left + W with 4
        // px gaps, leaving W - 274 px on the left for the progress line drawn by drawProgress.
        int by = field_22790 - 30;
        // Created with empty text; updateButtons at the end of init fills in the label from the
        // job state.
        runBtn = method_37063(class_4185.method_46430(class_2561.method_43473(), b -> toggleRun())
                .method_46434(left + W - 266, by, 92, 20).method_46431());
        // Acts only when a job exists; updateButtons keeps the button inactive unless a job is
        // running.
        cancelBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), b -> {
            TranslationJob j = Traductor.job();
            if (j != null) j.cancel();
        }).method_46434(left + W - 170, by, 66, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Guardar y volver"), b -> method_25419())
                .method_46434(left + W - 100, by, 100, 20).method_46431());
        // Must run after runBtn and cancelBtn exist, since updateButtons uses them without null
        // checks.
        updateButtons();
    }

    /**
     * Builds the connection form as rows ROW apart: service arrows, URL, key with a help button,
     * model with a chooser, then a row of test, compare and use buttons. Each text field writes
     * its trimmed value straight into the shared config on every change.
     */
    private void initConexion(Config cfg, int y) {
        // The arrows look up the preset that matches the current URL and step to its neighbour;
        // applyPreset then rebuilds the screen so the fields show the new values.
        method_37063(class_4185.method_46430(class_2561.method_43470("◀"),
                        b -> applyPreset(Preset.fromUrl(cfg.apiUrl).previous()))
                .method_46434(fieldX, y, 20, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Servicio anterior")))
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("▶"),
                        b -> applyPreset(Preset.fromUrl(cfg.apiUrl).next()))
                .method_46434(fieldX + fieldW - 20, y, 20, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Servicio siguiente")))
                .method_46431());
        y += ROW;
        // Up to 512 characters; the listener trims, so a pasted URL with surrounding spaces is
        // stored without them.
        class_342 url = field(fieldX, y, fieldW, cfg.apiUrl, 512, s -> cfg.apiUrl = s.trim());
        url.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Dónde está la IA. Con un servicio elegido no hace falta tocarla.")));
        y += ROW;
        class_342 key = field(fieldX, y, fieldW - HELP_W - 4, cfg.apiKey, 256, s -> cfg.apiKey = s.trim());
        hideSecret(key);
        // Con un servicio local no hay nada que pegar: se apaga y se dice por qué.
        Preset current = Preset.fromUrl(cfg.apiUrl);
        if (current.isLocal()) {
            // Setting the text also fires the change listener attached in field(), so the stored
            // key is emptied as well when a local service is selected.
            key.method_1852("");
            key.method_1888(false);
            // The placeholder names the service with its ' (en tu PC)' suffix removed.
            key.method_47404(class_2561.method_43470("No hace falta con " + current.label.replace(" (en tu PC)", ""))
                    .method_27692(class_124.field_1063));
        } else {
            key.method_47404(class_2561.method_43470("Pegá acá tu clave").method_27692(class_124.field_1063));
        }
        key.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Solo para servicios en la nube. Se ve oculta y queda guardada en "
                        + "~/.traductor_es, fuera del modpack (sin «Claves compartidas», en config.json). "
                        + "No compartas esos archivos.")));
        // Label and active state are set by updateButtons, depending on whether the preset is a
        // cloud service and whether it has a help URL.
        helpBtn = method_37063(class_4185.method_46430(class_2561.method_43473(), b -> openHelpPage())
                .method_46434(fieldX + fieldW - HELP_W, y, HELP_W, 20).method_46431());
        y += ROW;
        // Kept in modelField so setModel can show a model chosen during a connection test.
        modelField = field(fieldX, y, fieldW - HELP_W - 4, cfg.model, 128, s -> cfg.model = s.trim());
        modelField.method_47400(class_7919.method_47407(class_2561.method_43470("Vacío = se elige solo el recomendado del servicio.")));
        // Saves first so the values typed here are stored before the model selection screen opens.
        method_37063(class_4185.method_46430(class_2561.method_43470("Elegir…"), b -> {
                    cfg.save();
                    field_22787.method_1507(new ModelSelectScreen(this));
                }).method_46434(fieldX + fieldW - HELP_W, y, HELP_W, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Ver los modelos que tiene el servicio y elegir uno.")))
                .method_46431());

        // The extra 2 px put this button row at y + ROW*4 + 2; the render method draws the message
        // at y + ROW*4 + 26, 4 px below these 20 px buttons.
        y += ROW + 2;
        testBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Probar conexión"),
                b -> testConnection(null)).method_46434(innerX, y, 120, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Comprueba que responda y mide la velocidad. No cambia la traducción en curso.")))
                .method_46431());
        // Shown only while otherAiRunning finds a job on another service (checked every tick).
        // After a successful test it restarts the job with the current config and reports the
        // service now in use; both steps run on the game thread.
        useBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Usar este servicio"),
                b -> testConnection(() -> {
                    Traductor.restartWithCurrentConfig();
                    report(class_2561.method_43470("Listo: la traducción sigue con "
                            + Preset.fromUrl(Config.get().apiUrl).label
                            + ". Lo ya traducido quedó guardado.")
                            .method_27692(class_124.field_1060));
                }))
                .method_46434(innerX + 238, y, 120, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Prueba la conexión y, si anda, la traducción sigue con este servicio. "
                                + "Lo ya traducido no se pierde.")))
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("¿Cuál conviene?"), b -> openCompare())
                .method_46434(innerX + 124, y, 110, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Cuánto tarda cada servicio y cuáles son gratis.")))
                .method_46431());
    }

    /**
     * Saves, then opens the comparison screen. The callback receives an option o and hands
     * CompareScreen.apply a follow-up that logs the choice, sets the message to the option's name
     * and note, and brings this screen back.
     */
    private void openCompare() {
        Config cfg = Config.get();
        cfg.save();
        field_22787.method_1507(new CompareScreen(this, -1,
                o -> CompareScreen.apply(o, () -> {
                    TraductorES.LOG.info("[Traductor ES] Panel: elegido en «¿Cuál conviene?»: {} · {}",
                            o.name(), cfg.model);
                    message = class_2561.method_43470(o.name() + ": " + o.note()).method_27692(class_124.field_1054);
                    field_22787.method_1507(this);
                })));
    }

    /**
     * Builds the translation tab: the target selector, toggles paired in two half-width columns,
     * then the batch-size and parallel-request fields.
     */
    private void initTraduccion(Config cfg, int y) {
        method_37063(class_4185.method_46430(targetLabel(cfg), b -> {
                    // indexOf gives -1 for a value not in TARGETS, so (-1 + 1) % size moves it to
                    // 'auto'; from the last code it also wraps to index 0.
                    int i = TARGETS.indexOf(cfg.targetLanguage);
                    cfg.targetLanguage = TARGETS.get((i + 1) % TARGETS.size());
                    b.method_25355(targetLabel(cfg));
                }).method_46434(fieldX, y, fieldW, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Automático usa el español que tengas elegido en Opciones → Idioma.")))
                .method_46431());

        // Column width for the two-column rows; with innerW = 444 each column is 220 px and the
        // right one starts at innerX + 224.
        int half = (innerW - 4) / 2;
        y += ROW + 4;
        toggle(innerX, y, half, "Al abrir el juego", () -> cfg.autoStart, v -> cfg.autoStart = v,
                "Traducir solo lo nuevo cada vez que llegás al menú principal.");
        method_37063(class_4185.method_46430(whilePlayingLabel(cfg), b -> {
                    // Cycles auto → si → no → auto; any other stored value also becomes auto.
                    cfg.whilePlaying = switch (cfg.whilePlaying) {
                        case "auto" -> "si";
                        case "si" -> "no";
                        default -> "auto";
                    };
                    b.method_25355(whilePlayingLabel(cfg));
                    // The warning appears only when switching to 'si' with a local AI; every other
                    // step clears the message so an old warning does not linger.
                    if ("si".equals(cfg.whilePlaying) && cfg.isLocalAi()) {
                        report(class_2561.method_43470("Ojo: la IA corre en tu PC. Mientras jugás, el juego y "
                                        + "la IA comparten la placa de video: bajan los FPS y la traducción "
                                        + "va más lenta.")
                                .method_27692(class_124.field_1054));
                    } else {
                        message = null;
                    }
                }).method_46434(innerX + half + 4, y, half, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Automático: sigue traduciendo si la IA está en la nube; pausa si está en tu PC "
                                + "(para no bajar los FPS).")))
                .method_46431());

        y += ROW;
        toggle(innerX, y, half, "Libros y misiones", () -> cfg.translateBooks,
                v -> cfg.translateBooks = v,
                "También los manuales del juego (Patchouli, Tinkers', AE2, Immersive Engineering…) "
                        + "y las misiones de FTB Quests (las misiones se ven al volver a entrar al mundo).");
        toggle(innerX + half + 4, y, half, "Otras variantes", () -> cfg.useSpanishVariants,
                v -> cfg.useSpanishVariants = v,
                "Si un mod no trae tu español pero sí otro (México, Argentina…), usarlo en vez de traducir.");
        y += ROW;
        toggle(innerX, y, half, "Original con Alt", () -> cfg.originalOnAlt,
                v -> cfg.originalOnAlt = v,
                "Con Alt apretado sobre un objeto traducido por el mod, su nombre y descripción se ven en inglés.");
        // Unlike the other toggles this one saves at once, pulling the shared keys first when it
        // is turned on, so the setting is stored without waiting for the screen to close.
        toggle(innerX + half + 4, y, half, "Claves compartidas", () -> cfg.shareKeys, v -> {
            cfg.shareKeys = v;
            if (v) cfg.pullSharedKeys();
            cfg.save();
        }, "Las claves de los servicios valen para todos tus modpacks (se guardan en " + Shared.DIR
                + "). Apagado: cada modpack tiene las suyas.");
        y += ROW;
        toggle(innerX, y, half, "Cambio automático", () -> cfg.autoSwitch, v -> cfg.autoSwitch = v,
                "Si se acaba el cupo, va muy lenta 3 minutos o va lenta y faltan más de 2 horas: "
                        + "pasa sola a otro modelo del mismo servicio o a otro servicio gratis del que "
                        + "tengas clave. Nunca a uno de pago ni de tu PC a la nube.");

        y += ROW + 4;
        // Up to 3 characters; the listener keeps the old value when the text is empty and raises 0
        // to 1 through parsePositive.
        class_342 batch = field(fieldX, y, 40, String.valueOf(cfg.batchSize), 3,
                s -> cfg.batchSize = parsePositive(s, cfg.batchSize));
        // The digit-only predicate rejects signs and letters, so parsePositive only ever sees
        // empty text or a non-negative number.
        batch.method_1890(s -> s.chars().allMatch(Character::isDigit));
        batch.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Cuántos textos se mandan juntos a la IA. Si ves «respuesta cortada», bajalo a 10.")));
        // Right-aligned in the inner area, 2 digits at most and capped at 16: typing 40 stores 16,
        // and 0 stores 1.
        class_342 parallel = field(innerX + innerW - 40, y, 40, String.valueOf(cfg.parallelRequests), 2,
                s -> cfg.parallelRequests = Math.min(16, parsePositive(s, cfg.parallelRequests)));
        parallel.method_1890(s -> s.chars().allMatch(Character::isDigit));
        parallel.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Peticiones al mismo tiempo. 1 para una IA en tu PC; 2 a 4 en la nube.")));
    }

    /**
     * Lays out four cards in a 2×2 grid with 6 px gaps and puts each card's buttons near its
     * bottom edge. renderPanels and the render method recompute the same grid, so all three must
     * match. For example, innerW = 444 and contentBottom - contentTop = 398 give cw = 219 and ch =
     * 188.
     */
    private void initHerramientas() {
        int cw = (innerW - 6) / 2;
        int ch = (contentBottom - contentTop - 16 - 6) / 2;
        int x1 = innerX;
        int x2 = innerX + cw + 6;
        int y1 = contentTop + 8;
        int y2 = y1 + ch + 6;
        // Card bottom minus 26 places a 20 px button with 6 px of padding below it.
        int by1 = y1 + ch - 26;
        int by2 = y2 + ch - 26;

        method_37063(class_4185.method_46430(class_2561.method_43470("Exportar"), b -> exportPack())
                .method_46434(x1 + 6, by1, 80, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Abrir editor"), b -> {
                    Config.get().save();
                    field_22787.method_1507(new CorrectionScreen(this, ""));
                }).method_46434(x2 + 6, by1, 96, 20).method_46431());
        // Saves, then resolves the target from the configured language and the game's current
        // language; when no Spanish target results it reports a hint and stays on this screen.
        method_37063(class_4185.method_46430(class_2561.method_43470("Rehacer…"), b -> {
                    Config.get().save();
                    String target = SpanishTarget.resolve(Config.get().targetLanguage,
                            field_22787.field_1690.field_1883);
                    if (target == null) {
                        report(class_2561.method_43470("Elegí un idioma español en Opciones → Idioma.")
                                .method_27692(class_124.field_1054));
                        return;
                    }
                    field_22787.method_1507(new RedoScreen(this, target));
                }).method_46434(x2 + 106, by1, 70, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Volver a traducir todo lo que hizo un modelo (si tradujo mal).")))
                .method_46431());

        // Hands informe.txt from the config folder to the operating system to open.
        method_37063(class_4185.method_46430(class_2561.method_43470("Ver informe"),
                        b -> class_156.method_668().method_672(Config.DIR.resolve("informe.txt").toFile()))
                .method_46434(x1 + 6, by2, 86, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Abrir carpeta"),
                        b -> class_156.method_668().method_672(Config.DIR.toFile()))
                .method_46434(x2 + 6, by2, 86, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Asistente"), b -> {
                    Config.get().save();
                    field_22787.method_1507(new WizardScreen(this));
                }).method_46434(x2 + 96, by2, 64, 20).method_46431());
    }

    /**
     * Shared factory for text fields: 20 px high with an empty label, a maximum length, the
     * starting value and then the change listener; the field is registered as a child of the
     * screen.
     */
    private class_342 field(int x, int y, int w, String value, int max, Consumer<String> onChange) {
        class_342 box = new class_342(field_22793, x, y, w, 20, class_2561.method_43473());
        box.method_1880(max);
        // The text is set before the listener is attached, so filling in the initial value does
        // not write back into the config.
        box.method_1852(value);
        box.method_1863(onChange);
        return method_37063(box);
    }

    /**
     * Builds a Sí/No button. A click flips the value through the getter and setter, then re-reads
     * the getter for the new label, so the label shows what was actually stored.
     */
    private void toggle(int x, int y, int w, String label, BooleanSupplier get, Consumer<Boolean> set,
                        String help) {
        method_37063(class_4185.method_46430(toggleLabel(label, get.getAsBoolean()), b -> {
                    set.accept(!get.getAsBoolean());
                    b.method_25355(toggleLabel(label, get.getAsBoolean()));
                }).method_46434(x, y, w, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(help))).method_46431());
    }

    /**
     * A green 'Sí' or red 'No' appended after 'label: '.
     */
    private static class_2561 toggleLabel(String label, boolean on) {
        return class_2561.method_43470(label + ": ").method_10852(on
                ? class_2561.method_43470("Sí").method_27692(class_124.field_1060)
                : class_2561.method_43470("No").method_27692(class_124.field_1061));
    }

    /** Texto del botón «Mientras juego». */
    static class_2561 whilePlayingLabel(Config cfg) {
        // Any value other than si or no renders as Auto.
        class_2561 value = switch (cfg.whilePlaying) {
            case "si" -> class_2561.method_43470("Sí").method_27692(class_124.field_1060);
            case "no" -> class_2561.method_43470("No").method_27692(class_124.field_1061);
            default -> class_2561.method_43470("Auto").method_27692(class_124.field_1075);
        };
        return class_2561.method_43470("Mientras juego: ").method_10852(value);
    }

    /** La clave se muestra como puntos mientras se escribe. */
    static void hideSecret(class_342 box) {
        // Only the drawing changes: one bullet per character, with the offset ignored, while the
        // field keeps the real text for the config.
        box.method_1854((text, offset) -> class_5481.method_30747("•".repeat(text.length()), class_2583.field_24360));
    }

    /**
     * For 'auto' the label follows the game's current language code, so it can differ between
     * screen builds; an unsupported game language shows that the game is not in Spanish.
     */
    private class_2561 targetLabel(Config cfg) {
        if ("auto".equals(cfg.targetLanguage)) {
            String game = field_22787.field_1690.field_1883;
            String now = SpanishTarget.isSupported(game)
                    ? SpanishTarget.displayName(game) : "el juego no está en español";
            return class_2561.method_43470("Automático: " + now);
        }
        return class_2561.method_43470(SpanishTarget.displayName(cfg.targetLanguage));
    }

    /**
     * A click on the open tab does nothing; otherwise the static tab is updated and the screen
     * rebuilt, so init builds the new tab.
     */
    private void switchTab(Tab t) {
        if (tab == t) return;
        Config.get().save(); // lo de acá ya queda escrito: cambiar de pestaña no lo pierde
        tab = t;
        // Re-runs init with all widgets cleared; typed text survives only because the field
        // listeners already wrote it to the config.
        method_41843();
    }

    private void openGuide() {
        Config.get().save();
        field_22787.method_1507(new GuideScreen(this));
    }

    // --- Acciones ---

    private void applyPreset(Preset p) {
        // Applies the preset to the config and logs it. It then sets a hint for cloud services
        // (adding the missing-key sentence only when the key is blank) or for local ones, and
        // rebuilds so the URL and key fields pick up the new values.
        Config cfg = Config.get();
        cfg.applyPreset(p);
        TraductorES.LOG.info("[Traductor ES] Panel: servicio cambiado a {}", p.label);
        message = p.isCloud()
                ? class_2561.method_43470((cfg.apiKey.isBlank() ? "Este servicio necesita una clave (API key). " : "")
                        + "Tocá «Conseguir» para crearla. Ojo: los textos de los mods se envían "
                        + "a ese servicio por internet.").method_27692(class_124.field_1054)
                : class_2561.method_43470("IA en tu PC: tiene que estar abierta. "
                        + "Tocá Probar conexión para comprobarlo.").method_27692(class_124.field_1080);
        method_41843();
    }

    /**
     * With a running job the button toggles pause: a pending pause request is resumed, otherwise a
     * pause is requested. Without a running job it saves and starts a new one. Labels are
     * refreshed right away instead of at the next tick.
     */
    private void toggleRun() {
        TranslationJob j = Traductor.job();
        if (j != null && j.isRunning()) {
            if (j.isPauseRequested()) j.resume();
            else j.pause();
        } else {
            Config.get().save();
            Traductor.start();
        }
        updateButtons();
    }

    /**
     * Called from init, toggleRun and every tick. runBtn reads 'Traducir ahora' when no job runs,
     * otherwise 'Reanudar' if a pause was requested or 'Pausar'. The optional buttons are
     * null-checked because other tabs do not create them.
     */
    private void updateButtons() {
        TranslationJob j = Traductor.job();
        boolean running = j != null && j.isRunning();
        runBtn.method_25355(class_2561.method_43470(!running ? "Traducir ahora"
                : (j.isPauseRequested() ? "Reanudar" : "Pausar")));
        cancelBtn.field_22763 = running;
        if (testBtn != null) {
            testBtn.field_22763 = !testing;
            testBtn.method_25355(class_2561.method_43470(testing ? "Probando…" : "Probar conexión"));
        }
        if (helpBtn != null) {
            Preset p = Preset.fromUrl(Config.get().apiUrl);
            helpBtn.method_25355(class_2561.method_43470(p.isCloud() ? "Conseguir" : "Descargar"));
            // Without a help URL the button stays visible but inactive; openHelpPage checks the
            // same condition before opening anything.
            helpBtn.field_22763 = p.helpUrl != null;
        }
    }

    private void openHelpPage() {
        Preset p = Preset.fromUrl(Config.get().apiUrl);
        if (p.helpUrl == null) return;
        class_156.method_668().method_670(p.helpUrl);
        report(class_2561.method_43470(p.isCloud()
                        ? "Se abrió " + p.helpUrl + " en el navegador. Creá la clave, copiala "
                        + "(se muestra una sola vez) y pegala en Clave."
                        : "Se abrió " + p.helpUrl + " en el navegador para descargar "
                        + p.label.replace(" (en tu PC)", "") + ".")
                .method_27692(class_124.field_1075));
    }

    /** Muestra el resultado y lo escribe al log. */
    void report(class_2561 msg) {
        // Callable from the test thread; because the field is volatile, the render thread picks up
        // the new value on its next frame.
        message = msg;
        TraductorES.LOG.info("[Traductor ES] Panel: {}", msg.getString());
    }

    /**
     * Prueba la conexión: que responda, la velocidad y el saldo. Si el modelo elegido falla,
     * prueba con otro del servicio, hasta tres veces. No cambia la traducción en curso.
     *
     * @param onOk lo que se hace si la prueba anda; corre en el hilo del juego
     */
    private void testConnection(Runnable onOk) {
        // Saves before testing so the tested settings are also the stored ones.
        Config cfg = Config.get();
        cfg.save();
        Preset preset = Preset.fromUrl(cfg.apiUrl);
        // A cloud preset with a blank key ends early with a hint: no thread is started and testing
        // stays false.
        if (preset.isCloud() && cfg.apiKey.isBlank()) {
            report(class_2561.method_43470("Este servicio necesita una clave (API key). "
                    + "Tocá «Conseguir», creala y pegala en Clave.").method_27692(class_124.field_1054));
            return;
        }
        // Placeholder shown until the thread reports; its wording depends on whether the AI is
        // local.
        message = class_2561.method_43470(cfg.isLocalAi()
                        ? "Probando… (la primera vez puede tardar unos segundos mientras la IA carga el modelo)"
                        : "Probando… (algunos servicios tardan en responder la primera vez)")
                .method_27692(class_124.field_1080);
        testing = true;

        // The test runs on a daemon thread so the screen keeps drawing while the service answers;
        // message and testing are volatile because this thread writes them and the render
        // thread reads them.
        Thread t = new Thread(() -> {
            // This thread uses one client for the whole test: model list, pings, speed test and
            // quota.
            LlmClient client = new LlmClient();
            StringBuilder note = new StringBuilder();
            try {
                // An empty list is treated as unknown models: the chosen model is not checked
                // against it, and canPay is taken as true without asking the service.
                List<String> models = client.listModels(cfg);
                boolean canPay = models.isEmpty() || client.canPay(cfg);
                // Valid only when the service lists models and the configured name is one of them;
                // a blank model counts as not chosen.
                boolean chosenOk = !models.isEmpty()
                        && !cfg.model.isBlank() && models.contains(cfg.model);
                if (!chosenOk && !models.isEmpty()) {
                    // Recommends a model among the usable ones; if none comes back, the configured
                    // model is kept and tested as it is.
                    String pick = ModelPicker.recommend(preset, ModelStatus.usable(cfg.apiUrl, models), canPay);
                    if (pick != null) {
                        note.append(cfg.model.isBlank() ? " Se eligió el modelo recomendado."
                                : " «" + cfg.model + "» no estaba; se eligió el recomendado.");
                        setModel(cfg, pick);
                    }
                }
                // Si el modelo falla por algo conocido, se prueba con otro; como mucho tres veces.
                for (int attempt = 0; ; attempt++) {
                    // Model loop: each pass pings with a fresh timer. On failure a model switch
                    // happens only if ModelStatus knows the failing model and fewer than 3
                    // switches were made, so at most four models are pinged before the error
                    // escapes.
                    long t0 = System.currentTimeMillis();
                    try {
                        // pingRetrying may itself retry the same model up to three times on
                        // transient errors before throwing.
                        pingRetrying(client, cfg);
                    } catch (LlmClient.LlmException e) {
                        String old = cfg.model;
                        ModelStatus.Info info = ModelStatus.get(cfg.apiUrl, old);
                        if (info != null && attempt < 3) {
                            List<String> usable = ModelStatus.usable(cfg.apiUrl, models);
                            // The failing model is removed so neither the suggestion nor the
                            // recommendation can pick it.
                            usable.remove(old);
                            // A replacement named in the error message is used only if it is among
                            // the remaining usable models; otherwise the recommender chooses.
                            String alt = ModelPicker.suggestedReplacement(e.getMessage());
                            if (alt == null || !usable.contains(alt)) {
                                alt = ModelPicker.recommend(preset, usable, canPay);
                            }
                            note.append(" ").append(info.explain(old));
                            // With no alternative the test ends with a dedicated error; the note
                            // already holds why the old model failed, so the catch block shows
                            // both.
                            if (alt == null) {
                                throw new LlmClient.LlmException("no queda otro modelo disponible en este servicio: "
                                        + "probá otro servicio con «¿Cuál conviene?»");
                            }
                            note.append(" Se probó con «").append(alt).append("».");
                            TraductorES.LOG.info("[Traductor ES] Probar conexión: {} ({}), se prueba con {}",
                                    old, info.tag(), alt);
                            setModel(cfg, alt);
                            continue;
                        }
                        // Errors with no ModelStatus entry, or a failure after three switches, go
                        // straight to the catch block.
                        throw e;
                    }
                    // On success the model is recorded as working and the connection state shown
                    // by drawConnectionChip is set.
                    ModelStatus.ok(cfg.apiUrl, cfg.model);
                    Traductor.setConnection(Traductor.Connection.OK, cfg.model);
                    // The elapsed ping time is truncated to tenths of a second: 2345 ms → 2345 /
                    // 100 = 23 → 2.3 s. The note about model changes follows it.
                    class_5250 ok = class_2561.method_43470("Conexión correcta con «" + cfg.model + "» ("
                            + (System.currentTimeMillis() - t0) / 100L / 10.0 + " s)." + note)
                            .method_27692(class_124.field_1060);
                    // El OK se muestra ya: medir la velocidad tarda varios segundos.
                    report(ok.method_27661().method_10852(class_2561.method_43470(" Midiendo la velocidad…")
                            .method_27692(class_124.field_1080)));
                    // The speed line and quota are appended to ok itself; the interim report used
                    // a copy, so it is not changed by these appends.
                    class_2561 speed = speedLine(client, cfg);
                    if (speed != null) ok.method_10852(class_2561.method_43470(" ")).method_10852(speed);
                    // A null quota adds nothing.
                    String quota = client.quota(cfg);
                    if (quota != null) {
                        ok.method_10852(class_2561.method_43470(" " + quota + ".").method_27692(class_124.field_1054));
                    }
                    // Los otros modelos del servicio, como alternativas.
                    List<String> others = ModelPicker.ranked(preset, models);
                    // The model in use is removed so only alternatives are listed, and summarize
                    // keeps them to one line.
                    others.remove(cfg.model);
                    if (!others.isEmpty()) {
                        ok.method_10852(class_2561.method_43470(" Otros modelos: " + summarize(others))
                                .method_27692(class_124.field_1080));
                    }
                    report(ok);
                    // onOk runs on the game thread through the client's executor, and only on this
                    // success path; a failed test never calls it.
                    if (onOk != null) field_22787.execute(onOk);
                    return;
                }
            } catch (Exception e) {
                // Any exception, including the no-alternative error built above, marks the
                // connection as failed with a short description.
                Traductor.setConnection(Traductor.Connection.FAIL, LlmClient.describe(e));
                String with = cfg.model.isBlank() ? "" : " con «" + cfg.model + "»";
                // Si ya se sabe qué le pasa al modelo, se explica eso en vez del error pelado,
                // salvo que la nota ya lo explique.
                ModelStatus.Info info = ModelStatus.get(cfg.apiUrl, cfg.model);
                // Prefers the known explanation for the model unless the note already contains
                // that same text; in that case the raw error is shown so the reason is not
                // repeated.
                String why = info != null && note.indexOf(info.explain(cfg.model)) < 0 ? info.explain(cfg.model)
                        : "Error" + with + ": " + LlmClient.describe(e);
                // Collected notes come first, then the reason in red; a separating space is added
                // only when there is a note.
                class_5250 err = class_2561.method_43470(note.toString().strip());
                if (!err.getString().isEmpty()) err.method_27693(" ");
                report(err.method_10852(class_2561.method_43470(why).method_27692(class_124.field_1061))
                        .method_27692(class_124.field_1065));
            } finally {
                // Cleared however the thread ends, so the test button becomes usable again on the
                // next tick.
                testing = false;
            }
        }, "Traductor ES - prueba");
        // Daemon, so an unfinished test does not keep the JVM alive when the game exits.
        t.setDaemon(true);
        t.start();
    }

    /** ¿Se puede mandar un lote de prueba? Solo si no hay una traducción en curso sin pausar. */
    static boolean speedTestAllowed() {
        // True when there is no job, the job is not in the TRANSLATING state, or it is paused.
        TranslationJob j = Traductor.job();
        return j == null || j.state != TranslationJob.State.TRANSLATING || j.isPaused();
    }

    /**
     * La velocidad y el cálculo del tiempo de lo que falta. {@code null} si el test no dio números
     * ni un error que mostrar.
     */
    private static class_2561 speedLine(LlmClient client, Config cfg) {
        // While a translation is active, no test batch is sent and the line points to the progress
        // display instead.
        if (!speedTestAllowed()) {
            return class_2561.method_43470("La velocidad real se ve abajo, en el progreso"
                            + " (para medirla aparte, pausá la traducción).")
                    .method_27692(class_124.field_1080);
        }
        class_310 mc = class_310.method_1551();
        // For the test batch 'es_es' is used when no Spanish target resolves, but then the
        // estimate of remaining texts below is skipped.
        String target = SpanishTarget.resolve(cfg.targetLanguage, mc.field_1690.field_1883);
        SpeedTest.Result speed = SpeedTest.tryMeasure(client, cfg,
                target != null ? target : "es_es");
        // A null result with no stored error yields null, and testConnection then appends nothing.
        if (speed == null) {
            String why = SpeedTest.lastError();
            return why == null
                    ? null
                    : class_2561.method_43470("Ojo: respondió, pero no pudo traducir una tanda de prueba ("
                                    + why + "). Con este modelo la traducción va a fallar: probá otro.")
                            .method_27692(class_124.field_1065);
        }
        String line = "Velocidad: " + speed.describe();
        if (target != null) {
            try {
                // Scans the resources afresh, counts the texts still to translate for the resolved
                // target, and turns that count into a duration with the service estimate; a count
                // of 0 gets its own wording.
                int texts = Estimator.estimate(WizardScreen.scanResources(mc), target, cfg).texts();
                line += texts == 0 ? " (no falta traducir nada)"
                        : " → faltan " + Traductor.fmt(texts) + " textos: " + ServiceGuide.estimate(cfg).duration(texts);
            } catch (RuntimeException e) {
                // Si el conteo falla, la velocidad sola alcanza.
                TraductorES.LOG.warn("[Traductor ES] No se pudo contar los textos: {}", e.toString());
            }
        }
        // El color según el nivel de velocidad.
        int color = SpeedLevel.of(speed.effective()).color & 0xFFFFFF;
        // The colour used here is the level colour masked to its low 24 bits on the line above.
        return class_2561.method_43470(line + ".").method_27694(st -> st.method_36139(color));
    }

    /** Ping paciente que muestra en el panel cada espera. */
    private void pingRetrying(LlmClient client, Config cfg) throws Exception {
        // The status callback writes each waiting message straight into message, so the screen
        // shows the waits during the retries.
        pingPatiently(client, cfg, msg -> message = class_2561.method_43470(msg)
                .method_27692(class_124.field_1054));
    }

    /**
     * Hasta 3 intentos ante errores pasajeros, con la espera que pida el servicio. Si el error
     * dice algo conocido del modelo, no se reintenta.
     */
    static void pingPatiently(LlmClient client, Config cfg, Consumer<String> status) throws Exception {
        // Attempts are numbered from 1. The third failure, a non-transient error, or any error
        // that ModelStatus.learn recognises for this model is rethrown at once.
        for (int attempt = 1; ; attempt++) {
            try {
                client.ping(cfg);
                return;
            } catch (LlmClient.LlmException e) {
                if (ModelStatus.learn(cfg.apiUrl, cfg.model, e) != null || !e.isTransient() || attempt >= 3) {
                    throw e;
                }
                // Takes the larger of the wait parsed from the message and the retry seconds on
                // the exception: asked 0 waits 4 s, asked 7 waits 8 s, and asked 45 is capped at
                // 30 s.
                long asked = Math.max(ModelStatus.parseWait(e.getMessage()), e.retryAfterSeconds);
                long wait = asked > 0 ? Math.min(asked + 1, 30) : 4;
                TraductorES.LOG.info("[Traductor ES] Probar conexión con {}: intento {} falló ({}), se reintenta en {} s",
                        cfg.model, attempt, e.getMessage(), wait);
                // Status 429 gets the wait-length wording, any other status the busy wording; the
                // counter reads 1/2 or 2/2 because only the first two attempts reach this line.
                status.accept((e.status == 429
                        ? "El servicio pide esperar " + wait + " s (límite por minuto)" : "El servicio está saturado")
                        + ", reintentando (" + attempt + "/2)…");
                // Blocks the calling thread for the full wait; testConnection calls this from its
                // background thread.
                Thread.sleep(wait * 1000L);
            }
        }
    }

    /** Elige el modelo, lo guarda en la config y lo muestra en el campo. */
    void setModel(Config cfg, String m) {
        // The config changes right away on the calling thread; only the text field update goes to
        // the game thread, and it is skipped when another tab is open and modelField is null.
        cfg.model = m;
        // Saved at once, so a model switched during a test is kept even if the test fails
        // afterwards.
        cfg.save();
        class_310.method_1551().execute(() -> {
            if (modelField != null) modelField.method_1852(m);
        });
    }

    /** Los primeros nombres alcanzan; el resto se cuenta, para que la línea siga entrando en una fila. */
    private static String summarize(List<String> models) {
        // Up to four names are joined as they are; six names give the first four plus ' y 2 más'.
        if (models.size() <= MAX_MODELS_SHOWN) return String.join(", ", models);
        return String.join(", ", models.subList(0, MAX_MODELS_SHOWN))
                + " y " + (models.size() - MAX_MODELS_SHOWN) + " más";
    }

    /**
     * On failure the error is logged with its stack trace and reported in red; on success a toast
     * is shown and the message set.
     */
    private void exportPack() {
        try {
            Path zip = PackExporter.export();
            Platform.toast(class_2561.method_43470("Traductor ES"),
                    class_2561.method_43470("Pack exportado a resourcepacks/" + zip.getFileName()));
            report(class_2561.method_43470("Pack exportado a resourcepacks/" + zip.getFileName()
                            + ". Quien juegue el mismo modpack lo activa como cualquier paquete de "
                            + "recursos, sin IA. "
                            + "Las misiones de FTB Quests no van en el pack: están en config/ftbquests/quests/lang.")
                    .method_27692(class_124.field_1060));
        } catch (Exception e) {
            TraductorES.LOG.error("[Traductor ES] Error al exportar el pack", e);
            report(class_2561.method_43470("No se pudo exportar: " + LlmClient.describe(e))
                    .method_27692(class_124.field_1061));
        }
    }

    /** Una línea con el resultado de la última traducción, leída del informe. */
    private static String readLastReport() {
        try {
            String date = "", result = "", sent = "", failed = "";
            // Reads the report line by line; for each known prefix the last matching line wins,
            // and for 'Fallidos' lines everything after the first colon is kept.
            for (String line : Files.readAllLines(Config.DIR.resolve("informe.txt"), StandardCharsets.UTF_8)) {
                if (line.startsWith("Fecha: ")) date = line.substring("Fecha: ".length());
                else if (line.startsWith("Resultado: ")) result = line.substring("Resultado: ".length());
                else if (line.startsWith("Textos únicos enviados a la IA: "))
                    sent = line.substring("Textos únicos enviados a la IA: ".length());
                else if (line.startsWith("Fallidos")) failed = line.substring(line.indexOf(':') + 1).trim();
            }
            // Without a result line the other values are ignored; a missing or unreadable file
            // reaches the catch block and gets the same text.
            if (result.isEmpty()) return "Todavía no hay ninguna.";
            return result + " · " + sent + " textos a la IA · " + failed + " fallidos · " + date;
        } catch (Exception e) {
            return "Todavía no hay ninguna.";
        }
    }

    /**
     * Empty or non-numeric text returns the fallback, and numbers below 1 become 1; values beyond
     * the int range also make parseInt throw and fall back.
     */
    private static int parsePositive(String s, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // --- Estado vivo ---

    @Override
    public void method_25393() {
        // Runs every tick so the button labels follow the job even when it changes outside this
        // screen.
        updateButtons();
        if (useBtn != null) {
            // The use button is visible only while a job runs on a service other than the selected
            // one, and it is disabled during a test.
            useBtn.field_22764 = otherAiRunning() != null;
            useBtn.field_22763 = !testing;
        }
    }

    /** La traducción en curso usa OTRO servicio que el elegido arriba (o no usa ninguno). */
    private static TranslationJob otherAiRunning() {
        // Returns the running job only when it translates with AI (not applyOnly), is not
        // restarting, and does not use the AI configured now; otherwise null.
        TranslationJob j = Traductor.job();
        return j != null && j.isRunning() && !j.applyOnly && !j.restarting && !j.usesAi(Config.get())
                ? j : null;
    }

    // --- Layout ---

    @Override
    protected void renderPanels(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Draws the background panel and, on the tools tab, the four card frames with the same
        // grid math as initHerramientas.
        UiKit.panel(g, left, contentTop, W, contentBottom - contentTop);
        if (tab == Tab.HERRAMIENTAS) {
            int cw = (innerW - 6) / 2;
            int ch = (contentBottom - contentTop - 16 - 6) / 2;
            int y1 = contentTop + 8;
            int y2 = y1 + ch + 6;
            int x2 = innerX + cw + 6;
            UiKit.card(g, innerX, y1, cw, ch);
            UiKit.card(g, x2, y1, cw, ch);
            UiKit.card(g, innerX, y2, cw, ch);
            UiKit.card(g, x2, y2, cw, ch);
        }
    }

    /**
     * Draws the header, the connection chip, the tab-specific labels and messages, the progress
     * line and a hover tooltip. Label rows use the init helpers' y offsets: the URL, key and model
     * labels sit at ROW, 2 ROW and 3 ROW below y, plus 6.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25394(g, mouseX, mouseY, partialTick);
        Config cfg = Config.get();
        UiKit.icon(g, left, 5, 1);
        g.method_51433(field_22793, "Traductor ES", left + 21, 10, UiKit.GOLD, true);
        drawConnectionChip(g);

        int y = contentTop + 8;
        switch (tab) {
            case CONEXION -> {
                g.method_51433(field_22793, "Servicio", innerX, y + 6, UiKit.MUTED, false);
                Preset p = Preset.fromUrl(cfg.apiUrl);
                g.method_25300(field_22793, p.label, fieldX + fieldW / 2, y + 6, UiKit.WHITE);
                String[] labels = {"URL de la API", "Clave (API key)", "Modelo"};
                for (int i = 0; i < labels.length; i++) {
                    g.method_51433(field_22793, labels[i], innerX, y + ROW * (i + 1) + 6, UiKit.MUTED, false);
                }
                // This places the warnings and message 4 px below the 20 px button row that
                // initConexion put at y + ROW*4 + 2.
                int my = y + ROW * 4 + 26;

                // Avisos: otro servicio traduciendo ahora, o la traducción va lenta.
                TranslationJob other = otherAiRunning();
                // Only one warning at a time: a job on another service wins over the
                // slow-translation hint, and each wrapped block pushes the message 4 px below its
                // last line.
                if (other != null) {
                    my = UiKit.wrapped(g, field_22793, class_2561.method_43470(
                                            "Ahora se está traduciendo con " + other.aiLabel()
                                                    + ". Para seguir con el de arriba, tocá «Usar este "
                                                    + "servicio»; si no, se usa en la próxima traducción.")
                                    .method_27692(class_124.field_1065),
                            innerX, my, innerW, UiKit.WHITE) + 4;
                } else {
                    TranslationJob j = Traductor.job();
                    if (j != null && j.isRunning() && j.isSlow()) {
                        my = UiKit.wrapped(g, field_22793, class_2561.method_43470(
                                                "Va lento: ~" + Math.round(j.displayRate()) + " textos/min"
                                                        + " con " + j.aiLabel() + ". " + j.slowAdvice())
                                        .method_27692(class_124.field_1065),
                                innerX, my, innerW, UiKit.WHITE) + 4;
                    }
                }
                drawMessage(g, my);
            }
            case TRADUCCION -> {
                g.method_51433(field_22793, "Español de destino", innerX, y + 6, UiKit.MUTED, false);
                // initTraduccion moved down ROW + 4, then three times ROW, then ROW + 4 again, 5
                // ROW + 8 in total; the extra 6 centres the text on the 20 px fields.
                int ry = y + ROW * 5 + 8 + 6;
                g.method_51433(field_22793, "Textos por lote", innerX, ry, UiKit.MUTED, false);
                String parallelLabel = "A la vez";
                // Right-aligned so the label ends 6 px before the 40 px parallel field at innerX +
                // innerW - 40.
                g.method_51433(field_22793, parallelLabel, innerX + innerW - 46 - field_22793.method_1727(parallelLabel), ry, UiKit.MUTED, false);
                // The batch row ends at y + 6 ROW + 6, so the message starts 12 px below it.
                drawMessage(g, y + ROW * 6 + 16 + 2);
            }
            case HERRAMIENTAS -> {
                int cw = (innerW - 6) / 2;
                int ch = (contentBottom - contentTop - 16 - 6) / 2;
                int y1 = contentTop + 8;
                int y2 = y1 + ch + 6;
                int x2 = innerX + cw + 6;
                card(g, innerX, y1, cw, "Exportar pack",
                        "Un .zip para amigos con el mismo modpack. Lo usan sin IA.");
                card(g, x2, y1, cw, "Corregir traducciones",
                        "Buscá un texto (objeto, libro o misión) y cambiá su traducción.");
                // Shows the summary read in init, or its fallback text when no report exists.
                card(g, innerX, y2, cw, "Última traducción", lastReport);
                card(g, x2, y2, cw, "Archivos y asistente",
                        "Configuración, glosario e informe. El asistente comprueba todo de nuevo.");
            }
        }

        drawProgress(g);

        // Con el mouse sobre el progreso, el detalle de la traducción en curso.
        TranslationJob j = Traductor.job();
        // The hover area matches the progress line: from left to where the bottom buttons begin,
        // in the strip from 32 to 10 px above the bottom.
        if (j != null && j.isRunning() && !j.applyOnly
                && mouseX >= left && mouseX < left + W - 274
                && mouseY >= field_22790 - 32 && mouseY < field_22790 - 10) {
            g.method_51434(field_22793, Traductor.statusLines(j), mouseX, mouseY);
        }
    }

    /**
     * Yellow title 6 px inside the card, with the muted text wrapped 12 px below it and 6 px of
     * padding on each side.
     */
    private void card(class_332 g, int x, int y, int w, String title, String text) {
        g.method_51433(field_22793, title, x + 6, y + 6, UiKit.YELLOW, false);
        UiKit.wrapped(g, field_22793, class_2561.method_43470(text), x + 6, y + 18, w - 12, UiKit.MUTED);
    }

    private void drawMessage(class_332 g, int y) {
        // Reads the volatile field once into a local, so a null written by another thread cannot
        // land between the check and the draw.
        class_2561 msg = message;
        if (msg != null) UiKit.wrapped(g, field_22793, msg, innerX, y, innerW, UiKit.WHITE);
    }

    /**
     * A running job (not applyOnly and not restarting) shows its AI and pause state; otherwise the
     * chip shows the result of the last connection test.
     */
    private void drawConnectionChip(class_332 g) {
        String text;
        int color;
        int box;
        TranslationJob j = Traductor.job();
        if (j != null && j.isRunning() && !j.applyOnly && !j.restarting) {
            text = (j.isPaused() ? "En pausa · " : "Traduciendo con ") + j.aiLabel();
            color = j.isPaused() ? UiKit.YELLOW : UiKit.GREEN;
            box = j.isPaused() ? -14015472 : -15783406;
        } else {
            switch (Traductor.connection) {
                case OK -> {
                    text = "Conectado · " + Traductor.connectionDetail;
                    color = UiKit.GREEN;
                    box = -15783406;
                }
                case FAIL -> {
                    text = "Sin conexión";
                    color = UiKit.RED;
                    box = -14020849;
                }
                default -> {
                    text = "Sin probar";
                    color = UiKit.MUTED;
                    box = -14737114;
                }
            }
        }
        // With W = 460 the text may be up to 286 px; longer text is trimmed to 280 px plus an
        // ellipsis.
        int maxW = W - 58 - 6 - 110; // no chocar con el botón Guía
        if (field_22793.method_1727(text) > maxW) text = field_22793.method_27523(text, maxW - 6) + "…";
        int w = field_22793.method_1727(text) + 16;
        // The right edge sits 6 px left of the 58 px Guía button, so the chip grows leftwards as
        // its text lengthens.
        int x = left + W - 58 - 6 - w;
        // Black fill first, then the inner box inset by 1 px, which leaves a 1 px black frame.
        g.method_25294(x, 6, x + w, 24, 0xFF000000);
        g.method_25294(x + 1, 7, x + w - 1, 23, box);
        UiKit.dot(g, x + 5, 13, color);
        g.method_51433(field_22793, text, x + 13, 11, color, false);
    }

    private void drawProgress(class_332 g) {
        int x = left;
        int y = field_22790 - 30;
        // Same as the space left of the bottom buttons; with W = 460 it is 186 px.
        int w = W - 274;
        TranslationJob j = Traductor.job();
        if (j == null) {
            g.method_51433(field_22793, "Listo para traducir", x, y + 6, UiKit.MUTED, false);
            return;
        }
        switch (j.state) {
            case TRANSLATING, PAUSED -> {
                boolean paused = j.isPaused();
                // Integer percentage, truncated: 150 of 400 done gives 37 %; a total of 0 shows 0
                // and avoids dividing by zero.
                int pct = j.total == 0 ? 0 : j.done * 100 / j.total;
                String waiting = j.waitingMessage();
                String head;
                int color;
                // Header priority: paused first, then any waiting message from the job, then
                // done/total with the remaining time when one is known.
                if (paused) {
                    head = "En pausa · " + Traductor.fmt(j.done) + "/" + Traductor.fmt(j.total);
                    color = UiKit.YELLOW;
                } else if (waiting != null) {
                    head = waiting;
                    color = UiKit.YELLOW;
                } else {
                    String remaining = Traductor.remaining(j);
                    head = Traductor.fmt(j.done) + "/" + Traductor.fmt(j.total)
                            + (remaining != null ? " · quedan " + remaining : "");
                    color = UiKit.GOLD;
                }
                String right = pct + " %";
                // The header is trimmed to leave room for the percentage plus 4 px on the right.
                g.method_51433(field_22793, field_22793.method_27523(head, w - field_22793.method_1727(right) - 4),
                        x, y, color, false);
                g.method_51433(field_22793, right, x + w - field_22793.method_1727(right), y, UiKit.MUTED, false);
                SpeedLevel lvl = Traductor.speedLevel(j);
                // The bar is drawn as active only when neither paused nor waiting; without a speed
                // level it uses fixed colours.
                UiKit.progressBar(g, x, y + 11, w, 7, j.total == 0 ? 0.0 : (double) j.done / j.total,
                        !paused && waiting == null,
                        lvl == null ? -8392134 : lvl.color,
                        lvl == null ? -11751654 : lvl.shade());
            }
            case SCANNING ->
                    g.method_51433(field_22793, field_22793.method_27523(j.message, w), x, y + 6, UiKit.MUTED, false);
            case DONE -> {
                // Three endings: a corrections-only job, a run with nothing to translate, and a
                // normal run that reports new texts as done minus failed.
                String done = j.applyOnly ? "✓ Correcciones aplicadas"
                        : j.total == 0 ? "✓ Todo traducido"
                        : "✓ Terminado: " + Traductor.fmt(j.done - j.failed) + " nuevos";
                g.method_51433(field_22793, field_22793.method_27523(done, w), x, y + 6, UiKit.GREEN, false);
            }
            // Any other state shows the job message, in red only for ERROR.
            default -> g.method_51433(field_22793, field_22793.method_27523(j.message, w), x, y + 6,
                    j.state == TranslationJob.State.ERROR ? UiKit.RED : UiKit.YELLOW, false);
        }
    }

    /**
     * Closing saves the config and returns to the parent screen; the 'Guardar y volver' button
     * also leaves through here.
     */
    @Override
    public void method_25419() {
        Config.get().save();
        field_22787.method_1507(parent);
    }
}
