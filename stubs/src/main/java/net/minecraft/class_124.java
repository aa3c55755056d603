// Stand-in for Minecraft's Formatting (class_124): the colours and the modifier the mod uses.
package net.minecraft;

public enum class_124 {
    field_1060('a', 0x55FF55),  // GREEN
    field_1061('c', 0xFF5555),  // RED
    field_1054('e', 0xFFFF55),  // YELLOW
    field_1065('6', 0xFFAA00),  // GOLD
    field_1068('f', 0xFFFFFF),  // WHITE
    field_1080('7', 0xAAAAAA),  // GRAY
    field_1063('8', 0x555555),  // DARK_GRAY
    field_1062('3', 0x00AAAA),  // DARK_AQUA
    field_1075('b', 0x55FFFF),  // AQUA
    field_1056('o', null);      // ITALIC

    private final char code;
    private final Integer color;

    class_124(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** RGB, or null for a modifier. */
    public Integer colorValue() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }
}
