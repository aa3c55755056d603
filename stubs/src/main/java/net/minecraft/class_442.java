// Stand-in for Minecraft's TitleScreen (class_442): the main menu, with a language button and quit.
package net.minecraft;

public class class_442 extends class_437 {

    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_37063(class_4185.method_46430(class_2561.method_43470("Idioma..."),
                b -> field_22787.method_1507(new class_426(this, field_22787.field_1690, field_22787.method_1526())))
                .method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Salir del juego"), b -> field_22787.scheduleStop())
                .method_46434(x, y + 24, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Minecraft draws its logo and splash here and shows the version at the bottom left
        // instead.
        context.method_25300(field_22793, "Minecraft 1.21.1", field_22789 / 2, 30, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /** The main menu stays open on Esc. */
    @Override
    public boolean method_25422() {
        return false;
    }
}
