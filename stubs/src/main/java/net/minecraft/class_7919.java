// Stand-in for Minecraft's Tooltip (class_7919): the text shown when pointing at a widget.
package net.minecraft;

public final class class_7919 {
    private final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** of */
    public static class_7919 method_47407(class_2561 content) {
        return new class_7919(content);
    }

    public class_2561 text() {
        return text;
    }
}
