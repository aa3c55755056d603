// Stand-in for Minecraft's Resource (class_3298): one file of one pack.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class class_3298 {
    private final String packId;
    /**
     * Only the pack id and an opener are held; the game's Resource also holds the pack and its
     * metadata.
     */
    private final Opener opener;

    public class_3298(String packId, Opener opener) {
        this.packId = packId;
        this.opener = opener;
    }

    /** getPackId */
    public String method_14480() {
        return packId;
    }

    public InputStream open() throws IOException {
        return opener.open();
    }

    /** getReader */
    public BufferedReader method_43039() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }
}
