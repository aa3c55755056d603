// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command (the player's client).
package net.fabricmc.fabric.api.client.command.v2;

public class FabricClientCommandSource {
}
