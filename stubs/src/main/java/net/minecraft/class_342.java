// Stand-in for Minecraft's TextFieldWidget (class_342): one line of text, typed at the end while
// focused; honours the max length (32 by default) and the predicate, and tells the changed listener.
package net.minecraft;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Predicate<String> predicate = Objects::nonNull;
    private Consumer<String> changedListener;
    private class_2561 placeholder;
    private BiFunction<String, Integer, class_5481> renderTextProvider =
            (string, firstCharacterIndex) -> class_5481.method_30747(string, class_2583.field_24360);

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.font = font;
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            changed();
        }
    }

    /** setText: ignored when the predicate refuses it; cut to the max length. */
    public void method_1852(String text) {
        if (!predicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    /** setTextPredicate */
    public void method_1890(Predicate<String> textPredicate) {
        this.predicate = textPredicate;
    }

    /** setEditable */
    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    /** setRenderTextProvider */
    public void method_1854(BiFunction<String, Integer, class_5481> renderTextProvider) {
        this.renderTextProvider = renderTextProvider;
    }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public class_2561 placeholder() {
        return placeholder;
    }

    /** The text as it is drawn (through the render text provider). */
    public String shownText() {
        return renderTextProvider.apply(text, 0).text();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !isFocused() || !editable || chr < ' ' || chr == '§' || chr == 127) return false;
        write(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !isFocused() || !editable) return false;
        // Only Backspace is handled here, removing the last code point; Minecraft's field also
        // moves the cursor, deletes forward, erases words with Ctrl, and selects, copies, cuts and
        // pastes.
        if (keyCode == 259 && !text.isEmpty()) {
            write(text.substring(0, text.offsetByCodePoints(text.length(), -1)));
            return true;
        }
        return false;
    }

    private void write(String candidate) {
        if (candidate.length() > maxLength || !predicate.test(candidate)) return;
        text = candidate;
        changed();
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int ty = y + (height - 8) / 2;
        if (text.isEmpty() && placeholder != null && !isFocused()) {
            context.method_51439(font, placeholder, x + 4, ty, 0xFF707070, true);
        } else {
            // Minecraft passes the provider only the visible, scrolled part of the text with that
            // part's first index and draws a cursor; this stub passes the whole text with index 0
            // and draws no cursor.
            context.method_51430(font, renderTextProvider.apply(text, 0), x + 4, ty, editable ? 0xFFE0E0E0 : 0xFF707070, true);
        }
    }
}
