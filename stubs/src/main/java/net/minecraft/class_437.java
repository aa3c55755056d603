// Stand-in for Minecraft's Screen (class_437): keeps its children, the focused one, the client and
// its size; init(client, w, h) rebuilds it and fires Fabric's AFTER_INIT; clicks go to the child
// under the point, keys and typed characters to the focused child; Esc closes.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;

public abstract class class_437 implements class_4068 {
    /** Whether Alt is held; the host sets it. */
    public static volatile boolean altDown;

    private final class_2561 title;
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;

    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    private Event<ScreenEvents.AfterRender> afterRender = ScreenEvents.newAfterRenderEvent();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return title;
    }

    /** init(): the screen adds its widgets here. */
    protected void method_25426() {
    }

    /** init(client, width, height), as the client calls it when it opens or resizes the screen. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        // Like Fabric API: listeners registered on an earlier init of this screen are dropped.
        afterRender = ScreenEvents.newAfterRenderEvent();
        clearChildren();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    /** clearAndInit */
    protected void method_41843() {
        clearChildren();
        method_25426();
    }

    private void clearChildren() {
        children.clear();
        setFocused(null);
    }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** remove */
    protected void method_37066(class_364 child) {
        children.remove(child);
        if (focused == child) setFocused(null);
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) {
        setFocused(element);
    }

    public List<class_364> children() {
        return Collections.unmodifiableList(children);
    }

    public class_364 focused() {
        return focused;
    }

    public void setFocused(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.setFocused(false);
        focused = element;
        if (element != null) element.setFocused(true);
    }

    /** render: draws the children in the order they were added. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child instanceof class_4068 drawable) drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** One frame as the game draws it: the screen, then Fabric's afterRender listeners of this screen. */
    public void renderFrame(class_332 context, int mouseX, int mouseY, float delta) {
        method_25394(context, mouseX, mouseY, delta);
        afterRender.invoker().afterRender(this, context, mouseX, mouseY, delta);
    }

    public Event<ScreenEvents.AfterRender> afterRenderEvent() {
        return afterRender;
    }

    /** tick */
    public void method_25393() {
    }

    /** close: back to no screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** mouseClicked: the first child that takes the click gets the focus. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                if (children.contains(child)) setFocused(child);
                return true;
            }
        }
        return false;
    }

    /** keyPressed: Esc closes, other keys go to the focused child. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    /** charTyped */
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** hasAltDown */
    public static boolean method_25443() {
        return altDown;
    }
}
