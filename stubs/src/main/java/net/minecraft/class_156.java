// Stand-in for Minecraft's Util (class_156): opening a link or a file prints "[abrir] ..." and keeps it.
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Out;

public class class_156 {
    /** What was opened, in order. */
    public static final List<String> OPENED = new CopyOnWriteArrayList<>();

    /** getOperatingSystem */
    public static class_158 method_668() {
        return class_158.HOST;
    }

    /** OperatingSystem */
    public enum class_158 {
        HOST;

        /** open(String uri) */
        public void method_670(String uri) {
            opened(uri);
        }

        /** open(File) */
        public void method_672(File file) {
            opened(file.getAbsolutePath());
        }

        private static void opened(String what) {
            OPENED.add(what);
            Out.print("[abrir] " + what);
        }
    }
}
