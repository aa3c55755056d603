// Stand-in for Minecraft's Style (class_2583): a colour and modifiers such as italic.
package net.minecraft;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, EnumSet.noneOf(class_124.class));

    /**
     * Only the colour and the modifiers are kept and compared; the game's Style also holds click
     * and hover events, insertion text and a font.
     */
    private final Integer color;
    private final Set<class_124> modifiers;

    private class_2583(Integer color, Set<class_124> modifiers) {
        this.color = color;
        this.modifiers = modifiers;
    }

    /** withColor(int rgb) */
    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb & 0xFFFFFF, modifiers);
    }

    public class_2583 withFormatting(class_124 formatting) {
        if (formatting.isColor()) return new class_2583(formatting.colorValue(), modifiers);
        Set<class_124> more = EnumSet.noneOf(class_124.class);
        more.addAll(modifiers);
        more.add(formatting);
        return new class_2583(color, more);
    }

    /** RGB, or null when the text has no colour of its own. */
    public Integer color() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && modifiers.equals(s.modifiers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, modifiers);
    }

    @Override
    public String toString() {
        return "style{color=" + (color == null ? "none" : String.format("#%06X", color)) + ", " + modifiers + "}";
    }
}
