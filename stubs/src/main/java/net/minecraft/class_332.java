// Stand-in for Minecraft's DrawContext (class_332): records what is drawn (texts with position and
// colour, fills, tooltips) so the host can print a screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_332 {
    /** kind is "text", "fill" or "tooltip"; x2/y2 are the far corner of a fill, else the text's end. */
    public record Drawn(String kind, int x, int y, int x2, int y2, int color, String text) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null));
    }

    /** drawText(String) */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color);
    }

    /** drawText(Text): a colour of the text's own style wins over the given one. */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        Integer own = text.method_10866().color();
        return text(font, text.getString(), x, y, own != null ? 0xFF000000 | own : color);
    }

    /** drawText(OrderedText) */
    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        Integer own = text.style().color();
        return text(font, text.text(), x, y, own != null ? 0xFF000000 | own : color);
    }

    /** drawCenteredTextWithShadow */
    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.method_1727(text) / 2, y, color);
    }

    /** drawTooltip */
    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        int ly = y;
        for (class_2561 line : lines) {
            String s = line.getString();
            drawn.add(new Drawn("tooltip", x, ly, x + font.method_1727(s), ly + font.field_2000, 0xFFFFFFFF, s));
            ly += font.field_2000 + 1;
        }
    }

    private int text(class_327 font, String text, int x, int y, int color) {
        int end = x + font.method_1727(text);
        drawn.add(new Drawn("text", x, y, end, y + font.field_2000, color, text));
        return end;
    }
}
