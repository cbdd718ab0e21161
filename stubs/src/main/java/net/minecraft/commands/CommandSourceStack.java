// Stand-in for Minecraft's CommandSourceStack (not served here): who runs a command (entity, level, server, position, permissions) and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(Component.translatable("permissions.requires.entity"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permissions, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                                 String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, position, level, permissions, textName, displayName, server, entity, true);
    }

    public CommandSourceStack withEntity(Entity newEntity) {
        return new CommandSourceStack(source, position, level, permissions, newEntity.getName().getString(), newEntity.getDisplayName(), server, newEntity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(source, position, newLevel, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(source, position, level, newPermissions, textName, displayName, server, entity, silent);
    }

    public CommandSource getSource() { return source; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public PermissionSet permissions() { return permissions; }
    public boolean isSilent() { return silent; }

    public boolean hasPermission(Permission permission) { return permissions.hasPermission(permission); }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    @Override
    public RegistryAccess registryAccess() {
        // With a null server this stub falls back to the level's registries, then to
        // RegistryAccess.EMPTY, where Minecraft's stack reads the server's registries only.
        if (server != null) return server.registryAccess();
        return level != null ? level.registryAccess() : RegistryAccess.EMPTY;
    }

    /**
     * informAdmins is ignored here; Minecraft's stack also broadcasts the message to operators
     * when it is true and the source asks for that.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        // Minecraft's stack colours failure messages red before sending them; this one sends them
        // unstyled.
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }

    @Override
    public java.util.Collection<String> getOnlinePlayerNames() {
        if (server == null) return java.util.List.of();
        return server.getPlayerList().getPlayers().stream().map(p -> p.getName().getString()).toList();
    }
}
