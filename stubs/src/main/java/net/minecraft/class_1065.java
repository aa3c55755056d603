// Stand-in for Minecraft's DefaultClientResourcePackProvider (class_1065), standing here for the
// packs of the game folder: each mod in mods/ (jar, zip or folder holding assets/ or data/) and each
// pack of resourcepacks/ (folder or zip with pack.mcmeta) that options.txt enables, as the game
// does: a line resourcePacks:["file/<name>", ...].
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Supplies no vanilla pack of its own, unlike the game's DefaultClientResourcePackProvider, which
 * provides the built-in game resources.
 */
public class class_1065 implements class_3285 {
    private final Path gameDir;

    public class_1065(Path gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public void method_14453(Consumer<class_3288> profileAdder) {
        for (Path mod : list(gameDir.resolve("mods"))) {
            String name = mod.getFileName().toString();
            boolean isPack = Files.isDirectory(mod)
                    ? Files.isDirectory(mod.resolve("assets")) || Files.isDirectory(mod.resolve("data"))
                    : name.endsWith(".jar") || name.endsWith(".zip");
            if (!isPack) continue;
            // Mods need no pack.mcmeta: the loader makes their packs itself.
            class_9224 info = new class_9224("mod/" + name, class_2561.method_43470(name), class_5352.field_25348, Optional.empty());
            profileAdder.accept(new class_3288(info, new class_3259.class_8619(mod), class_3264.field_14188,
                    new class_9225(true, class_3288.class_3289.field_14281, false), new class_3288.class_7679(name, 34)));
        }
        for (String name : enabledResourcePacks()) {
            Path pack = gameDir.resolve("resourcepacks").resolve(name);
            if (!Files.exists(pack)) continue;
            class_3288 profile = class_3288.method_45275(
                    new class_9224("file/" + name, class_2561.method_43470(name), class_5352.field_25347, Optional.empty()),
                    new class_3259.class_8619(pack), class_3264.field_14188,
                    new class_9225(false, class_3288.class_3289.field_14280, false));
            if (profile != null) profileAdder.accept(profile);
        }
    }

    private List<String> enabledResourcePacks() {
        List<String> names = new ArrayList<>();
        Path options = gameDir.resolve("options.txt");
        if (!Files.isRegularFile(options)) return names;
        try {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (!line.startsWith("resourcePacks:")) continue;
                for (JsonElement e : JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()) {
                    String id = e.getAsString();
                    if (id.startsWith("file/")) names.add(id.substring("file/".length()));
                }
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(class_1065.class).warn("Could not read options.txt: {}", e.toString());
        }
        return names;
    }

    private static List<Path> list(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
