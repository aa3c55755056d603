package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * "¿Cuál conviene?" — la lista de {@link ServiceGuide} con el tiempo estimado
 * para este modpack en cada opción.
 */
public class CompareScreen extends BaseScreen {
    /** Cuántos textos de ejemplo se usan si no hay cuenta del modpack o da cero. */
    private static final int SAMPLE = 1000;

    private final class_437 parent;
    private volatile int texts;        // negativo = sin contar
    private volatile boolean counting;
    private final Consumer<ServiceGuide.Option> onPick;
    private int W, left, top, rowH;
    public CompareScreen(class_437 parent, int texts,
                         Consumer<ServiceGuide.Option> onPick) {
        super(class_2561.method_43470("¿Cuál conviene?"));
        this.parent = parent;
        this.texts = texts;
        refreshOpenRouter();
        this.onPick = onPick;
        // A negative count means the caller did not know it; only then is a background count
        // started, and the subtitle shows the counting message until it ends.
        if (texts < 0) count();
    }

    private void count() {
        final var mc = class_310.method_1551();
        Config cfg = Config.get();
        String target = SpanishTarget.resolve(cfg.targetLanguage, mc.field_1690.field_1883);
        String assumed = target != null ? target : "es_es";
        counting = true;
        // The thread blocks on join() while the game thread runs the scan, so it must never run on
        // the game thread itself or it would wait on itself forever.
        Thread t = new Thread(() -> {
            try {
                // el escaneo vive en el main thread del juego; acá solo se espera y se estima
                CompletableFuture<Map<String, Map<String, Map<String, String>>>> scan =
                        new CompletableFuture<>();
                mc.execute(() -> {
                    try { scan.complete(LangScanner.scan(mc.method_1478())); }
                    catch (Throwable e) { scan.completeExceptionally(e); }
                });
                // The assumed target only shapes the estimate; when the language resolves to null
                // the count is made for "es_es".
                var estimate = Estimator.estimate(scan.join(), assumed, Config.get());
                texts = estimate.texts();
            } catch (Throwable e) {
                // contar es opcional: si no sale, la pantalla sigue sirviendo
                TraductorES.LOG.warn("[Traductor ES] No se pudo contar los textos: {}", e.toString());
            } finally {
                // Cleared in finally so a failed count still stops the "counting" message; texts
                // then keeps its negative value and the sample size is shown.
                counting = false;
            }
        }, "Traductor ES - contar textos");
        // Daemon so a slow scan or network call never keeps the game from closing.
        t.setDaemon(true);
        t.start();
    }
    /** Claves como se van a usar: local y compartida, la compartida gana. */
    private final Map<String, String> keys = loadKeys();

    /**
     * Shared keys overwrite local ones, but blank shared values are skipped so they never erase a
     * usable local key.
     */
    private static Map<String, String> loadKeys() {
        Config cfg = Config.get();
        Map<String, String> out = new HashMap<>(cfg.apiKeys);
        if (cfg.shareKeys) {
            Shared.loadKeys().forEach((k, v) -> {
                if (v != null && !v.isBlank()) out.put(k, v);
            });
        }
        return out;
    }

    private boolean hasKey(Preset p) {
        String k = keys.get(p.name());
        return k != null && !k.isBlank();
    }

    /** La cuenta de OpenRouter se consulta cuando abre la pantalla. */
    private void refreshOpenRouter() {
        // Without an OpenRouter key there is nothing to query, so no thread is started.
        String key = loadKeys().get(Preset.OPENROUTER.name());
        if (key == null || key.isBlank()) return;
        // Works on a snapshot so pointing the URL, key and model at OpenRouter never touches the
        // live config or what gets saved.
        Config c = Config.get().snapshot();
        c.apiUrl = Preset.OPENROUTER.url;
        c.apiKey = key;
        c.model = "";
        Thread t = new Thread(() -> new LlmClient().quota(c), "Traductor ES - cuenta OpenRouter");
        t.setDaemon(true);
        t.start();
    }

    /** La opción con su velocidad REAL: la medida si la hay, y el tope diario según la cuenta. */
    private static ServiceGuide.Option adjusted(ServiceGuide.Option o) {
        // A measured speed replaces the guide's default one.
        Integer measured = ServiceGuide.measuredFor(o);
        if (measured != null) o = o.withSpeed(measured);
        // Only when the free tier is known to be false (not null, meaning unknown) is the daily
        // cap raised to 20000.
        if (o.freeModel() && Boolean.FALSE.equals(Quota.openRouterFreeTier)) o = o.withPerDay(20000);
        return o;
    }

    /** Estado de la cuenta en una línea: si la clave ya está, si ya se midió, el saldo. null = nada que decir. */
    private String status(ServiceGuide.Option o) {
        Preset p = o.preset();
        List<String> parts = new ArrayList<>();

        if (p.isCloud()) {
            // A cloud service without a key returns early: nothing else matters until the key
            // exists.
            if (!hasKey(p)) return "falta clave";
            parts.add("✓ clave");
        }
        if (ServiceGuide.measuredFor(o) != null) parts.add("medido");

        // de pago: el saldo de la cuenta, o que se quedó sin saldo
        if (p == Preset.OPENROUTER && !o.freeModel()) {
            if (ModelStatus.noCredit(p.url)) parts.add("sin saldo");
            else if (Quota.openRouterBalance != null)
                parts.add("saldo " + Quota.money(Quota.openRouterBalance));
        }
        // gratis: el tope diario de pedidos
        if (p == Preset.OPENROUTER && o.freeModel() && Quota.openRouterFreeTier != null)
            parts.add(Quota.openRouterFreeTier ? "50 pedidos/día" : "1.000 pedidos/día");

        // An empty list means there is nothing to show, and the row then draws no status at all.
        return parts.isEmpty() ? null : String.join(" · ", parts);
    }

    /** ¿Esta opción se puede usar tal cual está, o falta algo? Para pintarla en rojo. */
    private boolean blocked(ServiceGuide.Option o) {
        // Mirrors status(): missing key on a cloud service, or a paid OpenRouter model with no
        // credit, paints the status red.
        return (o.preset().isCloud() && !hasKey(o.preset()))
                || (o.preset() == Preset.OPENROUTER && !o.freeModel()
                    && ModelStatus.noCredit(o.preset().url));
    }

    @Override
    protected void method_25426() {
        // Width is capped at 440 and keeps a 12 pixel margin per side on narrow windows.
        W = Math.min(field_22789 - 24, 440);
        left = (field_22789 - W) / 2;
        top = 44;
        // Reparte la altura disponible entre las opciones para no pisar el pie.
        List<ServiceGuide.Option> options = ServiceGuide.OPTIONS;
        // Row height stays between 22 and 28; with 300 pixels of height and 8 options,
        // (300-44-54)/8 = 25.
        rowH = Math.max(22, Math.min(28, (field_22790 - top - 54) / options.size()));

        ServiceGuide.Option current = ServiceGuide.current(Config.get());
        int y = top;
        for (ServiceGuide.Option o : options) {
            // Each row is 2 pixels shorter than its slot to leave a gap; the press hands the
            // option to onPick.
            method_37063(new Row(left, y, W, rowH - 2, o, o == current, b -> onPick.accept(o)));
            y += rowH;
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419())
                .method_46434(field_22789 / 2 - 50, field_22790 - 28, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25394(g, mouseX, mouseY, partialTick);
        g.method_51433(field_22793, "¿Cuál conviene?", left, 12, UiKit.GOLD, true);
        // Zero texts and an unknown count both fall back to SAMPLE, but with different wording.
        String sub = counting
                ? "Contando los textos de este modpack…"
                : texts == 0
                    ? "Este modpack no tiene nada por traducir. Tiempos para "
                        + Traductor.fmt(SAMPLE) + " textos de ejemplo."
                    : (texts > 0
                        ? "Para este modpack: " + Traductor.fmt(texts) + " textos por traducir. Tiempos aproximados."
                        : "Tiempos aproximados para " + Traductor.fmt(SAMPLE) + " textos de ejemplo.");
        g.method_51433(field_22793, field_22793.method_27523(sub, W), left, 27, UiKit.MUTED, false);
        int fy = top + rowH * ServiceGuide.OPTIONS.size() + 4;
        // The footer is drawn only if it fits above the back button.
        if (fy + 20 < field_22790 - 32) {
            UiKit.wrapped(g, field_22793,
                    class_2561.method_43470("Tocá uno para usarlo. Los tiempos varían según la hora, el servicio y tu PC; las próximas veces solo se traduce lo nuevo."),
                    left, fy, W, UiKit.DIM);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /** Una fila: nombre, tiempo estimado, etiqueta de costo y estado de la cuenta. */
    private class Row extends class_4185 {
        private final ServiceGuide.Option option;
        private final boolean current;

        Row(int x, int y, int w, int h, ServiceGuide.Option option, boolean current, class_4185.class_4241 onPress) {
            super(x, y, w, h, class_2561.method_43470(option.name()), onPress, field_40754);
            this.option = option;
            this.current = current;
        }

        @Override
        protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
            int x = this.method_46426(), y = this.method_46427(), w = this.method_25368(), h = this.method_25364();
            g.method_25294(x, y, x + w, y + h, current ? UiKit.GREEN : (this.method_25367() ? 0xFF8A8A8A : 0xFF000000));
            g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1,
                    current ? 0xFF1F2A1F : (this.method_25367() ? 0xFF33363C : 0xFF24262B));
            class_327 font = class_310.method_1551().field_1772;
            // Rows of 24 pixels or more fit the note and status on a second line.
            boolean twoLines = h >= 24;
            int ty = twoLines ? y + 3 : y + (h - 8) / 2;
            String name = option.name() + (current ? "  ✓" : "");
            g.method_51433(font, name, x + 6, ty, UiKit.WHITE, false);

            // tiempo, y al lado el estado de la cuenta (clave, saldo, falta). Rojo si bloquea.
            int n = texts > 0 ? texts : SAMPLE;
            ServiceGuide.Option real = adjusted(option);
            String time = real.duration(n);
            int tagW = 56;
            int nameW = font.method_1727(name);
            // The time column sits 70 pixels left of the cost tag plus its 8 pixel gap.
            int timeX = x + w - tagW - 8 - 70;
            g.method_51433(font, time, timeX, ty, SpeedLevel.of(real.effectiveRate(n)).color, false);

            // etiqueta de costo: verde si es gratis
            int tagX = x + w - tagW - 4;
            g.method_25294(tagX, ty - 2, tagX + tagW, ty + 9,
                    option.free() ? 0xFF1E4D23 : 0xFF5A4511);
            g.method_25300(font, option.cost(), tagX + tagW / 2, ty,
                    option.free() ? UiKit.GREEN : UiKit.GOLD);

            String st = status(option);
            int stColor = blocked(option) ? UiKit.RED : 0xFF7FBF7F;
            if (twoLines) {
                // The note is cut short enough to leave room for the status at the right edge.
                int stW = st == null ? 0 : font.method_1727(st) + 8;
                g.method_51433(font, font.method_27523(option.note(), w - 12 - stW),
                        x + 6, y + 14, UiKit.DIM, false);
                if (st != null) g.method_51433(font, st, x + w - 6 - font.method_1727(st), y + 14, stColor, false);
            } else if (st != null) {
                g.method_51433(font, st, x + 6 + nameW + 8, ty, stColor, false);
            }
        }
    }

    /**
     * Adopta una opción: guarda el servicio y, si es un modelo gratis, busca uno usable
     * de ese mismo servicio. Al terminar llama a done.
     */
    public static void apply(ServiceGuide.Option o, Runnable done) {
        Config cfg = Config.get();
        cfg.applyPreset(o.preset());
        var mc = class_310.method_1551();
        // Paid models need no model search, so done runs right away on the calling thread.
        if (!o.freeModel()) { done.run(); return; }

        cfg.parallelRequests = 1; // modelos gratis: un pedido a la vez
        Thread t = new Thread(() -> {
            try {
                // Only models that ModelStatus reports usable for this URL are offered to the
                // picker; a null pick leaves the preset's model in place.
                String pick = ModelPicker.recommendFree(ModelStatus.usable(cfg.apiUrl, new LlmClient().listModels(cfg)));
                if (pick != null) cfg.model = pick;
                TraductorES.LOG.info("[Traductor ES] Modelo gratis elegido: {}", pick);
            } catch (Exception e) {
                TraductorES.LOG.warn("[Traductor ES] No se pudo buscar un modelo gratis: {}", LlmClient.describe(e));
            }
            // Saves even if the search failed, so the preset and the single parallel request are
            // kept.
            cfg.save();
            // done is handed back to the game thread since it may touch screens.
            mc.execute(done);
        }, "Traductor ES - modelo gratis");
        t.setDaemon(true);
        t.start();
    }
}
