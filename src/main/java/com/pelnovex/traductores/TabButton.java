package com.pelnovex.traductores;

import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Pestaña del panel: la elegida se une al panel de abajo y tiene el texto amarillo.
 */
public class TabButton extends class_4185 {

    private final BooleanSupplier selected;

    public TabButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress,
                     BooleanSupplier selected) {
        super(x, y, w, h, label, onPress, field_40754);
        this.selected = selected;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Se pregunta en cada cuadro, así la marca sigue a la pestaña abierta sin rehacer el botón.
        boolean on = selected.getAsBoolean();
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        g.method_25294(x, y, x + w, y + h, 0xFF000000);
        // La elegida no tiene borde abajo: queda pegada al panel.
        g.method_25294(x + 1, y + 1, x + w - 1, on ? y + h : y + h - 1,
                on ? 0xFF2A2C31 : method_25367() ? 0xFF24262B : 0xFF1A1B1F);
        if (on) g.method_25294(x + 1, y + 1, x + w - 1, y + 2, UiKit.GOLD);
        class_327 font = class_310.method_1551().field_1772;
        String text = font.method_27523(method_25369().getString(), w - 8);
        g.method_25300(font, text, x + w / 2, y + (h - 8) / 2, on ? UiKit.YELLOW : 0xFFC8C8C8);
    }
}
