// Stand-in for Fabric API's ScreenEvents: after a screen's init, and after each render of one screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    private ScreenEvents() {
    }

    /** The render event of this screen; it starts empty on each init of the screen. */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return screen.afterRenderEvent();
    }

    public static Event<AfterRender> newAfterRenderEvent() {
        return new Event<>(listeners -> (screen, g, mouseX, mouseY, delta) -> {
            for (AfterRender l : listeners) l.afterRender(screen, g, mouseX, mouseY, delta);
        });
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
