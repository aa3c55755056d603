// Stand-in for Minecraft's PlainTextContent (class_8828) and its Literal record (class_2585).
package net.minecraft;

public interface class_8828 extends class_7417 {

    record class_2585(String string) implements class_8828 {
        @Override
        public String asString() {
            return string;
        }
    }
}
