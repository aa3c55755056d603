// Stand-in for Minecraft's Selectable (class_6379): marks widgets that narration can select.
package net.minecraft;

public interface class_6379 {
}
