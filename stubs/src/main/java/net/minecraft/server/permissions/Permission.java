// Stand-in for Minecraft's Permission (not served here): a named permission that needs a level (0..4).
package net.minecraft.server.permissions;

public record Permission(String name, int level) {
}
