package com.torlevik.natureworkshop.zoo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Every living mob in the loaded registries, grouped by the mod it comes from. A mob is listed when it has default attributes, so
 * signs, paintings, and other non-living entities stay out; players, armor stands and multipart pieces are skipped too.
 */
public final class MobCatalog {
	/**
	 * Built on first use and cached; later registry changes are not picked up.
	 */
	private static List<Mob> all;
	private static Map<EntityType<?>, SpawnEggItem> eggs;

	private MobCatalog() {}

	public record Mob(Identifier id, EntityType<?> type, String name, String mod, ItemStack egg) {}

	/** {@code mob} null when the row is a mod header. */
	public record Line(@Nullable Mob mob, String mod) {
		@Nullable
		public Mob mob() {
			return mob;
		}
	}

	public static List<Mob> all() {
		if (all == null) {
			List<Mob> out = new ArrayList<>();
			for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE)
				if (type != EntityType.PLAYER && type != EntityType.ARMOR_STAND && DefaultAttributes.hasSupplier(type)) {
					Identifier id = EntityType.getKey(type);
					if (part(id)) continue;
					String mod = ModList.get().getModContainerById(id.getNamespace())
							.map(c -> c.getModInfo().getDisplayName()).orElse(id.getNamespace());
					// Mobs with no spawn egg carry ItemStack.EMPTY, never null.
					out.add(new Mob(id, type, type.getDescription().getString(), mod,
							egg(type) == null ? ItemStack.EMPTY : new ItemStack(egg(type))));
				}
			// Vanilla comes first, then mods by display name, then mobs by name, all
			// case-insensitive.
			out.sort((a, b) -> {
				boolean vanillaA = a.id.getNamespace().equals("minecraft"), vanillaB = b.id.getNamespace().equals("minecraft");
				if (vanillaA != vanillaB) return vanillaA ? -1 : 1;
				int m = a.mod.compareToIgnoreCase(b.mod);
				return m != 0 ? m : a.name.compareToIgnoreCase(b.name);
			});
			all = out;
		}
		return all;
	}

	@Nullable
	public static SpawnEggItem egg(EntityType<?> type) {
		if (eggs == null) {
			Map<EntityType<?>, SpawnEggItem> out = new HashMap<>();
			for (Item item : BuiltInRegistries.ITEM)
				if (item instanceof SpawnEggItem egg) try {
					// The first egg in registry order wins for a type, and eggs whose type lookup
					// throws are skipped.
					out.putIfAbsent(SpawnEggItem.getType(new ItemStack(egg)), egg);
				} catch (RuntimeException ignored) {}
			eggs = out;
		}
		return eggs.get(type);
	}

	/**
	 * True for multipart child pieces: anything ending in {@code _part} or {@code _segment}, and {@code _head}/{@code _body}/{@code _tail}
	 * types whose base type exists, or (for body and tail) whose {@code _head} sibling exists.
	 */
	public static boolean part(Identifier id) {
		String path = id.getPath();
		if (path.endsWith("_part") || path.endsWith("_segment")) return true;
		for (String piece : new String[] { "_head", "_body", "_tail" }) {
			if (!path.endsWith(piece)) continue;
			// For example, "foo_tail" yields base "foo", and "foo_head" is checked as well.
			String base = path.substring(0, path.length() - piece.length());
			// A piece counts as a part only when a base type or, for body/tail, a head type is registered beside it.
			if (has(id, base) || !piece.equals("_head") && has(id, base + "_head")) return true;
		}
		return false;
	}

	private static boolean has(Identifier id, String path) {
		return BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.fromNamespaceAndPath(id.getNamespace(), path));
	}

	@Nullable
	public static Mob find(@Nullable Identifier id) {
		if (id == null) return null;
		// This is a linear scan over the cached list.
		for (Mob mob : all()) if (mob.id.equals(id)) return mob;
		return null;
	}

	/** Filtered rows: mod headers interleaved with their mobs. */
	public static List<Line> lines(String search) {
		List<Line> out = new ArrayList<>();
		// An empty or blank query keeps every mob.
		String q = search.trim().toLowerCase(Locale.ROOT);
		String mod = null;
		for (Mob mob : all()) {
			if (!q.isEmpty() && !mob.name.toLowerCase(Locale.ROOT).contains(q)
					&& !mob.mod.toLowerCase(Locale.ROOT).contains(q) && !mob.id.toString().contains(q)) continue;
			// This relies on all() keeping each mod's mobs together, so each mod gets one header,
			// and a mod with no matches gets none.
			if (!mob.mod.equals(mod)) out.add(new Line(null, mod = mob.mod));
			out.add(new Line(mob, mod));
		}
		return out;
	}
}
