package com.pelnovex.traductores;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Guía de servicios para la pestaña Velocidad: qué opción elegir y qué se puede
 * esperar, según la velocidad MEDIDA si este servicio ya se probó, o una
 * aproximación por catálogo.
 */
public final class ServiceGuide {
    private ServiceGuide() {}

    /**
     * Una opción CONCRETA de la guía: servicio, si el modelo es gratis, velocidad
     * estimada y tope diario (0 = sin tope).
     */
    public record Option(String name, Preset preset, boolean free, boolean freeModel,
                         int perMinute, int perDay, String cost, String note) {

        /** Velocidad EFECTIVA para traducir este lote: el tope DIARIO manda por sobre el por minuto. */
        public double effectiveRate(int texts) {
            // When the batch exceeds the daily cap, the rate spreads that cap over 1440 minutes.
            // For example, 1000 per day gives about 0.69 per minute.
            return (perDay > 0 && texts > perDay) ? perDay / 1440.0 : perMinute;
        }

        /** Copia con otro tope diario. */
        public Option withPerDay(int textsPerDay) {
            return new Option(name, preset, free, freeModel, perMinute, textsPerDay, cost, note);
        }

        /** Copia con otra velocidad (lo que salió del minitest, etc.). */
        public Option withSpeed(int textsPerMinute) {
            // Speed is at least 1, because duration divides by perMinute.
            return new Option(name, preset, free, freeModel, Math.max(1, textsPerMinute), perDay, cost, note);
        }

        /**
         * Duración de ESTE lote: minutos, horas (con los minutos redondeados a la
         * decena) o días si supera el tope diario.
         */
        public String duration(int texts) {
            if (texts <= 0) return "nada";
            if (perDay > 0 && texts > perDay) {
                // Ceiling division. For example, 2500 texts at 1000 per day is 3 days.
                long days = (texts + perDay - 1) / perDay;
                return "~" + days + " días";
            }
            // At least 1 minute, so any nonzero batch shows some time.
            long min = Math.max(1, Math.round(texts / (double) perMinute));
            if (min < 2) return "~1 min";
            if (min < 60) return "~" + min + " min";
            long h = min / 60;
            long m = Math.round((min % 60) / 10.0) * 10; // redondear a la decena
            // Rounding to the nearest ten can reach 60. For example, 119 min gives 1 h 59, which
            // rounds to 2 h.
            if (m == 60) { h++; m = 0; }
            return "~" + h + " h" + (m > 0 ? " " + m + " min" : "");
        }
    }

    /** Catálogo de opciones de la guía. */
    public static final List<Option> OPTIONS = List.of(
        new Option("OpenRouter (de pago)", Preset.OPENROUTER, false, false, 200, 0, "De pago",
            "El más rápido. Cobra por uso: necesitás cargar saldo."),
        new Option("Groq", Preset.GROQ, true, false, 100, 0, "Gratis",
            "Rápido. A ratos frena unos segundos por el límite del plan gratis."),
        new Option("Google Gemini", Preset.GEMINI, true, false, 60, 0, "Gratis",
            "Velocidad irregular: Google limita el plan gratis según la demanda."),
        new Option("OpenRouter (gratis)", Preset.OPENROUTER, true, true, 50, 1000, "Gratis",
            "Lento: el plan gratis permite unos 1.000 textos por día."),
        new Option("En tu PC (Ollama)", Preset.OLLAMA, true, false, 60, 0, "Gratis",
            "Sin internet ni cuentas. Depende de tu placa de video (translategemma:12b).")
    );

    /** Velocidades medidas de este usuario, por «apiUrl modelo» → {textos por minuto, timestamp}. En memoria: la última manda si hay repetidos. */
    private static final Map<String, long[]> MEASURED = new ConcurrentHashMap<>();

    /** Registra una velocidad del minitest. */
    static void measured(String apiUrl, String model, int textsPerMinute) {
        // The key is URL, space, model, and measuredFor splits it at the first space. If a URL had
        // a space in it, the key would be split in the wrong place.
        MEASURED.put(apiUrl + " " + model, new long[]{textsPerMinute, System.currentTimeMillis()});
    }

    /** La velocidad MEDIDA por el usuario para esta opción, o null si nunca probó (el minitest más reciente que coincida con el servicio). */
    public static Integer measuredFor(Option o) {
        long[] best = null;
        for (Map.Entry<String, long[]> e : MEASURED.entrySet()) {
            int sp = e.getKey().indexOf(' ');
            String url = e.getKey().substring(0, sp);
            String model = e.getKey().substring(sp + 1);
            // Matches by preset and by ":free", not by exact model, so any model of the same kind
            // counts. The most recent timestamp wins.
            if (Preset.fromUrl(url) == o.preset() && model.endsWith(":free") == o.freeModel()
                    && (best == null || e.getValue()[1] > best[1])) {
                best = e.getValue();
            }
        }
        return best == null ? null : (int) best[0];
    }

    /**
     * Velocidad MEDIDA del servicio ACTIVO (opción + ritmo del último minitest
     * hecho con ESTE servicio y modelo), o la genérica de la opción si no hay medición.
     */
    public static Option estimate(Config cfg) {
        Option o = current(cfg);
        // Unlike measuredFor, only an exact URL and model match applies here.
        long[] m = MEASURED.get(cfg.apiUrl + " " + cfg.model);
        return m == null ? o : o.withSpeed((int) m[0]);
    }

    /** Qué opción usa esta configuración. */
    public static Option current(Config cfg) {
        return current(cfg.apiUrl, cfg.model, cfg.isLocalAi());
    }

    /** Rama detectada: preset del servicio + si es :free + local o nube, para que el catálogo base coincida. */
    static Option current(String apiUrl, String model, boolean localAi) {
        Preset p = Preset.fromUrl(apiUrl);
        boolean freeModel = model != null && model.endsWith(":free");
        for (Option o : OPTIONS) {
            // The first catalogue entry that matches wins, so the order of OPTIONS decides between
            // duplicates.
            if (o.preset() == p && o.freeModel() == freeModel) return o;
        }
        // Ollama local o servicio personalizado: la de la PC (si es local), si no Groq como referencia.
        return !p.isCloud() && localAi ? OPTIONS.get(OPTIONS.size() - 1) : OPTIONS.get(1);
    }
}
