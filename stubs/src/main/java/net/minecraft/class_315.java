// Stand-in for Minecraft's GameOptions (class_315): only the language.
package net.minecraft;

public class class_315 {
    /** language, e.g. "es_ar" */
    public String field_1883;

    public class_315(String language) {
        this.field_1883 = language;
    }
}
