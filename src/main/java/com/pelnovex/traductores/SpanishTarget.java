package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Idiomas objetivo disponibles. Todos son VARIANTES de español, así que una
 * traducción ya hecha para una puede servir de respaldo para otra.
 */
public final class SpanishTarget {
    /** Códigos de idioma de Minecraft soportados como objetivo. */
    public static final List<String> CODES = List.of(
        "es_es", "es_mx", "es_ar", "es_cl", "es_uy", "es_ve", "es_ec");

    /** Descripción para el system prompt (varía según la variante elegida). */
    private static final Map<String, String> NAMES = Map.of(
        "es_es", "español de España",
        "es_mx", "español de México",
        "es_ar", "español de Argentina (rioplatense, con voseo: «tenés», «hacé clic»)",
        "es_cl", "español de Chile",
        "es_uy", "español de Uruguay (rioplatense, con voseo: «tenés», «hacé clic»)",
        "es_ve", "español de Venezuela",
        "es_ec", "español de Ecuador"
    );

    /** Nombre de cada variante para mostrar en el menú. */
    private static final Map<String, String> DISPLAY = Map.of(
        "es_es", "Español (España)",
        "es_mx", "Español (México)",
        "es_ar", "Español (Argentina)",
        "es_cl", "Español (Chile)",
        "es_uy", "Español (Uruguay)",
        "es_ve", "Español (Venezuela)",
        "es_ec", "Español (Ecuador)"
    );

    private SpanishTarget() {}

    /** Nombre de la variante para el menú; si no se conoce, el código. */
    public static String displayName(String code) { return DISPLAY.getOrDefault(code, code); }

    public static boolean isSupported(String code) { return CODES.contains(code); }

    /** Descripción para el prompt; si el código no es español, "español" a secas. */
    public static String describe(String code) { return NAMES.getOrDefault(code, "español"); }

    /**
     * Variantes de donde se copia una traducción hecha (orden de preferencia): la
     * más cercana lingüísticamente primero, y España siempre al final. Nunca
     * incluye la propia variante.
     */
    public static List<String> fallbacks(String target) {
        // Order: the rioplatense neighbour first, then the other variants in CODES order, and
        // es_es last.
        List<String> order = new ArrayList<>();
        switch (target) {
            case "es_ar" -> order.add("es_uy"); // rioplatense: Uruguay es el vecino más cercano
            case "es_uy" -> order.add("es_ar");
            default -> {}
        }
        // Skipping es_es here keeps it last; contains stops the neighbour from being added twice.
        for (String c : CODES) {
            if (!c.equals("es_es") && !order.contains(c)) order.add(c);
        }
        order.add("es_es");
        // The target is removed at the end, so es_es never lists itself and es_ar never lists
        // es_ar.
        order.remove(target); // el idioma objetivo no es fuente de sí mismo
        return order;
    }

    /**
     * Variante a traducir según la config del mod y el idioma del juego.
     * null → no traducir (objetivo "auto" sin español de fondo; o un objetivo
     * configurado que no es variante de español).
     */
    public static String resolve(String configured, String gameLanguage) {
        // Blank or "auto" follows the game language, and only when that language is a supported
        // variant.
        if (configured == null || configured.isBlank() || "auto".equalsIgnoreCase(configured)) {
            return isSupported(gameLanguage) ? gameLanguage : null;
        }
        return isSupported(configured) ? configured : null;
    }
}
