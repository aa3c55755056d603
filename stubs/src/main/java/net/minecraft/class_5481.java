// Stand-in for Minecraft's OrderedText (class_5481): one laid-out line. Here a line carries its
// characters and one style.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    String text();

    default class_2583 style() {
        return class_2583.field_24360;
    }

    /** styledForwardsVisitedString */
    static class_5481 method_30747(String string, class_2583 style) {
        return new class_5481() {
            @Override
            public String text() {
                return string;
            }

            @Override
            public class_2583 style() {
                return style;
            }
        };
    }
}
