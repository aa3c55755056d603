package com.pelnovex.traductores;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Botón con forma de tarjeta: título chico arriba y renglones de info abajo, textos envueltos.
 * {@link #selected} pinta el recuadro en verde para que se sepa qué está elegido.
 */
public class OptionCard extends class_4185 {

    private final BooleanSupplier selected;
    private final Supplier<List<class_2561>> lines;

    public OptionCard(int x, int y, int w, int h, class_2561 title, Supplier<List<class_2561>> lines,
                      class_4185.class_4241 onPress, BooleanSupplier selected) {
        super(x, y, w, h, title, onPress, field_40754);
        this.selected = selected;
        this.lines = lines;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        // This is read on every frame, so the green frame follows the current choice without
        // rebuilding the card.
        boolean on = selected.getAsBoolean();
        int x = this.method_46426(), y = this.method_46427(), w = this.method_25368(), h = this.method_25364();
        // Marco: verde si es la elegida, gris al apuntar, negro si no. Adentro, verde oscuro si es
        // la elegida y gris oscuro si no.
        g.method_25294(x, y, x + w, y + h, on ? UiKit.GREEN : method_25367() ? 0xFF8A8A8A : 0xFF000000);
        // Filling the inner area 2 pixels in from the edge leaves the first fill showing as a
        // 2-pixel border.
        g.method_25294(x + 2, y + 2, x + w - 2, y + h - 2, on ? 0xFF1F2A1F : 0xFF24262B);
        class_327 font = class_310.method_1551().field_1772;
        g.method_51439(font, method_25369(), x + 8, y + 8, UiKit.WHITE, true);
        int ly = y + 22;
        for (class_2561 line : lines.get()) {
            // wrapped returns the y after the wrapped text, so long lines push the following ones
            // down. The 2 adds a gap. Nothing is clipped to the card height.
            ly = UiKit.wrapped(g, font, line, x + 8, ly, w - 16, UiKit.MUTED) + 2;
        }
    }
}
