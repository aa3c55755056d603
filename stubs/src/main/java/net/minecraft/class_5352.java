// Stand-in for Minecraft's ResourcePackSource (class_5352): where a pack comes from.
package net.minecraft;

public enum class_5352 {
    field_25347,  // NONE
    field_25348   // BUILTIN
}
