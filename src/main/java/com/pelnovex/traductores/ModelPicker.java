package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Elige modelos leyendo solo sus nombres: sin pedir nada a la red y sin una lista fija de
 * servicios. El nombre casi siempre dice el tamaño ("12b", "70b"), la gama ("mini", "flash",
 * "pro") y para qué está hecho ("embed", "whisper", "coder"…), y con eso alcanza para ordenar.
 */
public final class ModelPicker {
    private ModelPicker() {}

    /** Tipo de modelo: cada uno es una sección de la lista de «Elegir…». */
    public enum Kind {
        FAST("Rápidos", "Modelo chico o liviano: responde rápido y gasta poco cupo, pero se equivoca más."),
        BALANCED("Equilibrados", "Buen equilibrio entre calidad y velocidad: lo que más conviene para traducir un modpack."),
        BEST("Mejor calidad", "Modelo grande: traduce mejor, pero es más lento (en tu PC, mucho más) y el cupo rinde menos."),
        PREVIEW("De prueba", "Versión preliminar o experimental: el servicio puede cambiarla o retirarla sin aviso.");

        /** Título de la sección. */
        public final String label;
        /** Explicación que se ve al pasar el mouse. */
        public final String help;

        Kind(String label, String help) {
            this.label = label;
            this.help = help;
        }
    }

    /** Tamaño escrito como una palabra del nombre: "12b", "1.5b", "8x7b", "e4b" (Gemma 3n), "135m". */
    private static final Pattern SIZE = Pattern.compile("(?:(\\d+)x)?e?(\\d+(?:\\.\\d+)?)([bm])");
    /** Número de versión dentro de una palabra: "2.5", "llama3.1", "4o", "v3", "k2" (no fechas ni "001"). */
    private static final Pattern VERSION = Pattern.compile("[a-z]*([1-9]\\d?(?:\\.\\d+)?)[a-z]*");
    /**
     * Un modelo propuesto en un texto de error: "use `x` instead", "switch to x", "in favor of 'x'".
     * Las comillas (y la barra invertida de un JSON escapado) delante del nombre son opcionales.
     */
    private static final Pattern SUGGESTION = Pattern.compile(
            "\\b(?:use|using|switch(?:ing)? to|migrate to|upgrade to|replaced (?:by|with)|in favou?r of|recommend(?:ed)?|try)"
                    + "\\s+(?:the\\s+)?(?:new\\s+)?(?:model\\s+)?([`'\"«“\\\\]*)([A-Za-z0-9][A-Za-z0-9._:/-]*[A-Za-z0-9])",
            Pattern.CASE_INSENSITIVE);

    /** El tipo de modelo según su nombre. */
    public static Kind kind(String model) {
        List<String> t = tokens(model);
        if (hasAny(t, "preview", "exp", "experimental", "beta", "alpha")) return Kind.PREVIEW;
        // Si el nombre dice el tamaño, manda el tamaño; si no, las palabras de gama.
        double size = size(t);
        if (size >= 0) return size < 10 ? Kind.FAST : size < 60 ? Kind.BALANCED : Kind.BEST;
        // "flash" solo no es rápido: es la gama media de Gemini; "flash-lite" sí (por "lite").
        if (hasAny(t, "mini", "nano", "lite", "small", "tiny", "micro", "instant", "haiku", "fast")) return Kind.FAST;
        if (hasAny(t, "pro", "large", "opus", "ultra", "max")) return Kind.BEST;
        return Kind.BALANCED;
    }

    /** Por qué el modelo no conviene para traducir al español, o null si no hay motivo a la vista. */
    public static String weakReason(String model) {
        String id = model == null ? "" : model.toLowerCase(Locale.ROOT);
        List<String> t = tokens(model);
        if (id.contains("embed") || id.contains("rerank") || hasAny(t, "bge", "minilm")) {
            return "es de embeddings (convierte textos en números), no conversa";
        }
        if (id.contains("whisper") || id.contains("tts") || id.contains("audio") || id.contains("speech")
                || id.contains("transcri") || id.contains("realtime")) {
            return "es de audio o voz, no de texto";
        }
        if (id.contains("image") || id.contains("dall-e")) return "es para imágenes, no para traducir texto";
        if (id.contains("guard") || id.contains("shield") || id.contains("moderation")) {
            return "es un filtro de seguridad, no traduce";
        }
        if (id.contains("vision") || id.contains("llava") || hasAny(t, "vl")) return "está pensado para leer imágenes";
        if (id.contains("code") || id.contains("devstral")) return "está pensado para programar";
        if (id.contains("math")) return "está pensado para matemática";
        if (id.contains("qwq") || id.contains("thinking") || id.contains("reason")
                || hasAny(t, "r1", "o1", "o3", "o4")) {
            return "razona antes de responder: es lento y gasta mucho cupo";
        }
        if (hasAny(t, "base", "pt", "text")) return "es un modelo base, sin entrenar para seguir instrucciones";
        double size = size(t);
        if (size >= 0 && size < 3) {
            return "es demasiado chico (" + (size < 1 ? Math.round(size * 1000) + "M" : fmt(size) + "B")
                    + " parámetros): se equivoca mucho";
        }
        return null;
    }

    /**
     * Los modelos ordenados del más conveniente al menos conveniente, en una lista nueva que se
     * puede modificar. En Ollama van primero los translategemma que nombra la guía (12b y 4b);
     * después los comunes por tipo, luego los de prueba y al final los que no convienen. En tu PC
     * un modelo grande es muy lento, así que ahí los rápidos van antes que los de mejor calidad.
     * A igual tipo queda el orden del servicio, salvo dentro de una misma familia, donde la versión
     * más nueva va primero (gemini-2.5-flash antes que gemini-2.0-flash).
     */
    public static List<String> ranked(Preset p, List<String> models) {
        // Cada familia ocupa el lugar de su primer modelo en la lista del servicio.
        Map<String, Integer> firstSeen = new HashMap<>();
        for (String m : models) firstSeen.putIfAbsent(family(m), firstSeen.size());
        List<String> out = new ArrayList<>(models);
        out.sort(Comparator.comparingInt((String m) -> group(p, m))
                .thenComparingInt(m -> firstSeen.get(family(m)))
                .thenComparing(Comparator.comparingDouble(ModelPicker::version).reversed()));
        return out;
    }

    /** El mejor modelo de la lista (ver {@link #recommend(Preset, List, boolean)}), con saldo. */
    public static String recommend(Preset p, List<String> models) {
        return recommend(p, models, true);
    }

    /**
     * El primero de {@link #ranked}, salteando los que no convienen y los de prueba mientras quede
     * otro. En OpenRouter sin saldo solo valen los ":free"; con saldo van antes los de pago, que no
     * tienen tope diario. Null si no hay ninguno.
     */
    public static String recommend(Preset p, List<String> models, boolean canPay) {
        List<String> list = ranked(p, models);
        if (p == Preset.OPENROUTER) {
            if (!canPay) list.removeIf(m -> !m.endsWith(":free"));
            else list.sort(Comparator.comparing((String m) -> m.endsWith(":free")));
        }
        for (String m : list) {
            if (weakReason(m) == null && kind(m) != Kind.PREVIEW) return m;
        }
        // Solo quedan de prueba o débiles: ranked ya puso los de prueba antes.
        return list.isEmpty() ? null : list.get(0);
    }

    /** El mejor modelo gratis (los que terminan en ":free"), o null si no hay. */
    public static String recommendFree(List<String> models) {
        return recommend(Preset.OPENROUTER, models, false);
    }

    /** El modelo que el texto de error propone en su lugar ("… use `x` instead"), o null. */
    public static String suggestedReplacement(String errorMessage) {
        if (errorMessage == null) return null;
        Matcher m = SUGGESTION.matcher(errorMessage);
        while (m.find()) {
            String name = m.group(2);
            // Entre comillas vale cualquier nombre; suelto, tiene que parecer un modelo
            // ("llama-3.3-70b") y no una palabra ("try again", "use a").
            boolean quoted = !m.group(1).isEmpty();
            if (quoted || (name.matches(".*[0-9].*") && name.matches(".*[A-Za-z].*") && name.matches(".*[-:/.].*"))) {
                return name;
            }
        }
        return null;
    }

    /** Lugar en el orden: cuanto más bajo, más arriba. */
    private static int group(Preset p, String m) {
        String id = m.toLowerCase(Locale.ROOT);
        if (p == Preset.OLLAMA && id.startsWith("translategemma")) {
            double size = size(tokens(m));
            if (size == 12) return 0;
            if (size == 4) return 1;
        }
        if (weakReason(m) != null) return 9;
        boolean local = p != null && p.isLocal();
        return switch (kind(m)) {
            case BALANCED -> 2;
            case BEST -> local ? 4 : 3;
            case FAST -> local ? 3 : 4;
            case PREVIEW -> 5;
        };
    }

    /** Las palabras del nombre en minúsculas, cortando en guiones, barras, dos puntos, etc. */
    private static List<String> tokens(String model) {
        List<String> out = new ArrayList<>();
        if (model == null) return out;
        for (String s : model.toLowerCase(Locale.ROOT).split("[^a-z0-9.]+")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    private static boolean hasAny(List<String> tokens, String... words) {
        for (String w : words) if (tokens.contains(w)) return true;
        return false;
    }

    /** Tamaño en miles de millones de parámetros (el mayor que nombre), o -1 si no lo dice. */
    private static double size(List<String> tokens) {
        double max = -1;
        for (String s : tokens) {
            Matcher m = SIZE.matcher(s);
            if (!m.matches()) continue;
            double v = Double.parseDouble(m.group(2)) * (m.group(1) == null ? 1 : Integer.parseInt(m.group(1)));
            if (m.group(3).equals("m")) v /= 1000;
            max = Math.max(max, v);
        }
        return max;
    }

    /** La familia: la primera palabra del nombre sin la organización ni números ("gemma3:12b" → "gemma"). */
    private static String family(String model) {
        List<String> t = tokens(model.substring(model.lastIndexOf('/') + 1));
        if (t.isEmpty()) return "";
        String f = t.get(0).replaceAll("[0-9.]", "");
        return f.isEmpty() ? t.get(0) : f;
    }

    /** La primera versión del nombre sin la organización ("meta-llama/llama-3.3-70b" → 3.3), o 0. */
    private static double version(String model) {
        for (String s : tokens(model.substring(model.lastIndexOf('/') + 1))) {
            if (SIZE.matcher(s).matches()) continue;
            Matcher m = VERSION.matcher(s);
            if (m.matches()) return Double.parseDouble(m.group(1));
        }
        return 0;
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
