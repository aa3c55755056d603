// Stand-in for Minecraft's Util (class_156): opening a link or a file prints "[abrir] ...".
package net.minecraft;

import java.io.File;

import standin.Out;

public class class_156 {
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
            Out.print("[abrir] " + what);
        }
    }
}
