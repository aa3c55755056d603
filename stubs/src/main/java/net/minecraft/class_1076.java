// Stand-in for Minecraft's LanguageManager (class_1076): the language chosen for the next reload.
package net.minecraft;

public class class_1076 {
    private String language;

    public class_1076(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
