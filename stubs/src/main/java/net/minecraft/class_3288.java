// Stand-in for Minecraft's ResourcePackProfile (class_3288): a pack that can be opened, with its
// info, metadata (read from pack.mcmeta) and position.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

public class class_3288 {
    private final class_9224 info;
    private final class_7680 factory;
    private final class_3264 type;
    private final class_9225 position;
    private final class_7679 metadata;

    public class_3288(class_9224 info, class_7680 factory, class_3264 type, class_9225 position, class_7679 metadata) {
        this.info = info;
        this.factory = factory;
        this.type = type;
        this.position = position;
        this.metadata = metadata;
    }

    /** create: null when the pack has no readable pack.mcmeta. */
    public static class_3288 method_45275(class_9224 info, class_7680 factory, class_3264 type, class_9225 position) {
        try (class_3262 pack = factory.method_52424(info); InputStream in = pack.openRoot("pack.mcmeta")) {
            if (in == null) {
                LoggerFactory.getLogger(class_3288.class).warn("Missing metadata in pack {}", info.id());
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject meta = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
                // The description is read only as a plain string. A JSON text object, which the
                // game accepts, makes getAsString throw, and the pack is then dropped as
                // unreadable.
                String description = meta.has("description") ? meta.get("description").getAsString() : "";
                int format = meta.get("pack_format").getAsInt();
                return new class_3288(info, factory, type, position, new class_7679(description, format));
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(class_3288.class).warn("Failed to read pack {} metadata: {}", info.id(), e.toString());
            return null;
        }
    }

    public String id() {
        return info.id();
    }

    public class_9225 position() {
        return position;
    }

    public class_3262 open() {
        return factory.method_52425(info, metadata);
    }

    /** PackFactory */
    public interface class_7680 {
        /** open */
        class_3262 method_52424(class_9224 info);

        /** openWithOverlays */
        class_3262 method_52425(class_9224 info, class_7679 metadata);
    }

    /** Metadata: what pack.mcmeta says. */
    public record class_7679(String description, int packFormat) {
    }

    /** InsertionPosition */
    public enum class_3289 {
        field_14280,  // TOP
        field_14281   // BOTTOM
    }
}
