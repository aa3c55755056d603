package com.pelnovex.traductores;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Piezas de dibujo compartidas por las pantallas del traductor.
 *
 * <p>Todo lo de acá se dibuja con rectángulos y texto, sin texturas.
 */
public final class UiKit {

    /**
     * Colours are ARGB; the FF high byte makes them fully opaque.
     */
    public static final int GOLD = 0xFFFFD84A;
    public static final int YELLOW = 0xFFFFFF55;
    public static final int GREEN = 0xFF55FF55;
    public static final int RED = 0xFFFF5555;
    public static final int AQUA = 0xFF55FFFF;
    /** Texto normal: gris claro, no blanco. */
    public static final int TEXT = 0xFFE0E0E0;
    /** Nota que acompaña: más apagado que el texto normal. */
    public static final int MUTED = 0xFFA0A0A0;
    public static final int DIM = 0xFF808080;
    /** Blanco liso. */
    public static final int WHITE = 0xFFFFFFFF;

    private static final int BORDER = 0xFF000000;
    private static final int FACE = 0xFF2A2C31;
    /** Arriba y a la izquierda, un borde más claro para el relieve. */
    private static final int LIGHT = 0xFF3D4047;

    private UiKit() {}

    /** Panel de encuadre. */
    public static void panel(class_332 g, int x, int y, int w, int h) {
        bevel(g, x, y, w, h, FACE, LIGHT);
    }

    /** Una caja más oscura que el panel, para las piezas adentro de uno. */
    public static void card(class_332 g, int x, int y, int w, int h) {
        bevel(g, x, y, w, h, 0xFF1F2126, 0xFF2E3138);
    }

    /** Caja casi opaca para dibujar por encima del resto. */
    public static void overlay(class_332 g, int x, int y, int w, int h) {
        g.method_25294(x, y, x + w, y + h, BORDER);
        // Alpha E8 lets a little of what lies beneath show through the overlay.
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xE8212121);
        g.method_25294(x + 1, y + 1, x + w - 1, y + 2, 0xFF555555);
        g.method_25294(x + 1, y + 1, x + 2, y + h - 1, 0xFF555555);
    }

    /**
     * Draws a black one-pixel outline, the fill inside it, and a one-pixel lighter line along the
     * top and left inner edges.
     */
    private static void bevel(class_332 g, int x, int y, int w, int h, int fill, int light) {
        g.method_25294(x, y, x + w, y + h, BORDER);
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        g.method_25294(x + 1, y + 1, x + w - 1, y + 2, light);
        g.method_25294(x + 1, y + 1, x + 2, y + h - 1, light);
    }

    /** Barra de progreso: relleno plano sobre un carril oscuro. */
    public static void progressBar(class_332 g, int x, int y, int w, int h, double fraction) {
        progressBar(g, x, y, w, h, fraction, false);
    }

    /**
     * Con {@code indeterminate}, una franja clara recorre la barra una vez
     * cada 1,8 segundos, además del relleno de la fracción.
     */
    public static void progressBar(class_332 g, int x, int y, int w, int h, double fraction, boolean indeterminate) {
        progressBar(g, x, y, w, h, fraction, indeterminate, 0xFF7FF23A, 0xFF4CAF1A);
    }

    /** La misma barra con colores propios de relleno y de sombra. */
    public static void progressBar(class_332 g, int x, int y, int w, int h, double fraction, boolean indeterminate,
                                   int fill, int shade) {
        g.method_25294(x, y, x + w, y + h, BORDER);
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF262626);
        // fraction is clamped to 0..1 over the inner width; with w = 102 and fraction 0.5, fw =
        // 50.
        int fw = (int) Math.round((w - 2) * Math.max(0, Math.min(1, fraction)));
        if (fw > 0) {
            g.method_25294(x + 1, y + 1, x + 1 + fw, y + h - 1, fill);
            // Franja más oscura abajo para dar relieve.
            if (h > 4) g.method_25294(x + 1, y + h - 3, x + 1 + fw, y + h - 1, shade);
        }
        if (indeterminate) {
            int inner = w - 2;
            // The band is at least 8 px wide, or an eighth of the inner width if that is larger.
            int band = Math.max(8, inner / 8);
            long period = 1800L;
            // Moves the band from -band to inner over each 1800 ms, so it enters and leaves fully.
            // Example: inner 100, band 12, at 900 ms pos = 900*112/1800-12 = 44.
            int pos = (int) (System.currentTimeMillis() % period * (inner + band) / period) - band;
            int from = Math.max(0, pos);
            int to = Math.min(inner, pos + band);
            if (to > from) g.method_25294(x + 1 + from, y + 1, x + 1 + to, y + h - 1, 0x40FFFFFF);
        }
    }

    /** Punto de estado de cinco por cinco píxeles. */
    public static void dot(class_332 g, int x, int y, int color) {
        g.method_25294(x, y, x + 5, y + 5, color);
    }

    /** Globo de diálogo con las letras "ES", de {@code scale} píxeles por cuadro. */
    public static void icon(class_332 g, int x, int y, int scale) {
        // Drawn on a 16x16 grid of cells, each scale pixels wide; scale 2 gives a 32 px icon.
        int gold = 0xFFF2C94C, ink = 0xFF3B2A0A, line = WHITE;
        // Marco
        rect(g, x, y, scale, 1, 2, 14, 10, gold);
        rect(g, x, y, scale, 2, 3, 12, 8, ink);
        // Cola del globo
        rect(g, x, y, scale, 3, 12, 3, 2, gold);
        // Letras E y S
        rect(g, x, y, scale, 4, 5, 3, 1, line); rect(g, x, y, scale, 4, 5, 1, 5, line);
        rect(g, x, y, scale, 4, 7, 2, 1, line); rect(g, x, y, scale, 4, 9, 3, 1, line);
        rect(g, x, y, scale, 9, 5, 3, 1, line); rect(g, x, y, scale, 9, 5, 1, 3, line);
        rect(g, x, y, scale, 9, 7, 3, 1, line); rect(g, x, y, scale, 11, 7, 1, 3, line);
        rect(g, x, y, scale, 9, 9, 3, 1, line);
    }

    /** Tilde blanca sobre un cuadro verde. */
    public static void check(class_332 g, int x, int y, int scale) {
        int fondo = 0xFF2F7A35, line = WHITE;
        rect(g, x, y, scale, 2, 2, 12, 12, fondo);
        rect(g, x, y, scale, 4, 8, 2, 2, line);
        rect(g, x, y, scale, 6, 10, 2, 2, line);
        rect(g, x, y, scale, 8, 8, 2, 2, line);
        rect(g, x, y, scale, 10, 6, 2, 2, line);
        rect(g, x, y, scale, 12, 4, 1, 2, line);
    }

    /** Primitiva de dibujo con coordenadas de cuadro; todo el ícono cuelga de acá. */
    private static void rect(class_332 g, int ox, int oy, int scale, int cx, int cy, int cw, int ch, int color) {
        g.method_25294(ox + cx * scale, oy + cy * scale, ox + (cx + cw) * scale, oy + (cy + ch) * scale, color);
    }

    /**
     * Returns the y just below the last wrapped line, so callers can keep drawing beneath it.
     */
    public static int wrapped(class_332 g, class_327 font, class_2561 text, int x, int y, int width, int color) {
        for (class_5481 line : font.method_1728(text, width)) {
            g.method_51430(font, line, x, y, color, false);
            // 9 = alto de línea de la fuente, más un píxel de separación.
            y += 9 + 1;
        }
        return y;
    }

    public static int wrappedCentered(class_332 g, class_327 font, class_2561 text, int cx, int y, int width, int color) {
        List<class_5481> lines = font.method_1728(text, width);
        for (class_5481 line : lines) {
            // Each line is centred on cx by its own width.
            g.method_51430(font, line, cx - font.method_30880(line) / 2, y, color, false);
            // 9 = alto de línea de la fuente, más un píxel de separación.
            y += 9 + 1;
        }
        return y;
    }
}
