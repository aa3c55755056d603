// Stand-in for Minecraft's ChatHud (class_338): prints each message as "[chat] text" and keeps them.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Out;

public class class_338 {
    private final List<class_2561> messages = new CopyOnWriteArrayList<>();

    /** addMessage */
    public void method_1812(class_2561 message) {
        messages.add(message);
        Out.print("[chat] " + message.getString());
    }

}
