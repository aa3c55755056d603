package com.pelnovex.traductores;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Minitest: cronometra una traducción real de muestra para medir velocidad. */
public final class SpeedTest {
    private SpeedTest() {}

    /** 20 textos representativos (ítems, botones, tooltips) para la muestra del minitest. */
    static final Map<String, String> SAMPLE = new LinkedHashMap<>();
    static {
        String[] texts = {
            "Iron Gear", "Copper Wire", "Steel Ingot", "Crushing Wheel", "Mechanical Press",
            "Fluid Tank", "Energy Cell", "Upgrade Module", "Ender Chest Upgrade", "Item Filter",
            "Right-click to open the menu.", "Stores up to %s FE of energy.",
            "Can be placed on any side of a machine.", "Shift-click to change the mode.",
            "Requires a redstone signal to operate.",
            "Increases the processing speed of the machine.",
            "Hold Shift for more information.",
            "Automatically pulls items from adjacent inventories.",
            "Not enough energy!", "Configure which sides accept items and fluids."
        };
        for (int i = 0; i < texts.length; i++) SAMPLE.put("t" + i, texts[i]);
    }

    /**
     * Resultado del minitest. [raw] es lo que el MODELO contestó en lo que tardó
     * la muestra, sin el techo del servicio. [effective] tiene el techo del
     * SERVICIO aplicado: es la cifra que vale para estimar.
     */
    public record Result(int raw, int effective) {
        /** Si el techo del servicio frena bastante por debajo de lo que responde el modelo. */
        public boolean limited() { return raw > effective * 3 / 2; } // holgura del 50%
        /** Para mostrar: el label + ~N + la advertencia si corresponde. */
        public String describe() {
            return SpeedLevel.describe(effective)
                + (limited() ? ": responde a ~" + raw + "/min, pero los límites del servicio la frenan" : "");
        }
    }
    private static volatile Result last;
    private static volatile String lastError;

    /** Última velocidad medida (null si todavía no hubo). */
    public static Result lastResult() { return last; }

    /** Hace el minitest con los ajustes y el modelo ACTUALES de cfg. */
    public static Result measure(LlmClient client, Config cfg, String target)
            throws IOException, InterruptedException {
        String prompt = cfg.effectivePrompt(target);
        long t0 = System.nanoTime();
        client.translate(cfg, prompt, SAMPLE);
        // A floor of 0.2 s avoids dividing by zero or by a tiny time on very fast replies.
        double seconds = Math.max(0.2, (System.nanoTime() - t0) / 1e9);
        // textos/min con el paralelismo elegido, reducido con modelo local y
        // acotado por el techo del servicio en la nube.
        int perMinute = estimate(seconds, SAMPLE.size(), cfg.parallelRequests, cfg.isLocalAi(),
            ServiceGuide.current(cfg));
        // Lo que el modelo rindió en el cronómetro (sin aplicar el techo del servicio).
        int raw = cfg.isLocalAi() ? perMinute
            : (int) Math.max(1, Math.round(SAMPLE.size() / seconds * 60.0 * Math.max(1, cfg.parallelRequests)));
        // Queda registrada para las estimaciones de la guía de servicios.
        ServiceGuide.measured(cfg.apiUrl, cfg.model, perMinute);
        TraductorES.LOG.info("[Traductor ES] Minitest: {} textos en {} s → ~{} textos/min (sin límite: ~{})",
            SAMPLE.size(), Math.round(seconds * 10) / 10.0, perMinute, raw);
        // Raw is kept at or above effective, so limited never sees raw below effective.
        last = new Result(Math.max(raw, perMinute), perMinute);
        return last;
    }

    /** Por qué falló el último minitest (null si anduvo bien) — para que la pestaña lo diga, no calle. */
    public static String lastError() { return lastError; }

    /** Variante para la UI: devuelve la velocidad del modelo o null SIN tirar excepción (el error queda en lastError). */
    public static Result tryMeasure(LlmClient client, Config cfg, String target) {
        // Reset before trying, so the error of an earlier attempt does not stay.
        lastError = null; // un éxito no hereda el error del intento anterior
        try {
            return measure(client, cfg, target);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; an interruption is not recorded as an error.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            lastError = LlmClient.describe(e);
            TraductorES.LOG.info("[Traductor ES] No se pudo hacer el minitest de velocidad: {}", lastError);
            return null;
        }
    }

    /** Estimación pura y testeable (sin red): textos/min con el paralelismo y el techo del SERVICIO aplicados. */
    static int estimate(double seconds, int texts, int parallel, boolean local, ServiceGuide.Option service) {
        double single = texts / seconds * 60.0;
        // Local runs take 40% of the measured speed and ignore the parallel setting.
        double total = local ? single * LOCAL_REAL_FACTOR : single * Math.max(1, parallel);
        // el servicio frena las llamadas aunque el paralelismo pida más
        // local no hay techo de velocidad: lo que marca acá es la capacidad del modelo
        if (!local) total = Math.min(total, service.perMinute());
        return (int) Math.max(1, Math.round(total));
    }

    /** Factor que se aplica a la velocidad medida con un modelo local. */
    static final double LOCAL_REAL_FACTOR = 0.4;
}
