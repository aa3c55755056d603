// Stand-in for Minecraft's Item (class_1792), here only for its TooltipContext (class_9635).
package net.minecraft;

public class class_1792 {

    /** TooltipContext */
    public interface class_9635 {
    }
}
