// Stand-in for Minecraft's ToastManager (class_374): prints each toast as "[aviso] title — message"
// and keeps them.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Out;

public class class_374 {
    private final List<class_368> toasts = new CopyOnWriteArrayList<>();

    /** add */
    public void method_1999(class_368 toast) {
        toasts.add(toast);
        if (toast instanceof class_370 t) {
            Out.print("[aviso] " + t.title().getString()
                    + (t.description() != null ? " — " + t.description().getString() : ""));
        } else {
            Out.print("[aviso] " + toast);
        }
    }

}
