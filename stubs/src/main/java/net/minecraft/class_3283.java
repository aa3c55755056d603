// Stand-in for Minecraft's ResourcePackManager (class_3283): asks its providers for packs; packs
// placed at the TOP come above the others (later in the list = higher priority).
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_3283 {
    /** providers */
    private final Set<class_3285> field_14227;
    private List<class_3288> profiles = List.of();

    public class_3283(class_3285... providers) {
        this.field_14227 = new LinkedHashSet<>(Arrays.asList(providers));
    }

    public Set<class_3285> providers() {
        return field_14227;
    }

    /** Asks every provider again; the first pack of an id stays. */
    public void scanPacks() {
        Map<String, class_3288> found = new LinkedHashMap<>();
        for (class_3285 provider : field_14227) provider.method_14453(p -> found.putIfAbsent(p.id(), p));
        List<class_3288> ordered = new ArrayList<>();
        for (class_3288 p : found.values()) if (p.position().defaultPosition() != class_3288.class_3289.field_14280) ordered.add(p);
        for (class_3288 p : found.values()) if (p.position().defaultPosition() == class_3288.class_3289.field_14280) ordered.add(p);
        profiles = List.copyOf(ordered);
    }

    /** The packs of the last scan, lowest priority first. */
    public List<class_3288> profiles() {
        return profiles;
    }
}
