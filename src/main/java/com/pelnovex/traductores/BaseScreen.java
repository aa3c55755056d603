package com.pelnovex.traductores;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Base de las pantallas del traductor: pinta el fondo donde el cargador lo necesita, después los
 * paneles de cada pantalla y encima los botones.
 */
public abstract class BaseScreen extends class_437 {

    protected BaseScreen(class_2561 title) {
        super(title);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        Platform.renderBackground(this, g, mouseX, mouseY, partialTick);
        // Los paneles van debajo de los botones y del texto que cada pantalla dibuja después.
        renderPanels(g, mouseX, mouseY, partialTick);
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    /** Paneles y tarjetas del fondo; por defecto ninguno. */
    protected void renderPanels(class_332 g, int mouseX, int mouseY, float partialTick) {
    }
}
