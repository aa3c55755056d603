// Stand-in for Minecraft's Keyboard (class_309): the clipboard, printed as "[portapapeles] text" and kept.
package net.minecraft;

import standin.Out;

public class class_309 {
    private volatile String clipboard = "";

    /** setClipboard */
    public void method_1455(String text) {
        clipboard = text;
        Out.print("[portapapeles] " + text);
    }

    public String clipboard() {
        return clipboard;
    }
}
