/*
 * Client entry point: it loads the config, makes sure the pack exists, then connects Fabric client
 * events to Traductor's static hooks. Screen init and render drive auto-start and the menu
 * progress notice, world join and leave pause or resume the job, shutdown flushes its cache, and
 * tooltips go to OriginalText.
 */
package com.pelnovex.traductores;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

import org.slf4j.Logger;

public class TraductorES implements ClientModInitializer
{
    public static final String MODID = "traductor_es";
    public static final Logger LOG = LogUtils.getLogger();

    @Override
    public void onInitializeClient()
    {
        // The config loads first because the screen and command hooks read Config.get().
        Config.load();
        PackWriter.ensureExists();

        // Al abrir cada pantalla: auto-arranque y aviso de progreso.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
        {
            Traductor.onScreenInit(screen);
            // The render listener is added to each screen after it initializes, and onScreenRender
            // ignores every screen except the main menu.
            ScreenEvents.afterRender(screen)
                .register((s, g, mouseX, mouseY, partialTick) -> Traductor.onScreenRender(s, g));
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(Traductor.command()));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> Traductor.onWorldJoin());
        // On leaving a world, only a job that paused itself on join is resumed.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> Traductor.onWorldLeave());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> Traductor.onShutdown());
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> OriginalText.onTooltip(lines));

        LOG.info("[Traductor ES] Cargado. Configuración en {}", Config.DIR);
    }
}
