// Stand-in for Minecraft's DirectoryResourcePack (class_3259) and its factory (class_8619). The same
// class also reads a zip or jar, opened afresh for each read so no file stays open between reloads.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class class_3259 implements class_3262 {
    private final String id;
    private final Path root;

    public class_3259(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    @Override
    public String id() {
        return id;
    }

    /**
     * A regular file at the root is read as a zip or jar. The game's directory pack reads folders
     * only and leaves archives to its zip pack.
     */
    private boolean zipped() {
        return Files.isRegularFile(root);
    }

    @Override
    public InputStream openRoot(String fileName) throws IOException {
        return read(fileName);
    }

    @Override
    public InputStream open(class_3264 type, class_2960 id) throws IOException {
        InputStream in = read(type.directory() + "/" + id.method_12836() + "/" + id.method_12832());
        // A missing file throws here, where the game's pack gives null for a file it lacks.
        if (in == null) throw new java.io.FileNotFoundException(id + " in " + this.id);
        return in;
    }

    private InputStream read(String relative) throws IOException {
        if (zipped()) {
            try (ZipFile zip = new ZipFile(root.toFile())) {
                ZipEntry entry = zip.getEntry(relative);
                if (entry == null || entry.isDirectory()) return null;
                try (InputStream in = zip.getInputStream(entry)) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
        }
        Path file = root.resolve(relative);
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }

    @Override
    public List<class_2960> list(class_3264 type, String startingPath) throws IOException {
        List<String> names = new ArrayList<>();
        String top = type.directory() + "/";
        if (zipped()) {
            try (ZipFile zip = new ZipFile(root.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (!e.isDirectory() && e.getName().startsWith(top)) names.add(e.getName().substring(top.length()));
                }
            }
        } else if (Files.isDirectory(root.resolve(type.directory()))) {
            Path base = root.resolve(type.directory());
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile)
                        .forEach(p -> names.add(base.relativize(p).toString().replace('\\', '/')));
            }
        }
        List<class_2960> ids = new ArrayList<>();
        for (String name : names) {
            int slash = name.indexOf('/');
            if (slash < 0) continue;
            String namespace = name.substring(0, slash);
            String path = name.substring(slash + 1);
            if (!path.startsWith(startingPath + "/")) continue;
            // Like the game, files whose name is not a valid identifier are skipped.
            if (!class_2960.valid(namespace, false) || !class_2960.valid(path, true)) continue;
            ids.add(class_2960.method_60655(namespace, path));
        }
        ids.sort(null);
        return ids;
    }

    /** DirectoryBackedFactory: opens the pack of a folder (or zip). */
    public static class class_8619 implements class_3288.class_7680 {
        private final Path path;

        public class_8619(Path path) {
            this.path = path;
        }

        @Override
        public class_3262 method_52424(class_9224 info) {
            return new class_3259(info.id(), path);
        }

        @Override
        public class_3262 method_52425(class_9224 info, class_3288.class_7679 metadata) {
            // The metadata is ignored, so no overlay folders are opened, unlike the game, which
            // adds the overlays that pack.mcmeta names.
            return method_52424(info);
        }
    }
}
