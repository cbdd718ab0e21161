package com.torlevik.natureworkshop.zoo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** A mob's own sounds, read off the entity and the sound registry. */
public final class MobSounds {

	private MobSounds() {
	}

	/** Sound-getting methods per entity class. */
	private static final Map<Class<?>, List<Method>> GETTERS = new ConcurrentHashMap<>();
	/** Times each getter is called: some pick their sound at random. */
	private static final int ROLLS = 6;
	/** Vanilla sound path prefixes every mob shares — never part of a species' voice. */
	private static final String[] SHARED = {"entity.generic.", "entity.hostile.", "entity.player.",
			"block.", "item.", "ambient.", "music"};

	/**
	 * A mob's sounds: its sound getters are invoked on the live entity (with a
	 * generic damage source for the ones that take one), dropping shared
	 * vanilla sounds, followed by the registry and extra sounds named after
	 * the mob ({@link #named}).
	 */
	public static List<Identifier> of(LivingEntity mob, Collection<Identifier> extra) {
		// Drops repeats from the rolls and keeps the getters' rank order. The named sounds follow.
		Set<Identifier> out = new LinkedHashSet<>();
		for (Method m : getters(mob.getClass())) {
			// Six calls per getter. A getter that picks at random can still miss some of its
			// sounds.
			for (int i = 0; i < ROLLS; i++) {
				SoundEvent sound = call(mob, m);
				if (sound != null && !shared(sound.location())) out.add(sound.location());
			}
		}
		// A named sound that a getter already produced keeps its earlier place.
		out.addAll(named(EntityType.getKey(mob.getType()), extra));
		return new ArrayList<>(out);
	}

	/**
	 * The sounds named after a mob type, from the sound registry and the
	 * given extras, sorted. See {@link #namedAfter} for the rules.
	 */
	public static List<Identifier> named(Identifier type, Collection<Identifier> extra) {
		List<Identifier> named = new ArrayList<>();
		for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
			if (namedAfter(id, type)) named.add(id);
		}
		for (Identifier id : extra) {
			// An extra is added only if it is not already a registry sound named after the mob.
			if (namedAfter(id, type) && !named.contains(id)) named.add(id);
		}
		named.sort(Identifier::compareTo);
		return named;
	}

	/** Call a sound getter; null if it fails or returns no sound. */
	private static SoundEvent call(LivingEntity mob, Method m) {
		try {
			// The getter filter allows only no parameters or one DamageSource.
			Object[] args = m.getParameterCount() == 0 ? new Object[0] : new Object[]{damage(mob)};
			Object r = m.invoke(mob, args);
			return r instanceof SoundEvent s ? s : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** A generic damage source for getters that take one. */
	private static DamageSource damage(LivingEntity mob) {
		return mob.level().damageSources().generic();
	}

	/** A class's sound getters up to {@link Entity}, sorted by {@link #rank}. */
	private static List<Method> getters(Class<?> type) {
		return GETTERS.computeIfAbsent(type, t -> {
			List<Method> found = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			// The walk stops below Entity, so Entity's own methods are never collected.
			for (Class<?> c = t; c != null && c != Entity.class && c != Object.class; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					// Instance methods returning a sound, taking nothing or a damage source.
					if (Modifier.isStatic(m.getModifiers()) || m.isSynthetic() || m.isBridge()
							|| !SoundEvent.class.isAssignableFrom(m.getReturnType())) continue;
					Class<?>[] p = m.getParameterTypes();
					if (p.length > 1 || (p.length == 1 && p[0] != DamageSource.class)) continue;
					// Subclasses are walked first, so a superclass method with the same name and
					// parameter count is skipped.
					if (!seen.add(m.getName() + p.length)) continue; // already seen as a subclass override
					try {
						m.setAccessible(true);
					} catch (RuntimeException closed) {
						continue; // not open to reflection
					}
					found.add(m);
				}
			}
			found.sort(Comparator.comparingInt(MobSounds::rank)); // ambient first, then hurt, then death
			return found;
		});
	}

	/** Sort order of a getter: ambient, hurt, death, then the rest. */
	private static int rank(Method m) {
		// List.sort is stable, so getters of the same rank keep their discovery order.
		return switch (m.getName()) {
			case "getAmbientSound", "m_7515_" -> 0;
			case "getHurtSound", "m_7975_" -> 1;
			case "getDeathSound", "m_5592_" -> 2;
			default -> 3;
		};
	}

	/** True when a sound belongs to the game at large, not to the mob. */
	private static boolean shared(Identifier id) {
		// Only sounds in the minecraft namespace are filtered. A sound in another namespace with
		// the same path is kept.
		if (!id.getNamespace().equals("minecraft")) return false;
		for (String prefix : SHARED) {
			if (id.getPath().startsWith(prefix)) return true;
		}
		return false;
	}

	/** Entity-type paths per namespace, cached. */
	private static final Map<String, List<String>> MOBS = new ConcurrentHashMap<>();

	/** Does {@code sound} belong to the {@code type} mob, by the folders of its path? */
	static boolean namedAfter(Identifier sound, Identifier type) {
		if (!sound.getNamespace().equals(type.getNamespace())) return false;
		// For example, "entity.cow.ambient" splits into entity, cow and ambient.
		String[] parts = sound.getPath().split("[./]");
		if (parts.length == 0) return false;
		switch (parts[0]) {
			// Blocks, items, music, ui and ambience are never a mob's sounds.
			case "block", "blocks", "item", "items", "music", "music_disc",
					"ui", "ambient", "weather" -> {return false;}
			default -> {}
		}
		// Under entity./entities./mob./mobs. only the next folder may name the
		// mob; otherwise any folder may.
		boolean entity = parts[0].equals("entity") || parts[0].equals("entities")
				|| parts[0].equals("mob") || parts[0].equals("mobs");
		int from = entity ? 1 : 0;
		// Under an entity folder only parts[1] may name the mob. For example, "entity.generic.cow"
		// is not a cow sound.
		int to = entity ? Math.min(2, parts.length) : parts.length;
		for (int i = from; i < to; i++) {
			if (names(parts[i], type)) return true;
		}
		return false;
	}

	/**
	 * Whether a folder names the mob, exactly or as a {@code mob_} prefix, unless
	 * it names a longer sibling mob of the same namespace.
	 */
	private static boolean names(String part, Identifier type) {
		String mob = type.getPath();
		if (part.equals(mob)) return true;
		// With a sibling type "bee_queen", the folder "bee_buzz" names "bee", but "bee_queen_buzz"
		// does not.
		if (!part.startsWith(mob + "_")) return false;
		// The type paths are cached per namespace on first use.
		List<String> others = MOBS.computeIfAbsent(type.getNamespace(), ns -> {
			List<String> out = new ArrayList<>();
			for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
				if (id.getNamespace().equals(ns)) out.add(id.getPath());
			}
			return out;
		});
		for (String other : others) {
			if (other.length() > mob.length() && other.startsWith(mob + "_")
					&& (part.equals(other) || part.startsWith(other + "_"))) return false;
		}
		return true;
	}

	/** A button caption for a sound: its path words without the mob's name. */
	public static String label(Identifier sound, Identifier type) {
		// For example, type "cow" with sound "entity.cow.ambient" gives "Ambient". If no words are
		// left, the label is "Call".
		List<String> name = List.of(type.getPath().split("[._/\\-]"));
		List<String> words = new ArrayList<>(
				List.of(sound.getPath().split("[._/\\-]")));
		// Drop the first occurrence of the mob's name, and the generic folder words.
		for (int i = 0; i + name.size() <= words.size(); i++) {
			// Matches the mob's name as a run of words, so a name like "glow_squid" is removed as
			// two words together.
			if (words.subList(i, i + name.size()).equals(name)) {
				words.subList(i, i + name.size()).clear();
				break;
			}
		}
		words.removeIf(w -> w.isEmpty() || w.equals("entity") || w.equals("mob")
				|| w.equals("sound") || w.equals("sounds") || w.equals(type.getNamespace()));
		if (words.isEmpty()) return "Call";
		StringBuilder out = new StringBuilder();
		for (String w : words) {
			if (out.length() > 0) out.append(' ');
			// removeIf dropped empty words, so every w has a first character.
			out.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
		}
		return out.toString();
	}
}
