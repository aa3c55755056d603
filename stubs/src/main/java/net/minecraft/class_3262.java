// Stand-in for Minecraft's ResourcePack (class_3262): an opened pack that lists and opens its files.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface class_3262 extends AutoCloseable {
    String id();

    /** A file at the root of the pack (such as pack.mcmeta), or null when there is none. */
    InputStream openRoot(String fileName) throws IOException;

    /** The files under <type>/<namespace>/<startingPath>/ of every namespace, as identifiers. */
    List<class_2960> list(class_3264 type, String startingPath) throws IOException;

    InputStream open(class_3264 type, class_2960 id) throws IOException;

    @Override
    default void close() {
    }
}
