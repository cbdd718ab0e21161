// Stand-in for Minecraft's PermissionSet (not served here): what a player or command source may do (an operator level).
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = p -> false;
    PermissionSet ALL_PERMISSIONS = p -> true;

    boolean hasPermission(Permission permission);

    static PermissionSet ofLevel(int level) {
        return p -> p.level() <= level;
    }
}
