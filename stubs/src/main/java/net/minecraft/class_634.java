// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the connection to a world.
package net.minecraft;

public class class_634 {
}
