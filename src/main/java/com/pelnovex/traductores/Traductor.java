package com.pelnovex.traductores;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5250;

/**
 * Punto único de control del traductor: dueño del {@link TranslationJob} en curso,
 * arma los comandos, recarga el paquete y dibuja el aviso de progreso en el menú principal.
 */
public final class Traductor
{
    private static final long SHOW_RESULT_MS = 30 * 1000L;

    /** Estado de la conexión. */
    public enum Connection { UNKNOWN, OK, FAIL }
    /** Último estado de la conexión y su detalle. */
    public static volatile Connection connection = Connection.UNKNOWN;
    public static volatile String connectionDetail = "";

    public static void setConnection(final Connection state, final String detail)
    {
        connection = state;
        connectionDetail = detail == null ? "" : detail;
    }

    private static volatile TranslationJob job;

    /** Idioma ya revisado para el auto-arranque (para no relanzar cada vez que se vuelve al menú). */
    private static String autoStartCheckedLang;
    /** Hay que recargar el paquete apenas se abra el menú principal siguiente. */
    private static boolean reloadOnMenu;
    /** Cuándo terminó la última traducción, para seguir mostrando el aviso un rato. */
    private static long finishedAtMs;
    /** El usuario cerró el asistente en esta sesión: no reabrirlo solo. */
    public static boolean wizardDismissed;
    /** La traducción se pausó sola al entrar al mundo. */
    private static boolean autoPaused;
    /** Se guardaron correcciones durante una traducción: se aplican cuando termine. */
    private static boolean applyPending;

    private Traductor()
    {
    }

    public static TranslationJob job()
    {
        return job;
    }

    public static boolean isRunning()
    {
        final TranslationJob j = job;
        return j != null && j.isRunning();
    }

    /** Arranca una traducción. Devuelve false si ya hay una en curso o no hay idioma destino. */
    public static synchronized boolean start()
    {
        if (isRunning())
        {
            return false;
        }
        final class_310 mc = class_310.method_1551();
        final String target = SpanishTarget.resolve(Config.get().targetLanguage, mc.field_1690.field_1883);
        if (target == null)
        {
            toast("Traductor ES", "Elegí un idioma español en Opciones → Idioma (o un destino en config.json)");
            return false;
        }
        final TranslationJob j = new TranslationJob(Config.get().snapshot(), target, Traductor::onFinish);
        launch(j);
        // Started from inside a world (for example through the command), the "while playing" rule
        // is applied at once with no announce toast, since the join event has already passed.
        if (mc.field_1687 != null)
        {
            applyWhilePlaying(j, false);
        }
        return true;
    }

    /**
     * Aplica las correcciones guardadas sin una traducción completa.
     * Devuelve false si ya hay una traducción en curso o no hay idioma destino.
     */
    public static synchronized boolean applyCorrections()
    {
        if (isRunning())
        {
            applyPending = true;
            return false;
        }
        final class_310 mc = class_310.method_1551();
        final String target = SpanishTarget.resolve(Config.get().targetLanguage, mc.field_1690.field_1883);
        if (target == null)
        {
            return false;
        }
        launch(new TranslationJob(Config.get().snapshot(), target, Traductor::onFinish, true));
        return true;
    }

    /**
     * Corta la traducción en curso y vuelve a traducir con la configuración actual.
     */
    public static synchronized void restartWithCurrentConfig()
    {
        final TranslationJob old = job;
        if (old != null && old.isRunning())
        {
            // Marked before cancel() so onFinish skips the "cancelled" toast for a job that is
            // only being replaced.
            old.restarting = true;
            old.cancel();
            // Waiting happens on a separate daemon thread so the game thread never blocks; start()
            // then runs back on the game thread, and its own isRunning() check stops a double
            // launch if another start slipped in meanwhile.
            final Thread t = new Thread(() ->
            {
                // Esperamos a que el viejo termine de cortarse antes de arrancar el nuevo.
                while (old.isRunning())
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException e)
                    {
                        // An interrupt abandons the restart: the old job stays cancelled and no
                        // new one is started.
                        return;
                    }
                }
                // El arranque va por el hilo del juego.
                class_310.method_1551().execute(Traductor::start);
            }, "Traductor ES - cambio de servicio");
            t.setDaemon(true);
            t.start();
            TraductorES.LOG.info("[Traductor ES] Se sigue la traducción con otro servicio");
            return;
        }
        start();
    }

    private static void launch(final TranslationJob j)
    {
        // The job is published before its thread starts, so a menu reopen or second command racing
        // the start already sees isRunning() and does not launch a duplicate.
        job = j;  // antes del hilo: así el auto-arranque no relanza otra
        final Thread t = new Thread(j, "Traductor ES");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // ---------- término: avisos y recarga ----------

    private static void onFinish(final TranslationJob j)
    {
        final class_310 mc = class_310.method_1551();
        // The finish callback arrives on the job's thread; everything that touches the client, the
        // screen or the static flags is moved onto the game thread.
        mc.execute(() ->
        {
            finishedAtMs = System.currentTimeMillis();
            final boolean inMenu = mc.field_1687 == null;
            // A replaced job leaves the start to the restart; the new run reads the corrections.
            if (applyPending && !j.restarting)
            {
                applyPending = false;
                applyCorrections();
            }

            // Correction-only runs reload right away even mid-game, never defer to the menu and
            // never open the wizard.
            if (j.applyOnly)
            {
                if (j.packChanged)
                {
                    mc.method_1521();
                }
                if (j.questsChanged && !inMenu)
                {
                    toast("Traductor ES", "Corrección guardada. Las misiones se ven al volver a entrar al mundo.");
                }
                return;
            }

            // The reload happens immediately only from the menu; inside a world it is deferred to
            // the next main menu, and only when autoReload is on.
            if (j.packChanged && inMenu && Config.get().autoReload)
            {
                mc.method_1521();
            }
            else if (j.packChanged)
            {
                reloadOnMenu = Config.get().autoReload;
                toast("Traductor ES", shortResult(j) + " Lo traducido se aplica al volver al menú (o con F3+T).");
            }
            else if (j.state != TranslationJob.State.DONE && !j.restarting)
            {
                // Si terminó bien, el aviso del menú ya lo muestra; el reinicio por cambio de servicio sigue solo.
                toast("Traductor ES", shortResult(j));
            }
            if (j.questsChanged && !inMenu)
            {
                toast("Traductor ES", "Misiones traducidas: se ven al volver a entrar al mundo.");
            }

            // Si el problema es de configuración, se abre el asistente desde el menú principal.
            final Config cfg = Config.get();
            if (j.setupProblem && cfg.showWizard && !wizardDismissed
                && mc.field_1755 instanceof class_442)
            {
                mc.method_1507(new WizardScreen(mc.field_1755));
            }
        });
    }

    private static String shortResult(final TranslationJob j)
    {
        return switch (j.state)
        {
            case ERROR ->
            {
                yield j.setupProblem
                    ? "Se detuvo: hay que revisar la configuración. Abrí el panel para ver el motivo."
                    : "Se detuvo por un error. Abrí el panel para ver el motivo.";
            }
            case CANCELLED -> "Traducción cancelada.";
            default -> "¡Traducción terminada!";
        };
    }

    /** Muestra un aviso emergente. */
    private static void toast(final String title, final String msg)
    {
        Platform.toast(class_2561.method_43470(title), class_2561.method_43470(msg));
    }

    // ---------- auto-arranque y recarga de paquetes al volver al menú ----------

    public static void onScreenInit(final class_437 screen)
    {
        if (!(screen instanceof class_442))
        {
            return;
        }
        final class_310 mc = class_310.method_1551();

        // A pending reload takes this whole menu visit: the wizard and the auto-start check wait
        // for the next time the menu opens.
        if (reloadOnMenu)
        {
            reloadOnMenu = false;
            mc.execute(mc::method_1521);
            return;
        }

        // Primera vez: se abre el asistente.
        final Config setup = Config.get();
        if (!setup.setupDone && setup.showWizard && !wizardDismissed && !isRunning())
        {
            mc.execute(() -> mc.method_1507(new WizardScreen(screen)));
            return;
        }

        final String lang = mc.field_1690.field_1883;
        // Auto-start runs at most once per game language per session, so returning to the menu
        // does not relaunch; changing the language allows a new check.
        if (lang.equals(autoStartCheckedLang))
        {
            return;
        }
        autoStartCheckedLang = lang;

        final Config cfg = Config.get();
        if (cfg.autoStart && !isRunning())
        {
            // With setup not finished, auto-start stays off; the language is already marked as
            // checked, so it will not retry until the language changes.
            if (!cfg.setupDone && cfg.showWizard)
            {
                return;   // esperar a que el usuario resuelva el asistente
            }
            // Solo arranca solo si el idioma del juego es una variante del español.
            if (SpanishTarget.resolve(cfg.targetLanguage, lang) == null)
            {
                TraductorES.LOG.info(
                    "[Traductor ES] El idioma del juego es {}, no es una variante del español: no se traduce automáticamente", lang);
                return;
            }
            start();
        }
    }

    // ---------- entrar/salir al mundo (traducción "mientras jugás") ----------

    public static void onWorldJoin()
    {
        applyWhilePlaying(job, true);
    }

    /**
     * Aplica la opción "mientras jugás" a una traducción en curso: con "si" sigue,
     * con "no" se pausa, y en automático se pausa solo si usa la IA de la PC.
     * La pausa automática se deshace al salir del mundo.
     */
    private static void applyWhilePlaying(final TranslationJob j, final boolean announce)
    {
        // Paused jobs are left alone, so a manual pause is never turned into an automatic one and
        // resumed on leaving.
        if (j == null || !j.isRunning() || j.isPauseRequested() || j.applyOnly)
        {
            return;
        }
        final Config cfg = Config.get();
        final boolean allowed = switch (cfg.whilePlaying)
        {
            case "si" -> true;
            case "no" -> false;
            // Any value other than "si" or "no" counts as automatic: keep going only when the job
            // does not use the local AI.
            default -> !j.usesLocalAi();
        };
        if (allowed)
        {
            if (announce)
            {
                toast("Traductor ES", j.usesLocalAi()
                    ? "La traducción sigue mientras jugás (la IA de tu PC comparte la placa de video: puede bajar los FPS)"
                    : "La traducción sigue mientras jugás");
            }
        }
        else
        {
            j.pause();
            autoPaused = true;
            toast("Traductor ES", "En pausa mientras jugás. Sigue al volver al menú");
        }
    }

    public static void onWorldLeave()
    {
        final TranslationJob j = job;
        // Only an automatic pause is undone here; a pause from the command clears autoPaused so it
        // survives leaving the world.
        if (!autoPaused)
        {
            return; // no se pausó sola: no la revivimos
        }
        autoPaused = false;
        if (j != null && j.isRunning())
        {
            j.resume();
        }
    }

    /** Al cerrar el juego, guarda el cache de la traducción en curso. */
    public static void onShutdown()
    {
        final TranslationJob j = job;
        if (j != null && j.isRunning())
        {
            j.flushCache();
        }
    }

    // ---------- aviso de progreso en el menú principal ----------

    public static void onScreenRender(final class_437 screen, final class_332 g)
    {
        if (!(screen instanceof class_442))
        {
            return;
        }
        final TranslationJob j = job;
        if (j == null || j.applyOnly)
        {
            return;   // las correcciones no muestran aviso
        }
        // Finished jobs keep their notice for SHOW_RESULT_MS (30 s) after finishedAtMs; a job that
        // never finished in this session has finishedAtMs 0 and is hidden.
        if (!j.isRunning() && System.currentTimeMillis() - finishedAtMs > SHOW_RESULT_MS)
        {
            return;
        }

        final class_327 font = class_310.method_1551().field_1772;
        final int pad = 6;
        final int w = 176;
        final int h = 38;
        final int x = screen.field_22789 - w - 4;
        final int y = 4;

        UiKit.overlay(g, x, y, w, h);
        final int tx = x + 26;
        final int tw = w - 32;
        final int accent = UiKit.YELLOW;

        switch (j.state)
        {
            case TRANSLATING, PAUSED ->
            {
                UiKit.icon(g, x + 6, y + 11, 1);
                final boolean paused = j.isPaused();
                // Zero total shows 0 % instead of dividing by zero; integer math rounds down, e.g.
                // 37 of 120 gives 30 %.
                final int pct = j.total == 0 ? 0 : j.done * 100 / j.total;
                g.method_51433(font, paused ? "En pausa" : "Traduciendo mods…", tx, y + 6, accent, false);
                final String p = pct + " %";
                g.method_51433(font, p, x + w - pad - font.method_1727(p), y + 6, UiKit.WHITE, false);

                final String waiting = j.waitingMessage();
                final SpeedLevel lvl = speedLevel(j);
                // The bar is animated only while neither paused nor waiting, and uses the green
                // defaults until the speed level is settled.
                UiKit.progressBar(g, tx, y + 17, tw, 5, j.total == 0 ? 0 : (double) j.done / j.total,
                    !paused && waiting == null,
                    lvl == null ? 0xFF7FF23A : lvl.color,
                    lvl == null ? 0xFF4CAF1A : lvl.shade());
                int color = UiKit.MUTED;
                final String sub;
                if (paused)
                {
                    sub = "Reanudá desde el panel";
                }
                else if (waiting != null)
                {
                    sub = waiting;
                    color = UiKit.YELLOW;
                }
                else
                {
                    final String left = remaining(j);
                    sub = j.currentNamespace + (left != null ? " · quedan " + left : "");
                }
                g.method_51433(font, font.method_27523(sub, tw), tx, y + 26, color, false);
            }
            case DONE ->
            {
                UiKit.check(g, x + 6, y + 11, 1);
                g.method_51433(font, "¡Traducción terminada!", tx, y + 8, UiKit.GREEN, false);
                final String sub = j.done > 0
                    ? fmt(j.done - j.failed) + " textos nuevos en español" : "No había textos nuevos";
                g.method_51433(font, font.method_27523(sub, tw), tx, y + 21, UiKit.MUTED, false);
            }
            case ERROR ->
            {
                UiKit.icon(g, x + 6, y + 11, 1);
                g.method_51433(font, "Traductor ES: hay un problema", tx, y + 8, UiKit.RED, false);
                g.method_51433(font, font.method_27523(j.message, tw), tx, y + 21, UiKit.MUTED, false);
            }
            case CANCELLED ->
            {
                UiKit.icon(g, x + 6, y + 11, 1);
                g.method_51433(font, "Traducción cancelada", tx, y + 8, UiKit.YELLOW, false);
                g.method_51433(font, "Lo hecho quedó guardado", tx, y + 21, UiKit.MUTED, false);
            }
            case SCANNING ->
            {
                UiKit.icon(g, x + 6, y + 11, 1);
                g.method_51433(font, "Traductor ES", tx, y + 8, UiKit.YELLOW, false);
                g.method_51433(font, font.method_27523(j.message, tw), tx, y + 21, UiKit.MUTED, false);
            }
        }
    }

    // ---------- comandos del chat ----------

    public static <S> LiteralArgumentBuilder<S> command()
    {
        return LiteralArgumentBuilder.<S>literal("traductor")
            .executes(Traductor::cmdStatus)
            .then(LiteralArgumentBuilder.<S>literal("estado").executes(Traductor::cmdStatus))
            .then(LiteralArgumentBuilder.<S>literal("corregir")
                .executes(ctx -> openCorrections(""))
                .then(RequiredArgumentBuilder.<S, String>argument("texto", StringArgumentType.greedyString())
                    .executes(ctx -> openCorrections(StringArgumentType.getString(ctx, "texto")))))
            .then(LiteralArgumentBuilder.<S>literal("panel").executes(ctx ->
            {
                final class_310 mc = class_310.method_1551();
                // The screen is opened on the next client tick, not inside the command, since chat
                // closes its own screen after running the command.
                mc.method_18858(() -> mc.method_1507(new ConfigScreen(mc.field_1755)));
                return 1;
            }))
            .then(LiteralArgumentBuilder.<S>literal("iniciar")
                .executes(ctx -> reply(ctx, start() ? "Traducción iniciada" : isRunning()
                    ? "Ya hay una traducción en curso" : "Elegí un idioma español en Opciones → Idioma.")))
            .then(LiteralArgumentBuilder.<S>literal("pausar")
                .executes(ctx ->
                {
                    final TranslationJob j = job;
                    if (j != null && j.isRunning())
                    {
                        j.pause();
                        // A manual pause clears the automatic flag so leaving the world does not
                        // resume it.
                        autoPaused = false;
                        return reply(ctx, "Traducción en pausa");
                    }
                    return reply(ctx, "No hay ninguna traducción en curso");
                }))
            .then(LiteralArgumentBuilder.<S>literal("reanudar")
                .executes(ctx ->
                {
                    final TranslationJob j = job;
                    if (j != null && j.isRunning())
                    {
                        j.resume();
                        return reply(ctx, "Traducción reanudada");
                    }
                    return reply(ctx, "No hay ninguna traducción en curso");
                }))
            .then(LiteralArgumentBuilder.<S>literal("cancelar")
                .executes(ctx ->
                {
                    final TranslationJob j = job;
                    if (j != null && j.isRunning())
                    {
                        j.cancel();
                        return reply(ctx, "Cancelando… lo ya traducido se guarda");
                    }
                    return reply(ctx, "No hay ninguna traducción en curso");
                }));
    }

    /** "Corregir": abre el buscador con la frase dada, o vacío sin parámetros. */
    private static int openCorrections(final String query)
    {
        final class_310 mc = class_310.method_1551();
        mc.method_18858(() -> mc.method_1507(new CorrectionScreen(mc.field_1755, query)));
        return 1;
    }

    private static <S> int cmdStatus(final CommandContext<S> ctx)
    {
        final TranslationJob j = job;
        if (j == null)
        {
            return reply(ctx, "Traductor ES: todavía no se ejecutó en esta sesión. Usá /traductor iniciar o abrí el panel con /traductor panel");
        }
        for (final class_2561 line : statusLines(j))
        {
            chat(line);
        }
        return 1;
    }

    private static <S> int reply(final CommandContext<S> ctx, final String msg)
    {
        chat(class_2561.method_43470("[Traductor ES] ").method_27692(class_124.field_1065)
            .method_10852(class_2561.method_43470(msg).method_27692(class_124.field_1068)));
        return 1;
    }

    private static void chat(final class_2561 line)
    {
        class_310.method_1551().field_1705.method_1743().method_1812(line);
    }

    /** Nivel de velocidad a mostrar, o {@code null} mientras la medición todavía no es confiable. */
    static SpeedLevel speedLevel(final TranslationJob j)
    {
        // Paused time is taken off so a long pause does not make the measurement look settled.
        final long elapsed = System.currentTimeMillis() - j.translateStartMs - j.totalPausedMs(); // los pausados no corren el reloj
        // Speed counts as settled once a recent rate exists, or after 40 texts, or after 60 s of
        // unpaused time; before that no speed level is shown.
        final boolean speedSettled = j.translateStartMs != 0 && (!(j.recentRate() < 0) || j.done >= 40 || elapsed >= 60_000);
        return speedSettled ? SpeedLevel.of(j.displayRate()) : null;
    }

    /**
     * Resumen del estado, en varias líneas: porcentaje, con qué se traduce, la
     * velocidad coloreada y el tiempo que falta.
     */
    public static List<class_2561> statusLines(final TranslationJob j)
    {
        final List<class_2561> out = new ArrayList<>();
        final class_2561 title = class_2561.method_43470("Traductor ES: ").method_27692(class_124.field_1065);
        switch (j.state)
        {
            case ERROR ->
            {
                out.add(title.method_27661().method_10852(class_2561.method_43470(j.message).method_27692(class_124.field_1061)));
            }
            case CANCELLED ->
            {
                out.add(title.method_27661().method_10852(class_2561.method_43470(j.message).method_27692(class_124.field_1054)));
            }
            case SCANNING ->
            {
                out.add(title.method_27661().method_10852(class_2561.method_43470(j.message).method_27692(class_124.field_1068)));
            }
            case TRANSLATING, PAUSED ->
            {
                final int pct = j.total == 0 ? 0 : j.done * 100 / j.total;
                final String head = (j.isPaused() ? "en pausa " : "traduciendo ") + fmt(j.done) + " / " + fmt(j.total)
                    + " (" + pct + " %)";
                out.add(title.method_27661().method_10852(class_2561.method_43470(head)
                    .method_27692(j.isPaused() ? class_124.field_1054 : class_124.field_1068)));
                out.add(class_2561.method_43470("con " + j.aiLabel()).method_27692(class_124.field_1080));

                final SpeedLevel lvl = speedLevel(j);
                final String left = remaining(j);
                final class_5250 detail = class_2561.method_43470(j.currentNamespace + " · ")
                    .method_27692(class_124.field_1080);
                detail.method_10852(lvl == null
                    ? class_2561.method_43470("midiendo velocidad…").method_27692(class_124.field_1080)
                    : class_2561.method_43470(SpeedLevel.describe(j.displayRate()))
                        .method_27694(st -> st.method_36139(lvl.color & 0xFFFFFF)));
                if (left != null)
                {
                    detail.method_10852(class_2561.method_43470(" · quedan " + left).method_27692(class_124.field_1080));
                }
                out.add(detail);

                final String waiting = j.waitingMessage();
                if (waiting != null && !j.isPaused())
                {
                    out.add(class_2561.method_43470(waiting).method_27692(class_124.field_1054));
                }
                if (j.failed > 0)
                {
                    out.add(class_2561.method_43470(j.failed + " fallidos (quedan en el idioma original)")
                        .method_27692(class_124.field_1061));
                }
                final String quota = j.quota();
                if (quota != null)
                {
                    out.add(class_2561.method_43470(quota).method_27692(class_124.field_1062));
                }
                if (j.isSlow())
                {
                    out.add(class_2561.method_43470(j.willAutoSwitch()
                            ? "Va lento: si sigue así, cambia solo de modelo o servicio"
                            : (j.usesLocalAi()
                                ? "Va lento: probá un modelo más chico o la nube (pestaña Conexión)"
                                : "Va lento: probá otro modelo o servicio (pestaña Conexión)"))
                        .method_27692(class_124.field_1065));
                }
            }
            case DONE ->
            {
                out.add(title.method_27661().method_10852(class_2561.method_43470(j.message).method_27692(class_124.field_1060)));
            }
        }
        return out;
    }

    /** Separador de miles con puntos, al estilo de acá. */
    static String fmt(final int n)
    {
        // Grouping uses the root locale and then swaps commas for dots: 1234567 becomes
        // "1.234.567".
        return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
    }

    /** Tiempo que falta, o {@code null} si no queda nada por traducir. */
    static String remaining(final TranslationJob j)
    {
        final int left = j.total - j.done;
        if (left <= 0)
        {
            return null;
        }
        final double rate = j.displayRate();
        final long elapsed = System.currentTimeMillis() - j.translateStartMs - j.totalPausedMs();
        // El "quedan" es una extrapolación: solo con una medición confiable.
        if (rate > 0 && (j.done >= 40 || elapsed > 60_000))
        {
            return duration((long) (left / rate * 60_000));
        }
        // Antes de medir, una estimación de partida.
        return j.guessDuration(left);
    }

    static String duration(final long ms)
    {
        // Rounded down to whole minutes with a floor of 1, so short estimates read "~1 min"; 125
        // minutes prints "~2 h 5 min".
        final long min = Math.max(1, ms / 60_000);
        return min < 60 ? "~" + min + " min" : "~" + (min / 60) + " h " + (min % 60) + " min";
    }
}
