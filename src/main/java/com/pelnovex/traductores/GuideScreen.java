/*
 * Shows a paged, in-game guide to the mod, with a fixed index of topics on the left and the chosen
 * topic's numbered steps on the right. The static SECTIONS list holds all the content.
 * method_25426 works out the column layout from the screen size, splits every topic into Page
 * entries with paginate, and creates the index and navigation buttons. Clicks only change the page
 * index and then call updateButtons, which needs the buttons that method_25426 creates. Drawing
 * runs in two passes that must agree on every height: renderPanels paints the step cards, then
 * method_25394 writes the text over them, and both measure with lines and stepHeight.
 */
package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Guía de qué hace el mod, dentro del juego. Índice a la izquierda y el tema elegido
 * a la derecha; si un tema no entra en una página, sigue en la siguiente marcada "(cont.)".
 */
public class GuideScreen extends BaseScreen {

    /** Un paso numerado: el número o símbolo, el título y la explicación. */
    private record Step(String number, String title, String description) {}

    /** Un tema del índice: título, intro, pasos y un consejo en recuadro (puede estar vacío). */
    private record Section(String title, String intro, List<Step> steps, String tip) {}

    /** Una página lista para pintar: parte de un tema. */
    private record Page(int section, String intro, List<Step> steps, String tip, boolean continued) {}

    /**
     * Topics in index order. A topic's position is both its number in the index (shown as i + 1)
     * and the section value stored in each Page. The help topic must stay last, because
     * updateButtons shows the copy button only on the last index. An empty tip string means no tip
     * box is reserved or drawn. The "¿Cuál conviene?" steps are built once, when the class loads,
     * from ServiceGuide.OPTIONS: free options are marked "✓" and the rest "$", with durations for
     * 1,000 and 10,000 texts.
     */
    private static final List<Section> SECTIONS = List.of(
        new Section("¿Qué hace?",
            "Traduce los textos de tus mods al español que tengas elegido en el juego: objetos, "
                + "descripciones, menús y manuales.",
            List.of(
                new Step("✓", "Respeta el español oficial",
                    "Si un mod ya trae tu español, no se toca."),
                new Step("✓", "Usa otras variantes",
                    "Si trae español de otro país, se usa ese en vez de traducir."),
                new Step("✓", "Traduce lo que falta",
                    "Con una IA en tu PC o en la nube, y lo guarda para la próxima.")),
            ""),
        new Section("Antes de empezar",
            "Para la IA en tu PC necesitás tres cosas (en la nube, solo una clave: mirá «IA en la nube»). "
                + "El asistente (Herramientas → Asistente) las comprueba por vos.",
            List.of(
                new Step("1", "Ollama instalado y abierto",
                    "Descargalo con el botón «Descargar» del panel (ollama.com/download)."),
                new Step("2", "El modelo de traducción",
                    "En una terminal: ollama pull translategemma:12b (o translategemma:4b con menos de 12 GB de VRAM)."),
                new Step("3", "El juego en español", "Opciones → Idioma: cualquier país.")),
            "¿Sin placa de video potente? Mirá «IA en la nube»."),
        new Section("Cómo se usa",
            "Al abrir el juego traduce solo lo que falta mientras estás en el menú principal.",
            List.of(
                new Step("1", "Mirá el progreso",
                    "Arriba a la derecha: barra, mod actual y tiempo restante. El color de la barra dice la velocidad."),
                new Step("2", "Podés jugar",
                    "Con IA en la nube sigue traduciendo; con IA en tu PC se pausa para no bajar los FPS (Traducción → Mientras juego)."),
                new Step("3", "Al terminar",
                    "Los textos se actualizan solos. Con Alt sobre un objeto ves su texto original en inglés.")),
            "Comandos en el chat: /traductor estado, panel, corregir, iniciar, pausar, reanudar, cancelar."),
        new Section("El panel",
            "Mods → Traductor ES → Configurar (en Fabric, con Mod Menu), o /traductor panel en el chat. "
                + "Tiene tres pestañas.",
            List.of(
                new Step("1", "Conexión", "Servicio de IA, clave, modelo y «Probar conexión»."),
                new Step("2", "Traducción",
                    "Español de destino, al abrir, mientras juego, libros y misiones, original con Alt, "
                        + "claves compartidas, cambio automático, lote y peticiones a la vez."),
                new Step("3", "Herramientas",
                    "Editor de correcciones, «Rehacer» lo de un modelo, exportar el pack, el informe, la carpeta y el asistente.")),
            "Pasá el mouse sobre cualquier opción para ver qué hace."),
        new Section("IA en la nube",
            "Si tu PC no tiene una placa de video potente, podés usar un servicio por internet. "
                + "Varios tienen planes gratis con límites.",
            List.of(
                new Step("1", "Elegí el servicio", "Gemini, Groq u OpenRouter, con las flechas de «Servicio»."),
                new Step("2", "Conseguí una clave", "El botón «Conseguir» abre la página para crearla."),
                new Step("3", "Probá la conexión",
                    "Elige solo el mejor modelo, mide la velocidad y muestra cuánto cupo te queda (Groq, OpenRouter).")),
            "Ojo: los textos de tus mods se envían a ese servicio, y la clave queda guardada en la carpeta "
                + ".traductor_es de tu usuario (para todos tus modpacks), no dentro del modpack."),
        new Section("¿Cuál conviene?",
            "Tiempos aproximados para 1.000 y 10.000 textos (un modpack grande tiene unos 10.000 sin español).",
            ServiceGuide.OPTIONS.stream()
                .map(option -> new Step(option.free() ? "✓" : "$",
                    option.name() + " · " + option.cost(),
                    "1.000: " + option.duration(1000) + " · 10.000: " + option.duration(10000)
                        + ". " + option.note()))
                .toList(),
            "El asistente y el panel («¿Cuál conviene?») calculan el tiempo para tu modpack. Tocá una opción para usarla."),
        new Section("Velocidad y cambios",
            "La barra cambia de color según la velocidad: celeste muy rápida, verde rápida, amarillo normal, "
                + "naranja lenta y rojo muy lenta.",
            List.of(
                new Step("1", "Cambio automático",
                    "Si se acaba el cupo o va muy lenta, pasa sola a otro modelo gratis o a otro servicio "
                        + "gratis del que tengas clave. Nunca a uno de pago ni de tu PC a la nube."),
                new Step("2", "Usar este servicio",
                    "Si elegís otro servicio mientras traduce, este botón sigue con el nuevo sin perder lo hecho."),
                new Step("3", "Elegir un modelo",
                    "«Elegir…» los agrupa por tipo y marca los agotados, retirados o que no sirven para español.")),
            "Las claves y lo que se aprende de cada modelo valen para todos tus modpacks "
                + "(se apaga en Traducción → Claves compartidas)."),
        new Section("Conseguir una clave",
            "Una clave (API key) es como una contraseña que le dice al servicio que sos vos.",
            List.of(
                new Step("G", "Google Gemini",
                    "aistudio.google.com/apikey · entrá con tu cuenta de Google y tocá «Create API key»."),
                new Step("Q", "Groq", "console.groq.com/keys · creá una cuenta y tocá «Create API Key»."),
                new Step("O", "OpenRouter",
                    "openrouter.ai/settings/keys · «Create Key». Los modelos gratis terminan en «:free».")),
            "La clave se muestra una sola vez: copiala enseguida y no se la pases a nadie."),
        new Section("Corregir textos",
            "La IA a veces se equivoca. Las correcciones tienen prioridad sobre todo y no se pierden al volver a traducir.",
            List.of(
                new Step("1", "Abrí el editor",
                    "Herramientas → Abrir editor, o /traductor corregir en el chat (podés escribir el texto: "
                        + "/traductor corregir lingote). Si un modelo tradujo todo mal, «Rehacer…»."),
                new Step("2", "Buscá el texto", "En inglés o en español: objetos, libros y misiones."),
                new Step("3", "Corregí y guardá",
                    "Se aplica enseguida. Las misiones, al volver a entrar al mundo. «Volver a la de la IA» deshace.")),
            "Para que una palabra se traduzca siempre igual, agregala en glosario.json (Herramientas → Abrir carpeta)."),
        new Section("Si algo falla",
            "Los problemas más comunes y cómo resolverlos.",
            List.of(
                new Step("!", "No se pudo conectar con la IA", "Ollama no está abierto: abrilo y tocá «Probar conexión»."),
                new Step("!", "La clave falta o no es válida", "Creala de nuevo con «Conseguir» y pegala en Clave."),
                new Step("!", "Va muy lento",
                    "En la nube cambia solo de modelo; en tu PC usá translategemma:4b y cerrá videos del navegador."),
                new Step("!", "Textos en inglés", "Mirá el informe (Herramientas). Se reintentan cada vez que abrís el juego.")),
            "El asistente (Herramientas → Asistente) revisa todo y te dice qué falta."),
        new Section("Ayuda con una IA",
            "¿Te trabaste? Pedile ayuda a la IA que uses (ChatGPT, Claude, Gemini…).",
            List.of(
                new Step("1", "Copiá el prompt", "Tocá «Copiar prompt», acá abajo."),
                new Step("2", "Pegalo en la IA", "Abrila en el navegador y pegá el texto (Ctrl + V)."),
                new Step("3", "Respondé sus preguntas", "Te va a guiar paso a paso, con los datos correctos del mod.")),
            "")
    );

    /** Una casilla clicable del índice que muestra en qué tema estás parado. */
    private static final class IndexButton extends class_4185 {
        /**
         * Evaluated on every draw, so the highlight follows page changes without rebuilding the
         * buttons.
         */
        private final BooleanSupplier selected;
        /**
         * onPress runs on click; field_40754 is passed to the parent constructor as it stands.
         */
        IndexButton(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 onPress, BooleanSupplier selected) {
            super(x, y, w, h, msg, onPress, field_40754);
            this.selected = selected;
        }
        /**
         * Draws the entry itself. The current topic gets a dark fill with a 2-pixel gold bar on
         * its left edge. Otherwise a slightly different fill appears only while method_25367
         * reports true, and with neither nothing is filled behind the label.
         */
        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            boolean on = selected.getAsBoolean();
            int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
            if (on) {
                graphics.method_25294(x, y, x + w, y + h, 0xFF2F3238);
                graphics.method_25294(x, y, x + 2, y + h, UiKit.GOLD);
            } else if (method_25367()) {
                graphics.method_25294(x, y, x + w, y + h, 0xFF24262B);
            }
            class_327 font = class_310.method_1551().field_1772;
            // Wraps the label to the button width minus 12 and draws only the first wrapped line,
            // so a long title is cut at a line break instead of spilling out. Text starts 8 pixels
            // in, with y offset (h - 8) / 2, which is 4 for the 16-pixel rows.
            List<class_5481> lines = font.method_1728(method_25369(), w - 12);
            if (!lines.isEmpty()) {
                graphics.method_51430(font, lines.get(0), x + 8, y + (h - 8) / 2,
                    on ? UiKit.YELLOW : 0xFFC8C8C8, false);
            }
        }
    }

    /**
     * Screen restored by method_25419 when this guide closes.
     */
    private final class_437 parent;
    /**
     * Rebuilt from scratch each time method_25426 runs. It always holds at least one page per
     * topic, because paginate always adds a final page for each topic.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Index into pages. It is kept across re-initialisation, then clamped.
     */
    private int page;
    private class_4185 prev;
    private class_4185 next;
    private class_4185 copy;

    /**
     * Layout shared by pagination and both drawing passes: index column width, content left edge
     * and content width. They must be set before paginate, because wrapping depends on cw.
     */
    private int indexW;
    private int cx;
    private int cw;

    public GuideScreen(class_437 parent) {
        super(class_2561.method_43470("Guía de Traductor ES"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Example: a width of 300 gives indexW = 100, cx = 114 and cw = min(174, 380) = 174. A
        // width of 1000 gives indexW = 130, cx = 144 and cw = 380, because the content never grows
        // past 380 pixels.
        indexW = Math.min(130, field_22789 / 3);
        cx = indexW + 14;
        cw = Math.min(field_22789 - cx - 12, 380);

        // Pagination depends on cw and the screen height, so the page count can change when the
        // size changes. The clamp keeps the old index valid, although it may then point into a
        // different topic.
        paginate();
        page = Math.min(page, pages.size() - 1);

        // Índice fijo a la izquierda: cada tema un botón que lleva a su primera página.
        int y = 30;
        // Rows are 16 pixels tall and start every 17 pixels from y = 30. The highlight test
        // compares against the current page's section, so a topic stays highlighted on its
        // "(cont.)" pages too.
        for (int i = 0; i < SECTIONS.size(); i++) {
            // Copied into an effectively final local so the lambdas capture this iteration's
            // value.
            int section = i;
            method_37063(new IndexButton(0, y, indexW, 16,
                class_2561.method_43470((i + 1) + ". " + SECTIONS.get(i).title()),
                b -> goToSection(section),
                () -> pages.get(page).section() == section));
            y += 17;
        }

        // Navigation row 26 pixels above the bottom: "Anterior" at the content's left edge,
        // "Siguiente" flush with its right edge, and "Volver" centred at cx + cw / 2 - 40 with
        // width 80.
        int by = field_22790 - 26;
        int bw = 90;
        prev = method_37063(class_4185.method_46430(class_2561.method_43470("< Anterior"), b -> turn(-1))
            .method_46434(cx, by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419())
            .method_46434(cx + cw / 2 - 40, by, 80, 20).method_46431());
        next = method_37063(class_4185.method_46430(class_2561.method_43470("Siguiente >"), b -> turn(1))
            .method_46434(cx + cw - bw, by, bw, 20).method_46431());
        // Encima de la fila de navegación; solo se muestra en el último tema.
        copy = method_37063(
            class_4185.method_46430(class_2561.method_43470("Copiar prompt"), b -> {
                // Copies HelpPrompt.TEXT, then relabels the pressed button as feedback. The new
                // label stays until the buttons are created again.
                class_310.method_1551().field_1774.method_1455(HelpPrompt.TEXT);
                b.method_25355(class_2561.method_43470("¡Copiado!"));
            }).method_46434(cx, by - 24, 120, 20).method_46431());
        // Must come after all three assignments above, because it reads prev, next and copy.
        updateButtons();
    }

    /** Distribuye los temas en páginas: si uno no entra completo sigue en la siguiente. */
    private void paginate() {
        // Fills pages greedily. A topic's steps are added until the next one would cross
        // areaBottom, and the page is then closed. The intro appears only on a topic's first page
        // and the tip only on its last.
        pages.clear();
        // 44 matches the y where both drawing passes start the content. areaBottom leaves 56
        // pixels for the copy button, whose top sits 50 above the bottom, and for the navigation
        // row.
        int areaTop = 44;
        int areaBottom = field_22790 - 56;
        for (int s = 0; s < SECTIONS.size(); s++) {
            Section sec = SECTIONS.get(s);
            // 10 pixels per wrapped line plus an 8-pixel gap, the same sum renderPanels uses to
            // place the first card.
            int introH = lines(sec.intro(), cw) * 10 + 8;
            // Reserves the drawn box height (lines * 10 + 8) plus 6 more for its 2-pixel offset
            // and spacing. Example: a two-line tip reserves 34.
            int tipH = sec.tip().isEmpty() ? 0 : lines(sec.tip(), cw - 12) * 10 + 14;
            List<Step> current = new ArrayList<>();
            int used = introH;
            boolean continued = false;
            for (Step st : sec.steps()) {
                int h = stepHeight(st);
                // The tip's height counts on every check, even for pages that end up without the
                // tip. The !current.isEmpty() test puts at least one step on each page, even a
                // step too tall to fit. Example: a height of 240 gives areaBottom 184. With a 28
                // intro, a 24 tip and 38-pixel steps, the first two steps fit (44 + 70 + 38 + 24 =
                // 176) and the third would reach 218, so it moves to a page of its own.
                if (!current.isEmpty() && areaTop + used + h + tipH > areaBottom) {
                    // A page closed here never carries the tip. It keeps the intro only if it is
                    // the topic's first page.
                    pages.add(new Page(s, continued ? "" : sec.intro(), current, "", continued));
                    current = new ArrayList<>();
                    // Starts at 0 because continuation pages have no intro.
                    used = 0;
                    continued = true;
                }
                current.add(st);
                // The 4 added here is the gap between cards, and both drawing passes add the same
                // gap.
                used += h + 4;
            }
            // Always runs, even for a topic with no steps. That is why every section owns at least
            // one page and why the last page gets the tip.
            pages.add(new Page(s, continued ? "" : sec.intro(), current, sec.tip(), continued));
        }
    }

    /**
     * Number of wrapped lines at the given width. Returns 0 for an empty string, so a missing
     * intro or tip takes no height.
     */
    private int lines(String text, int width) {
        return text.isEmpty() ? 0 : field_22793.method_1728(class_2561.method_43470(text), width).size();
    }

    /**
     * 8 pixels of padding plus 10 per wrapped line of title and description, both wrapped at cw -
     * 30 as drawn. Example: one title line and two description lines give 8 + 10 + 20 = 38.
     */
    private int stepHeight(Step st) {
        return 8 + lines(st.title(), cw - 30) * 10 + lines(st.description(), cw - 30) * 10;
    }

    /**
     * Jumps to the first page of the topic, since break stops at the first match. A match always
     * exists, because paginate gives every section a page.
     */
    private void goToSection(int section) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).section() == section) {
                page = i;
                break;
            }
        }
        updateButtons();
    }

    /**
     * Clamped to the valid range. Example: with 14 pages, turning +1 from index 13 stays at 13.
     */
    private void turn(int delta) {
        page = Math.max(0, Math.min(pages.size() - 1, page + delta));
        updateButtons();
    }

    /**
     * Switches prev on only when an earlier page exists and next only when a later one exists. The
     * copy button shows only while a page of the last topic is open.
     */
    private void updateButtons() {
        prev.field_22763 = page > 0;
        next.field_22763 = page < pages.size() - 1;
        copy.field_22764 = pages.get(page).section() == SECTIONS.size() - 1;
    }

    /**
     * First pass, drawn under the text: a translucent dark strip behind the index, a 1-pixel black
     * divider at indexW, and one card per step on the current page.
     */
    @Override
    protected void renderPanels(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Fondo del índice y una tarjeta detrás de cada paso.
        graphics.method_25294(0, 0, indexW, field_22790, 0xE016181C);
        graphics.method_25294(indexW, 0, indexW + 1, field_22790, 0xFF000000);
        Page p = pages.get(page);
        // The cards are painted before the text in method_25394 and must use the same start: 44
        // plus the intro height, with 8 after the wrapped intro on both paths.
        int y = 44 + (p.intro().isEmpty() ? 0 : lines(p.intro(), cw) * 10 + 8);
        // Same heights and 4-pixel gap as the loop in method_25394, so each card lines up with its
        // text.
        for (Step st : p.steps()) {
            int h = stepHeight(st);
            UiKit.card(graphics, cx, y, cw, h);
            y += h + 4;
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Runs the parent's drawing first, which the card comment above relies on to put cards
        // under the text.
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_51433(field_22793, "Guía", 8, 12, UiKit.GOLD, true);

        Page p = pages.get(page);
        Section sec = SECTIONS.get(p.section());
        // Continuation pages add " (cont.)" after the topic title.
        graphics.method_51433(field_22793, sec.title() + (p.continued() ? " (cont.)" : ""), cx, 12, UiKit.WHITE, true);
        // Right-aligned page counter: its measured width is subtracted from the content's right
        // edge.
        graphics.method_51433(field_22793, (page + 1) + " / " + pages.size(),
            cx + cw - field_22793.method_1727((page + 1) + " / " + pages.size()), 12, UiKit.DIM, false);

        int y = 44;
        if (!p.intro().isEmpty()) {
            // The returned y lies below the wrapped intro, and the 8 added here matches the intro
            // height reserved in paginate and renderPanels.
            y = UiKit.wrapped(graphics, field_22793, class_2561.method_43470(p.intro()), cx, y, cw, UiKit.MUTED) + 8;
        }
        for (Step st : p.steps()) {
            int h = stepHeight(st);
            // Recuadro con el número o símbolo del paso.
            graphics.method_25294(cx + 6, y + 5, cx + 20, y + 19, UiKit.GOLD);
            // x = cx + 13 is the middle of the 14-pixel gold square from cx + 6 to cx + 20.
            graphics.method_25300(field_22793, st.number(), cx + 13, y + 8, 0xFF2A2000);
            // ty is where the title ends, so the description follows directly below it.
            int ty = UiKit.wrapped(graphics, field_22793, class_2561.method_43470(st.title()), cx + 26, y + 4, cw - 30, UiKit.WHITE);
            UiKit.wrapped(graphics, field_22793, class_2561.method_43470(st.description()), cx + 26, ty, cw - 30, UiKit.DIM);
            // Same advance as in renderPanels and paginate: the card height plus a 4-pixel gap.
            y += h + 4;
        }
        if (!p.tip().isEmpty()) {
            // Border fill, then a fill inset by 1 pixel, giving an outline. The text sits 6 pixels
            // in and wraps at cw - 12, the width paginate measured. Example: two lines give th =
            // 28, a box from y + 2 to y + 30.
            int th = lines(p.tip(), cw - 12) * 10 + 8;
            graphics.method_25294(cx, y + 2, cx + cw, y + 2 + th, 0xFF2D5A7A);
            graphics.method_25294(cx + 1, y + 3, cx + cw - 1, y + 1 + th, 0xFF16212B);
            UiKit.wrapped(graphics, field_22793, class_2561.method_43470(p.tip()), cx + 6, y + 6, cw - 12, 0xFF9FD3FF);
        }
    }

    @Override
    public void method_25419() {
        // Hands the stored parent back as the current screen instead of closing to nothing.
        class_310.method_1551().method_1507(parent);
    }

    // Texto que se copia para pedir ayuda a otra IA: primero le pide conocer el equipo
    // del usuario y después recomendar una opción, con los datos del mod.
    private static final String AI_PROMPT = """
            Quiero instalar el mod de Minecraft "Traductor ES" y necesito que me guíes paso a paso, en español y sin tecnicismos. Antes de empezar, preguntame: mi sistema operativo, mi placa de video y cuánta VRAM tiene, cuánta RAM tengo y qué loader y versión usa mi modpack (Forge, NeoForge o Fabric; 1.20.1 o 1.21.1). Con eso, recomendame IA en mi PC o en la nube. Dame un paso por vez y esperá a que te confirme antes de seguir.

            Datos del mod (no inventes opciones que no estén acá):
            - Traduce los textos de los mods al español que el jugador tenga elegido en el juego (España, México, Argentina, Chile, Uruguay, Venezuela o Ecuador) usando una IA. Respeta las traducciones oficiales. Es un mod solo de cliente.
            - Hay un archivo por loader y versión: traductor_es-forge-1.20.1, traductor_es-neoforge-1.21.1, traductor_es-fabric-1.20.1 y traductor_es-fabric-1.21.1 (….jar). Va en la carpeta "mods" del modpack. En Fabric también hace falta Fabric API; Mod Menu es opcional y agrega el botón para abrir el panel.
            - El juego tiene que estar en algún español: Opciones → Idioma.

            Dos formas de usarlo:
            - IA en la PC (gratis, sin internet): Ollama instalado y abierto (ollama.com/download; en Linux desde el gestor de paquetes) y un modelo bajado con "ollama pull translategemma:12b" (un Gemma 3 entrenado para traducir) (unos 8 GB, ideal con 12 GB de VRAM o más) o "ollama pull translategemma:4b" con menos VRAM. "ollama list" muestra los modelos instalados.
            - IA en la nube (sin placa de video potente): Gemini, Groq u OpenRouter, con una clave (API key) gratis. Se crean en aistudio.google.com/apikey (Gemini), console.groq.com/keys (Groq) y openrouter.ai/settings/keys (OpenRouter). La clave se muestra una sola vez. Los textos de los mods se envían a ese servicio.

            - Tiempos aproximados para 1.000 textos (un modpack grande tiene unos 10.000): OpenRouter de pago ~5 min (cobra por uso, hay que cargar saldo), Groq ~10 min (gratis), Gemini ~17 min (gratis, irregular), OpenRouter con modelos ":free" ~20 min pero como máximo unos 1.000 textos por día (gratis), en la PC ~17 min (gratis, depende de la placa de video). El botón «¿Cuál conviene?» (en el asistente y en el panel) calcula el tiempo para su modpack y elige el servicio con un clic.

            Primer uso:
            - Al abrir el juego aparece un asistente de 3 pasos: elegir "En mi PC" o "En la nube", una comprobación automática (que la IA responda, el modelo, el idioma y cuántos textos faltan, con botones para arreglar lo que falte: Descargar, Conseguir, Copiar comando, Cambiar idioma) y "Empezar a traducir". También se abre desde el panel (Herramientas → Asistente) y vuelve a aparecer si una traducción falla por la configuración.

            Panel (Mods → Traductor ES → Configurar; en Fabric hace falta Mod Menu para ese botón; en cualquier versión también con /traductor panel en el chat), con un botón Guía arriba a la derecha y tres pestañas:
            - Conexión: Servicio (flechas para elegir Ollama, LM Studio, Gemini, Groq u OpenRouter), URL (se completa sola), Clave (se ve oculta; cada servicio guarda la suya; no hace falta con Ollama), botón "Conseguir"/"Descargar", Modelo (vacío = el mod elige el recomendado del servicio; botón "Elegir…" con la lista agrupada por tipo —rápidos, equilibrados, mejor calidad, de prueba— y marcados los agotados, retirados o que no sirven para español) y "Probar conexión" (también mide la velocidad y muestra cuánto cupo le queda a la clave en Groq y OpenRouter). Si se elige otro servicio mientras traduce, el botón "Usar este servicio" sigue con ese sin perder lo hecho.
            - Traducción: español de destino (Automático = el idioma del juego), "Al abrir el juego", "Mientras juego" (Auto: sigue si la IA está en la nube y se pausa si está en la PC para no bajar los FPS; Sí; No), libros y misiones (manuales y guías: Patchouli, Tinkers' Construct, GuideME —AE2 y sus agregados, Powah—, el manual de Immersive Engineering y el diccionario de Alex's Mobs; y misiones de FTB Quests; las misiones se ven al volver a entrar al mundo y solo en mundos de un jugador), otras variantes del español, "Claves compartidas" (las claves y lo aprendido de cada modelo valen para todos los modpacks; se guardan en la carpeta .traductor_es del usuario), "Cambio automático" (si se acaba el cupo o va muy lenta, pasa sola a otro modelo gratis o a otro servicio gratis con clave; nunca a uno de pago ni de la PC a la nube), textos por lote (20) y peticiones a la vez (1 en la PC, 2 a 4 en la nube).
            - Herramientas: editor de correcciones, "Rehacer…" (vuelve a traducir todo lo que hizo un modelo que tradujo mal; lo anterior queda en respaldos/), exportar el pack (un .zip para amigos con el mismo modpack, que lo usan sin IA), ver el informe, abrir la carpeta y el asistente.
            - Mientras traduce aparece un aviso arriba a la derecha del menú principal con el progreso y el tiempo restante. El color de la barra indica la velocidad: celeste muy rápida, verde rápida, amarillo normal, naranja lenta, rojo muy lenta. La primera vez puede tardar horas; después solo traduce lo nuevo. F3 + T recarga los textos.
            - Original con Alt: dejando apretada la tecla Alt sobre un objeto traducido por el mod, su nombre y descripción se ven en inglés (se desactiva en Traducción → Original con Alt).
            - Corregir una traducción: Herramientas → Abrir editor (o /traductor corregir en el chat): buscar el texto en inglés o español, corregirlo y Guardar. Se aplica enseguida (las misiones, al volver a entrar al mundo).
            - Comandos en el chat: /traductor estado, panel, corregir, iniciar, pausar, reanudar, cancelar.
            - Archivos en config/traductor_es/: correcciones.json ("mod:clave": "texto"), glosario.json ("Original": "Traducción") e informe.txt (resumen y textos que fallaron).

            Problemas conocidos:
            - "No hay ninguna IA respondiendo en esa dirección": Ollama no está abierto (o LM Studio, si se eligió ese).
            - "La clave falta o no es válida": crear una clave nueva con "Conseguir" y pegarla en Clave.
            - "No tiene saldo" (OpenRouter): elegir "OpenRouter (gratis)" en «¿Cuál conviene?», un modelo terminado en ":free" con "Elegir…", o cambiar de servicio.
            - "No existe ese modelo": dejar Modelo vacío o usar "Elegir…"; el mod también cambia solo si el servicio retiró el modelo.
            - "El servicio está saturado" o pide bajar el ritmo: el mod espera y reintenta solo.
            - "Respuesta cortada": bajar Textos por lote a 10, o subir el contexto de Ollama con la variable de entorno OLLAMA_CONTEXT_LENGTH=8192.
            - Va muy lento: en la nube el mod cambia solo de modelo o servicio (Cambio automático); en la PC, usar translategemma:4b y cerrar videos del navegador.
            - "Se acabó el cupo" o un modelo marcado AGOTADO: es el límite gratis del servicio; el mod sigue con otro modelo o servicio, o se puede esperar a que se renueve.
            - El juego se cierra por falta de memoria mientras traduce: Ollama puede usar varios GB de RAM. Se soluciona con las variables de entorno LLAMA_ARG_CACHE_RAM=0 y LLAMA_ARG_CTX_CHECKPOINTS=2 en el servicio de Ollama (después hay que reiniciarlo), cerrando otros programas o usando translategemma:4b.
            """;
}
