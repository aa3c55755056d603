// Stand-in for Minecraft's MinecraftClient (class_310), made by the host: options, run folder,
// screen, world, font, chat, toasts, clipboard, packs and language. Tasks sent from other threads
// run on the game thread when the host runs the loop.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.LoggerFactory;

import standin.Out;

public class class_310 implements Executor {
    /** The scaled size of the game window (854x480 at GUI scale 2). */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private static volatile class_310 instance;

    /** options */
    public final class_315 field_1690;
    /** world: null unless the player is in one */
    public volatile class_638 field_1687;
    /** currentScreen */
    public volatile class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** inGameHud */
    public final class_329 field_1705 = new class_329();
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    /** runDirectory */
    public final File field_1697;

    private final class_374 toastManager = new class_374();
    private final class_1076 languageManager;
    private final class_3283 resourcePackManager;
    private volatile class_3300 resourceManager = new class_3300(class_3264.field_14188, List.of());
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int runningTasks;
    private volatile boolean stopping;

    /** The thread that makes the client is its game thread. */
    public class_310(File runDirectory, String language) {
        this.field_1697 = runDirectory;
        this.field_1690 = new class_315(language);
        this.languageManager = new class_1076(language);
        this.resourcePackManager = new class_3283(new class_1065(runDirectory.toPath()));
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    public boolean isOnThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now when on the game thread and not inside another task, else queues it. */
    @Override
    public void execute(Runnable task) {
        if (isOnThread() && runningTasks == 0) task.run();
        else method_18858(task);
    }

    /** send: always queued for the game thread. */
    public void method_18858(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the game does at the start of each frame. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runningTasks++;
            try {
                task.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(class_310.class).error("Error executing task", e);
                Out.print("[error] " + e);
            } finally {
                runningTasks--;
            }
        }
    }

    /** One game tick: the queued tasks, then the open screen's tick. */
    public void tick() {
        runTasks();
        class_437 screen = field_1755;
        if (screen != null) screen.method_25393();
    }

    /** setScreen: the new screen is initialised at the window size; null leaves no screen. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, WIDTH, HEIGHT);
    }

    /** reloadResources: packs scanned again, resource manager and language rebuilt. */
    public CompletableFuture<Void> method_1521() {
        if (!isOnThread()) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            method_18858(() -> method_1521().thenRun(() -> done.complete(null)));
            return done;
        }
        reloadNow();
        // As the loading overlay does when the reload ends, the open screen is laid out again.
        method_18858(() -> {
            class_437 screen = field_1755;
            if (screen != null) screen.method_25423(this, WIDTH, HEIGHT);
        });
        return CompletableFuture.completedFuture(null);
    }

    /** The reload itself (the host also calls it at start-up). */
    public void reloadNow() {
        resourcePackManager.scanPacks();
        List<class_3262> packs = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (class_3288 profile : resourcePackManager.profiles()) {
            packs.add(profile.open());
            ids.add(profile.id());
        }
        resourceManager = new class_3300(class_3264.field_14188, packs);
        languageManager.setLanguage(field_1690.field_1883);
        class_2477.load(resourceManager, field_1690.field_1883);
        Out.print("[recarga] idioma " + field_1690.field_1883 + ", paquetes: " + String.join(", ", ids));
    }

    /** getOverlay: no loading overlay is ever shown here. */
    public class_4071 method_18506() {
        return null;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_3283 resourcePackManager() {
        return resourcePackManager;
    }

    /** getToastManager */
    public class_374 method_1566() {
        return toastManager;
    }

    /** getLanguageManager */
    public class_1076 method_1526() {
        return languageManager;
    }

    /** scheduleStop: the host ends the game at the next step. */
    public void scheduleStop() {
        stopping = true;
    }

    public boolean isStopping() {
        return stopping;
    }
}
