// Stand-in for Minecraft's EditBoxWidget (class_7529): multi-line text, typed at the end while
// focused (Enter adds a line break), within a max length.
package net.minecraft;

public class class_7529 extends class_339 {
    private final class_327 font;
    private final class_2561 placeholder;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;

    public class_7529(class_327 font, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    /** setMaxLength */
    public void method_44402(int maxLength) {
        if (maxLength < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        this.maxLength = maxLength;
    }

    /** setText */
    public void method_44400(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** getText */
    public String method_44405() {
        return text;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !isFocused() || chr < ' ' || chr == '§' || chr == 127) return false;
        append(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !isFocused()) return false;
        if (keyCode == 257 || keyCode == 335) {
            append("\n");
            return true;
        }
        // Minecraft's box also handles arrows, Delete, selection and clipboard keys; only Enter
        // and Backspace are handled here.
        if (keyCode == 259 && !text.isEmpty()) {
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            return true;
        }
        return false;
    }

    private void append(String s) {
        if (text.length() + s.length() <= maxLength) text += s;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (text.isEmpty()) {
            context.method_51439(font, placeholder, x + 4, y + 4, 0xFF707070, false);
            return;
        }
        // Minecraft also draws a cursor and a scrollbar and scrolls overflowing lines; this stub
        // draws no cursor and drops every line below the box.
        int ly = y + 4;
        for (class_5481 line : font.method_1728(class_2561.method_43470(text), width - 8)) {
            if (ly + font.field_2000 > y + height) break;
            context.method_51430(font, line, x + 4, ly, 0xFFE0E0E0, false);
            ly += font.field_2000;
        }
    }
}
