package com.pelnovex.traductores;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_426;
import net.minecraft.class_437;

/**
 * Lo que depende del cargador de mods: la carpeta de configuración,
 * la ventana de idiomas y los avisos.
 */
public final class Platform {

    /** Formato de resource pack que se declara en pack.mcmeta. */
    public static final int PACK_FORMAT = 34;

    /**
     * Toast type whose display time is 8000 ms.
     */
    private static final class_370.class_9037 TOAST = new class_370.class_9037(8000L);

    private Platform() {
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /** Muestra un aviso del sistema con título y mensaje. */
    public static void toast(class_2561 title, class_2561 message) {
        class_310 mc = class_310.method_1551();
        // Builds the toast and queues it with the game's toast manager.
        mc.method_1566().method_1999(class_370.method_29047(mc, TOAST, title, message));
    }

    /** En Fabric no dibuja nada. */
    public static void renderBackground(class_437 screen, class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Opens the game's own language screen, returning to parent when closed.
     */
    public static class_437 languageScreen(class_437 parent) {
        class_310 mc = class_310.method_1551();
        return new class_426(parent, mc.field_1690, mc.method_1526());
    }
}
