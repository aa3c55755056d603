// Stand-in for Minecraft's Language (class_2477): the strings of the current language, read from
// every loaded pack's assets/*/lang/en_us.json and then <language>.json over it. A reload installs a
// new instance.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_2477 {
    private static volatile class_2477 instance = new class_2477("en_us", Map.of());

    private final String code;
    private final Map<String, String> strings;

    private class_2477(String code, Map<String, String> strings) {
        this.code = code;
        this.strings = strings;
    }

    /** getInstance */
    public static class_2477 method_10517() {
        return instance;
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    public String get(String key) {
        return strings.getOrDefault(key, key);
    }

    /** Reads the language from the packs of the resource manager and makes it the current one. */
    public static class_2477 load(class_3300 resources, String code) {
        Map<String, String> strings = new HashMap<>();
        for (String lang : code.equals("en_us") ? List.of("en_us") : List.of("en_us", code)) {
            resources.method_41265("lang", id -> id.method_12832().equals("lang/" + lang + ".json"))
                    .values().forEach(stack -> stack.forEach(resource -> {
                        try (Reader reader = resource.method_43039()) {
                            JsonElement root = JsonParser.parseReader(reader);
                            if (!root.isJsonObject()) return;
                            root.getAsJsonObject().entrySet().forEach(e -> {
                                if (e.getValue().isJsonPrimitive()) strings.put(e.getKey(), e.getValue().getAsString());
                            });
                        } catch (Exception e) {
                            org.slf4j.LoggerFactory.getLogger(class_2477.class)
                                    .warn("Skipped language file of {}: {}", resource.method_14480(), e.toString());
                        }
                    }));
        }
        instance = new class_2477(code, strings);
        return instance;
    }
}
