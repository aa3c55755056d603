// Stand-in for Minecraft's TextContent (class_7417): the own content of a text, without siblings.
package net.minecraft;

public interface class_7417 {
    /** This content as the player reads it in the current language. */
    String asString();
}
