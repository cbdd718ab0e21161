package com.torlevik.natureworkshop.traiteditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.traiteditor.Names;
import com.torlevik.natureworkshop.traiteditor.SynchedData;
import com.torlevik.natureworkshop.traiteditor.TraitRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1296;
import net.minecraft.class_1309;
import net.minecraft.class_1767;
import net.minecraft.class_2378;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2497;
import net.minecraft.class_2514;
import net.minecraft.class_2516;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3542;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7988;

/**
 * Works out an animal's editable traits by rendering their options and produces specs for the editor screen.
 * Work runs in time-budgeted steps.
 */
final class TraitScanner {

	/** One discovered trait option. Carries the picture it produces so later work can compare against it. */
	static final class Option {
		final Object value;
		class_1011 picture;
		final class_2960 texture;
		/** The renderer's variant for this look, if any. */
		final Object variant;
		Option(Object value, class_1011 picture, class_2960 texture, Object variant) {
			this.value = value;
			this.picture = picture;
			this.texture = texture;
			this.variant = variant;
		}
	}

	/** One trait as discovered, before it is described as a spec. */
	static final class Trait {
		final String label;
		/** Non-null for synced traits, null for the identity or saved-NBT traits. */
		final class_2940<?> accessor;
		/** For saved-NBT traits, the NBT key; for the identity trait, the “#uuid” marker. Null otherwise. */
		final String key;
		final Object original;
		/** For packed int traits, which byte (0..3); otherwise -1. */
		final int lane;
		final List<Option> options = new ArrayList<>();
		/** When non-null, the synched value that must be set to "requiresValue" for this trait to show. */
		class_2940<?> requires;
		Object requiresValue;
		/** An RGB colour value, tried against the dye colours. */
		boolean rgb;
		/** For conditional probes, the synched value set to "whenValue" while drawing. */
		final class_2940<?> when;
		final Object whenValue;
		/** For conditional probes, the trait whose options they look for. */
		Trait target;
		/** Further synched values set while drawing a composite probe. */
		Map<class_2940<?>, Object> also = Map.of();
		/** For later lanes, the first lane of the same field. */
		Trait parent;
		Field field;
		boolean slider;
		/** Set once an option changed the renderer's variant. */
		boolean drivesVariant;
		/** The values swept for this trait. */
		List<Object> tried = List.of();
		/** The trait this one complements (e.g. which gene this allele belongs to), if any. */
		Trait twin;
		/** True while this trait is being used only to discover options for its twin. */
		boolean twinPass;

		Trait(String label, class_2940<?> accessor, String key, Object original, int lane,
				class_2940<?> when, Object whenValue) {
			this.label = label;
			this.accessor = accessor;
			this.key = key;
			this.original = original;
			this.lane = lane;
			this.when = when;
			this.whenValue = whenValue;
		}

		/** This trait's own value as picked from the edited animal (one byte for colour lanes). */
		Object originalPart() {
			return lane < 0 ? original : (Integer) original >> (8 * lane) & 0xff;
		}
		/** A first lane that already found many looks. */
		boolean counts() { return lane == 0 && options.size() >= 46; }
	}

	/** Flag words for young animals and poses, reset before drawing. */
	private static final Set<String> YOUTH = Set.of("BABY", "CHILD");
	private static final Set<String> POSE = Set.of("SIT", "SLEEP", "ANGRY", "ANGER", "ATTACK", "DANCE",
			"BEG", "SCARED", "PANIC", "SWIM", "DIVE", "FLY", "CLIMB", "EAT", "CHARGE", "SHOOT",
			"STAND", "OPEN", "DISPLAY");

	private static final Map<String, String[]> PACKED_NAMES = Map.of(
			"Horse.DATA_ID_TYPE_VARIANT", new String[]{"Coat", "Markings", "Variant (3)", "Variant (4)"},
			"TropicalFish.DATA_ID_TYPE_VARIANT", new String[]{"Shape", "Pattern", "Body Colour", "Pattern Colour"});
	/** Representative numeric values to try for an unbounded integer field. */
	private static final int INT_TRIES = 48;
	/** The first lane of a packed look field gets 128 tries, later lanes 16. */
	private static final int LOOK_TRIES = 128;
	private static final int DRY_RUN = 12;
	private static final int LOOK_DRY_RUN = 24;
	private static final int MAX_FLIPS = 8;
	private static final int MAX_NAMES = 256;
	/** Total condition-dependent rediscovery probes across the whole animal. */
	private static final int CONDITION_BUDGET = 4000;
	/** Most of the condition budget one hidden candidate may use. */
	private static final int HIDDEN_SHARE = 500;
	/** At most this many flags, and options per conditioner, are used as conditions. */
	private static final int MAX_CONDITIONS = 8;

	private static final int IDENTITY_UNDER = 48;
	static final String IDENTITY = "#uuid";
	private static final int UUID_TRIES = 48;

	/** Every descriptor field on the animal, by the index its accessor refers to. */
	private final Map<Integer, Field> every;
	private final class_1309 mob;
	private final class_2487 saved;
	/** Every still-to-do rendering task, in order. */
	private final Deque<Runnable> work = new ArrayDeque<>();
	private final List<Trait> traits = new ArrayList<>();
	/** Probes that retry traits under conditions, run after the base pass. */
	private final List<Trait> conditionals = new ArrayList<>();
	/** Visually discovered synced traits, eligible as rediscovery targets. */
	private final List<Trait> candidates = new ArrayList<>();
	private boolean blank;
	/** The discoverable synced flags, eligible as gating conditions. */
	private final List<class_2945.class_2946<?>> flags = new ArrayList<>();
	private final List<Object> synchedLooks = new ArrayList<>();

	/** 0 = base pass, 1 = conditional rediscovery, 2 = composite sweep. */
	private int phase;
	private List<TraitSpec> result;
	/** Completed render steps and the total queued so far, for progress display. */
	int done;
	int total;
	private int noise;
	/** The stored NBT value the scanner actually wrote for the most recent saved-NBT render. */
	private class_2520 lastStored;
	private LookProbe.Framing framing = LookProbe.Framing.NONE;
	/** The renderer's own colour variant on this animal as found, so each option can be matched by it. */
	private Object originalVariant;

	private record Probe(class_1011 picture, class_2960 texture, Object variant) {}

	/** Returns the renderer's standalone colour variant for a mob, or null if it has none. */
	private static Object variantOf(class_1309 mob) {
		if (mob instanceof class_7988<?>) {
			try {
				return ((class_7988<?>) mob).method_47827();
			} catch (RuntimeException odd) {
				return null;
			}
		}
		return null;
	}
	/** Instrumentation: where the time goes during a scan. */
	private final long started = System.nanoTime();
	private long renderNs;
	private long textureNs;

	private long compareNs;
	private long slowestNs;
	private String slowest = "";
	/** True when the animal has its own size trait, so the NBT pass does not show a duplicate slider. */
	private boolean synchedSize;

	TraitScanner(class_1309 mob, class_2487 saved) {
		this.mob = mob;
		this.every = TraitRules.accessorFields(mob.getClass(), true);
		this.saved = plain(saved);
		plan();
	}

	/** The save with namespaced text variants collapsed to default, when the game keeps that on saving. */
	private class_2487 plain(class_2487 saved) {
		try {
			return plainSave(saved);
		} catch (RuntimeException odd) {
			reload(saved);
			return saved;
		}
	}

	private class_2487 plainSave(class_2487 saved) {
		if (saved == null) return null;
		class_2487 out = saved.method_10553();
		boolean changed = false;
		for (String key : saved.method_10541()) {
			if (!TraitRules.editableKey(key) || !(saved.method_10580(key) instanceof class_2519 textTag)) continue;
			String value = textTag.method_10714();
			int colon = value.indexOf(':');
			if (colon <= 0 || value.endsWith(":default")) continue;
			String plain = value.substring(0, colon) + ":default";
			class_2487 trial = out.method_10553();
			trial.method_10582(key, plain);
			reload(trial);
			class_2520 back = null;
			try { back = mob.method_5647(new class_2487()).method_10580(key); } catch (RuntimeException ignored) {}
			if (back instanceof class_2519 kept && kept.method_10714().equals(plain)) { out = trial; changed = true; }
		}
		reload(changed ? out : saved);
		return changed ? out : saved;
	}

	private final Map<Integer, Boolean> namesKept = new HashMap<>();
	/** Replacement names already queued, so each is tried once. */
	private final Set<String> fallbacks = new HashSet<>();
	private class_1309 scratch;
	private class_1309 pristine;
	private static final int GIVE_UP = 4;

	private boolean drawFailed;

	/** A throwaway copy loaded from the current save, to read back what the save would keep. */
	private Object afterSave(class_2940<?> accessor) {
		try {
			class_2487 tag = mob.method_5647(new class_2487());
			if (scratch == null) {
				scratch = (class_1309) mob.method_5864().method_5883(mob.method_37908());
				pristine = (class_1309) mob.method_5864().method_5883(mob.method_37908());
			}
			if (scratch == null || pristine == null) return null;
			scratch.method_5841().method_12778((class_2940<Object>) accessor, pristine.method_5841().method_12789((class_2940<Object>) accessor));
			TraitEditorClient.load(scratch, tag);
			return scratch.method_5841().method_12789((class_2940<Object>) accessor);
		} catch (RuntimeException failed) {
			drawFailed = true;
			return null;
		}
	}

	int phase() { return phase; }
	boolean finished() { return result != null; }
	boolean blank() { return blank; }
	List<TraitSpec> result() { return result; }

	/** Runs pending render steps until "budgetNanos" has elapsed, then advances to the next phase. */
	void step(long budgetNanos) {
		long end = System.nanoTime() + budgetNanos;
		while (!work.isEmpty() && System.nanoTime() < end) {
			work.poll().run();
			done++;
		}
		if (!work.isEmpty() || result != null) return;
		if (phase == 0) {
			phase = 1;
			dropRepeats();
			planConditions();
			if (!work.isEmpty()) return;
		}
		if (phase == 1) {
			phase = 2;
			planComposite();
			if (!work.isEmpty()) return;
		}
		finish();
	}

	/** Builds the base work list; everything visual is queued rather than run. */
	private void plan() {
		// Framing and render noise are measured first.
		Map<Integer, Field> own = TraitRules.accessorFields(mob.getClass(), false);
		neutral();
		originalVariant = variantOf(mob);
		work.add(() -> {
			class_1011 first = LookProbe.render(mob);
			if (first != null) {
				blank = LookProbe.empty(first);
				framing = LookProbe.Framing.of(first);
				first.close();
			}
			int worst = 0;
			class_1011 reference = LookProbe.render(mob, framing);
			for (int pass = 0; pass < 3 && reference != null; pass++) {
				class_1011 again = LookProbe.render(mob, framing);
				if (again == null) break;
				worst = Math.max(worst, LookProbe.difference(reference, again));
				again.close();
			}
			if (reference != null) reference.close();
			noise = worst;
		});
		total++;
		for (class_2945.class_2946<?> item : SynchedData.items(mob.method_5841())) {
			Field everyField = every.get(item.method_12797().method_12713());
			boolean baseField = everyField != null
					&& everyField.getDeclaringClass().getName().startsWith("net.minecraft.")
					&& (Names.simple(everyField.getDeclaringClass()).equals("Entity")
					|| Names.simple(everyField.getDeclaringClass()).equals("LivingEntity"));
			if (item.method_12794() instanceof Boolean && everyField != null && !baseField && flags.size() < MAX_CONDITIONS) {
				List<String> words = TraitRules.words(TraitRules.fieldName(everyField));
				if (!TraitRules.has(words, YOUTH) && !TraitRules.has(words, TraitRules.HARD_STATE)
						&& !TraitRules.has(words, TraitRules.GARMENT)) flags.add(item);
			}
			Field field = own.get(item.method_12797().method_12713());
			if (field == null) continue;
			String fieldName = TraitRules.fieldName(field);
			if (!TraitRules.editableName(fieldName)) continue;
			boolean look = TraitRules.has(TraitRules.words(fieldName), TraitRules.LOOK);
			boolean amount = TraitRules.has(TraitRules.words(fieldName), TraitRules.AMOUNT);
			Object current = item.method_12794();
			if (amount && (current instanceof Integer || current instanceof Float)) {
				synchedLooks.add(current);
				synchedSize = true;
				Trait trait = new Trait(label(fieldName), item.method_12797(), null, current, -1, null, null);
				trait.field = field;
				trait.slider = true;
				queue(trait, current instanceof Integer ? range(0, INT_TRIES) : floats(((Float) current).floatValue()), DRY_RUN);
				continue;
			}
			if (current instanceof Integer code && (code > 255 || code < -1)
					&& TraitRules.has(TraitRules.words(fieldName), Set.of("COLOR", "COLOUR", "TINT", "HUE"))) {
				Trait trait = new Trait(label(fieldName), item.method_12797(), null, current, -1, null, null);
				trait.field = field;
				trait.rgb = true;
				synchedLooks.add(current);
				List<Object> colours = new ArrayList<>();
				for (class_1767 dye : class_1767.values()) colours.add(dye.method_7790());
				candidates.add(trait);
				queue(trait, colours, colours.size());
				continue;
			}
			List<Object> values = values(current, field);
			if (values.size() < 2) continue;
			if (look) synchedLooks.add(current);
			if (look && current instanceof Integer whole) {
				String base = label(fieldName);
				String[] names = PACKED_NAMES.get(Names.simple(field.getDeclaringClass()) + "." + fieldName);
				int lanes = names == null && (whole & 0xffffff00) == 0 ? 1 : 4;
				Trait stands = null;
				for (int lane = 0; lane < lanes; lane++) {
					List<Object> parts;
					if (lane == 0) {
						parts = range(-1, LOOK_TRIES);
					} else {
						parts = range(0, 16);
					}
					String name = names != null ? names[lane] : lane == 0 ? base : base + " (" + (lane + 1) + ")";
					Trait trait = new Trait(name, item.method_12797(), null, whole, lane, null, null);
					trait.field = field;
					trait.parent = stands;
					if (lane == 0) {
						stands = trait;
						candidates.add(trait);
					}
					queue(trait, parts, lane == 0 ? LOOK_DRY_RUN : 12);
				}
				continue;
			}
			Trait trait = new Trait(label(fieldName), item.method_12797(), null, current, -1, null, null);
			trait.field = field;
			if (look || current instanceof Boolean) candidates.add(trait);
			queue(trait, values, 12);
		}
		planSaved();
		Trait identity = new Trait(class_2561.method_43471("screen.natureworkshop.trait_editor.individual").getString(),
				null, IDENTITY, mob.method_5667().toString(), -1, null, null);
		this.identity = identity;
		List<Object> uuids = new ArrayList<>();
		Random random = new Random(mob.method_5667().getMostSignificantBits());
		for (int i = 0; i < UUID_TRIES; i++) uuids.add(new UUID(random.nextLong(), random.nextLong()).toString());
		queue(identity, uuids, UUID_TRIES);
	}

	private Trait identity;

	/** Queues traits found in the saved NBT: numeric sizes as sliders, and small numbers and text values
	 * as choices. */
	private void planSaved() {
		if (saved == null) return;
		for (String key : saved.method_10541()) {
			if (!TraitRules.editableKey(key)) continue;
			class_2520 tag = saved.method_10580(key);
			boolean amount = TraitRules.has(TraitRules.words(key), TraitRules.AMOUNT);
			if (amount && (tag instanceof class_2494 || tag instanceof class_2489 || tag instanceof class_2497)) {
				if (synchedSize) continue; // The animal has its own sizing trait.
				if (mirrorsSynched(tag)) continue; // Plain mirror of a synced trait, already offered.
				Trait trait = new Trait(label(key), null, key, tag, -1, null, null);
				trait.slider = true;
				List<Object> values = new ArrayList<>();
				if (tag instanceof class_2497) {
					for (int i = 0; i < INT_TRIES; i++) values.add(class_2497.method_23247(i));
				} else {
					for (Object v : floats(((class_2514) tag).method_10700()))
						values.add(tag instanceof class_2494 ? class_2494.method_23244((Float) v)
								: class_2489.method_23241((Float) v));
				}
				queue(trait, values, 12);
				continue;
			}
			if ((tag instanceof class_2497 || tag instanceof class_2516 || tag instanceof class_2481
					|| tag instanceof class_2519) && !mirrorsSynched(tag)) {
				List<Object> values = savedValues(tag);
				if (values.size() < 2) continue;
				queue(new Trait(label(key), null, key, tag, -1, null, null), values, 12);
			}
		}
	}

	/** Returns true when "tag" just repeats a synched surface the editor already covers (a text variant matching
	 * the renderer's standalone colour variant, or a value matching a detected synched look). */
	private boolean mirrorsSynched(class_2520 tag) {
		if (tag instanceof class_2519 textTag && originalVariant != null) {
			String text = textTag.method_10714();
			text = text.substring(text.indexOf(':') + 1);
			Object v = originalVariant;
			List<String> names = new ArrayList<>();
			if (v instanceof class_3542) names.add(((class_3542) v).method_15434());
			if (v instanceof Enum<?>) names.add(((Enum<?>) v).name());
			if (v instanceof class_6880<?>) ((class_6880<?>) v).method_40230().ifPresent(key -> names.add(key.method_29177().method_12832()));
			names.add(String.valueOf(v));
			for (String name : names) {
				if (name != null && name.equalsIgnoreCase(text)) return true;
			}
		}
		for (Object value : synchedLooks) {
			if (tag instanceof class_2514 && value instanceof Number
					&& ((class_2514) tag).method_10697() == ((Number) value).doubleValue()) {
				return true;
			}
			if (tag instanceof class_2519 textTag) {
				String text = textTag.method_10714();
				if (text.equals(value)) return true;
				if (value instanceof class_6880<?> && ((class_6880<?>) value).method_40230().isPresent()
						&& ((class_6880<?>) value).method_40230().get().method_29177().toString().equals(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Re-explores options that did not show up in the base pass, by rendering each candidate under each condition that gates it. */
	private void planConditions() {
		int[] budget = {CONDITION_BUDGET};
		// Traits whose options can serve as conditions.
		List<Trait> conditioners = new ArrayList<>();
		for (Trait t : traits) if (t.key == null && !t.slider && t.when == null && t.options.size() >= 2 && t.lane <= 0) conditioners.add(t);

		for (Trait candidate : candidates) {
			if (candidate.options.size() >= 2) continue;
			for (class_2945.class_2946<?> flag : flags) {
				if (flag.method_12797() == candidate.accessor || budget[0] <= 0) continue;
				Trait temp = new Trait(candidate.label, candidate.accessor, null, candidate.original, candidate.lane,
						flag.method_12797(), !(Boolean) flag.method_12794());
				temp.target = candidate;
				List<Object> values = candidate.tried.size() > INT_TRIES ? candidate.tried.subList(0, INT_TRIES) : candidate.tried;
				budget[0] -= values.size();
				conditionals.add(temp);
				queueInto(temp, values, 12);
			}
		}
		for (Trait candidate : candidates) {
			if (candidate.options.size() >= 2) continue;
			int[] share = {Math.min(budget[0], HIDDEN_SHARE)};
			int before = share[0];
			conditionsFor(candidate, conditioners, share);
			budget[0] -= before - share[0];
		}
		planTwins();
		if (identity != null && identity.options.size() < 2) {
			identityConditions(conditioners, budget);
		}
		for (Trait candidate : candidates) {
			if (candidate.options.size() < 2) continue;
			conditionsFor(candidate, conditioners, budget);
		}
	}

	/** Pairs traits whose field names share a word (such as a gene and its allele) and retries the values one
	 * trait did not reveal with the other set to the same value. */
	private void planTwins() {
		for (Trait left : candidates) {
			if (left.lane > 0 || left.accessor == null || left.options.size() < 2) continue;
			for (Trait right : candidates) {
				if (right == left || right.lane > 0 || right.accessor == null
						|| left.original == null || right.original == null
						|| left.original.getClass() != right.original.getClass()) continue;
				List<String> shared = sharedName(left, right);
				if (shared.isEmpty()) continue;
				boolean genes = shared.contains("GENE") || shared.contains("GENES") || shared.contains("ALLELE");
				if (!genes && right.options.size() >= 2) continue;
				// Only values the base pass tried without finding a distinct look are retried.
				List<Object> unseen = new ArrayList<>();
				for (Object v : left.tried) {
					if (left.options.stream().noneMatch(o -> Objects.equals(o.value, v))) unseen.add(v);
				}
				if (unseen.isEmpty() || unseen.size() > 32) continue; // nothing left, or too many to retry
				for (Object v : unseen) {
					Trait temp = new Trait(left.label, left.accessor, null, left.original, left.lane,
							right.accessor, compose(right, right.original, v));
					temp.target = left;
					temp.twin = right;
					temp.twinPass = true;
					conditionals.add(temp);
					queueInto(temp, List.of(v), 1);
				}
			}
		}
	}

	private List<String> sharedName(Trait left, Trait right) {
		Field fieldLeft = every.get(left.accessor.method_12713());
		Field fieldRight = every.get(right.accessor.method_12713());
		if (fieldLeft == null || fieldRight == null) return List.of();
		List<String> wordsLeft = new ArrayList<>(TraitRules.words(TraitRules.fieldName(fieldLeft)));
		wordsLeft.retainAll(TraitRules.words(TraitRules.fieldName(fieldRight)));
		wordsLeft.removeAll(List.of("DATA", "ID", "TAG", "ENTITY", "FLAGS", "FLAG"));
		return wordsLeft;
	}

	/** When the individual identity shows no distinct looks, retries it under each flag and each
	 * conditioner option. */
	private void identityConditions(List<Trait> conditioners, int[] budget) {
		Trait u = identity;
		List<Object> uuids = u.tried.size() > UUID_TRIES ? u.tried.subList(0, UUID_TRIES) : u.tried;
		for (class_2945.class_2946<?> flag : flags) {
			if (budget[0] <= 0) return;
			Trait temp = new Trait(u.label, null, IDENTITY, u.original, -1, flag.method_12797(), !(Boolean) flag.method_12794());
			temp.target = u;
			budget[0] -= 10;
			conditionals.add(temp);
			queueInto(temp, uuids, UUID_TRIES);
		}
		for (Trait t : conditioners) {
			List<Option> picks = new ArrayList<>(t.options);
			picks.removeIf(o -> Objects.equals(o.value, t.originalPart()));
			if (picks.size() > MAX_CONDITIONS) picks = sample(picks, MAX_CONDITIONS);
			for (Option pick : picks) {
				if (budget[0] <= 0) return;
				Trait temp = new Trait(u.label, null, IDENTITY, u.original, -1, t.accessor,
						compose(t, t.original, pick.value));
				temp.target = u;
				budget[0] -= 10;
				conditionals.add(temp);
				queueInto(temp, uuids, UUID_TRIES);
			}
		}
	}

	/** Explores "candidate" under the non-original options of every other conditioner, within the budget. */
	private void conditionsFor(Trait candidate, List<Trait> conditioners, int[] budget) {
		for (Trait t : conditioners) {
			if (t.accessor == candidate.accessor) continue;
			List<Option> picks = new ArrayList<>(t.options);
			picks.removeIf(o -> Objects.equals(o.value, t.originalPart()));
			if (picks.size() > MAX_CONDITIONS) picks = sample(picks, MAX_CONDITIONS);
			for (Option pick : picks) {
				if (budget[0] <= 0) return;
				Trait temp = new Trait(candidate.label, candidate.accessor, null, candidate.original, candidate.lane,
						t.accessor, compose(t, t.original, pick.value));
				temp.target = candidate;
				List<Object> values = candidate.tried.size() > INT_TRIES ? candidate.tried.subList(0, INT_TRIES) : candidate.tried;
				budget[0] -= values.size();
				conditionals.add(temp);
				queueInto(temp, values, candidate.lane == 0 ? LOOK_DRY_RUN : 12);
			}
		}
	}

	/** Phase 2: combine every condition that revealed options into one composite base, and sweep the
	 * still-hidden candidates under it. */
	private void planComposite() {
		Map<class_2940<?>, Object> rich = new LinkedHashMap<>();
		for (Trait temp : conditionals) {
			if (temp.options.size() < 2 || temp.when == null || temp.twinPass) continue;
			rich.putIfAbsent(temp.when, temp.whenValue);
			Trait v = temp.target;
			for (Option other : temp.options) {
				if (!Objects.equals(other.value, v.originalPart()) && v.lane <= 0 && v.accessor != null) {
					rich.putIfAbsent(v.accessor, compose(v, v.original, other.value));
					break;
				}
			}
		}
		if (rich.isEmpty()) return;
		for (Trait u : candidates) {
			if (revealed(u)) continue;
			Map<class_2940<?>, Object> also = new LinkedHashMap<>(rich);
			also.remove(u.accessor);
			if (also.isEmpty()) continue;
			Trait temp = new Trait(u.label, u.accessor, null, u.original, u.lane, null, null);
			temp.target = u;
			temp.also = also;
			List<Object> values = u.tried.size() > INT_TRIES ? u.tried.subList(0, INT_TRIES) : u.tried;
			conditionals.add(temp);
			queueInto(temp, values, 12);
		}
	}

	private boolean revealed(Trait u) {
		if (u.options.size() >= 2) return true;
		for (Trait temp : conditionals) {
			if (temp.target == u && temp.options.size() >= 2) return true;
		}
		return false;
	}

	private static <T> List<T> sample(List<T> all, int n) {
		List<T> out = new ArrayList<>();
		for (int i = 0; i < n; i++) out.add(all.get(i * all.size() / n));
		return out;
	}

	/** Queues a trait's sweep; except for sliders, the original value goes first. */
	private void queue(Trait trait, List<Object> values, int dryRun) {
		traits.add(trait);
		if (!trait.slider) {
			Object own = trait.originalPart();
			List<Object> ordered = new ArrayList<>();
			ordered.add(own);
			for (Object v : values) if (!Objects.equals(v, own)) ordered.add(v);
			values = ordered;
		}
		trait.tried = values;
		queueInto(trait, values, dryRun);
	}

	/** Sweeps that failed to draw too often in a row. */
	private final Set<Object> undrawable = new HashSet<>();
	private int debugFails;
	private long savedNs;
	private int savedCount;
	private static List<class_2960> allTextures;

	/** Draws once in the current framing, noting whether drawing failed. */
	private class_1011 draw() {
		int before = LookProbe.failures;
		class_1011 picture = LookProbe.render(mob, framing);
		if (LookProbe.failures != before) drawFailed = true;
		return picture;
	}

	/** Queues one render per value. A sweep stops after "dryRun" values in a row without a new look, and
	 * after repeated drawing failures. */
	private void queueInto(Trait trait, List<Object> values, int dryRun) {
		int[] dry = {0};
		int[] failed = {0};
		Object which = trait.accessor != null ? trait.accessor.method_12713() + "/" + trait.lane
				: trait.key;
		for (Object value : values) {
			total++;
			work.add(() -> {
				if (failed[0] >= GIVE_UP || undrawable.contains(which)) return; // model refuses this column
				if (dry[0] >= dryRun && !trait.slider && (value instanceof Integer
						|| value instanceof class_2514 || IDENTITY.equals(trait.key))) return;
				if (trait.parent != null && trait.parent.counts()) return; // the first lane already found many looks
				if (value instanceof Integer i && i >= INT_TRIES && trait.counts()) return;
				drawFailed = false;
				Probe probe = picture(trait, value);
				failed[0] = drawFailed ? failed[0] + 1 : 0;
				if (failed[0] >= GIVE_UP && which != null) undrawable.add(which);
				// Saved traits compare by what the save kept, which may differ from what was sent.
				Object stored = trait.key != null && !IDENTITY.equals(trait.key) && lastStored != null ? lastStored : value;
				boolean own = Objects.equals(stored, trait.originalPart());
				if (probe == null || !own && (LookProbe.broken(probe.picture()) || LookProbe.empty(probe.picture()))) {
					if (probe != null) probe.picture().close();
					dry[0]++;
					return;
				}
				if (probe.variant() != null && !Objects.equals(probe.variant(), originalVariant)) trait.drivesVariant = true;
				long c0 = System.nanoTime();
				boolean fresh = isNew(trait, probe);
				compareNs += System.nanoTime() - c0;
				if (fresh) {
					trait.options.add(new Option(stored, probe.picture(), probe.texture(), probe.variant()));
					dry[0] = 0;
				} else {
					probe.picture().close();
					dry[0]++;
				}
			});
		}
	}

	/** Set the candidate's value, render, then put everything back (a candidate should not reside on the real individual). */
	@SuppressWarnings("unchecked")
	private Probe picture(Trait trait, Object value) {
		if (IDENTITY.equals(trait.key)) return identityPicture(trait, (String) value);
		if (trait.key != null) return savedPicture(trait, (class_2520) value);
		class_2945 data = mob.method_5841();
		Object original = data.method_12789(trait.accessor);
		Object conditionOriginal = trait.when == null ? null : data.method_12789(trait.when);
		Map<class_2940<?>, Object> alsoOriginal = new HashMap<>();
		for (class_2940<?> accessor : trait.also.keySet()) alsoOriginal.put(accessor, data.method_12789(accessor));
		try {
			for (Map.Entry<class_2940<?>, Object> e : trait.also.entrySet()) {
				data.method_12778((class_2940<Object>) e.getKey(), e.getValue());
			}
			if (trait.when != null) data.method_12778((class_2940<Object>) trait.when, trait.whenValue);
			// Whether a save round-trip keeps this text field's original value, checked once per field.
			Boolean keeps = value instanceof String && trait.lane < 0
					? namesKept.computeIfAbsent(trait.accessor.method_12713(), id -> original instanceof String text
							&& text.equals(afterSave(trait.accessor))) : Boolean.FALSE;
			data.method_12778((class_2940<Object>) trait.accessor, compose(trait, original, value));
			// A name the save replaces is not drawn; the replacement is queued once instead.
			if (keeps && !value.equals(original) && ((String) value).indexOf(':') > 0
					&& afterSave(trait.accessor) instanceof String back && !back.equals(value)) {
				if (back.indexOf(':') > 0 && fallbacks.add(trait.accessor.method_12713() + "=" + back)) {
					queueInto(trait, List.of(back), 1);
				}
				return null;
			}
			return timed(trait, value);
		} catch (RuntimeException rejected) {
			return null; // the game rejected the value
		} finally {
			try {
				data.method_12778((class_2940<Object>) trait.accessor, original);
				if (trait.when != null) data.method_12778((class_2940<Object>) trait.when, conditionOriginal);
				for (Map.Entry<class_2940<?>, Object> e : alsoOriginal.entrySet()) {
					data.method_12778((class_2940<Object>) e.getKey(), e.getValue());
				}
			} catch (RuntimeException ignored) {}
		}
	}

	private Probe timed(Trait trait, Object value) {
		long t0 = System.nanoTime();
		class_1011 picture = draw();
		long t1 = System.nanoTime();
		if (picture == null && Boolean.getBoolean("terrariums.traitdebug") && debugFails++ < 12) {
			LogUtils.getLogger().info(
					"Trait Editor debug: no picture for {} ({} {}) = {} ({} ms)", trait.label,
					trait.accessor == null ? "-" : trait.accessor.method_12713(), trait.key, value, (t1 - t0) / 1_000_000);
		}
		if (picture == null) return null;
		class_2960 texture = LookProbe.texture(mob);
		long t2 = System.nanoTime();
		renderNs += t1 - t0;
		textureNs += t2 - t1;
		if (t2 - t0 > slowestNs) {
			slowestNs = t2 - t0;
			slowest = trait.label + "=" + value;
		}
		return new Probe(picture, texture, variantOf(mob));
	}

	// Identity looks are told apart by texture; a texture already found is skipped without drawing.
	@SuppressWarnings("unchecked")
	private Probe identityPicture(Trait trait, String uuid) {
		java.util.UUID before = mob.method_5667();
		class_2945 data = mob.method_5841();
		Object conditionOriginal = trait.when == null ? null : data.method_12789(trait.when);
		try {
			if (trait.when != null) data.method_12778((class_2940<Object>) trait.when, trait.whenValue);
			mob.method_5826(java.util.UUID.fromString(uuid));
			class_2960 texture = LookProbe.texture(mob);
			if (texture != null) {
				for (Option option : trait.options) {
					if (texture.equals(option.texture)) return null;
				}
			}
			class_1011 picture = draw();
			if (picture == null) return null;
			return new Probe(picture, LookProbe.texture(mob), variantOf(mob));
		} catch (RuntimeException rejected) {
			return null;
		} finally {
			mob.method_5826(before);
			try {
				if (trait.when != null) data.method_12778((class_2940<Object>) trait.when, conditionOriginal);
			} catch (RuntimeException ignored) {}
		}
	}

	private Probe savedPicture(Trait trait, class_2520 value) {
		long t0 = System.nanoTime();
		savedCount++;
		try {
			return savedPictureInner(trait, value);
		} finally {
			savedNs += System.nanoTime() - t0;
		}
	}

	private Probe savedPictureInner(Trait trait, class_2520 value) {
		class_2487 changed = saved.method_10553();
		changed.method_10566(trait.key, value);
		try {
			reload(changed);
			try {
				class_2520 stored = mob.method_5647(new class_2487()).method_10580(trait.key);
				lastStored = stored != null ? stored : value; // what the save actually kept
			} catch (RuntimeException ignored) {
				lastStored = value;
			}
			for (Option option : trait.options) {
				if (option.value.equals(lastStored)) return null; // already found
			}
			class_1011 picture = draw();
			return picture == null ? null : new Probe(picture, LookProbe.texture(mob), variantOf(mob));
		} catch (RuntimeException rejected) {
			return null;
		} finally {
			reload(saved);
		}
	}

	/** Reads the animal back into its as-scanned state, so every probe starts clean and the live screen shows the truth. */
	private void reload(class_2487 save) {
		try { TraitEditorClient.load(mob, save); } catch (RuntimeException ignored) {}
		TraitEditorClient.settle(mob);
		neutral();
	}

	/** Clears youth and pose states, which are not part of the animal's look. */
	@SuppressWarnings("unchecked")
	private void neutral() {
		if (mob instanceof class_1296 ageable && ageable.method_6109()) {
			ageable.method_5614(0);
		}
		mob.field_6012 = 0;
		for (class_2945.class_2946<?> item : SynchedData.items(mob.method_5841())) {
			Field field = every.get(item.method_12797().method_12713());
			if (field == null || !(item.method_12794() instanceof Boolean on) || !on) continue;
			List<String> words = TraitRules.words(TraitRules.fieldName(field));
			if ((TraitRules.has(words, YOUTH) || TraitRules.has(words, POSE))
					&& !TraitRules.has(words, TraitRules.LOOK)) {
				try {
					mob.method_5841().method_12778((class_2940<Object>) item.method_12797(), Boolean.FALSE);
				} catch (RuntimeException ignored) {}
			}
		}
	}

	private boolean isNew(Trait trait, Probe probe) {
		List<Option> against = trait.options;
		if (trait.twinPass) {
			against = new ArrayList<>(trait.target.options);
			against.addAll(trait.options);
		}
		// for Identity, compare by deduplicated texture
		if (IDENTITY.equals(trait.key) && probe.texture() != null) {
			for (Option option : against) {
				if (probe.texture().equals(option.texture)) return false;
			}
			return true;
		}
		// Traits that drive the renderer's variant are told apart by that variant.
		if (trait.drivesVariant || (trait.twinPass && trait.target.drivesVariant)) {
			if (probe.variant() != null) {
				for (Option option : against) {
					if (Objects.equals(option.variant, probe.variant())) return false;
				}
				return true;
			}
		}
		// Otherwise pictures are compared against a bar scaled by the measured render noise.
		int bar = Math.max(8, noise * 3);
		for (Option option : against) {
			if (option.picture == null) continue;
			int d = LookProbe.difference(option.picture, probe.picture());
			if (d <= 2) return false;
			if (d > bar) continue;
			// A close picture still counts as new when it comes from another texture.
			boolean otherTexture = probe.texture() != null && option.texture != null
					&& !probe.texture().equals(option.texture);
			if (!otherTexture) return false;
		}
		return true;
	}

	private static List<Object> range(int from, int to) {
		List<Object> out = new ArrayList<>();
		if (to > 1) out.add(1);
		if (from <= 0) out.add(0);
		for (int i = Math.max(2, from); i < to; i++) out.add(i);
		if (from < 0) out.add(-1);
		return out;
	}

	/** Values to try for a float: the original, then half and double, or fixed values when it is not positive. */
	private static List<Object> floats(float current) {
		List<Object> out = new ArrayList<>();
		out.add(current);
		if (current > 0) {
			out.add(current * 0.5f);
			out.add(current * 2.0f);
		} else {
			out.add(0.5f);
			out.add(1f);
			out.add(2f);
		}
		return out;
	}

	/** Returns the values worth trying for a synched field, by the type of its current value. */
	private List<Object> values(Object current, Field field) {
		List<Object> out = new ArrayList<>();
		if (current instanceof Boolean) {
			out.add(false);
			out.add(true);
		} else if (current instanceof Byte) {
			for (int i = 0; i < 16; i++) out.add((byte) i);
		} else if (current instanceof Integer) {
			out.addAll(range(-1, INT_TRIES));
		} else if (current instanceof class_6880<?> holder) {
			class_5321<?> key = holder.method_40230().orElse(null);
			if (key != null && class_310.method_1551().field_1687 != null) registryHolders(key.method_41185(), holder, out);
		} else if (current instanceof String text) {
			out.addAll(nameCandidates(text, field));
		} else {
			class_2378<Object> builtin = TraitRules.builtinRegistryOf(current);
			if (builtin != null) {
				out.add(current);
				for (Object entry : builtin) {
					if (entry != current) out.add(entry);
				}
			}
		}
		return out;
	}

	/** Offers per-type ranges for a saved-NBT value. */
	private List<Object> savedValues(class_2520 tag) {
		List<Object> out = new ArrayList<>();
		if (tag instanceof class_2481) {
			for (int i = 0; i < 16; i++) out.add(class_2481.method_23233((byte) i));
		} else if (tag instanceof class_2516) {
			for (int i = 0; i < INT_TRIES; i++) out.add(class_2516.method_23254((short) i));
			out.add(class_2516.method_23254((short) -1));
		} else if (tag instanceof class_2497) {
			for (int i = 0; i < INT_TRIES; i++) out.add(class_2497.method_23247(i));
			out.add(class_2497.method_23247(-1));
		} else if (tag instanceof class_2519 textTag) {
			for (String name : nameCandidates(textTag.method_10714(), null)) {
				out.add(class_2519.method_23256(name));
			}
		}
		return out;
	}

	/** Name candidates for a text value: the current name, constants of look enums in the animal's classes,
	 * then forms of the file names under textures/entity for this mob, namespaced like the current name. */
	private List<String> nameCandidates(String current, Field field) {
		Set<String> names = new LinkedHashSet<>();
		names.add(current);
		for (Class<?> type = mob.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			enumNames(type, names);
		}
		if (field != null) enumNames(field.getDeclaringClass(), names);
		int colon = current.indexOf(':');
		String namespace = colon > 0 ? current.substring(0, colon) : null;
		String mobName = class_7923.field_41177.method_10221(mob.method_5864()).method_12832();
		for (class_2960 texture : textures()) {
			String path = texture.method_12832();
			String file = path.substring(path.lastIndexOf('/') + 1, path.length() - ".png".length());
			Set<String> forms = new LinkedHashSet<>();
			for (String form : List.of(file, file.startsWith(mobName + "_") ? file.substring(mobName.length() + 1) : file)) {
				int cut = form.lastIndexOf('_');
				if (cut > 0) forms.add(form.substring(0, cut));
				forms.add(form);
			}
			for (String name : forms) {
				if (namespace == null) names.add(name);
				else {
					names.add(texture.method_12836() + ":" + name);
					names.add(namespace + ":" + name);
				}
			}
		}
		names.add(namespace == null ? "default" : "minecraft:default");
		List<String> out = new ArrayList<>();
		for (String name : names) {
			if (out.size() >= MAX_NAMES) break;
			out.add(name);
		}
		return out;
	}

	/** Drops the cached texture list so the next scan lists the textures again. */
	static void forgetTextures() {
		allTextures = null;
	}

	/** This species' entity textures, from a texture list cached across scans. */
	private List<class_2960> textures() {
		if (allTextures == null) {
			try {
				allTextures = new ArrayList<>(class_310.method_1551().method_1478().method_14488(
						"textures/entity", location -> location.method_12832().endsWith(".png")).keySet()).stream()
						.sorted().toList();
			} catch (RuntimeException failed) {
				allTextures = List.of(); // a marker, so a failing enumeration is not retried per trait
			}
		}
		String mobName = class_7923.field_41177.method_10221(mob.method_5864()).method_12832();
		String folder = "/" + mobName + "/";
		return allTextures.stream()
				.filter(location -> location.method_12832().contains(folder)
						&& !location.method_12832().endsWith("_e.png") && !location.method_12832().contains("/overlay"))
				.toList();
	}

	/** Gathers constant names from one class's nested look enums, skipping vanilla state classes. */
	private static void enumNames(Class<?> owner, Set<String> into) {
		if (owner.getName().startsWith("net.minecraft.") && TraitRules.STATE_CLASSES.contains(Names.simple(owner))) {
			return;
		}
		for (Class<?> nested : owner.getDeclaredClasses()) {
			if (!nested.isEnum() || !TraitRules.has(TraitRules.words(Names.simple(nested)), TraitRules.LOOK)) continue;
			for (Object constant : nested.getEnumConstants()) {
				if (constant instanceof class_3542) into.add(((class_3542) constant).method_15434());
				into.add(((Enum<?>) constant).name().toLowerCase(Locale.ROOT));
				into.add(((Enum<?>) constant).name());
			}
		}
	}

	/** Fills "out" from a world registry: the entries tagged for this animal (the current one first), or every
	 * entry when none are tagged. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void registryHolders(class_2960 registryId, class_6880<?> current, List<Object> out) {
		class_5321 registryKey = class_5321.method_29180(registryId);
		class_2378<Object> registry = (class_2378) class_310.method_1551().field_1687.method_30349()
				.method_33310(registryKey).orElse(null);
		if (registry == null) return;
		String mobName = class_7923.field_41177.method_10221(mob.method_5864()).method_12832();
		Set<Object> own = new LinkedHashSet<>();
		registry.method_40272()
				.filter(pair -> {
					String tag = pair.getFirst().comp_327().method_12832();
					return tag.equals(mobName) || tag.endsWith("/" + mobName);
				})
				.forEach(pair -> pair.getSecond().forEach(own::add));
		if (own.isEmpty()) {
			registry.method_40270().forEach(out::add);
		} else {
			out.add(current);
			for (Object holder : own) if (holder != current) out.add(holder);
		}
	}

	/** Composes one lane's value into its byte of the packed int. */
	static Object compose(Trait trait, Object base, Object option) {
		return compose(trait.lane, base, option);
	}
	static Object compose(int lane, Object base, Object option) {
		if (lane < 0) return option;
		int shift = 8 * lane;
		return ((Integer) base & ~(0xff << shift)) | (((Integer) option & 0xff) << shift);
	}

	/** Drops options of later lanes and saved-NBT traits that look like an option an earlier trait already offers. */
	private void dropRepeats() {
		int bar = Math.max(8, noise * 3);
		for (Trait trait : traits) {
			if (trait.slider || IDENTITY.equals(trait.key)) continue;
			// Only later lanes and saved-NBT traits are checked.
			if (trait.lane < 1 && trait.key == null) continue;
			Object own = trait.originalPart();
			trait.options.removeIf(option -> {
				if (Objects.equals(option.value, own) || option.picture == null) return false;
				for (Trait other : traits) {
					boolean earlier = trait.key != null ? other.key == null && !other.slider
							: other.accessor == trait.accessor && other.lane >= 0 && other.lane < trait.lane;
					if (!earlier) continue;
					for (Option seen : other.options) {
						if (seen.picture != null && LookProbe.difference(seen.picture, option.picture) <= bar) {
							option.picture.close();
							option.picture = null;
							return true;
						}
					}
				}
				return false;
			});
		}
	}

	private void finish() {
		// Attach each unrevealed trait's best conditional result as its gate.
		List<Trait> hiddenOnes = new ArrayList<>(candidates);
		if (identity != null) hiddenOnes.add(identity);
		for (Trait u : hiddenOnes) {
			if (u.options.size() >= 2) continue;
			Trait best = null;
			for (Trait temp : conditionals) {
				if (temp.target == u && temp.when != null && !temp.twinPass && temp.options.size() >= 2
						&& (best == null || temp.options.size() > best.options.size())) best = temp;
			}
			if (best != null) {
				u.requires = best.when;
				u.requiresValue = best.whenValue;
				continue;
			}
			// Gated by a composite: pick the flag whose field name shares most words with this trait's label.
			for (Trait temp : conditionals) {
				if (temp.target != u || temp.also.isEmpty() || temp.options.size() < 2) continue;
				class_2940<?> pickKey = null;
				int bestOverlap = -1;
				for (Map.Entry<class_2940<?>, Object> e : temp.also.entrySet()) {
					if (!(e.getValue() instanceof Boolean)) continue;
					Field f = every.get(e.getKey().method_12713());
					if (f == null) continue;
					List<String> w = new ArrayList<>(TraitRules.words(TraitRules.fieldName(f)));
					w.retainAll(TraitRules.words(u.label));
					if (w.size() > bestOverlap) {
						bestOverlap = w.size();
						pickKey = e.getKey();
					}
				}
				if (pickKey != null) {
					u.requires = pickKey;
					u.requiresValue = temp.also.get(pickKey);
				}
				break; // the first revealing composite decides
			}
		}

		// Merge conditional options into their target traits.
		for (Trait temp : conditionals) {
			// Identity conditionals must be for the same gate as the accepted requirement.
			if (temp.target == identity && (temp.options.size() < 2
					|| identity.requires != temp.when
					|| !Objects.equals(identity.requiresValue, temp.whenValue))) continue;
			if (temp.twinPass && !temp.options.isEmpty()) temp.target.twin = temp.twin;
			for (Option found : temp.options) {
				List<Option> own = temp.target.options;
				int at = -1;
				for (int i = 0; i < own.size(); i++) if (Objects.equals(own.get(i).value, found.value)) at = i;
				if (at < 0) {
					own.add(new Option(found.value, null, found.texture, found.variant));
				} else if (temp.target == identity) {
					own.set(at, new Option(found.value, null, found.texture, found.variant));
				}
			}
		}
		if (Boolean.getBoolean("terrariums.traitdebug")) {
			org.slf4j.Logger out = LogUtils.getLogger();
			for (Trait t : traits) {
				out.info("Trait Editor debug: {} lane {} key {} options {} tried {} requires {} twin {} values {} textures {}",
						t.label, t.lane, t.key, t.options.size(), t.tried.size(),
						t.requires == null ? "-" : t.requires.method_12713() + "=" + t.requiresValue,
						t.twin == null ? "-" : t.twin.label,
						t.options.stream().map(o -> String.valueOf(o.value)).toList(),
						t.options.stream().map(o -> o.texture == null ? "?"
								: o.texture.method_12832().substring(o.texture.method_12832().lastIndexOf('/') + 1)).toList());
			}
			out.info("Trait Editor debug: flags {} candidates {} conditionals {}", flags.size(), candidates.size(), conditionals.size());
			for (Trait temp : conditionals) {
				if (temp.options.size() >= 2 || temp.twinPass)
					out.info("Trait Editor debug:   for {} when {}={} twin {} found {}", temp.target.label,
							temp.when == null ? "-" : temp.when.method_12713(), temp.whenValue, temp.twinPass,
							temp.options.stream().map(o -> String.valueOf(o.value)).toList());
			}
		}

		List<TraitSpec> specs = new ArrayList<>();
		Set<String> labels = new HashSet<>();
		Set<Trait> partners = Collections.newSetFromMap(new IdentityHashMap<>());
		// Of a mutual pair, the trait with more options keeps its twin.
		for (Trait t : traits) if (t.twin != null && t.twin.twin == t) {
			Trait row = t.options.size() >= t.twin.options.size() ? t : t.twin;
			(row == t ? t.twin : t).twin = null;
		}
		for (Trait t : traits) if (t.twin != null) partners.add(t.twin);
		for (Trait t : traits) {
			if (partners.contains(t)) continue; // shown through its twin's row
			try {
				TraitSpec spec = spec(t);
				if (spec == null) continue;
				if (!labels.add(spec.label)) spec = spec.relabel(spec.label + " (" + owner(spec) + ")");
				specs.add(spec);
			} catch (RuntimeException odd) {
				LogUtils.getLogger()
						.warn("Trait Editor: could not describe {}", t.label, odd);
			}
		}
		close();
		result = specs;
		LogUtils.getLogger().info(
				"Trait Editor: studied {} in {} ms ({} pictures; drawing {} ms, textures {} ms, comparing {} ms; slowest {} ms at {}; {} save probes {} ms)",
				class_7923.field_41177.method_10221(mob.method_5864()), (System.nanoTime() - started) / 1_000_000,
				done, renderNs / 1_000_000, textureNs / 1_000_000, compareNs / 1_000_000,
				slowestNs / 1_000_000, slowest, savedCount, savedNs / 1_000_000);
	}

	private TraitSpec spec(Trait t) {
		if (IDENTITY.equals(t.key)) {
			if (t.options.size() < 2) return null;
			List<JsonElement> values = new ArrayList<>();
			List<String> names = new ArrayList<>();
			List<class_2960> textures = new ArrayList<>();
			for (int i = 0; i < t.options.size(); i++) {
				values.add(new JsonPrimitive((String) t.options.get(i).value));
				textures.add(t.options.get(i).texture);
				names.add(class_2561.method_43469("screen.natureworkshop.trait_editor.look", i + 1).getString());
			}
			List<String> fromTextures = TraitNames.forTextures(textures,
					class_7923.field_41177.method_10221(mob.method_5864()).method_12832());
			if (fromTextures != null && fromTextures.stream().allMatch(java.util.Objects::nonNull)
					&& new HashSet<>(fromTextures).size() == fromTextures.size()) names = fromTextures;
			TraitSpec identitySpec = new TraitSpec(t.label, TraitSpec.Kind.IDENTITY, -1, IDENTITY, -1,
					TraitSpec.Type.STRING, null, 0, values, names, false, 0, 0);
			if (t.requires != null) {
				identitySpec = identitySpec.requiring(t.requires.method_12713(), TraitSpec.encode(t.requiresValue),
						TraitSpec.typeOf(t.requiresValue), TraitSpec.registryOf(t.requiresValue));
			}
			return identitySpec;
		}

		TraitSpec.Kind kind = t.key != null ? TraitSpec.Kind.SAVED : TraitSpec.Kind.SYNCHED;
		int id = t.accessor == null ? -1 : t.accessor.method_12713();
		Object sample = t.originalPart();
		if (t.slider) {
			if (t.options.size() < 2) return null;
			boolean floating = sample instanceof Float || sample instanceof class_2494 || sample instanceof class_2489;
			double lo, hi;
			if (floating) {
				double c = sample instanceof class_2514 ? ((class_2514) sample).method_10697() : ((Number) sample).doubleValue();
				lo = c > 0 ? c * 0.25 : 0;
				hi = c > 0 ? c * 4.0 : 2.0;
			} else {
				lo = Double.MAX_VALUE;
				hi = -Double.MAX_VALUE;
				for (Option o : t.options) {
					double v = o.value instanceof class_2514 ? ((class_2514) o.value).method_10697() : ((Number) o.value).doubleValue();
					lo = Math.min(lo, v);
					hi = Math.max(hi, v);
				}
			}
			return new TraitSpec(t.label, kind, id, t.key, -1, TraitSpec.typeOf(sample), null, 0,
					List.of(), List.of(), true, lo, hi);
		}

		if (t.options.size() < 2) return null;
		List<Option> options = new ArrayList<>(t.options);
		Object ownValue = t.originalPart();
		options.removeIf(choice -> !Objects.equals(choice.value, ownValue) && choice.texture != null && errorTexture(choice.texture));
		// A known table size drops integer rows outside it.
		String knownKey = t.field == null ? null : Names.simple(t.field.getDeclaringClass())
				+ "." + TraitRules.fieldName(t.field) + "#" + Math.max(0, t.lane);
		int table = TraitNames.knownSize(knownKey);
		if (table > 0)
			options.removeIf(choice -> choice.value instanceof Integer boxed && (boxed < 0 || boxed >= table));
		// Numeric rows in value order rather than discovery order.
		if (options.stream().allMatch(choice -> choice.value instanceof Number
				&& !(choice.value instanceof Float)))
			options.sort(Comparator.comparingInt(choice -> ((Number) choice.value).intValue()));
		// Without a known table, collapse values that the entity's own enum getter maps to the same constant.
		if (TraitNames.knownSize(knownKey) == 0 && options.size() > 1) {
			List<Object> raw = new ArrayList<>();
			for (Option o : options) raw.add(o.value);
			List<Object> constants = getterConstants(t, raw);
			if (constants != null) {
				Map<Object, Option> keep = new LinkedHashMap<>();
				for (int i = 0; i < options.size(); i++) {
					Object c = constants.get(i);
					Option o = options.get(i);
					Option had = keep.get(c);
					boolean own = Objects.equals(o.value, ownValue);
					// Prefer the original value, then a value equal to its constant's ordinal.
					boolean numbered = c instanceof Enum<?> e && o.value instanceof Integer n
							&& n == e.ordinal();
					boolean hadOwn = had != null && Objects.equals(had.value, ownValue);
					if (had == null || (!hadOwn && (own || numbered))) {
						keep.put(c, o);
					}
				}
				options = new ArrayList<>(keep.values());
				options.sort(Comparator.comparingInt(choice -> ((Number) choice.value).intValue()));
			}
		}
		List<Object> values = new ArrayList<>();
		List<class_2960> textures = new ArrayList<>();
		List<Object> variants = new ArrayList<>();
		List<JsonElement> encoded = new ArrayList<>();
		for (Option o : options) {
			JsonElement e = TraitSpec.encode(o.value);
			if (e == null) continue;
			values.add(o.value);
			textures.add(o.texture);
			variants.add(t.drivesVariant ? o.variant : null);
			encoded.add(e);
		}
		if (values.size() < 2) return null;

		String known = t.field == null ? null
				: Names.simple(t.field.getDeclaringClass()) + "." + TraitRules.fieldName(t.field) + "#" + Math.max(0, t.lane);
		List<Class<?>> owners = new ArrayList<>();
		owners.add(mob.getClass());
		if (t.field != null) owners.add(t.field.getDeclaringClass());
		List<String> names = TraitNames.name(t.label, values, known, owners, textures,
				class_7923.field_41177.method_10221(mob.method_5864()).method_12832(), variants);
		// Without a known table, names from the entity's enum getter win.
		if (TraitNames.knownSize(known) == 0) {
			List<String> fromGetter = getterNames(t, values);
			if (fromGetter != null) names = fromGetter;
		}
		// Blank names get the plain label.
		names = new ArrayList<>(names);
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i) == null || names.get(i).isBlank())
				names.set(i, class_2561.method_43471("screen.natureworkshop.trait_editor.plain").getString());
		}
		// The original colour of an RGB trait is named after its nearest dye.
		if (t.rgb) {
			names = new ArrayList<>(names);
			for (int i = 0; i < values.size(); i++) {
				if (Objects.equals(values.get(i), t.originalPart())
						&& values.get(i) instanceof Integer rgb) {
					names.set(i, class_2561.method_43469("screen.natureworkshop.trait_editor.custom",
							TraitNames.nearestDye(rgb)).getString());
				}
			}
		}

		String registry = TraitSpec.registryOf(sample);
		int size = 0;
		if (sample instanceof class_6880<?>) {
			// Holder values record the size of their live registry.
			class_2378<?> live = new TraitSpec(t.label, kind, id, t.key, t.lane, TraitSpec.Type.HOLDER,
					registry, 0, List.of(), List.of(), false, 0, 0).liveRegistry();
			size = live == null ? 0 : live.method_10204();
		}
		// Lanes of a packed int are edited as ints.
		TraitSpec.Type type = t.lane >= 0 ? TraitSpec.Type.INT : TraitSpec.typeOf(sample);
		TraitSpec spec = new TraitSpec(t.label, kind, id, t.key, t.lane, type, registry, size, encoded, names,
				false, 0, 0);
		if (t.twin != null && t.twin.accessor != null) spec.twinId = t.twin.accessor.method_12713();
		if (t.requires != null) {
			spec = spec.requiring(t.requires.method_12713(), TraitSpec.encode(t.requiresValue),
					TraitSpec.typeOf(t.requiresValue), TraitSpec.registryOf(t.requiresValue));
		}
		return spec;
	}

	/** Names options after the enum constant the entity's own getter returns for each value. */
	private List<String> getterNames(Trait t, List<Object> values) {
		List<Object> constants = getterConstants(t, values);
		if (constants == null) return null;
		List<String> out = new ArrayList<>();
		for (Object constant : constants)
			out.add(TraitNames.pretty(constant instanceof class_3542
					? ((class_3542) constant).method_15434() : ((Enum<?>) constant).name()));
		return new java.util.HashSet<>(out).size() == out.size() ? out : null;
	}

	/** Reads, per value, the constant that a matching enum getter of the animal returns; null when no getter
	 * tells the values apart. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<Object> getterConstants(Trait t, List<Object> values) {
		if (t.accessor == null
				|| !values.stream().allMatch(item -> item instanceof Integer)) return null;
			// Only getters whose name shares a word with the label.
			Set<String> labelWords = new HashSet<>(TraitRules.words(t.label));
			List<Method> getters = new ArrayList<>();
			for (Class<?> type = mob.getClass(); type != null && type != Object.class
					&& !type.getName().startsWith("net.minecraft."); type = type.getSuperclass()) {
				for (Method method : type.getDeclaredMethods()) {
					if (method.getParameterCount() != 0
							|| !method.getReturnType().isEnum()
							|| Modifier.isStatic(method.getModifiers())) continue;
					List<String> words = new ArrayList<>(TraitRules.words(method.getName()));
					words.removeAll(List.of("GET", "IS", "HAS"));
					if (words.stream().anyMatch(labelWords::contains)) getters.add(method);
				}
			}
			class_2945 data = mob.method_5841();
			for (Method getter : getters) {
				Object original = data.method_12789(t.accessor);
				List<Object> out = new ArrayList<>();
				try {
					getter.setAccessible(true);
					for (Object v : values) {
						data.method_12778((class_2940<Object>) t.accessor, compose(t, original, v));
						Object constant = getter.invoke(mob);
						if (constant == null) { out.clear(); break; }
						out.add(constant);
					}
				} catch (Exception odd) {
					out.clear();
				} finally {
					try { data.method_12778((class_2940<Object>) t.accessor, original); } catch (RuntimeException ignored) {}
				}
				if (out.size() == values.size() && new java.util.HashSet<>(out).size() > 1) return out;
			}
			return null;
	}

	/** Names the mod owning most of a spec's namespaced values, to tell apart traits with equal labels. */
	private static String owner(TraitSpec spec) {
		Map<String, Integer> counts = new HashMap<>();
		for (com.google.gson.JsonElement e : spec.values) {
			if (!(e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())) continue;
			String v = e.getAsString().replace("\"", "");
			int colon = v.indexOf(':');
			if (colon > 0 && !v.startsWith("minecraft:")) counts.merge(v.substring(0, colon), 1, Integer::sum);
		}
		String best = counts.entrySet().stream()
				.max(Map.Entry.<String, Integer>comparingByValue()).map(Map.Entry::getKey).orElse(null);
		return best == null ? "2" : TraitCache.modName(best);
	}

	/** True for texture files named like a missing or error texture. */
	private static boolean errorTexture(class_2960 texture) {
		String file = texture.method_12832().substring(texture.method_12832().lastIndexOf('/') + 1)
				.toLowerCase(Locale.ROOT);
		for (String word : List.of("bug", "missing", "error", "invalid", "unknown", "null", "placeholder")) {
			if (file.contains(word)) return true;
		}
		return false;
	}

	/** Turns "DATA_ID_TYPE_VARIANT" into "Type Variant". */
	static String label(String field) {
		List<String> parts = new ArrayList<>(TraitRules.words(field));
		if (!parts.isEmpty() && parts.get(0).equals("DATA")) parts.remove(0);
		if (!parts.isEmpty() && parts.get(0).equals("ID")) parts.remove(0);
		if (parts.size() > 1 && parts.get(parts.size() - 1).equals("ID")) parts.remove(parts.size() - 1);
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			if (out.length() > 0) out.append(' ');
			out.append(part.charAt(0)).append(part.substring(1).toLowerCase(java.util.Locale.ROOT));
		}
		return out.length() == 0 ? field : out.toString();
	}

	/** Releases every held picture; pictures hold native memory. */
	void close() {
		for (List<Trait> list : List.of(traits, conditionals)) for (Trait t : list) for (Option o : t.options) {
			if (o.picture != null) {
				o.picture.close();
				o.picture = null;
			}
		}
	}
}
