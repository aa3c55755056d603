// Stand-in for Minecraft's LanguageOptionsScreen (class_426): picking a language sets it in the
// options, reloads the resources and goes back to the parent screen.
package net.minecraft;

import java.util.List;

public class class_426 extends class_437 {
    private static final List<String[]> LANGUAGES = List.of(
            new String[] {"en_us", "English (US)"},
            new String[] {"es_es", "Español (España)"},
            new String[] {"es_mx", "Español (México)"},
            new String[] {"es_ar", "Español (Argentina)"},
            new String[] {"es_cl", "Español (Chile)"},
            new String[] {"pt_br", "Português (Brasil)"});

    private final class_437 parent;
    private final class_315 options;
    private final class_1076 languageManager;

    public class_426(class_437 parent, class_315 options, class_1076 languageManager) {
        super(class_2561.method_43470("Idioma"));
        this.parent = parent;
        this.options = options;
        this.languageManager = languageManager;
    }

    @Override
    protected void method_25426() {
        int y = 32;
        for (String[] lang : LANGUAGES) {
            String code = lang[0];
            String label = lang[1] + (code.equals(options.field_1883) ? " ✔" : "");
            method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> pick(code))
                    .method_46434(field_22789 / 2 - 100, y, 200, 20).method_46431());
            y += 24;
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Listo"), b -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 - 28, 200, 20).method_46431());
    }

    private void pick(String code) {
        // Minecraft applies a choice only on Done, compares it with the language manager's current
        // language and also writes the options file; here a click applies at once and nothing is
        // saved.
        if (!code.equals(options.field_1883)) {
            options.field_1883 = code;
            languageManager.setLanguage(code);
            field_22787.method_1521();
        }
        method_25419();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25300(field_22793, "Idioma", field_22789 / 2, 12, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
