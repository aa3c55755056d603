package com.pelnovex.traductores;

/**
 * Etiquetas humanas para la velocidad del modelo, en textos por minuto.
 */
public enum SpeedLevel {
    /**
     * Checked from top to bottom, so the values must stay in falling order of from. VERY_SLOW at 0
     * catches every value that is not negative.
     */
    VERY_FAST("Muy rápida", 150, UiKit.AQUA),
    FAST("Rápida", 80, UiKit.GREEN),
    NORMAL("Normal", 40, UiKit.YELLOW),
    SLOW("Lenta", 15, 0xFFFFAA00),
    VERY_SLOW("Muy lenta", 0, UiKit.RED);

    /** Etiqueta de la velocidad. */
    public final String label;
    /** Piso de textos por minuto a partir del cual vale esta etiqueta. */
    public final int from;
    /** Color ARGB con el que se tiñe la etiqueta. */
    public final int color;

    SpeedLevel(String label, int from, int color) {
        this.label = label;
        this.from = from;
        this.color = color;
    }

    /** Una sombra más oscura del mismo matiz (ARGB, opaca). */
    public int shade() {
        // Each channel is scaled to two thirds. For example, 0xFF becomes 0xAA.
        int r = ((color >> 16) & 0xFF) * 2 / 3;
        int g = ((color >> 8) & 0xFF) * 2 / 3;
        int b = (color & 0xFF) * 2 / 3;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** La etiqueta que corresponde a una cantidad de textos por minuto. */
    public static SpeedLevel of(double textsPerMinute) {
        for (SpeedLevel l : values()) {
            if (textsPerMinute >= l.from) return l;
        }
        // Reached only for negative or NaN input.
        return VERY_SLOW;
    }

    /** "Rápida (~95 textos/min)" — cifra medida sin etiqueta de límite. */
    public static String describe(double textsPerMinute) {
        return of(textsPerMinute).label + " (~" + Math.round(textsPerMinute) + " textos/min)";
    }
}
