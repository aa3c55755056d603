/*
 * Fetches the service's model list on a background thread and shows one button per model, grouped
 * into titled sections and filtered as the user types. load ranks the list, picks the recommended
 * model and then queues refreshRows on the client thread. refreshRows reads the shared models list
 * and the search text and lays out headers and rows until the bottom margin. It also records the
 * header positions and the shown count, which the render method uses to draw section titles and
 * the hint for matches that did not fit. Choosing a row saves the model through the parent screen,
 * reports any warning and goes back.
 */
package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

/**
 * Lista de modelos para elegir a mano, con buscador que filtra al tipear. El resto aparece agrupado
 * (recomendado arriba) y los retirados van al final en su propia sección. La lista crece a lo que da
 * la pantalla y el resto se alcanza filtrando.
 */
public class ModelSelectScreen extends BaseScreen {

    private final ConfigScreen parent;
    private final List<class_4185> rows = new ArrayList<>();
    private final List<Map.Entry<String, Integer>> headers = new ArrayList<>();
    /** Cuántos modelos entraron en pantalla (los que exceden se alcanzan filtrando). */
    private int shown;
    /**
     * Null until the fetch finishes. It is volatile so the client thread sees the write from the
     * worker thread.
     */
    private volatile List<String> models;
    private volatile String error;
    /** Modelo que recomienda el panel entre los usables; se fija al traer la lista. */
    private String recommended;
    private class_342 search;
    private int W, left, listTop;

    public ModelSelectScreen(ConfigScreen parent) {
        super(class_2561.method_43470("Elegir modelo"));
        this.parent = parent;
        load();
    }

    private void load() {
        Config cfg = Config.get();
        Thread t = new Thread(() -> {
            try {
                List<String> all = new LlmClient().listModels(cfg);
                Preset p = Preset.fromUrl(cfg.apiUrl);
                // recommended is assigned before the volatile write of models, so a reader that
                // first sees the new models also sees recommended.
                recommended = ModelPicker.recommend(p, ModelStatus.usable(cfg.apiUrl, all));
                models = ModelPicker.ranked(p, all);
                if (models.isEmpty()) {
                    error = "El servicio no informa sus modelos. Escribí el nombre a mano en el campo Modelo.";
                }
            } catch (Exception e) {
                error = LlmClient.describe(e);
                // On failure models becomes an empty list rather than null, so the render method
                // shows the error instead of the loading text.
                models = List.of();
            }
            // Widgets must be changed on the client thread, so the rebuild is queued there. If
            // init has not run yet, refreshRows returns early and init builds the rows later.
            class_310.method_1551().execute(this::refreshRows);
        }, "Traductor ES - modelos");
        // Daemon, so a slow fetch does not keep the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void method_25426() {
        // The list is at most 360 wide, with an 8-pixel margin on each side; a 300-wide screen
        // gives W=284 and left=8.
        W = Math.min(this.field_22789 - 16, 360);
        left = (this.field_22789 - W) / 2;

        // init runs again when the window is resized, and carrying the old text over keeps the
        // current filter.
        String previous = search == null ? "" : search.method_1882();
        search = new class_342(this.field_22793, left, 30, W, 20, class_2561.method_43470("Buscar"));
        search.method_1852(previous);
        if (Preset.fromUrl(Config.get().apiUrl) == Preset.OPENROUTER) {
            search.method_47404(class_2561.method_43470("Escribí «free» para ver solo los gratis")
                    .method_27692(class_124.field_1063));
        }
        // Every edit of the search box rebuilds the whole list.
        search.method_1863(s -> refreshRows());
        method_37063(search);
        method_48265(search);

        listTop = 56;

        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 28, 100, 20).method_46431());

        rows.clear();
        refreshRows();
    }

    private void refreshRows() {
        for (class_4185 b : rows) this.method_37066(b);
        rows.clear();
        headers.clear();
        shown = 0;
        List<String> all = models;
        // Nothing is built before the fetch ends or before the search box exists.
        if (all == null || search == null) return;
        String q = search.method_1882().trim().toLowerCase(Locale.ROOT);
        Config cfg = Config.get();
        String current = cfg.model;
        boolean openRouter = Preset.fromUrl(cfg.apiUrl) == Preset.OPENROUTER;

        // Se agrupa por tipo y el recomendado va arriba; los retirados van al final en su propia
        // sección. Lo que no coincide con el filtro no aparece.
        List<String> retired = new ArrayList<>();
        LinkedHashMap<String, List<String>> sections = new LinkedHashMap<>();
        for (String m : all) {
            // Case-insensitive substring match; an empty query lets every model through.
            if (!q.isEmpty() && !m.toLowerCase(Locale.ROOT).contains(q)) continue;
            ModelStatus.Info st = ModelStatus.get(cfg.apiUrl, m);
            if (st != null && st.state() == ModelStatus.State.RETIRED) {
                retired.add(m);
                continue;
            }
            String section = m.equals(recommended) ? "★ Recomendado" : ModelPicker.kind(m).label;
            sections.computeIfAbsent(section, k -> new ArrayList<>()).add(m);
        }
        if (!retired.isEmpty()) {
            // Added after the loop so the retired section is always the last one.
            sections.put("Retirados (el servicio los lista, pero ya no los da)", retired);
        }
        // Sections keep the ranked order of their first model, so the recommended section may not
        // come first. It is moved to the front by building a new map.
        if (sections.containsKey("★ Recomendado")) {
            List<String> rec = sections.remove("★ Recomendado");
            LinkedHashMap<String, List<String>> ordered = new LinkedHashMap<>();
            ordered.put("★ Recomendado", rec);
            ordered.putAll(sections);
            sections = ordered;
        }

        int y = listTop;
        // The bottom 50 pixels stay free for the "more" hint and the back button.
        int bottom = this.field_22790 - 50;
        outer:
        for (var sec : sections.entrySet()) {
            // A header is placed only if a full row also fits under it (12 + 20). With bottom=190
            // and y=170, 202 > 190 stops here.
            if (y + 12 + 20 > bottom) break;
            headers.add(Map.entry(sec.getKey(), y + 2));
            y += 12;
            for (String m : sec.getValue()) {
                // Leaves both loops, so no later section is started once a row no longer fits.
                if (y + 20 > bottom) break outer;
                rows.add(this.method_37063(row(m, cfg, current, openRouter, y)));
                shown++;
                // Each row is 20 tall with a 2-pixel gap.
                y += 22;
            }
        }
    }

    private class_4185 row(String m, Config cfg, String current, boolean openRouter, int y) {
        class_5250 text = class_2561.method_43470(m + (m.equals(current) ? "  (actual)" : ""));
        if (openRouter) {
            text.method_10852(m.endsWith(":free")
                    ? class_2561.method_43470("  GRATIS").method_27692(class_124.field_1060)
                    : class_2561.method_43470("  DE PAGO").method_27692(class_124.field_1065));
        }
        ModelStatus.Info st = ModelStatus.get(cfg.apiUrl, m);
        String weak = ModelPicker.weakReason(m);
        // A learned status takes precedence over the static weak reason; only one red tag is
        // added.
        if (st != null) text.method_10852(class_2561.method_43470("  " + st.tag()).method_27692(class_124.field_1061));
        else if (weak != null) text.method_10852(class_2561.method_43470("  NO RECOMENDADO").method_27692(class_124.field_1061));
        // The tooltip follows the same precedence: status, then weak reason, then the general help
        // for the model's kind.
        String help = st != null ? st.explain(m)
                : weak != null ? "No conviene para traducir al español: " + weak + "."
                : ModelPicker.kind(m).help;
        return class_4185.method_46430(text, b -> pick(m))
                .method_46434(left, y, W, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(help)))
                .method_46431();
    }

    private void pick(String m) {
        // The choice is saved before any warning is reported, so the parent shows the new model
        // together with the warning.
        parent.setModel(Config.get(), m);
        TraductorES.LOG.info("[Traductor ES] Panel: modelo elegido a mano: {}", m);
        ModelStatus.Info st = ModelStatus.get(Config.get().apiUrl, m);
        String weak = ModelPicker.weakReason(m);
        if (st != null) {
            parent.report(class_2561.method_43470("Ojo: " + st.explain(m)).method_27692(class_124.field_1065));
        } else if (weak != null) {
            parent.report(class_2561.method_43470("Ojo: «" + m + "» no conviene para traducir al español ("
                    + weak + "). Si traduce mal, en Herramientas → «Rehacer» se vuelve a traducir lo que hizo.")
                    .method_27692(class_124.field_1065));
        }
        this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25394(g, mouseX, mouseY, partialTick);
        g.method_25300(this.field_22793, "Elegir modelo · " + Preset.fromUrl(Config.get().apiUrl).label,
                this.field_22789 / 2, 12, UiKit.GOLD);

        List<String> all = models;
        if (all == null) {
            g.method_25300(this.field_22793, "Cargando modelos…", this.field_22789 / 2, listTop + 6, UiKit.MUTED);
        } else if (error != null) {
            UiKit.wrappedCentered(g, this.field_22793, class_2561.method_43470(error), this.field_22789 / 2,
                    listTop + 6, W, UiKit.RED);
        } else {
            String q = search.method_1882().trim().toLowerCase(Locale.ROOT);
            // Counts matches with the same filter as refreshRows, retired models included. With 40
            // matches and 12 rows shown, the hint reads "y 28 más".
            long matches = all.stream()
                    .filter(m -> q.isEmpty() || m.toLowerCase(Locale.ROOT).contains(q)).count();
            for (var h : headers) {
                g.method_51433(this.field_22793, h.getKey(), left + 2, h.getValue(), UiKit.GOLD, false);
            }
            // Zero matches leaves shown at 0, so only the second branch can show the empty
            // message.
            if (matches > shown) {
                g.method_25300(this.field_22793, "y " + (matches - shown) + " más: escribí arriba para filtrar",
                        this.field_22789 / 2, this.field_22790 - 42, UiKit.DIM);
            } else if (matches == 0) {
                g.method_25300(this.field_22793, "Ningún modelo coincide", this.field_22789 / 2,
                        listTop + 6, UiKit.MUTED);
            }
        }
    }

    @Override
    public void method_25419() {
        // Closing returns to the config screen instead of leaving the menus.
        this.field_22787.method_1507(parent);
    }
}
