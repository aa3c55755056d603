// Stand-in for Minecraft's Overlay (class_4071), e.g. the loading screen over everything.
package net.minecraft;

public abstract class class_4071 {
}
