package com.pelnovex.traductores;

import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_3259;
import net.minecraft.class_3264;
import net.minecraft.class_3285;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

/**
 * La fuente de packs que el mixin agrega al juego: el pack de traducciones de
 * {@link PackWriter#DIR}, siempre activo y por encima de los demás.
 */
public final class PackRegistration {

    /**
     * Se consulta al buscar o recargar los packs, así el pack se arma de nuevo desde la carpeta
     * cada vez.
     */
    public static final class_3285 SOURCE = consumer -> {
        // La carpeta se asegura otra vez: puede haberse borrado después de arrancar.
        PackWriter.ensureExists();
        class_3288 pack = class_3288.method_45275(
                new class_9224(PackWriter.PACK_ID, class_2561.method_43470("Traductor ES"), class_5352.field_25347,
                        Optional.empty()),
                new class_3259.class_8619(PackWriter.DIR),
                class_3264.field_14188,
                new class_9225(true, class_3288.class_3289.field_14280, false));
        // Crear el pack puede dar null (pack.mcmeta ilegible): se avisa en vez de pasarlo.
        if (pack != null) {
            consumer.accept(pack);
        } else {
            TraductorES.LOG.error("[Traductor ES] No se pudo crear el pack de traducciones");
        }
    };

    private PackRegistration() {
    }
}
