// Stand-in for WorldEdit's selection and region commands (not served here): //pos1, //pos2 (a cuboid), //set <pattern>,
// //replace <mask> <pattern> and //count <mask>; patterns and masks go through WorldEdit's factories, edits through an
// edit session (EditSessionEvent at BEFORE_CHANGE, so listeners may wrap the extent) onto the player's level.
package com.sk89q.worldedit.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.coremc.internal.CoreMcWorld;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RegionCommands {
    /** Each player's selection corners (index 0: pos1, 1: pos2). */
    private static final Map<UUID, BlockVector3[]> SELECTIONS = new ConcurrentHashMap<>();

    private RegionCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (int corner = 0; corner < 2; corner++) {
            int c = corner;
            dispatcher.register(Commands.literal("/pos" + (c + 1))
                    .executes(ctx -> pos(ctx, c, null))
                    .then(Commands.argument("coordinates", StringArgumentType.greedyString())
                            .executes(ctx -> pos(ctx, c, StringArgumentType.getString(ctx, "coordinates")))));
        }
        dispatcher.register(Commands.literal("/set").then(Commands.argument("pattern", StringArgumentType.greedyString())
                .executes(ctx -> edit(ctx.getSource(), null, StringArgumentType.getString(ctx, "pattern")))));
        dispatcher.register(Commands.literal("/replace").then(Commands.argument("mask pattern", StringArgumentType.greedyString())
                .executes(ctx -> {
                    String[] args = StringArgumentType.getString(ctx, "mask pattern").trim().split("\\s+", 2);
                    // With only one word there is no mask, so every block in the region is
                    // replaced; WorldEdit's //replace then replaces only blocks that are not air.
                    return args.length == 2 ? edit(ctx.getSource(), args[0], args[1]) : edit(ctx.getSource(), null, args[0]);
                })));
        dispatcher.register(Commands.literal("/count").then(Commands.argument("mask", StringArgumentType.greedyString())
                .executes(ctx -> count(ctx.getSource(), StringArgumentType.getString(ctx, "mask")))));
    }

    /** "x,y,z" or "x y z"; none: the block the player stands in. */
    private static int pos(CommandContext<CommandSourceStack> ctx, int corner, String coordinates) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.getPlayer();
        if (player == null) return fail(source, "Only a player can make a selection.");
        BlockVector3 at;
        if (coordinates == null) {
            BlockPos p = player.blockPosition();
            at = BlockVector3.at(p.getX(), p.getY(), p.getZ());
        } else {
            String[] parts = coordinates.trim().split("\\s*[,\\s]\\s*");
            try {
                if (parts.length != 3) throw new NumberFormatException();
                at = BlockVector3.at(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (NumberFormatException e) {
                return fail(source, "Use x,y,z coordinates, for example 0,64,0.");
            }
        }
        // Corners are kept per player with no world, so they stay put when the player changes
        // dimension; WorldEdit resets a selection that was made in another world.
        SELECTIONS.computeIfAbsent(player.getUUID(), k -> new BlockVector3[2])[corner] = at;
        source.sendSuccess(() -> Component.literal((corner == 0 ? "First" : "Second") + " position set to ("
                + at.x() + ", " + at.y() + ", " + at.z() + ")."), false);
        return 1;
    }

    private record Session(Extent extent, ParserContext context, List<BlockVector3> region) {
    }

    /** The player's cuboid and an edit session on the player's level, or null (a failure was sent). */
    private static Session session(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        BlockVector3[] sel = player == null ? null : SELECTIONS.get(player.getUUID());
        if (sel == null || sel[0] == null || sel[1] == null) {
            fail(source, "Make a region selection first (//pos1 and //pos2).");
            return null;
        }
        CoreMcWorld world = new CoreMcWorld(source.getLevel());
        UUID id = player.getUUID();
        Actor actor = () -> id;
        // The event is posted once, at BEFORE_CHANGE only, so a listener that wraps only at
        // another stage wraps nothing here; WorldEdit posts it at each stage while it builds an
        // edit session.
        EditSessionEvent event = new EditSessionEvent(world, actor, world, EditSession.Stage.BEFORE_CHANGE);
        WorldEdit.getInstance().getEventBus().post(event);
        ParserContext context = new ParserContext();
        context.setExtent(event.getExtent());
        context.setActor(actor);
        List<BlockVector3> region = new ArrayList<>();
        for (int x = Math.min(sel[0].x(), sel[1].x()); x <= Math.max(sel[0].x(), sel[1].x()); x++)
            for (int y = Math.min(sel[0].y(), sel[1].y()); y <= Math.max(sel[0].y(), sel[1].y()); y++)
                for (int z = Math.min(sel[0].z(), sel[1].z()); z <= Math.max(sel[0].z(), sel[1].z()); z++)
                    region.add(BlockVector3.at(x, y, z));
        return new Session(event.getExtent(), context, region);
    }

    private static int edit(CommandSourceStack source, String maskInput, String patternInput) {
        Session s = session(source);
        if (s == null) return 0;
        try {
            Mask mask = maskInput == null ? null : WorldEdit.getInstance().getMaskFactory().parseFromInput(maskInput, s.context());
            Pattern pattern = WorldEdit.getInstance().getPatternFactory().parseFromInput(patternInput, s.context());
            // the new blocks are worked out from the region as it was, then written
            Map<BlockVector3, BaseBlock> changes = new LinkedHashMap<>();
            for (BlockVector3 p : s.region()) if (mask == null || mask.test(p)) changes.put(p, pattern.applyBlock(p));
            int affected = 0;
            // Writes go straight to the extent and nothing is recorded, so unlike WorldEdit these
            // edits cannot be undone and no block change limit applies.
            for (Map.Entry<BlockVector3, BaseBlock> e : changes.entrySet()) if (s.extent().setBlock(e.getKey(), e.getValue())) affected++;
            int n = affected;
            source.sendSuccess(() -> Component.literal("Operation completed (" + n + " blocks affected)."), false);
            return n;
        } catch (WorldEditException e) {
            return fail(source, e.getMessage());
        }
    }

    private static int count(CommandSourceStack source, String maskInput) {
        Session s = session(source);
        if (s == null) return 0;
        try {
            Mask mask = WorldEdit.getInstance().getMaskFactory().parseFromInput(maskInput, s.context());
            int n = (int) s.region().stream().filter(mask::test).count();
            source.sendSuccess(() -> Component.literal("Counted: " + n), false);
            return n;
        } catch (WorldEditException e) {
            return fail(source, e.getMessage());
        }
    }

    private static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }
}
