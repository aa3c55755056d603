// Stand-in for Minecraft's Text (class_2561): content, style and sibling texts.
package net.minecraft;

import com.mojang.brigadier.Message;

import java.util.List;

public interface class_2561 extends Message, class_5348 {

    /** literal */
    static class_5250 method_43470(String string) {
        return class_5250.method_43477(new class_8828.class_2585(string));
    }

    /** empty */
    static class_5250 method_43473() {
        return method_43470("");
    }

    /** translatable */
    static class_5250 method_43469(String key, Object... args) {
        return class_5250.method_43477(new class_2588(key, null, args));
    }

    /** translatableWithFallback */
    static class_5250 method_48322(String key, String fallback, Object... args) {
        return class_5250.method_43477(new class_2588(key, fallback, args));
    }

    /** getContent */
    class_7417 method_10851();

    /** getSiblings */
    List<class_2561> method_10855();

    /** getStyle */
    class_2583 method_10866();

    /** copy: same content and style, a new list of the same siblings */
    class_5250 method_27661();

    /** The content, then the siblings, as the player reads them. */
    @Override
    String getString();
}
