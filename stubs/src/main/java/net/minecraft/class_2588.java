// Stand-in for Minecraft's TranslatableTextContent (class_2588): a key looked up in the current
// language (class_2477), else its fallback, else the key; arguments fill %s and %1$s.
package net.minecraft;

import java.util.Arrays;
import java.util.Objects;

public class class_2588 implements class_7417 {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public class_2588(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    public Object[] method_11023() {
        return args;
    }

    @Override
    public String asString() {
        class_2477 language = class_2477.method_10517();
        String format = language.has(key) ? language.get(key) : fallback != null ? fallback : key;
        return format(format, args);
    }

    /** Fills %s, %n$s and %%; a malformed format is shown as it is. */
    static String format(String format, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j == i + 1 && j < format.length() && format.charAt(j) == '%') {
                out.append('%');
                i = j;
                continue;
            }
            int index;
            if (j == i + 1 && j < format.length() && format.charAt(j) == 's') {
                index = next++;
            } else if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                j++;
            } else {
                return format;
            }
            if (index < 0 || index >= args.length) return format;
            Object arg = args[index];
            // A text argument is flattened to its plain string here, so its colour and modifiers
            // are lost, whereas the game inserts it as a styled part of the result.
            out.append(arg instanceof class_2561 text ? text.getString() : String.valueOf(arg));
            i = j;
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2588 other && key.equals(other.key) && Objects.equals(fallback, other.fallback)
                && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', fallback='" + fallback + "', args=" + Arrays.toString(args) + "}";
    }
}
