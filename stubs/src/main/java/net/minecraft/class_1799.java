// Stand-in for Minecraft's ItemStack (class_1799); only passed along to tooltip listeners.
package net.minecraft;

public class class_1799 {
}
