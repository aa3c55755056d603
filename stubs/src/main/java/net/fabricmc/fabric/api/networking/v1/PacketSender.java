// Stand-in for Fabric API's PacketSender (nothing of it is used; it is only passed along).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
