/*
 * Registers a gamemaster-level /terrariums command with two branches. The leave branch calls
 * HabitatEvents.leave on the executor or the named players and counts how many report success. The
 * terrain branch resolves a biome, asks TerrainForge for a plan and prints its summary with carver
 * and feature counts. It then builds a 16-wide cubic sample on a CompletableFuture worker and
 * reports timing and a block census. The same CommandSourceStack is used on both threads, and
 * every reply after the async step is routed back through server.execute.
 */
package com.torlevik.terrariums.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.event.HabitatEvents;
import com.torlevik.terrariums.habitat.TerrainForge;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /terrariums …} — biome-tooling diagnostics.
 *
 * <ul>
 *   <li>{@code terrain <biome> [cave]} reports the biome's forge plan (source dimension,
 *       sea level, height range, site, framing, carver and feature counts), then forges a
 *       16³ sample off the server thread and reports its block census.</li>
 *   <li>{@code leave [targets]} un-shrinks you (or the given players) via
 *       {@code HabitatEvents.leave}.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "terrariums")
public final class TerrainCommand {

    /** Edge length of the diagnostic sample. */
    private static final int SAMPLE = 16;

    private TerrainCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission requirement sits on the root, so it guards both branches. In terrain, the
        // one-argument form passes a null cave flag so the plan decides, while the two-argument
        // form passes an explicit boolean. Biome suggestions come from the biome registry of the
        // executing source.
        event.getDispatcher().register(Commands.literal("terrariums")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("leave")
                        .executes(ctx -> leaveSelf(ctx.getSource()))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> leaveTargets(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("terrain")
                        .then(Commands.argument("biome", IdentifierArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                        ctx.getSource().registryAccess()
                                                .lookupOrThrow(Registries.BIOME).keySet(), builder))
                                .executes(ctx -> diagnose(ctx.getSource(),
                                        IdentifierArgument.getId(ctx, "biome"), null))
                                .then(Commands.argument("cave", BoolArgumentType.bool())
                                        .executes(ctx -> diagnose(ctx.getSource(),
                                                IdentifierArgument.getId(ctx, "biome"),
                                                BoolArgumentType.getBool(ctx, "cave")))))));
    }

    private static int leaveSelf(CommandSourceStack source) {
        // Only a player executor can leave itself; the console or a command block gets the
        // no_player failure and 0.
        if (source.getEntity() instanceof ServerPlayer player) return leaveTargets(source, java.util.List.of(player));
        source.sendFailure(Component.translatable("command.terrariums.leave.no_player"));
        return 0;
    }

    private static int leaveTargets(CommandSourceStack source,
            java.util.Collection<ServerPlayer> targets) {
        // Only players for which HabitatEvents.leave returns true are counted, so with three
        // targets of which one reports false the command returns 2.
        int moved = 0;
        for (ServerPlayer player : targets) {
            if (HabitatEvents.leave(player)) moved++;
        }
        if (moved == 0) {
            source.sendFailure(Component.translatable("command.terrariums.leave.none"));
            return 0;
        }
        // moved is reassigned in the loop, so it cannot be captured by the lambda; count is an
        // effectively final copy.
        final int count = moved;
        // The true flag lets the success message also be broadcast to other operators.
        source.sendSuccess(() -> Component.translatable("command.terrariums.leave.ok", count), true);
        return count;
    }

    /**
     * Returns 1 as soon as the sample build is scheduled, not when it finishes; only an unknown
     * biome or a null plan return 0.
     */
    private static int diagnose(CommandSourceStack source, Identifier id, @Nullable Boolean caveOverride) {
        MinecraftServer server = source.getServer();
        // An unknown id yields an empty Optional, mapped to null here instead of throwing.
        Holder<Biome> biome = server.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(ResourceKey.create(Registries.BIOME, id)).orElse(null);
        if (biome == null) {
            source.sendFailure(Component.literal("No such biome: " + id));
            return 0;
        }
        // A null plan is the only signal that no dimension can describe the biome.
        TerrainForge.Plan plan = TerrainForge.plan(server, biome, caveOverride, 0, 0L);
        if (plan == null) {
            source.sendFailure(Component.literal(
                    id + ": no noise-based dimension can describe this biome"));
            return 0;
        }

        // The § sequences are Minecraft chat formatting codes; §r resets colour after each
        // highlighted value.
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("§b" + id);
        // The upper bound is printed as getMaxY() + 1, so a maxY of 319 reads as ..320.
        lines.add("  rules from §f" + plan.sourceDim().identifier() + "§r  sea level §f"
                + plan.settings().seaLevel() + "§r  height §f" + plan.heights().getMinY()
                + "§r..§f" + (plan.heights().getMaxY() + 1));
        // A non-natural site prints an explanation instead of coordinates; the framing is appended
        // in both cases.
        lines.add("  site §f" + (plan.site().natural()
                ? plan.site().x() + ", " + plan.site().z() + " (y~" + plan.site().baseY() + ")"
                : "none — biome is not produced anywhere, materials forced") + "§r  §f" + plan.framing());
        // Carvers are counted by iterating because the collection is only walked, not sized.
        int carvers = 0;
        for (Holder<ConfiguredWorldCarver<?>> ignored : biome.value().getGenerationSettings().getCarvers()) carvers++;
        int features = 0;
        // Feature sets are summed across all steps, so a feature listed in two steps counts twice.
        for (HolderSet<PlacedFeature> set : biome.value().getGenerationSettings().features()) features += set.size();
        lines.add("  §f" + carvers + "§r carvers, §f" + features + "§r placed features");

        // These lines use false so they go only to the executor and are not broadcast.
        for (String line : lines) source.sendSuccess(() -> Component.literal(line), false);
        source.sendSuccess(() -> Component.literal("  forging a " + SAMPLE + "³ sample..."), false);

        // Forge off the server thread and report the result back on it.
        CompletableFuture.runAsync(() -> {
            // Timing starts inside the task, so queueing delay on the executor is excluded.
            long started = System.nanoTime();
            TerrainForge.Slab slab;
            // Throwable is caught because an exception escaping runAsync would only complete the
            // unobserved future exceptionally, and the user would never hear of it.
            try {
                slab = TerrainForge.build(plan, SAMPLE, SAMPLE, SAMPLE);
            } catch (Throwable t) {
                LogUtils.getLogger().warn("Terrariums: sample forge for {} threw", id, t);
                // Replies go through server.execute so the source is only touched on the server
                // thread.
                server.execute(() -> source.sendFailure(Component.literal(
                        "  forge threw " + t.getClass().getSimpleName() + ": " + t.getMessage())));
                return;
            }
            // Integer division truncates, so 2.9 ms reports as 2 ms.
            long ms = (System.nanoTime() - started) / 1_000_000L;
            // The census is computed here on the worker, so the server thread only sends the
            // finished strings.
            String census = census(slab);
            // Also logged, with the formatting codes stripped.
            LogUtils.getLogger().info("Terrariums terrain {}: {} in {} ms — {}",
                    id, plan.framing(), ms, census.replaceAll("§.", ""));
            // Both messages are queued as one task so they arrive together and in order.
            server.execute(() -> {
                source.sendSuccess(() -> Component.literal("  forged in §f" + ms + " ms"), false);
                source.sendSuccess(() -> Component.literal("  " + census), false);
            });
        });
        return 1;
    }

    /** Census of the six most common blocks in a slab, as {@literal "stone 61%, …"}. */
    private static String census(TerrainForge.Slab slab) {
        // Counts are keyed by the block's registry id string.
        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
        int total = 0;
        for (int y = 0; y < slab.height(); y++) {
            for (int z = 0; z < slab.depth(); z++) {
                for (int x = 0; x < slab.width(); x++) {
                    BlockState state = slab.at(x, y, z);
                    // Null cells are skipped and left out of total, so percentages are of non-null
                    // cells only.
                    if (state == null) continue;
                    String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                    counts.merge(name, 1, Integer::sum);
                    total++;
                }
            }
        }
        // A slab with only null cells, or with no cells at all, yields this red message.
        if (total == 0) return "§cempty sample";
        final int denominator = total;
        // Sorted by count descending and cut to six. Percentages are truncated, so 2458 of 4096
        // shows as 60%. Only the minecraft: namespace is stripped. Ties follow HashMap order.
        return counts.entrySet().stream()
                .sorted(java.util.Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(6)
                .map(entry -> entry.getKey().replace("minecraft:", "")
                        + " §7" + (entry.getValue() * 100 / denominator) + "%§r")
                .reduce((a, b) -> a + ", " + b)
                .orElse("—");
    }
}
