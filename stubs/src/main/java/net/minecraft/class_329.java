// Stand-in for Minecraft's InGameHud (class_329): here only the chat.
package net.minecraft;

public class class_329 {
    private final class_338 chat = new class_338();

    /** getChatHud */
    public class_338 method_1743() {
        return chat;
    }
}
