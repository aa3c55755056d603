// Stand-in for Minecraft's ResourceManager (class_3300): the files of the loaded packs, lowest
// priority pack first.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

public class class_3300 {
    private final class_3264 type;
    private final List<class_3262> packs;

    public class_3300(class_3264 type, List<class_3262> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /** findAllResources: every file under startingPath/ the predicate accepts, with one entry per pack holding it. */
    public Map<class_2960, List<class_3298>> method_41265(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, List<class_3298>> out = new TreeMap<>();
        for (class_3262 pack : packs) {
            List<class_2960> ids;
            try {
                ids = pack.list(type, startingPath);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (class_2960 id : ids) {
                if (!allowedPathPredicate.test(id)) continue;
                out.computeIfAbsent(id, k -> new ArrayList<>()).add(new class_3298(pack.id(), () -> pack.open(type, id)));
            }
        }
        return out;
    }
}
