// Stand-in for Minecraft's Commands (not served here): builder shortcuts, permission checks, and the server's command dispatcher.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

public class Commands {
    public static final Permission LEVEL_ALL = new Permission("commands_all", 0);
    public static final Permission LEVEL_MODERATORS = Permissions.COMMANDS_MODERATOR;
    public static final Permission LEVEL_GAMEMASTERS = Permissions.COMMANDS_GAMEMASTER;
    public static final Permission LEVEL_ADMINS = Permissions.COMMANDS_ADMIN;
    public static final Permission LEVEL_OWNERS = Permissions.COMMANDS_OWNER;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands the jobs need: /gamemode survival|creative (sets the player's abilities), /op, /deop, /kill, /spawnpoint, /execute in. */
    public Commands() {
        // This /gamemode only sets the instabuild, mayfly and invulnerable abilities; Minecraft's
        // command changes the player's game type itself and also offers adventure, spectator and a
        // target argument.
        for (String mode : new String[]{"survival", "creative"}) {
            dispatcher.register(literal("gamemode").then(literal(mode).executes(c -> {
                var player = c.getSource().getPlayerOrException();
                boolean creative = mode.equals("creative");
                player.getAbilities().instabuild = creative;
                player.getAbilities().mayfly = creative;
                player.getAbilities().invulnerable = creative;
                c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + mode), true);
                return 1;
            })));
        }
        // /op and /deop (operator level 3): an operator gets level 4 (the server's default op level), a deopped player level 0
        for (boolean op : new boolean[]{true, false}) {
            // Minecraft's /op and /deop take game-profile names and so can reach offline players;
            // these take an entity selector, which finds online players only.
            dispatcher.register(literal(op ? "op" : "deop").requires(hasPermission(LEVEL_ADMINS))
                    .then(argument("targets", net.minecraft.commands.arguments.EntityArgument.players()).executes(c -> {
                        int changed = 0;
                        for (var player : net.minecraft.commands.arguments.EntityArgument.getPlayers(c, "targets")) {
                            if (player.permissions().hasPermission(LEVEL_MODERATORS) == op) continue;
                            player.setPermissions(net.minecraft.server.permissions.PermissionSet.ofLevel(op ? 4 : 0));
                            changed++;
                            c.getSource().sendSuccess(() -> Component.literal("Made " + player.getScoreboardName()
                                    + (op ? " a server operator" : " no longer a server operator")), true);
                        }
                        if (changed == 0) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.literal(
                                op ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator")).create();
                        return changed;
                    })));
        }
        // /kill (operator level 2): the player who runs it dies
        dispatcher.register(literal("kill").requires(hasPermission(LEVEL_GAMEMASTERS)).executes(c -> {
            // Minecraft's /kill also accepts a targets argument; this one has none and kills only
            // the source entity.
            var entity = c.getSource().getEntityOrException();
            entity.kill((net.minecraft.server.level.ServerLevel) entity.level());
            c.getSource().sendSuccess(() -> Component.literal("Killed " + entity.getName().getString()), true);
            return 1;
        }));
        // /spawnpoint (operator level 2): the player respawns at the command's position, in the command's dimension
        dispatcher.register(literal("spawnpoint").requires(hasPermission(LEVEL_GAMEMASTERS)).executes(c -> {
            // Minecraft's /spawnpoint also takes optional targets, position and angle; here the
            // target is the source player, and the position and yaw come from the source.
            var player = c.getSource().getPlayerOrException();
            var pos = net.minecraft.core.BlockPos.containing(c.getSource().getPosition());
            var dimension = c.getSource().getLevel().dimension();
            player.setRespawnPosition(net.minecraft.world.level.storage.LevelData.RespawnData.of(dimension, pos, player.getYRot(), 0.0F));
            c.getSource().sendSuccess(() -> Component.literal("Set spawn point to " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                    + " in " + dimension.identifier() + " for " + player.getScoreboardName()), true);
            return 1;
        }));
        // /execute in <dimension> run <command> (operator level 2): the command runs in another dimension, at the same position
        dispatcher.register(literal("execute").requires(hasPermission(LEVEL_GAMEMASTERS)).then(literal("in")
                .then(argument("dimension", net.minecraft.commands.arguments.IdentifierArgument.id()).then(literal("run")
                .then(argument("command", com.mojang.brigadier.arguments.StringArgumentType.greedyString()).executes(c -> {
                    // Minecraft's /execute in redirects into the whole execute tree; this one
                    // parses the rest as a fresh command line on the same dispatcher, with only
                    // the level changed.
                    var id = net.minecraft.commands.arguments.IdentifierArgument.getId(c, "dimension");
                    var level = c.getSource().getServer().getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id));
                    if (level == null) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.literal("Unknown dimension '" + id + "'")).create();
                    return dispatcher.execute(com.mojang.brigadier.arguments.StringArgumentType.getString(c, "command"), c.getSource().withLevel(level));
                }))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(Permission permission) {
        return source -> source.hasPermission(permission);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (leading '/' allowed); errors go to the source as failures. Returns the command's result, 0 on error. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Command failed: " + e));
            return 0;
        }
    }
}
