package com.torlevik.terrariums.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.client.render.TerrariumRenderer;
import com.torlevik.terrariums.client.render.ViewportDebug;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client-side {@code /terrariums} commands: the viewport debug toggle in
 * {@link ViewportDebug}, the mob-driver and baked-interior switches of
 * {@link TerrariumRenderer}, and the bench.
 */
@EventBusSubscriber(modid = "terrariums", value = Dist.CLIENT)
public final class TerrariumsDebugCommand {
	private TerrariumsDebugCommand() {
	}

	/**
	 * While the viewport debugger is on, reports every client tick and, inside
	 * the habitat dimension, hands nearby non-player living entities to
	 * {@link ViewportDebug#observeReal}.
	 */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// Nothing runs while the debugger is off, not even the per-tick report.
		if (!ViewportDebug.enabled()) return;
		ViewportDebug.report();
		Minecraft mc = Minecraft.getInstance();
		// Ticks also arrive with no world loaded or no player, and the search below needs both.
		if (mc.level == null || mc.player == null) return;
		if (!mc.level.dimension().equals(TerrariumsMod.HABITAT_DIM)) return;
		// Searches 24 blocks out from each face of the player's box. The player is passed as the
		// excluded entity and the filter drops other players, so only mobs are observed.
		for (Entity e : mc.level.getEntities(mc.player, mc.player.getBoundingBox().inflate(24.0),
				x -> x instanceof LivingEntity && !(x instanceof Player))) {
			ViewportDebug.observeReal(e);
		}
	}

	/**
	 * The length is 10 with no argument, otherwise 2 to 120 as enforced by the argument type.
	 * Returns 1 as the command's success count.
	 */
	private static int bench(CommandSourceStack source, int seconds) {
		ViewportDebug.startBench(seconds);
		source.sendSuccess(() -> Component.literal("Terrariums bench: collecting for "
				+ seconds + "s — look at the tanks and hold still. "
				+ "One summary at the end."), false);
		return 1;
	}

	/**
	 * Builds the whole /terrariums tree in one registration, and every branch reports its new
	 * state in chat.
	 */
	@SubscribeEvent
	public static void register(RegisterClientCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("terrariums")
				.then(Commands.literal("debug").executes(ctx -> {
					// The reply shows the state after the toggle, not before it.
					boolean on = ViewportDebug.toggle();
					ctx.getSource().sendSuccess(() -> Component.literal(
							"Terrariums viewport debug " + (on ? "ON — look at a tank" : "off")), false);
					return 1;
				}))
				// Driver switch: LERP moves copies like remote entities,
				// LEGACY hand-stamps their positions.
				.then(Commands.literal("drive").executes(ctx -> {
					boolean lerp = TerrariumRenderer.toggleLerpDrive();
					ctx.getSource().sendSuccess(() -> Component.literal(
							"Terrariums mob driver: " + (lerp
									? "LERP — copies move like remote multiplayer entities"
									: "LEGACY — copies are hand-stamped, position frozen")),
							false);
					return 1;
				}))
				// Interior rendering switch: baked per-tank draw or per-block
				// tessellation every frame.
				.then(Commands.literal("baked").executes(ctx -> {
					boolean on = TerrariumRenderer.toggleBakedBlocks();
					ctx.getSource().sendSuccess(() -> Component.literal(
							"Terrariums tank interiors: " + (on
									? "BAKED — one cached GPU draw per tank"
									: "PER-BLOCK — retessellated every frame (the old path)")),
							false);
					return 1;
				}))
				// Bench for 10 seconds by default, or for the given 2-120 seconds.
				.then(Commands.literal("bench")
						.executes(ctx -> bench(ctx.getSource(), 10))
						.then(Commands.argument("seconds", IntegerArgumentType.integer(2, 120))
								.executes(ctx -> bench(ctx.getSource(),
										IntegerArgumentType.getInteger(ctx, "seconds")))));
		event.getDispatcher().register(root);
	}
}
