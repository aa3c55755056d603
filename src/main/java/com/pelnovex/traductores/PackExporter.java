/*
 * Zips the pack folder written by PackWriter into the game's resourcepacks folder under a fixed
 * name and returns the zip's path; it fails with an IOException until pack.mcmeta exists.
 */
package com.pelnovex.traductores;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_310;

/**
 * Empaqueta nuestro pack en un zip dentro de la carpeta resourcepacks del juego.
 */
public final class PackExporter {

    public static final String FILE_NAME = "TraductorES-traducciones.zip";

    private PackExporter() {
    }

    /** @return la ruta del zip creado. */
    public static Path export() throws IOException {
        Path source = PackWriter.DIR;
        if (!Files.exists(source.resolve("pack.mcmeta"))) {
            throw new IOException("todavía no hay traducciones para exportar");
        }
        Path dir = class_310.method_1551().field_1697.toPath().resolve("resourcepacks");
        Files.createDirectories(dir);
        Path zip = dir.resolve(FILE_NAME);
        // The zip is built under a .tmp name and moved over the old one only once complete, so a
        // failed export leaves the previous zip in place.
        Path tmp = dir.resolve(FILE_NAME + ".tmp");

        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            // PackWriter's leftover .tmp files are excluded, and sorting gives the same entry
            // order on every export.
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !p.toString().endsWith(".tmp"))
                    .sorted()
                    .toList();
        }
        try (OutputStream out = Files.newOutputStream(tmp);
             ZipOutputStream z = new ZipOutputStream(out)) {
            for (Path f : files) {
                // Entry names are relative to the pack root with '/' separators, e.g.
                // assets\mod\lang\es_es.json becomes assets/mod/lang/es_es.json.
                z.putNextEntry(new ZipEntry(source.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, z);
                z.closeEntry();
            }
        }
        Files.move(tmp, zip, StandardCopyOption.REPLACE_EXISTING);
        return zip;
    }
}
