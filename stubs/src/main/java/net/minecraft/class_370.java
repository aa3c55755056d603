// Stand-in for Minecraft's SystemToast (class_370): a title, an optional message and how long it shows.
package net.minecraft;

public class class_370 implements class_368 {
    private final class_9037 type;
    private final class_2561 title;
    private final class_2561 description;

    private class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** create */
    public static class_370 method_29047(class_310 client, class_9037 type, class_2561 title, class_2561 description) {
        return new class_370(type, title, description);
    }

    public class_2561 title() {
        return title;
    }

    public class_2561 description() {
        return description;
    }

    /** Type (SystemToastId): how long the toast is shown. */
    public static class class_9037 {
        private final long displayDurationMs;

        public class_9037(long displayDurationMs) {
            this.displayDurationMs = displayDurationMs;
        }

    }
}
