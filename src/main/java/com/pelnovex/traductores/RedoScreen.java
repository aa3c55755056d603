/*
 * Lists the translation-cache models with how many texts each produced, and lets the player
 * discard one model's translations and retranslate them. The constructor counts per model on a
 * daemon thread into the volatile counts, then queues a rebuild on the client executor. While
 * counts is null, the build method adds only the back button. Once counts is set, selected chooses
 * between the model list (null) and a confirmation view whose confirm button runs redo, which
 * either sets message or reports to parent and returns there.
 */
package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Pantalla "Rehacer": deja que el jugador elija qué modelo rehacer (las correcciones propias no se tocan). */
public class RedoScreen extends BaseScreen {
    private final ConfigScreen parent;
    private final String target;
    /**
     * Written by the counting thread and read on the client thread, hence volatile; the key ""
     * groups texts that have no stored model.
     */
    private volatile Map<String, Integer> counts; // null mientras se cuenta
    /**
     * Setting it and rebuilding switches to the confirmation view; clearing it (Cancel) switches
     * back to the list.
     */
    private String selected; // modelo a rehacer (pantalla de confirmación)
    /**
     * Set only by redo when it refuses or fails, and cleared when another model is picked.
     */
    private String message;

    private int panelWidth;
    private int left;
    private int listTop;

    public RedoScreen(ConfigScreen parent, String target) {
        super(class_2561.method_43470("Rehacer traducciones"));
        this.parent = parent;
        this.target = target;
        // Contar en segundo plano: hay que leer el caché de traducciones.
        Thread t = new Thread(() -> {
            counts = new TranslationCache(target).countByModel();
            // The rebuild is posted to the client executor rather than run here, so widgets are
            // only rebuilt from that thread.
            class_310.method_1551().execute(() -> method_41843()); // reconstruir con los datos
        }, "Traductor ES - rehacer");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void method_25426() {
        // Keeps an 8 px margin per side up to a 360 px panel, centered; e.g. width 300 gives panel
        // 284 and left 8.
        panelWidth = Math.min(this.field_22789 - 16, 360);
        left = (this.field_22789 - panelWidth) / 2;
        listTop = 70;

        // Botón "Volver" fijo siempre disponible
        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419())
            .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 28, 100, 20).method_46431());

        // One local read, so the null check and every later lookup use the same map.
        Map<String, Integer> c = counts;
        if (c == null) return; // contando

        if (selected != null) {
            // Pantalla de confirmación para UN modelo
            int n = c.getOrDefault(selected, 0);
            method_37063(class_4185.method_46430(
                    class_2561.method_43470("Rehacer " + Traductor.fmt(n) + " textos")
                        .method_27692(class_124.field_1065), b -> redo())
                .method_46434(this.field_22789 / 2 - 124, listTop + 40, 120, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), b -> {
                    selected = null;
                    method_41843();
                })
                .method_46434(this.field_22789 / 2 + 4, listTop + 40, 120, 20).method_46431());
            return;
        }

        // Lista de modelos con conteo (los no recomendados primero)
        int y = listTop;
        for (String model : sortedModels(c)) {
            // Rows stop once y passes 60 px above the bottom, so extra models are not shown; e.g.
            // height 240 allows rows at 70 through 180, six in all.
            if (y > this.field_22790 - 60) break;
            class_2561 label = class_2561.method_43470(model + "  ·  " + Traductor.fmt(c.get(model)) + " textos");
            String weak = ModelPicker.weakReason(model);
            if (weak != null) {
                // Models that ModelPicker reports a weak reason for get a red warning tag appended
                // to their label.
                label = label.method_27661().method_10852(class_2561.method_43470("  NO RECOMENDADO")
                    .method_27692(class_124.field_1061));
            }
            method_37063(class_4185.method_46430(label, b -> {
                    selected = model;
                    message = null;
                    method_41843();
                })
                .method_46434(left, y, panelWidth, 20).method_46431());
            y += 22;
        }
        // Los textos sin modelo guardado no se muestran como botón: no se pueden elegir.
        // El aviso va abajo, como texto.
    }

    /** No recomendados primero (y dentro de cada grupo, por cantidad descendente). */
    private static List<String> sortedModels(Map<String, Integer> c) {
        List<String> out = new ArrayList<>(c.keySet());
        // The "" group is dropped here, so it can never become a button or be selected; render
        // reports it separately.
        out.remove(""); // ese grupo no es un modelo: se avisa aparte
        // Weak models sort first, then higher counts; e.g. weak A with 5 texts comes before B with
        // 50.
        out.sort((a, b) -> {
            boolean wa = ModelPicker.weakReason(a) != null, wb = ModelPicker.weakReason(b) != null;
            if (wa != wb) return wa ? -1 : 1;
            return Integer.compare(c.get(b), c.get(a));
        });
        return out;
    }

    private void redo() {
        // Refuses while a translation run is active; message stays and the screen stays open.
        if (Traductor.isRunning()) {
            message = "Hay una traducción en curso: cancelala (o esperá que termine) y probá de nuevo.";
            return;
        }
        String model = selected;
        // Retranslating with the configured model would reuse the model being undone, so another
        // must be chosen first.
        if (model.equals(Config.get().model)) {
            message = "«" + model + "» es el modelo elegido ahora: primero elegí otro en la pestaña Conexión.";
            return;
        }
        try {
            // Removal happens before Traductor.start, and its returned count n is the number shown
            // in the report.
            int n = new TranslationCache(target).removeByModel(model);
            Traductor.start();
            parent.report(class_2561.method_43470("Se van a traducir de nuevo " + Traductor.fmt(n)
                    + " textos que había hecho «" + model + "», con " + modelName()
                    + ". Lo anterior quedó en respaldos/.").method_27692(class_124.field_1060));
            // Only reached when removal and start both succeed; any exception keeps this screen
            // and shows the description in red.
            field_22787.method_1507(parent);
        } catch (Exception e) {
            TraductorES.LOG.error("[Traductor ES] No se pudo rehacer {}", model, e);
            message = "No se pudo: " + LlmClient.describe(e);
        }
    }

    private static String modelName() {
        String m = Config.get().model;
        // A blank configured model is described as the service's recommended model.
        return m.isBlank() ? "el modelo recomendado del servicio" : "«" + m + "»";
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_25300(this.field_22793, "Rehacer lo que tradujo un modelo",
            this.field_22789 / 2, 12, UiKit.GOLD);

        UiKit.wrappedCentered(graphics, this.field_22793, class_2561.method_43470("Si un modelo tradujo mal, elegilo: sus "
                + "traducciones se guardan en un respaldo y se vuelven a traducir con el modelo elegido en el panel. "
                + "Tus correcciones no se tocan."),
            this.field_22789 / 2, 30, panelWidth, UiKit.MUTED);

        Map<String, Integer> c = counts;
        if (c == null) {
            graphics.method_25300(this.field_22793, "Leyendo traducciones…",
                this.field_22789 / 2, listTop + 6, UiKit.MUTED);
        } else if (selected != null) {
            UiKit.wrappedCentered(graphics, this.field_22793, class_2561.method_43470("¿Rehacer las "
                    + Traductor.fmt(c.getOrDefault(selected, 0)) + " traducciones de «" + selected
                    + "»? Se vuelven a traducir con " + modelName() + "."),
                this.field_22789 / 2, listTop + 6, panelWidth, UiKit.WHITE);
        } else if (sortedModels(c).isEmpty()) {
            UiKit.wrappedCentered(graphics, this.field_22793, class_2561.method_43470("Todavía no hay traducciones con "
                    + "el modelo guardado (se guarda desde esta versión)."),
                this.field_22789 / 2, listTop + 6, panelWidth, UiKit.MUTED);
        }

        // Aviso de los textos sin modelo guardado (no son un modelo: no se pueden elegir, solo se cuentan)
        if (c != null && c.containsKey("") && selected == null) {
            graphics.method_25300(this.field_22793, Traductor.fmt(c.get(""))
                + " textos de antes no tienen el modelo guardado (no se pueden elegir acá).",
                this.field_22789 / 2, this.field_22790 - 44, UiKit.DIM);
        }

        if (message != null) {
            // Drawn at listTop + 66, just below the confirmation buttons that end at listTop + 60.
            UiKit.wrappedCentered(graphics, this.field_22793, class_2561.method_43470(message),
                this.field_22789 / 2, listTop + 66, panelWidth, UiKit.RED);
        }
    }

    @Override
    public void method_25419() {
        // Closing always returns to parent.
        field_22787.method_1507(parent);
    }
}
