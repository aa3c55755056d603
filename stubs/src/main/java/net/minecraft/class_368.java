// Stand-in for Minecraft's Toast (class_368): a notice in the corner.
package net.minecraft;

public interface class_368 {
}
