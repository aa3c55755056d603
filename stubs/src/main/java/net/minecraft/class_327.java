// Stand-in for Minecraft's TextRenderer (class_327): every character advances 6 pixels (§ codes
// take none) and a line is 9 pixels high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int ADVANCE = 6;

    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) {
        if (text == null) return 0;
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (!Character.isLowSurrogate(text.charAt(i))) chars++;
        }
        return chars * ADVANCE;
    }

    /** getWidth(OrderedText) */
    public int method_30880(class_5481 line) {
        return method_1727(line.text());
    }

    /** trimToWidth: the longest start of text that fits in maxWidth. */
    public String method_27523(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (Character.isLowSurrogate(c)) continue;
            width += ADVANCE;
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** wrapLines: breaks at spaces (or inside a word too long for a line) and at line breaks. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        class_2583 style = text instanceof class_2561 t ? t.method_10866() : class_2583.field_24360;
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (method_1727(rest) > width) {
                String fits = method_27523(rest, width);
                if (fits.isEmpty()) fits = rest.substring(0, 1);
                int space = fits.lastIndexOf(' ');
                if (space > 0 && fits.length() < rest.length()) {
                    lines.add(class_5481.method_30747(rest.substring(0, space), style));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(class_5481.method_30747(fits, style));
                    rest = rest.substring(fits.length());
                }
            }
            lines.add(class_5481.method_30747(rest, style));
        }
        return lines;
    }
}
