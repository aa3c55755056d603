/*
 * Sets up the player-facing side of the mod. init loads Config, makes sure PackWriter's folder
 * exists, then routes screen, command, login, logout, shutdown and tooltip events to Traductor and
 * OriginalText. A mod-bus listener adds a resource pack read from PackWriter.DIR, and a factory
 * opens ConfigScreen from the mods list.
 */
package com.pelnovex.traductores;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** Todo lo de cara al jugador vive aquí. */
final class ForgeClient {

    private ForgeClient() {}

    static void init(IEventBus modBus) {
        // Config.load runs before any listener is registered, so no handler in this class can fire
        // before settings are loaded.
        Config.load();
        PackWriter.ensureExists();

        // Pack finders arrive on the mod bus, unlike the game events below, which go to
        // MinecraftForge.EVENT_BUS.
        modBus.addListener(EventPriority.NORMAL, false, AddPackFindersEvent.class, ForgeClient::onAddPackFinders);

        IEventBus bus = MinecraftForge.EVENT_BUS;
        // The false argument means each of these listeners skips events another listener has
        // cancelled.
        bus.addListener(EventPriority.NORMAL, false, ScreenEvent.Init.Post.class, e -> Traductor.onScreenInit(e.getScreen()));
        bus.addListener(EventPriority.NORMAL, false, ScreenEvent.Render.Post.class,
                e -> Traductor.onScreenRender(e.getScreen(), e.getGuiGraphics()));
        bus.addListener(EventPriority.NORMAL, false, RegisterClientCommandsEvent.class,
                e -> e.getDispatcher().register(Traductor.command()));
        bus.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingIn.class,
                e -> Traductor.onWorldJoin());
        bus.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class,
                e -> Traductor.onWorldLeave());
        bus.addListener(EventPriority.NORMAL, false, GameShuttingDownEvent.class, e -> Traductor.onShutdown());
        // LOWEST = se ejecuta al final, así vemos las líneas añadidas por otros mods.
        bus.addListener(EventPriority.LOWEST, false, ItemTooltipEvent.class,
                e -> OriginalText.onTooltip(e.getToolTip()));

        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new ConfigScreen(parent)));

        TraductorES.LOG.info("[Traductor ES] Cargado. Configuración en {}", Config.DIR);
    }

    private static void onAddPackFinders(AddPackFindersEvent event) {
        // This event also fires for server data; only client resources get the translation pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // Called again so PackWriter.DIR exists whenever packs are discovered, not only at
        // startup.
        PackWriter.ensureExists();
        // The source lambda runs on each repository scan and builds a new Pack each time.
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_("traductor_es/traducciones",
                    Component.m_237113_("Traductor ES"),
                    true,
                    id -> new PathPackResources(id, PackWriter.DIR, true),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_);
            // A null pack is logged and not offered, so resource loading continues without the
            // translations.
            if (pack != null) {
                consumer.accept(pack);
            } else {
                TraductorES.LOG.error("[Traductor ES] No se pudo crear el pack de traducciones");
            }
        });
    }
}
