// Stand-in for Minecraft's VersionedIdentifier (known-pack info of a ResourcePackInfo; id unverified).
package net.minecraft;

public record class_9226(String namespace, String id, String version) {
}
