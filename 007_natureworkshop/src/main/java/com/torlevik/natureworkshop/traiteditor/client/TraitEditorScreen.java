/*
 * Edits a living entity's traits on a two-page book. The right-hand rows come from a spec list
 * that is either cached for this creature or produced by a TraitScanner, which is stepped a slice
 * per frame until it finishes. Each edit goes straight onto the preview entity through synched
 * data, its UUID, a reload from an edited save tag, or the Scale attribute. A second probe entity
 * gets the same choices and renders a thumbnail for each option, a few per frame, and every edit
 * discards those thumbnails so they are redrawn. Apply sends only values that differ from the ones
 * captured at open to the server, or in picking mode hands a saved entity tag to a callback.
 */
package com.torlevik.natureworkshop.traiteditor.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.traiteditor.SynchedData;
import com.torlevik.natureworkshop.traiteditor.TraitEditorPackets;
import com.torlevik.natureworkshop.traiteditor.TraitRules;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.terrariums.client.screen.Gfx;
import com.torlevik.terrariums.client.screen.GuiResizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Edits a living creature's traits on a book page. Every change previews on a live copy
 * and is sent with Apply. A creature type with no remembered traits is studied in the
 * background first, and the result is remembered for later visits.
 */
public class TraitEditorScreen extends Screen {
    /**
     * Book size in book coordinates. Every drawing call and hit test below uses these units, and
     * the pose scale plus originX/originY map them to the screen.
     */
    private static final int W = 360, H = 220;
    /**
     * Supplies the book-to-screen scale in init and while its corner grip is dragged.
     */
    private final GuiResizer resizer = new GuiResizer("trait_editor");
    /**
     * CELL is the pitch of the option grid, PIC the thumbnail drawn inside it (leaving a 2 px
     * gap), HEAD the height of a collapsed list row, and SLIDER_H the fixed height of a slider
     * row. rowHeight and the click math both depend on these.
     */
    private static final int CELL = 26, PIC = 24, HEAD = 30, SLIDER_H = 26;
    private static final int STITCH = 0xFFC9BC8E, STRAP = 0xFF2A2116, STRAP_LIGHT = 0xFF4A3A28;
    private static final int RULE = 0x305C8FC8, MARGIN = 0x50C8504A, PLATE = 0xFFF8F1DE;
    private static final int CORNER = 0xFF2E2418, TAPE = 0x90E6D9A8, TAG = 0xFFF1E4C2;
    private static final int TAG_RING = 0xFFB89C64, STRING = 0xFFD9CDA6, PENCIL = 0xFF6B5B48;
    private static final int FERN = 0xFF7A9152, FERN_DARK = 0xFF55703A, WASH = 0x4F7FA8;
    /**
     * TURN is how many ticks the opening page turn lasts, and WASH_TICKS how long the brush wash
     * takes to cross the plate after a change.
     */
    private static final float TURN = 12f, WASH_TICKS = 14f;
    private static final int LEATHER = 0xFF4A5233, LEATHER_DARK = 0xFF262B19;
    private static final int GOLD = 0xFFD4AF37, GOLD_LIGHT = 0xFFF6DE8C, GOLD_DARK = 0xFF8C6A1C;
    private static final int PAGE = 0xFFF2E8CF, PAGE_SHADE = 0xFFE3D5B2;
    private static final int PAGE_EDGE = 0xFFD2C29A, SPINE = 0xFFC9B78E;
    private static final int INK = 0xFF3A2614, INK_SOFT = 0xFF85694A;
    private static final int FRAME = 0xFFE9DDBF, CHANGED = 0xFF7A3E10;

    private static final int RIBBON = 0xFF9E2A2B, RIBBON_DARK = 0xFF6E1A1B;

    private final int entityId;
    private final LivingEntity preview;   // the creature the page edits and shows
    private final LivingEntity probe;     // a twin a background pass can dress safely
    /**
     * The save tag as given. Edits only ever go into copies of it, so reset, showSaved and apply
     * can always compare against the state at open.
     */
    private final CompoundTag saved;
    /**
     * Captured before any identity row can change the preview's UUID. Build lists it as the worn
     * identity and reset puts it back.
     */
    private final UUID originalUuid;
    private TraitScanner scanner;         // non-null only when the traits had to be studied

    /** One trait row. Slider rows keep a continuous value; everything else is a list of looks. */
    private static final class Row {
        final TraitSpec spec;      // null for the baked-in Scale row
        final String label;
        /**
         * Set only for synched rows. Saved, identity and Scale rows leave it null.
         */
        EntityDataAccessor<?> accessor;
        final List<Object> values = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        /**
         * index is the current choice and original the choice at build. Their difference drives
         * the changed colour and whether apply sends an identity change.
         */
        int index, original;
        boolean slider, expanded, scale;
        /**
         * For sliders, min and max are widened to include the current value, so the knob never
         * starts off the track.
         */
        double min, max, value, originalValue;

        Row(TraitSpec spec, String label) { this.spec = spec; this.label = label; }
        boolean identity() { return spec != null && spec.kind == TraitSpec.Kind.IDENTITY; }
        boolean saved() { return spec != null && spec.kind == TraitSpec.Kind.SAVED; }
        boolean synched() { return spec != null && spec.kind == TraitSpec.Kind.SYNCHED; }
    }

    /**
     * A row's position in this list is the row half of every picture key, so rebuilding the list
     * has to forget all pictures.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Every synched slot's value at open, by data id, recorded before any edit. Apply skips slots
     * still equal to these, and reset writes them all back.
     */
    private final Map<Integer, Object> originals = new HashMap<>();
    /**
     * True while the preview holds a save that differs from saved. This lets showSaved skip the
     * reload only when neither the new state nor the previous one differs.
     */
    private boolean savedChanged;
    /** How far the row list has scrolled. */
    private int rowScroll;

    /**
     * spin is handed to the mob renderer and grows by 1.5 per tick unless paused or dragged. zoom
     * is clamped to 0.3 to 4 wherever it changes.
     */
    private float spin = 200f, zoom = 1f;
    private boolean paused;
    private boolean turning;
    /**
     * The slider whose knob is being dragged. Drags keep updating it until the mouse is released.
     */
    private Row sliding;
    /**
     * Book-to-screen factor, plus the screen offset of the book's top-left corner.
     */
    private float scale = 1f, originX, originY;

    // a picture for each drawn look, registered once and then just blitted
    private final Map<Long, Identifier> pictures = new HashMap<>();
    /**
     * Picture keys requested while drawing but not yet rendered, in request order. drawPictures
     * drains them oldest first, and being a set, a key requested every frame is queued once.
     */
    private final LinkedHashSet<Long> wanted = new LinkedHashSet<>();
    /**
     * Whether the probe currently carries the edited save and the preview's synched choices.
     * Rendering a saved-row option loads a variant onto the probe and clears this.
     */
    private boolean probeSynced;
    /**
     * Counts screen ticks since opening. The page turn, the wash and the spin all run off it.
     */
    private int ticks;
    /**
     * Starting far in the past puts the wash already finished on the first frame: (0 + 100) / 14
     * is well over 1.
     */
    private float washAt = -100f;       // when the last look change happened (the brush starts there)
    private boolean turnedPage;
    /**
     * Measured once from the probe's first render and reused, so every thumbnail is framed alike
     * even when the looks differ in size.
     */
    private LookProbe.Framing framing;
    /**
     * Suffix for registered texture ids. It only grows, so a new texture never reuses an id that
     * was just released.
     */
    private int pictureCount;
    /**
     * Cleared at the start of each frame and set by drawRow when the mouse is over a grid cell. It
     * is read after drawing to show that option's name as a tooltip.
     */
    private int[] hover; // row, option

    /** When set, the Apply button hands the look here and closes instead of sending the
     *  changes to the server. */
    private Screen returnTo;
    /**
     * Receives the edited entity tag in picking mode.
     */
    private Consumer<CompoundTag> picked;
    /**
     * The constructor snapshots the preview's synched values before anything can change them, then
     * either builds rows from a cached spec list or starts a scanner. With a scanner, rows stay
     * empty until it finishes during rendering.
     */
    public TraitEditorScreen(int entityId, LivingEntity preview, LivingEntity probe, CompoundTag saved) {
        super(Component.translatable("screen.natureworkshop.trait_editor"));
        this.entityId = entityId;
        this.preview = preview;
        this.probe = probe;
        this.saved = saved;
        this.originalUuid = preview.getUUID();
        for (var item : SynchedData.items(preview.getEntityData())) originals.put(item.getAccessor().id(), item.getValue());
        TraitEditorClient.hold();
        // The cache is looked up by the probe and the save tag, the same pair used when a finished
        // scan is stored.
        var known = TraitCache.find(probe, saved);
        if (known != null) build(known);
        else scanner = new TraitScanner(probe, saved);
    }

    /**
     * True while a scanner is still working. After it finishes the scanner stays set, which the
     * debug log uses to tell a studied list from a remembered one.
     */
    private boolean learning() { return scanner != null && !scanner.finished(); }

    /**
     * Turns specs into rows that this creature can actually show. A spec is skipped when its data
     * slot is absent, its packed slot isn't an Integer, its save key is missing, or it leaves
     * fewer than two options. A Scale slider is appended whenever the creature has that attribute.
     */
    private void build(List<TraitSpec> specs) {
        rows.clear();
        for (TraitSpec spec : specs) {
            Row row = new Row(spec, spec.label);
            Object current;
            if (spec.kind == TraitSpec.Kind.SYNCHED) {
                var item = SynchedData.item(preview.getEntityData(), spec.dataId);
                if (item == null) continue;
                row.accessor = item.getAccessor();
                current = item.getValue();
                if (spec.lane >= 0) {        // one lane of a packed number is its own radio row
                    if (!(current instanceof Integer whole)) continue;
                    // For example, a whole of 0x00123456 in lane 1 gives (0x123456 >> 8) & 0xFF =
                    // 0x34, which the radio row then matches against its listed byte values.
                    current = (whole >> (8 * spec.lane)) & 0xFF;
                }
            } else if (spec.kind == TraitSpec.Kind.IDENTITY) {
                current = originalUuid.toString();
            } else {
                current = saved.get(spec.key);
                if (current == null) continue;
            }
            if (spec.slider) {
                row.slider = true;
                double v = number(current);
                // A current value outside the spec's range stretches it. With a spec range of 0 to
                // 10 and a creature at 14, the track runs 0 to 14.
                row.min = Math.min(spec.min, v);
                row.max = Math.max(spec.max, v);
                row.originalValue = v;
                row.value = v;
            } else {
                // Values that fail to decode are dropped together with their names, so names and
                // values stay index-aligned.
                for (int i = 0; i < spec.values.size(); i++) {
                    Object v = spec.decode(spec.values.get(i));
                    if (v != null) { row.values.add(v); row.names.add(spec.names.get(i)); }
                }
                // The current value is found by equals. A worn value that matches no decoded
                // option ends up in one of the branches below.
                int at = row.values.indexOf(current);
                if (row.identity() && at < 0) {
                    // the worn identity isn't listed: match a listed one by its decoded texture
                    Identifier own = identityTexture(spec, (String) current);
                    // When the worn identity has no texture, the loop doesn't run and the worn
                    // value is prepended instead.
                    for (int i = 0; i < row.values.size() && own != null; i++)
                        if (own.equals(identityTexture(spec, (String) row.values.get(i)))) {
                            row.values.set(i, current); // same look, keep the real uuid
                            at = i;
                            break;
                        }
                    if (at < 0) { // the rest look different: list the true one ahead of the pool
                        row.values.add(0, current);
                        row.names.add(0, currentName(row, own));
                        at = 0;
                    }
                } else if (at < 0) { // the creature wears something outside every list: honour it first
                    row.values.add(0, current);
                    row.names.add(0, currentName(row, LookProbe.texture(preview)));
                    at = 0;
                }
                // This check comes after any prepending, so a one-option list plus an unlisted
                // worn value still makes a two-option row.
                if (row.values.size() < 2) continue; // a single look leaves nothing to choose
                row.original = at;
                row.index = at;
            }
            rows.add(row);
        }
        AttributeInstance scale = preview.getAttribute(Attributes.SCALE);
        if (scale != null) {
            Row s = new Row(null, Component.translatable("screen.natureworkshop.trait_editor.scale").getString());
            s.slider = true;
            s.scale = true;
            // The slider edits the base value. Scale comes from this row alone, with fixed bounds
            // of a quarter to four times.
            s.min = 0.25; s.max = 4.0; s.value = s.originalValue = scale.getBaseValue();
            rows.add(s);
        }
    }

    /** The texture a named identity decodes to on the twin, restoring whatever it touched.
     *  Null when the twin can't wear it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Identifier identityTexture(TraitSpec spec, String uuid) {
        // The probe's UUID and the optional required slot are saved here. The finally block puts
        // both back whether the texture lookup succeeds or throws, so the probe leaves this method
        // as it came in.
        UUID before = probe.getUUID();
        // an identity that only works behind a required value has that value raised first
        var need = spec.requiresId >= 0 ? SynchedData.item(probe.getEntityData(), spec.requiresId) : null;
        Object needBefore = need == null ? null : need.getValue();
        try {
            if (need != null && spec.requiredValue() != null)
                probe.getEntityData().set((EntityDataAccessor) need.getAccessor(), spec.requiredValue());
            probe.setUUID(UUID.fromString(uuid));
            return LookProbe.texture(probe);
        } catch (RuntimeException odd) {
            return null;
        } finally {
            probe.setUUID(before);
            // The restore is in its own try, so a failed restore can't replace the result already
            // being returned.
            try { if (need != null) probe.getEntityData().set((EntityDataAccessor) need.getAccessor(), needBefore); }
            catch (RuntimeException ignored) {}
        }
    }

    /** The name for a worn look that no list names: a known name for its texture, otherwise
     *  one made from the value itself. */
    private String currentName(Row row, Identifier texture) {
        // A texture name from TraitNames comes first, unless it is blank or already used by a
        // listed option. Otherwise the name is built from the value: a numbered look for
        // identities, "label 3" for a number, a prettified registry path for a holder, and the
        // value's text without quotes for anything else.
        if (texture != null) {
            List<String> named = TraitNames.forTextures(List.of(texture),
                    BuiltInRegistries.ENTITY_TYPE.getKey(preview.getType()).getPath());
            String name = named == null || named.isEmpty() ? null : named.get(0);
            if (name != null && !name.isBlank() && !row.names.contains(name)) return name;
        }
        // Build prepends the worn value before asking for its name, so index 0 is that value and
        // the list size already counts it.
        Object v = row.values.isEmpty() ? null : row.values.get(0);
        if (row.identity())
            return Component.translatable("screen.natureworkshop.trait_editor.look", row.values.size()).getString();
        if (v instanceof Number n) return row.label + " " + n;
        if (v instanceof Holder<?> h)
            return h.unwrapKey().map(k -> TraitNames.pretty(k.identifier().getPath())).orElse(row.label);
        String text = v == null ? "" : TraitNames.pretty(String.valueOf(v).replace("\"", ""));
        return text.isBlank() ? row.label : text;
    }

    /**
     * Saved rows hold NBT numeric tags and synched rows hold boxed numbers. Anything else reads as
     * 0.
     */
    private static double number(Object v) {
        if (v instanceof NumericTag nt) return nt.doubleValue();
        return v instanceof Number n ? n.doubleValue() : 0.0;
    }

    /** The row's chosen value; for a saved slider, in the save's own number type. */
    private Object chosen(Row row) {
        // A slider's double is turned back into the stored type. A saved IntTag is rounded (2.6
        // becomes IntTag 3), a saved DoubleTag is kept whole, and every other saved tag becomes a
        // FloatTag. Synched BYTE sliders are rounded and cast to byte, FLOAT sliders are cast, and
        // the rest are rounded to int.
        if (row.slider) {
            if (row.saved()) {
                var was = saved.get(row.spec.key);
                if (was instanceof IntTag) return IntTag.valueOf((int) Math.round(row.value));
                if (was instanceof DoubleTag) return DoubleTag.valueOf(row.value);
                return FloatTag.valueOf((float) row.value);
            }
            return switch (row.spec.type) {
                case BYTE -> (byte) Math.round(row.value);
                case FLOAT -> (float) row.value;
                default -> (int) Math.round(row.value);
            };
        }
        return row.values.get(row.index);
    }

    /**
     * A twin is a second synched slot that is set to the same value as the row. It is used only
     * when the spec names one, the row is unpacked or lane 0, and the twin currently holds the
     * same runtime class as the value.
     */
    private SynchedEntityData.DataItem<?> twinOf(Row row, SynchedEntityData data, Object value) {
        if (row.spec == null || row.spec.twinId < 0 || value == null || row.spec.lane > 0) return null;
        var twin = SynchedData.item(data, row.spec.twinId);
        return twin != null && twin.getValue() != null && twin.getValue().getClass() == value.getClass() ? twin : null;
    }

    /** Put one row's current value on the preview. Live only; the changes go out on Apply. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void show(Row row) {
        // Scale, saved and identity rows each have their own path. Only plain synched rows reach
        // the data write below.
        if (row.scale) { applyScale(); return; }
        if (row.saved()) { showSaved(); return; }
        if (row.identity()) { preview.setUUID(UUID.fromString((String) chosen(row))); return; }
        Object v = chosen(row);
        if (v == null) return;
        try {
            Object whole = preview.getEntityData().get(row.accessor);
            // compose writes the value into the row's lane of the slot's current whole, so other
            // lanes of a packed slot are kept. Exceptions from the writes are swallowed, while the
            // row's index has already moved.
            preview.getEntityData().set((EntityDataAccessor) row.accessor, TraitScanner.compose(row.spec.lane, whole, v));
            var twin = twinOf(row, preview.getEntityData(), v);
            if (twin != null) preview.getEntityData().set((EntityDataAccessor) twin.getAccessor(), v);
        } catch (RuntimeException ignored) {}
    }

    /** The save-backed rows show what gets saved: the preview reloads from the edited
     *  save, then the other rows' choices are layered on top. */
    private void showSaved() {
        // The edits go into a copy, so saved keeps describing the creature as opened.
        CompoundTag changed = saved.copy();
        boolean any = false;
        for (Row row : rows) {
            if (!row.saved()) continue;
            Tag tag = (Tag) chosen(row);
            if (!Objects.equals(tag, saved.get(row.spec.key))) any = true;
            changed.put(row.spec.key, tag);
        }
        // nothing saved differs now or did before: no reload needed
        if (!any && !savedChanged) return;
        // Loading replaces the preview's state with the edited save, which wipes the synched,
        // identity and scale choices. They are laid back on top only after settle.
        try { TraitEditorClient.load(preview, changed); } catch (RuntimeException ignored) {}
        TraitEditorClient.settle(preview);
        // Records whether the preview now holds a differing save for the next call's skip check.
        savedChanged = any;
        // These shows never lead back here, because only saved rows route to showSaved.
        for (Row row : rows) if (row.synched() || row.identity()) show(row);
        applyScale();
    }

    /**
     * Writes the Scale row's value as the preview's base scale. When there is no Scale row,
     * nothing is written.
     */
    private void applyScale() {
        for (Row row : rows) if (row.scale) {
            AttributeInstance attr = preview.getAttribute(Attributes.SCALE);
            if (attr != null) attr.setBaseValue(row.value);
        }
    }

    /** Every row picks the same way: pick a look, carry anything it depends on, then show it live. */
    private void pick(Row row, int index) {
        washAt = ticks; // a look changing gets a brushstroke
        // Wraps in both directions: stepping back from 0 of five options gives 4, and stepping
        // past 4 gives 0.
        row.index = Mth.positiveModulo(index, row.values.size());
        // The required trait is set first, so the look is applied to a creature that can wear it.
        meet(row);
        show(row);
        // Every cached thumbnail was drawn against the previous combination of choices.
        forgetPictures();
    }

    /** If the look this row now shows depends on another trait, set that trait on the
     *  preview and move its row along with it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void meet(Row row) {
        // Only specs with a required value and an existing requiresId slot take part. The write is
        // skipped when the slot already holds it.
        Object need = row.spec == null ? null : row.spec.requiredValue();
        if (need == null) return;
        var item = SynchedData.item(preview.getEntityData(), row.spec.requiresId);
        if (item == null || Objects.equals(item.getValue(), need)) return; // already met
        try { preview.getEntityData().set((EntityDataAccessor) item.getAccessor(), need); }
        catch (RuntimeException ignored) { return; }
        // bring its row along when the creature has one
        for (Row other : rows) if (other.synched() && other.accessor.id() == row.spec.requiresId) {
            Object part = other.spec.lane >= 0 && need instanceof Integer whole
                    ? (whole >> (8 * other.spec.lane)) & 0xFF : need;
            int at = other.values.indexOf(part);
            if (at >= 0) other.index = at;
        }
    }

    /** The requirement a look still waits for: another trait the creature doesn't wear yet,
     *  named by its row when there is one. Null when nothing is missing. */
    private String needs(Row row) {
        // This mirrors meet's checks without changing anything. drawRow shows the message instead
        // of the option name while the requirement is unmet, for example after the other row has
        // been moved away again.
        Object need = row.spec == null ? null : row.spec.requiredValue();
        if (need == null) return null;
        var item = SynchedData.item(preview.getEntityData(), row.spec.requiresId);
        if (item == null || Objects.equals(item.getValue(), need)) return null;
        for (Row other : rows) if (other.synched() && other.accessor.id() == row.spec.requiresId) {
            Object part = other.spec.lane >= 0 && need instanceof Integer whole
                    ? (whole >> (8 * other.spec.lane)) & 0xFF : need;
            int at = other.values.indexOf(part);
            if (at >= 0) return Component.translatable("screen.natureworkshop.trait_editor.needs",
                    other.label, other.names.get(at)).getString();
        }
        return Component.translatable("screen.natureworkshop.trait_editor.needs_other").getString();
    }

    /** Back to exactly what the creature is saved as. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void reset() {
        // The order matters: the save reload resets the creature, settle runs, then every original
        // synched value, the UUID and finally the rows' own indexes and values are restored. The
        // scale row is reapplied last.
        washAt = ticks;
        try { TraitEditorClient.load(preview, saved); } catch (RuntimeException ignored) {}
        TraitEditorClient.settle(preview);
        for (Map.Entry<Integer, Object> e : originals.entrySet()) {
            var item = SynchedData.item(preview.getEntityData(), e.getKey());
            try { if (item != null) preview.getEntityData().set((EntityDataAccessor) item.getAccessor(), e.getValue()); }
            catch (RuntimeException ignored) {}
        }
        preview.setUUID(originalUuid);
        savedChanged = false;
        for (Row r : rows) { r.index = r.original; r.value = r.originalValue; }
        applyScale();
        forgetPictures();
    }

    /** Apply hands the edited look to the caller instead of saving to the server, and
     *  closing returns to the given screen. */
    public TraitEditorScreen picking(Screen returnTo, Consumer<CompoundTag> picked) {
        this.returnTo = returnTo;
        this.picked = picked;
        return this;
    }

    @Override
    public void onClose() {
        // In picking mode the given screen is opened again instead of the default close.
        if (returnTo != null) minecraft.gui.setScreen(returnTo);
        else super.onClose();
    }

    /**
     * Picking mode saves the whole preview to a tag, adds the entity type key under "id", passes
     * the tag on and closes without sending anything.
     */
    private void apply() {
        if (picked != null) {
            CompoundTag look = LegacyTags.saveEntity(preview);
            look.putString("id", EntityType.getKey(preview.getType()).toString());
            picked.accept(look);
            onClose();
            return;
        }
        List<TraitEditorPackets.Change> changes = new ArrayList<>();
        // every touched synched slot, twins included, by id
        Map<Integer, EntityDataAccessor<?>> touched = new LinkedHashMap<>();
        // NaN marks the scale as unchanged. The packet is sent only when some change or a new
        // scale exists.
        float scale = Float.NaN;
        for (Row row : rows) {
            if (row.scale) {
                if (row.value != row.originalValue) scale = (float) row.value;
                continue;
            }
            if (row.saved()) {
                Object tag = chosen(row);
                if (tag != null && !Objects.equals(tag, saved.get(row.spec.key)))
                    changes.add(new TraitEditorPackets.Change(0, 6, 0, row.spec.key, tag.toString()));
                continue;
            }
            if (row.identity()) {
                if (row.index != row.original)
                    changes.add(new TraitEditorPackets.Change(0, 7, 0, (String) chosen(row)));
                continue;
            }
            // Only slots are collected here, and their values are read back from the preview
            // below. Several lane rows on one packed slot therefore send a single combined value.
            touched.put(row.accessor.id(), row.accessor);
            var twin = twinOf(row, preview.getEntityData(), chosen(row));
            if (twin != null) touched.put(twin.getAccessor().id(), twin.getAccessor());
        }
        // every changed slot goes up by id with its value's type
        for (Map.Entry<Integer, EntityDataAccessor<?>> e : touched.entrySet()) {
            int id = e.getKey();
            Object value = preview.getEntityData().get(e.getValue());
            // Slots that ended up equal to their value at open are skipped, even when a row was
            // moved and moved back.
            if (value == null || Objects.equals(value, originals.get(id))) continue;
            // The second field is chosen by the value's class: 0 Integer, 1 Byte, 2 Boolean as 1
            // or 0, 3 Float, 5 String, and 4 a registry key for holders and registry entries.
            if (value instanceof Integer i) changes.add(new TraitEditorPackets.Change(id, 0, i, ""));
            else if (value instanceof Byte b) changes.add(new TraitEditorPackets.Change(id, 1, b, ""));
            else if (value instanceof Boolean b) changes.add(new TraitEditorPackets.Change(id, 2, b ? 1 : 0, ""));
            else if (value instanceof Float f) changes.add(new TraitEditorPackets.Change(id, 3, f, ""));
            else if (value instanceof String s) changes.add(new TraitEditorPackets.Change(id, 5, 0, s));
            else if (value instanceof Holder<?> h)
                h.unwrapKey().ifPresent(k -> changes.add(new TraitEditorPackets.Change(id, 4, 0, k.identifier().toString())));
            else {
                // Other values are sent by their key in a built-in registry. A value with no such
                // key sends no change.
                Registry<Object> builtin = TraitRules.builtinRegistryOf(value);
                Identifier key = builtin == null ? null : builtin.getKey(value);
                if (key != null) changes.add(new TraitEditorPackets.Change(id, 4, 0, key.toString()));
            }
        }
        // The screen closes even when nothing was sent.
        if (!changes.isEmpty() || !Float.isNaN(scale))
            ClientPacketDistributor.sendToServer(new TraitEditorPackets.Apply(entityId, changes, scale));
        onClose();
    }

    // ---- pictures --------------------------------------------------------------------

    private static final Identifier NO_PICTURE = Identifier.fromNamespaceAndPath("terrariums", "trait_editor/none");

    /**
     * The key packs the row into the high bits and the option into the low 20 bits: row 2, option
     * 5 gives (2 << 20) | 5 = 2097157. Null means the picture is either still queued or failed,
     * and the NO_PICTURE sentinel tells the two apart.
     */
    private Identifier picture(int row, int option) {
        long key = (long) row << 20 | option;
        Identifier done = pictures.get(key);
        // The sentinel is compared by reference, so only the exact NO_PICTURE object counts as
        // failed.
        if (done != null) return done == NO_PICTURE ? null : done;
        wanted.add(key);
        return null;
    }

    /**
     * Renders queued pictures until the time budget runs out. The deadline is taken before the
     * probe sync and the framing render, so a frame that spends its budget on those may draw no
     * thumbnails at all.
     */
    private void drawPictures(long nanos) {
        if (wanted.isEmpty()) return;
        long end = System.nanoTime() + nanos;
        if (!probeSynced) syncProbe();
        if (framing == null) {
            NativeImage first = LookProbe.render(probe);
            framing = first == null ? LookProbe.Framing.NONE : LookProbe.Framing.of(first);
            // The first render only measures the framing and its image is freed straight away.
            if (first != null) first.close();
        }
        Iterator<Long> it = wanted.iterator();
        while (it.hasNext() && System.nanoTime() < end) {
            long key = it.next();
            // A key leaves the queue before it is drawn, so a failure is recorded as NO_PICTURE
            // rather than retried every frame.
            it.remove();
            int r = (int) (key >> 20), o = (int) (key & 0xFFFFF);
            // Keys left over from an older row list are dropped when their row or option no longer
            // exists.
            if (r >= rows.size() || o >= rows.get(r).values.size()) continue;
            NativeImage image = drawOption(rows.get(r), o);
            if (image == null) {
                pictures.put(key, NO_PICTURE);
                continue;
            }
            Identifier id = Identifier.fromNamespaceAndPath("terrariums", "trait_editor/look_" + pictureCount++);
            // The texture manager holds the image from here on. forgetPictures releases it.
            minecraft.getTextureManager().register(id, new DynamicTexture(() -> "natureworkshop", image));
            pictures.put(key, id);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private NativeImage drawOption(Row row, int option) {
        Object value = row.values.get(option);
        if (row.saved()) {
            // load the probe from the current save with this option swapped in
            CompoundTag changed = currentSave();
            changed.put(row.spec.key, (Tag) value);
            loadProbe(changed);
            // The load overwrote the probe's synched data, so the preview's choices are put back
            // on before rendering.
            copyChoices();
            probeSynced = false; // the probe no longer matches the current choices
            return LookProbe.render(probe, framing);
        }
        // Synched and identity options are drawn on top of the probe's synced state, so each
        // differs from the current look by this one choice.
        if (!probeSynced) syncProbe();
        SynchedEntityData data = probe.getEntityData();
        Object need = row.spec.requiredValue();
        var needItem = need == null ? null : SynchedData.item(data, row.spec.requiresId);
        // The requirement's and twin's current values are kept so the finally blocks can put the
        // probe back exactly.
        Object needWas = needItem == null ? null : needItem.getValue();
        var twin = twinOf(row, data, value);
        Object twinWas = twin == null ? null : twin.getValue();
        if (row.identity()) {
            UUID before = probe.getUUID();
            try {
                if (needItem != null) data.set((EntityDataAccessor) needItem.getAccessor(), need);
                probe.setUUID(UUID.fromString((String) value));
                return LookProbe.render(probe, framing);
            } catch (RuntimeException rejected) {
                return null; // the probe can't wear this look: no picture
            } finally {
                probe.setUUID(before);
                try { if (needItem != null) data.set((EntityDataAccessor) needItem.getAccessor(), needWas); }
                catch (RuntimeException ignored) {}
            }
        }
        // The slot's whole value is read before any writes, both for composing the lane and for
        // restoring afterward.
        Object whole = data.get(row.accessor);
        try {
            // The requirement goes first and the slot last, so the probe wears the required trait
            // when the look is set.
            if (needItem != null) data.set((EntityDataAccessor) needItem.getAccessor(), need);
            if (twin != null) data.set((EntityDataAccessor) twin.getAccessor(), value);
            data.set((EntityDataAccessor) row.accessor, TraitScanner.compose(row.spec.lane, whole, value));
            return LookProbe.render(probe, framing);
        } catch (RuntimeException rejected) {
            // the model won't take this look through this field: no picture. The finally
            // still puts everything back.
            return null;
        } finally {
            try {
                // Restored in reverse order, with failures ignored, so the probe still matches the
                // synced state for the next option.
                data.set((EntityDataAccessor) row.accessor, whole);
                if (twin != null) data.set((EntityDataAccessor) twin.getAccessor(), twinWas);
                if (needItem != null) data.set((EntityDataAccessor) needItem.getAccessor(), needWas);
            } catch (RuntimeException ignored) {}
        }
    }

    /** The saved tag with every saved row's current choice put in. */
    private CompoundTag currentSave() {
        // Matches what showSaved gives the preview, so the probe and the preview agree on the
        // save.
        CompoundTag out = saved.copy();
        for (Row row : rows) if (row.saved()) out.put(row.spec.key, (Tag) chosen(row));
        return out;
    }

    /**
     * settle runs even when the load threw.
     */
    private void loadProbe(CompoundTag save) {
        try { TraitEditorClient.load(probe, save); } catch (RuntimeException ignored) {}
        TraitEditorClient.settle(probe);
    }

    /** Put the preview's synched choices and identity on the probe, so dependent looks are
     *  judged together. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void copyChoices() {
        // Synched slots are copied by the row's accessor. Every identity row copies the preview's
        // UUID.
        for (Row row : rows) {
            if (row.synched()) {
                try { probe.getEntityData().set((EntityDataAccessor) row.accessor, preview.getEntityData().get(row.accessor)); }
                catch (RuntimeException ignored) {}
            } else if (row.identity()) {
                probe.setUUID(preview.getUUID());
            }
        }
    }

    /**
     * The save has to go first, because loading it overwrites whatever the choices put on the
     * probe.
     */
    private void syncProbe() {
        loadProbe(currentSave());
        copyChoices();
        probeSynced = true;
    }

    /**
     * Every registered texture is released and the queue cleared. The probe is marked stale while
     * framing is kept, so new pictures keep the same framing.
     */
    private void forgetPictures() {
        for (Identifier id : pictures.values()) if (id != NO_PICTURE) minecraft.getTextureManager().release(id);
        pictures.clear();
        wanted.clear();
        probeSynced = false;
    }

    // ---- layout (book coordinates) ---------------------------------------------------

    private int pageTop() { return 8; }
    private int pageBottom() { return 192; }

    private int notesX() { return 192; }
    private int notesW() { return 152; }

    private int plateX() { return 13; }
    private int plateW() { return 156; }

    private int rowsTop() { return pageTop() + 17; }
    private int rowsBottom() { return pageBottom() - 2; }

    /**
     * With notes 152 wide, (152 - 12) / 26 gives 5 options per grid line.
     */
    private int perLine() { return Math.max(1, (notesW() - 12) / CELL); }

    /**
     * An expanded list adds one grid line per perLine options. For seven options that is (7 + 4) /
     * 5 = 2 lines, so 30 + 2 * 26 + 4 = 86.
     */
    private int rowHeight(Row row) {
        if (row.slider) return SLIDER_H;
        if (!row.expanded) return HEAD;
        int lines = (row.values.size() + perLine() - 1) / perLine();
        return HEAD + lines * CELL + 4;
    }

    /**
     * Sums the heights of all rows above, starting from rowsTop shifted up by the scroll. The
     * click handling relies on the same sum.
     */
    private int rowY(int index) {
        int y = rowsTop() - rowScroll;
        for (int i = 0; i < index; i++) y += rowHeight(rows.get(i));
        return y;
    }

    private int contentHeight() {
        int h = 0;
        for (Row row : rows) h += rowHeight(row);
        return h;
    }

    /**
     * The row area is 190 - 25 = 165 tall, so content 265 tall can scroll by 100.
     */
    private int maxRowScroll() {
        return Math.max(0, contentHeight() - (rowsBottom() - rowsTop()));
    }

    /**
     * Left, top, right and bottom of the picture frame: 17, 22, 165 and 170 with the fixed page
     * metrics.
     */
    private int[] frame() { return new int[]{plateX() + 4, pageTop() + 14, plateX() + plateW() - 4, pageBottom() - 22}; }

    /** The plate's control buttons, centered under the creature. */
    private int[] viewButton(int i) {
        int[] f = frame();
        int x = (f[0] + f[2]) / 2 - 29 + i * 21;
        return new int[]{x, f[3] + 5, x + 16, f[3] + 19};
    }

    /**
     * Apply at x 16, Reset at 82 and Cancel pushed to the right page at 284, each 60 by 15 at y
     * 199.
     */
    private int[] bottomButton(int i) {
        int y = 199;
        int x = i == 2 ? 284 : 16 + i * 66;
        return new int[]{x, y, x + 60, y + 15};
    }

    // ---- input -----------------------------------------------------------------------

    @Override
    protected void init() {
        // Called on open and on window resize, and again when the grip is clicked but not dragged.
        scale = resizer.scale(W, H, width, height);
        center();
        // the scroll must never sit past what's actually there
        rowScroll = Mth.clamp(rowScroll, 0, maxRowScroll());
    }

    private void center() {
        // Rounding keeps the book on whole screen pixels. A book wider than the window gets a
        // negative origin.
        originX = Math.round((width - W * scale) / 2f);
        originY = Math.round((height - H * scale) / 2f);
        rowScroll = Mth.clamp(rowScroll, 0, maxRowScroll());
    }

    /**
     * These undo the pose transform. With scale 2 and originX 100, screen x 300 maps to book x
     * 100.
     */
    private double bx(double screenX) { return (screenX - originX) / scale; }
    private double by(double screenY) { return (screenY - originY) / scale; }

    /** Scissor bounds given in book coordinates. */
    private void scissor(Gfx g, int x0, int y0, int x1, int y1) { g.enableScissor(x0, y0, x1, y1); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        Gfx g = new Gfx(raw);
        if (learning()) {
            scanner.step(30_000_000L);
            if (scanner.finished()) {
                // A blank scan is not cached, but rows are still built from it, which may leave
                // only the Scale slider.
                if (!scanner.blank()) TraitCache.store(probe, saved, scanner.result());
                build(scanner.result());
                forgetPictures(); // pictures drawn before the rows were rebuilt may be wrong
            }
        } else {
            // pictures arrive over frames, a few per frame
            drawPictures(6_000_000L);
        }
        int mx = (int) Math.floor(bx(mouseX)), my = (int) Math.floor(by(mouseY));
        // drawRow sets this again when the mouse is over a grid cell.
        hover = null;

        g.pose().pushPose();
        g.pose().translate(originX, originY, 0);
        g.pose().scale(scale, scale, 1f);

        // Plays once, on the first frame drawn.
        if (!turnedPage) {
            turnedPage = true;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
        }
        drawBook(g);
        drawNotes(g, mx, my);
        // the page turn: the plate shows once the turning page has passed the middle
        float turn = Mth.clamp((ticks + partialTick) / TURN, 0f, 1f);
        if (turn >= 1f) {
            drawPlate(g, mx, my, partialTick);
        } else if (turn > 0.5f) {
            // The revealed width follows the turning page: at turn 0.75, -cos(0.75π) is about
            // 0.707, so about 122 px of plate show, from x 58 to the spine at 180.
            int landed = Math.round(173f * -Mth.cos(turn * Mth.PI));
            scissor(g, W / 2 - landed, 0, W / 2, H);
            drawPlate(g, mx, my, partialTick);
            g.disableScissor();
        }
        // The turning page is drawn at depth 300, above the plate, while it is still moving.
        drawTurn(g, partialTick);
        int[] inks = {0xFF2E6A2A, INK, 0xFF8A2A1E}; // green to apply, brown to reset, red to cancel
        for (int i = 0; i < 3; i++) {
            String key = i == 0 ? "screen.natureworkshop.trait_editor.apply"
                    : i == 1 ? "screen.natureworkshop.trait_editor.reset" : "gui.cancel";
            // Apply is drawn greyed and inert while the scan runs. The click handler checks the
            // same condition.
            plaque(g, bottomButton(i), Component.translatable(key).getString(), mx, my, i == 0 && learning(), inks[i]);
        }
        // the resize grip: drag its corner to make the book fit the window
        boolean gripHot = resizer.dragging() || GuiResizer.onGrip(mx, my, W, H);
        GuiResizer.draw(g, W, H, STITCH, LEATHER_DARK, gripHot);
        // The grip's tooltip gives way to an option tooltip and is hidden during a drag.
        if (gripHot && !resizer.dragging() && hover == null) {
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 400f);
            g.raw().setTooltipForNextFrame(Component.translatable("screen.terrariums.resize"), mx, my);
            g.pose().popPose();
        }
        if (hover != null) {
            Row row = rows.get(hover[0]);
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 400f);
            // Depth 400 keeps the tooltip above the turning page and the wash layers.
            g.raw().setTooltipForNextFrame(Component.literal(row.names.get(hover[1])), mx, my);
            g.pose().popPose();
        }

        g.pose().popPose();
    }

    private void drawBook(Gfx g) {
        // A translucent shadow offset a few pixels down and right. The overlapping fills below it
        // cut the cover's corners into steps.
        g.fill(4, 5, 363, 224, 0x50000000);
        // the leather cover, its stitched border and the strap
        g.fill(2, 0, 358, 220, LEATHER_DARK);
        g.fill(0, 2, 360, 218, LEATHER_DARK);
        g.fill(1, 1, 359, 219, LEATHER_DARK);
        g.fill(2, 2, 358, 218, LEATHER);
        for (int x = 7; x < 353; x += 4) {
            g.fill(x, 3, x + 2, 4, STITCH);
            g.fill(x, 216, x + 2, 217, STITCH);
        }
        for (int y = 7; y < 213; y += 4) {
            g.fill(3, y, 4, y + 2, STITCH);
            g.fill(356, y, 357, y + 2, STITCH);
        }
        g.fill(358, 18, 363, 202, STRAP);
        g.fill(358, 18, 359, 202, STRAP_LIGHT);
        int py0 = pageTop() - 3, py1 = pageBottom() + 3;
        // the stacked page edges, then the top pages
        for (int i = 2; i >= 0; i--) {
            g.fill(7 - i, py0 + i, 180, py1 + i, i == 0 ? PAGE : PAGE_EDGE);
            g.fill(180, py0 + i, 353 + i, py1 + i, i == 0 ? PAGE : PAGE_EDGE);
        }
        g.fill(7, py0, 180, py1, PAGE);
        g.fill(180, py0, 353, py1, PAGE);
        // Ruled lines on the notes page every 10 px, starting at rowsTop + 9 = 34.
        for (int y = rowsTop() + 9; y < py1 - 2; y += 10) g.fill(188, y, 351, y + 1, RULE);
        // margin rule, the stitched spine and a ribbon
        g.fill(notesX() - 3, py0, notesX() - 2, py1, MARGIN);
        g.fill(173, py0, 178, py1, PAGE_SHADE);
        g.fill(182, py0, 187, py1, PAGE_SHADE);
        g.fill(178, py0, 182, py1, SPINE);
        for (int y = py0 + 2; y < py1 - 2; y += 6) g.fill(179, y, 181, y + 3, PENCIL);
        int rx = 183;
        g.fill(rx, py0 - 3, rx + 5, py0 + 20, RIBBON);
        g.fill(rx + 4, py0 - 3, rx + 5, py0 + 20, RIBBON_DARK);
        g.fill(rx, py0 + 20, rx + 2, py0 + 22, RIBBON);
        g.fill(rx + 3, py0 + 20, rx + 5, py0 + 22, RIBBON_DARK);
        fern(g, plateX() + 2, pageBottom());
    }

    /** A fern in the page's bottom-left corner: a rising stem with fronds, longest in the middle. */
    private void fern(Gfx g, int x, int y) {
        // The stem rises 3 px for every 4 across. Fronds grow on even steps from 2 to 14, with
        // length min(i, 16 - i) / 2: 1 at i = 2 and 4 at i = 8.
        for (int i = 0; i < 16; i++) {
            int sx = x + i;
            int sy = y - i * 3 / 4;
            g.fill(sx, sy, sx + 1, sy + 1, FERN_DARK);
            if (i > 1 && i < 15 && i % 2 == 0) {
                int len = Math.max(1, Math.min(i, 16 - i) / 2);
                for (int k = 1; k <= len; k++) {
                    g.fill(sx - k, sy - k, sx - k + 1, sy - k + 1, FERN);
                    g.fill(sx + k, sy + k / 2 + 1, sx + k + 1, sy + k / 2 + 2, FERN);
                }
            }
        }
    }

    /** The right-hand page turning over when the screen opens. */
    private void drawTurn(Gfx g, float partialTick) {
        // While c is positive, the page still lies over the right half, narrowing to the spine,
        // with a darkening strip at its free edge. After it passes edge-on, only a fading shadow
        // strip is drawn on the left, where extractRenderState is revealing the plate.
        float t = Mth.clamp((ticks + partialTick) / TURN, 0f, 1f);
        if (t >= 1f) return;
        float c = Mth.cos(t * Mth.PI); // +1 flat -> 0 edge-on -> -1 flat the other way
        int half = 173;
        int w = Math.round(half * Math.abs(c));
        int py0 = pageTop() - 3, py1 = pageBottom() + 3;
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 300f);
        if (c >= 0) {
            g.fill(W / 2, py0 - 1, W / 2 + w, py1, PAGE);
            for (int k = 0; k < 6 && k < w; k++)
                g.fill(W / 2 + w - 1 - k, py0 - 1, W / 2 + w - k, py1, (60 - k * 10) << 24);
        } else {
            for (int k = 0; k < 6 && k < w; k++)
                g.fill(W / 2 - w + k, py0 - 1, W / 2 - w + k + 1, py1, (50 - k * 8) << 24);
        }
        g.pose().popPose();
    }

    /**
     * Drawn without a drop shadow, like ink on paper.
     */
    private void text(Gfx g, String s, int x, int y, int color) {
        g.drawString(font, s, x, y, color, false);
    }

    private void centered(Gfx g, String s, int cx, int y, int color) {
        text(g, s, cx - font.width(s) / 2, y, color);
    }

    /**
     * Each line is centered on cx and placed 10 px below the last. The return value is the y after
     * the last line, so the next block can follow it.
     */
    private int wrapped(Gfx g, Component s, int cx, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(s, width)) {
            g.drawString(font, line, cx - font.width(line) / 2, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * The title always shows. Below it comes the scan progress while learning, or a message when
     * no rows exist, or else the scrolling rows with a scrollbar.
     */
    private void drawNotes(Gfx g, int mx, int my) {
        final int x = notesX(), w = notesW();
        String name = font.plainSubstrByWidth(preview.getType().getDescription().getString(), w);
        centered(g, name, x + w / 2, pageTop() + 1, INK);
        g.fill(x + w / 2 - font.width(name) / 2 - 2, pageTop() + 11, x + w / 2 + font.width(name) / 2 + 2, pageTop() + 12, PENCIL);

        if (learning()) {
            int y = wrapped(g, Component.translatable("screen.natureworkshop.trait_editor.studying"),
                    x + w / 2, rowsTop() + 34, w - 8, INK);
            // total is at least 1, so the bar math never divides by zero before the scanner
            // reports its count.
            int done = scanner.done, total = Math.max(1, scanner.total);
            g.fill(x + 14, y + 4, x + w - 14, y + 10, GOLD_DARK);
            g.fill(x + 15, y + 5, x + w - 15, y + 9, PAGE_SHADE);
            // The bar's inner width is w - 30 = 122, so 30 of 60 pictures fills 61 px.
            g.fill(x + 15, y + 5, x + 15 + (w - 30) * Math.min(done, total) / total, y + 9, GOLD);
            wrapped(g, Component.translatable("screen.natureworkshop.trait_editor.once"), x + w / 2, y + 16, w - 8, INK_SOFT);
            return;
        }
        if (rows.isEmpty()) {
            wrapped(g, Component.translatable("screen.natureworkshop.trait_editor.none"),
                    x + w / 2, rowsTop() + 40, w - 8, INK_SOFT);
            return;
        }
        // Rows are clipped to the area below the title, so a row scrolled halfway out is cut off
        // cleanly.
        scissor(g, x - 2, rowsTop() - 1, x + w + 2, rowsBottom());
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            Row row = rows.get(i);
            // Rows fully outside the visible area are not drawn, so they also never request
            // pictures.
            if (y + rowHeight(row) < rowsTop() || y > rowsBottom()) continue;
            drawRow(g, i, x, y, w, mx, my);
        }
        g.disableScissor();
        int max = maxRowScroll();
        if (max > 0) { // a thin scrollbar along the page's edge
            int track = rowsBottom() - rowsTop();
            // The bar length is proportional to the visible share, with a minimum of 12. With
            // track 165 and max 100 it is 27225 / 265 = 102 px, and it travels 63 px as the scroll
            // goes from 0 to 100.
            int bar = Math.max(12, track * track / (track + max));
            int barY = rowsTop() + (track - bar) * rowScroll / max;
            g.fill(x + w + 4, rowsTop(), x + w + 5, rowsBottom(), PAGE_SHADE);
            g.fill(x + w + 3, barY, x + w + 6, barY + bar, GOLD_DARK);
        }
    }

    private void drawRow(Gfx g, int index, int x, int y, int w, int mx, int my) {
        Row row = rows.get(index);
        boolean inRows = my >= rowsTop() && my < rowsBottom(); // rows scroll under the heading
        if (row.slider) {
            text(g, row.label, x, y + 2, INK);
            String shown;
            // Scale shows its raw multiple. Other fractional sliders show the ratio to their
            // starting value: 0.6 from 0.3 reads 2.00x, and a start of zero or below divides by 1.
            // Whole-number sliders show the rounded value.
            if (row.scale) shown = String.format(Locale.ROOT, "%.2fx", row.value);
            else if (fractional(row)) shown = String.format(Locale.ROOT, "%.2fx",
                    row.value / (row.originalValue > 0 ? row.originalValue : 1));
            else shown = Integer.toString((int) Math.round(row.value));
            text(g, shown, x + w - font.width(shown), y + 2, row.value == row.originalValue ? INK_SOFT : CHANGED);

            int tx0 = x + 4, tx1 = x + w - 4, ty = y + 17;
            g.fill(tx0, ty, tx1, ty + 1, PENCIL);
            // Eleven ticks, with the ends and the middle drawn taller.
            for (int k = 0; k <= 10; k++) {
                int tick = tx0 + (tx1 - tx0) * k / 10;
                g.fill(tick, ty - (k % 5 == 0 ? 3 : 1), tick + 1, ty, PENCIL);
            }
            // the knob riding the track
            int kx = tx0 + (int) Math.round((tx1 - tx0) * sliderPos(row));
            // A knob stays highlighted for the whole drag, even when the mouse leaves the track.
            boolean hot = sliding == row || (inRows && mx >= tx0 - 3 && mx <= tx1 + 3 && my >= y + 10 && my < y + 24);
            int drop = hot ? CHANGED : INK;
            g.fill(kx - 1, ty - 5, kx + 2, ty - 3, drop);
            g.fill(kx - 2, ty - 3, kx + 3, ty + 3, drop);
            g.fill(kx - 1, ty + 3, kx + 2, ty + 4, drop);
            g.fill(kx - 1, ty - 2, kx, ty, 0x80FFFFFF);
            return;
        }
        // the expand arrow: down when open, right when closed
        boolean hotHead = inRows && in(mx, my, x, y, x + w - 22, y + HEAD - 2);
        int arrow = hotHead ? CHANGED : PENCIL;
        if (row.expanded) {
            for (int i = 0; i < 3; i++) g.fill(x + 2 + i, y + 4 + i, x + 8 - i, y + 5 + i, arrow);
        } else {
            for (int i = 0; i < 3; i++) g.fill(x + 3 + i, y + 3 + i, x + 4 + i, y + 9 - i, arrow);
        }
        int under = y + rowHeight(row) - 2; // a dotted rule under each entry
        for (int dx = x; dx < x + w; dx += 3) g.fill(dx, under, dx + 1, under + 1, 0x406B5B48);
        text(g, row.label, x + 14, y + 2, INK);
        step(g, x + w - 19, y + 2, false, inRows && in(mx, my, x + w - 19, y + 1, x + w - 10, y + 11));
        step(g, x + w - 9, y + 2, true, inRows && in(mx, my, x + w - 9, y + 1, x + w, y + 11));
        // the current portrait, framed with a little tape, and its name
        int px = x + 14, py = y + 12;
        g.fill(px, py, px + 16, py + 16, PAGE_EDGE);
        g.fill(px + 1, py + 1, px + 15, py + 15, PLATE);
        // A collapsed row still requests the current option's picture, so each row's portrait is
        // queued even when its grid is hidden.
        Identifier pic = picture(index, row.index);
        if (pic != null) g.blit(pic, px + 1, py + 1, 14, 14, 0, 0, 96, 96, 96, 96);
        // two strips of tape
        g.fill(px - 2, py - 1, px + 4, py + 2, TAPE);
        g.fill(px + PIC - 12, py + PIC - 10, px + PIC - 6, py + PIC - 7, TAPE);
        // a missing requirement is shown in place of the name
        String need = needs(row);
        // The text is trimmed to leave room for the portrait and the step arrows.
        String name = font.plainSubstrByWidth(need != null ? need : row.names.get(row.index), w - 38);
        text(g, name, px + 20, py + 4, need != null ? INK_SOFT : (row.index == row.original ? INK_SOFT : CHANGED));
        if (!row.expanded) return;
        int gx = x + 12, gy = y + HEAD;
        int per = perLine();
        for (int i = 0; i < row.values.size(); i++) {
            // Cells fill left to right, perLine per line. mouseClicked inverts exactly this
            // layout.
            int cx = gx + (i % per) * CELL, cy = gy + (i / per) * CELL;
            boolean hot = inRows && in(mx, my, cx, cy, cx + PIC, cy + PIC);
            if (hot) hover = new int[]{index, i};
            boolean chosen = i == row.index;
            // the chosen look gets an outline around its plate
            if (chosen) g.fill(cx - 1, cy - 1, cx + PIC + 1, cy + PIC + 1, CHANGED);
            g.fill(cx, cy, cx + PIC, cy + PIC, chosen ? CHANGED : (hot ? PENCIL : PAGE_EDGE));
            g.fill(cx + 1, cy + 1, cx + PIC - 1, cy + PIC - 1, PLATE);
            Identifier look = picture(index, i);
            if (look != null) g.blit(look, cx + 1, cy + 1, PIC - 2, PIC - 2, 0, 0, 96, 96, 96, 96);
            if (chosen) g.fill(cx + PIC - 6, cy - 2, cx + PIC + 2, cy + 1, TAPE);
        }
    }

    /**
     * Four columns shrinking toward the point, mirrored for the left arrow.
     */
    private void step(Gfx g, int x, int y, boolean right, boolean hot) {
        for (int i = 0; i < 4; i++) {
            int col = right ? x + 3 + i : x + 6 - i;
            g.fill(col, y + 1 + i, col + 1, y + 8 - i, hot ? CHANGED : PENCIL);
        }
    }

    /**
     * The Scale row is tested first because it has no spec. A saved row counts as fractional
     * unless its stored tag is an IntTag.
     */
    private boolean fractional(Row row) {
        if (row.scale || row.spec.type == TraitSpec.Type.FLOAT) return true;
        return row.saved() && !(saved.get(row.spec.key) instanceof IntTag);
    }

    /** Fractional values with a positive range get a logarithmic dial, so each step along
     *  it is the same ratio at every size. */
    private double sliderPos(Row row) {
        // Whole-number values and ranges reaching zero or below stay linear. On the log dial, min
        // 0.5, max 2 and value 1 sit at (0 - ln 0.5) / (ln 2 - ln 0.5) = 0.5.
        if (!fractional(row) || row.min <= 0) return row.max <= row.min ? 0 : (row.value - row.min) / (row.max - row.min);
        double lo = Math.log(Math.max(0.0001, row.min)), hi = Math.log(Math.max(0.0001, row.max));
        return hi <= lo ? 0 : (Math.log(Math.max(0.0001, row.value)) - lo) / (hi - lo);
    }

    /**
     * The inverse of sliderPos: it maps the track fraction back to a value and rounds it. Whole
     * stats round to integers, fractional ones to two decimals. On the log dial, position 0.5 of
     * 0.5 to 2 gives exp(0) = 1.00.
     */
    private void setSlider(Row row, double pos) {
        pos = Mth.clamp(pos, 0, 1);
        double before = row.value;
        if (!fractional(row))
            row.value = Math.round(row.min + (row.max - row.min) * pos); // whole-number stats stay whole
        else if (row.min <= 0)
            row.value = Math.round((row.min + (row.max - row.min) * pos) * 100.0) / 100.0;
        else {
            double lo = Math.log(Math.max(0.0001, row.min)), hi = Math.log(Math.max(0.0001, row.max));
            row.value = Math.round(Math.exp(lo + (hi - lo) * pos) * 100.0) / 100.0;
        }
        // The creature is only touched when rounding produced a new value, so small drags between
        // steps cost nothing. During a drag, the wash restarts at most every 7 ticks.
        if (row.value != before) {
            if (ticks - washAt > WASH_TICKS / 2f) washAt = ticks; // a drag keeps one brushstroke going
            meet(row);
            show(row);
            forgetPictures(); // old pictures are wrong now
        }
    }

    /** The plate: the creature drawn in a framed picture, with the view controls below. */
    private void drawPlate(Gfx g, int mx, int my, float partialTick) {
        // A day label taken from the level clock sits above a framed plate. The preview is drawn
        // in the plate at a size built from the frame, zoom and the scale ratio, followed by the
        // wash, the photo corners and the three view buttons.
        int[] f = frame();
        ClientLevel level = Minecraft.getInstance().level;
        // Whole game days elapsed plus one, so the first day reads 1. Without a level it also
        // reads 1.
        long day = level == null ? 1 : level.getDefaultClockTime() / SharedConstants.TICKS_PER_GAME_DAY + 1;
        centered(g, Component.translatable("screen.natureworkshop.trait_editor.figure", day).getString(),
                (f[0] + f[2]) / 2, pageTop() + 2, PENCIL);
        g.fill(f[0] + 2, f[1] + 2, f[2] + 2, f[3] + 2, 0x30000000);
        g.fill(f[0], f[1], f[2], f[3], PLATE);
        g.fill(f[0], f[1], f[2], f[1] + 1, PAGE_EDGE); // hairline frame
        g.fill(f[0], f[3] - 1, f[2], f[3], PAGE_EDGE);
        g.fill(f[0], f[1], f[0] + 1, f[3], PAGE_EDGE);
        g.fill(f[2] - 1, f[1], f[2], f[3], PAGE_EDGE);
        scissor(g, f[0] + 1, f[1] + 1, f[2] - 1, f[3] - 1);
        // The frame is 148 by 148, so the base size is about 65 before zoom and scale are applied.
        float base = Math.min(f[2] - f[0], f[3] - f[1]) * 0.44f;
        float fit = base * zoom * (float) scaleShown();
        try {
            // A model that throws is reported through LookProbe rather than ending the frame, so
            // the rest of the page still draws.
            LookProbe.drawMob(g, preview, (f[0] + f[2]) / 2f, (f[1] + f[3]) / 2f, fit, spin);
        } catch (RuntimeException broken) {
            LookProbe.threw(broken);
        }
        // a pass of the water brush across the plate after a look changes
        float wash = (ticks + partialTick - washAt) / WASH_TICKS;
        if (wash >= 0f && wash < 1f) {
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 250f);
            // The wash starts at alpha 150 and fades to nothing as it crosses.
            int alpha = Math.round(150f * (1f - wash));
            for (int y = f[1] + 1; y < f[3] - 1; y += 2) { // coarse rows keep the fill count low
                // The edge crosses the whole width by wash 1 / 1.7, about 8 of the 14 ticks, and
                // wobbles up to 4 px each way along a sine over y.
                int edge = f[0] + Math.round((f[2] - f[0]) * Math.min(1f, wash * 1.7f)
                        + 4f * Mth.sin(y * 0.45f + wash * 6f));
                if (edge > f[0]) {
                    g.fill(f[0] + 1, y, Math.min(edge, f[2] - 1), y + 2, (alpha << 24) | WASH);
                    if (edge < f[2] - 3) // the fringe: one shade darker, where the brush bites the paper
                        g.fill(edge - 2, y, edge, y + 2, (Math.min(255, alpha * 2) << 24) | 0x2F5A80);
                }
            }
            g.pose().popPose();
        }
        g.disableScissor();
        // the photo corners
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 260f);
        // Each corner is a small triangle built from six shrinking lines, drawn above the wash.
        for (int k = 0; k < 6; k++) {
            g.fill(f[0] - 1, f[1] - 1 + k, f[0] + 5 - k, f[1] + k, CORNER);
            g.fill(f[2] - 5 + k, f[1] - 1 + k, f[2] + 1, f[1] + k, CORNER);
            g.fill(f[0] - 1, f[3] - k, f[0] + 5 - k, f[3] + 1 - k, CORNER);
            g.fill(f[2] - 5 + k, f[3] - k, f[2] + 1, f[3] + 1 - k, CORNER);
        }
        g.pose().popPose();
        // the view controls: zoom out, zoom in, pause
        for (int i = 0; i < 3; i++) {
            int[] b = viewButton(i);
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            int c = hot ? CHANGED : PENCIL;
            int cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
            for (int a = 0; a < 360; a += 15) { // a dotted ring for every view control
                int rx = cx + Math.round(6.5f * Mth.cos(a * Mth.DEG_TO_RAD));
                int ry = cy + Math.round(6.5f * Mth.sin(a * Mth.DEG_TO_RAD));
                g.fill(rx, ry, rx + 1, ry + 1, c);
            }
            // A minus for zoom out and a plus for zoom in. The third button shows a play triangle
            // while paused and two bars otherwise.
            if (i == 0 || i == 1) {
                g.fill(cx - 3, cy, cx + 4, cy + 1, c);
                if (i == 1) g.fill(cx, cy - 3, cx + 1, cy + 4, c);
            } else {
                if (paused) for (int k = 0; k < 4; k++) g.fill(cx - 2 + k, cy - 3 + k, cx - 1 + k, cy + 4 - k, c);
                else { g.fill(cx - 2, cy - 3, cx - 1, cy + 4, c); g.fill(cx + 1, cy - 3, cx + 2, cy + 4, c); }
            }
        }
    }

    /** The current creature's Scale as a multiple of its own. */
    private double scaleShown() {
        // The plate multiplies its size by this ratio. A creature at base scale 1 set to 2 is
        // drawn twice as big, and one already at 2 is drawn unchanged.
        for (Row row : rows) if (row.scale)
            return Math.max(0.25, Math.min(4.0, row.value)) / Math.max(1e-3, row.originalValue);
        return 1.0;
    }

    /** A paper tag on a string with the action written on it; it lifts when hovered. */
    private void plaque(Gfx g, int[] b, String label, int mx, int my, boolean disabled, int ink) {
        // Disabled tags never highlight, so hovering a greyed Apply gives no lift.
        boolean hot = !disabled && in(mx, my, b[0], b[1], b[2], b[3]);
        int lift = hot ? -1 : 0;
        int paper = disabled ? 0xFFB9AA88 : hot ? 0xFFFFF6DC : TAG;
        int y0 = b[1] + lift, y1 = b[3] + lift, cy = (y0 + y1) / 2;
        g.fill(b[0] + 4, y0 + 2, b[2] + 1, y1 + 1, 0x40000000); // shadow
        g.fill(b[0] + 3, y0, b[2], y1, paper);
        // the tag's pointed end
        g.fill(b[0] + 1, y0 + 2, b[0] + 3, y1 - 2, paper);
        g.fill(b[0], y0 + 4, b[0] + 1, y1 - 4, paper);
        // the ring hole and its string
        g.fill(b[0] + 4, cy - 2, b[0] + 8, cy + 2, TAG_RING);
        g.fill(b[0] + 5, cy - 1, b[0] + 7, cy + 1, LEATHER_DARK);
        g.fill(b[0] - 6, cy, b[0] + 6, cy + 1, STRING);
        centered(g, label, (b[0] + 8 + b[2]) / 2, y0 + 4, disabled ? 0xFF5E4A30 : ink);
    }

    /**
     * Half-open: the right and bottom edges fall outside.
     */
    private static boolean in(double mx, double my, int x0, int y0, int x1, int y1) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double screenX = event.x(); double screenY = event.y(); int button = event.button();
        double mx = bx(screenX), my = by(screenY);
        if (button == 0 && resizer.clicked(mx, my, W, H)) {
            // A grip click that starts no drag re-runs init, so scale and origin are recomputed
            // straight away.
            if (!resizer.dragging()) init();
            return true;
        }
        for (int i = 0; i < 3; i++) {
            int[] b = bottomButton(i);
            if (in(mx, my, b[0], b[1], b[2], b[3])) {
                // Apply is ignored while scanning, but the click is still consumed.
                if (i == 0 && !learning()) apply();
                else if (i == 1) reset();
                else if (i == 2) onClose();
                return true;
            }
        }
        for (int i = 0; i < 3; i++) {
            int[] b = viewButton(i);
            if (in(mx, my, b[0], b[1], b[2], b[3])) {
                if (i == 0) zoom = Math.max(0.3f, zoom / 1.25f);
                else if (i == 1) zoom = Math.min(4f, zoom * 1.25f);
                else paused = !paused;
                return true;
            }
        }
        int x = notesX(), w = notesW();
        // The loop is the if's only statement, so rows take no clicks while the scan runs or
        // outside the row area.
        if (!learning() && in(mx, my, x - 2, rowsTop(), x + w + 2, rowsBottom()))
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int y = rowY(i);
            if (my < y || my >= y + rowHeight(row)) continue;
            if (row.slider) {
                // Clicks on the label strip above y + 10 do nothing. Lower down, the click's
                // fraction across the track sets the value and starts a drag.
                if (my >= y + 10) { sliding = row; setSlider(row, (mx - (x + 4)) / (double) (w - 8)); }
            } else if (in(mx, my, x + w - 19, y + 1, x + w - 10, y + 11)) {
                pick(row, row.index - 1);
            } else if (in(mx, my, x + w - 9, y + 1, x + w, y + 11)) {
                pick(row, row.index + 1);
            } else if (my < y + HEAD) {
                row.expanded = !row.expanded;
                // Collapsing can shrink the content below the current scroll, so the scroll is
                // pulled back.
                rowScroll = Mth.clamp(rowScroll, 0, maxRowScroll());
            } else {
                int per = perLine();
                // The inverse of drawRow's grid: a click 60 px right of the grid start falls in
                // column 2, and the option is line * perLine + column. Gaps past the last option
                // are ignored.
                int col = (int) Math.floor((mx - (x + 12)) / (double) CELL);
                int line = (int) Math.floor((my - (y + HEAD)) / (double) CELL);
                int at = line * per + col;
                if (col >= 0 && col < per && at >= 0 && at < row.values.size()) pick(row, at);
            }
            // Any click inside a row's height is consumed, even one that changed nothing.
            return true;
        }
        int[] f = frame();
        // A press on the plate starts turning the creature, and the spin stops advancing on its
        // own until release.
        if (in(mx, my, f[0], f[1], f[2], f[3])) { turning = true; return true; }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double screenX = event.x(); double screenY = event.y();
        // While resizing, the book is scaled and re-centered on each drag event.
        if (resizer.dragging()) { scale = resizer.dragged(screenX, screenY, W, H, width, height); center(); return true; }
        if (sliding != null) {
            setSlider(sliding, (bx(screenX) - (notesX() + 4)) / (double) (notesW() - 8));
            return true;
        }
        // The drag is measured in book pixels, two spin units per pixel, and dragging right turns
        // it back.
        if (turning) { spin -= (float) (dx / scale) * 2f; return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends a resize and hands the final scale to the resizer. The slider and turning states
        // are cleared only on other releases.
        if (resizer.dragging()) { resizer.released(scale); return true; }
        sliding = null;
        turning = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        return scrolled(bx(mx), by(my), dy);
    }

    private boolean scrolled(double mx, double my, double dy) {
        int[] f = frame();
        // Over the plate, each notch zooms by a factor of 1.1 within 0.3 to 4. Elsewhere the rows
        // scroll 18 px per notch, and the wheel is consumed either way.
        if (in(mx, my, f[0], f[1], f[2], f[3])) { zoom = (float) Mth.clamp(zoom * (dy > 0 ? 1.1 : 1 / 1.1), 0.3, 4.0); return true; }
        rowScroll = Mth.clamp(rowScroll - (int) (dy * 18), 0, maxRowScroll()); // a few rows per notch
        return true;
    }

    @Override
    public void tick() {
        // The tick count drives the page turn and the wash.
        super.tick();
        ticks++;
        if (!paused && !turning) spin += 1.5f;
        // Aquatic creatures are submerged again every tick.
        if (LookProbe.aquatic(preview)) LookProbe.submerge(preview);
    }

    @Override
    public void removed() {
        if (scanner != null) scanner.close();
        forgetPictures();
        if (entityId >= 0) ClientPacketDistributor.sendToServer(new TraitEditorPackets.Close(entityId));
        TraitEditorClient.release();
        super.removed();
    }

    /**
     * The game keeps running behind the book.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ---- debug hooks -----------------------------------------------------------------

    public boolean studying() { return learning(); }

    /**
     * The same gate as the Apply tag.
     */
    public void debugApply() { if (!learning()) apply(); }
    /**
     * Slider rows have no grid to open.
     */
    public void debugOpen(int row) { if (row >= 0 && row < rows.size() && !rows.get(row).slider) rows.get(row).expanded = true; }
    /**
     * Logs the rows and how they were obtained, then picks an option. For a slider, the option
     * counts in tenths of the track, so 5 sets the middle.
     */
    public void debugPick(int row, int option) {
        LogUtils.getLogger()
                .info("Trait Editor: {} rows for {}{}", rows.size(), TraitCache.typeId(probe),
                        scanner == null ? " (remembered)" : " (studied, " + scanner.done + " of "
                                + scanner.total + " pictures, phase " + scanner.phase() + ")");
        for (Row r : rows) {
            if (r.slider) LogUtils.getLogger()
                    .info("Trait Editor:   {} - slider {}..{} (now {})", r.label, r.min, r.max, r.value);
            else LogUtils.getLogger()
                    .info("Trait Editor:   {} - {} looks (now {}): {}", r.label, r.values.size(),
                            r.names.get(r.index), String.join(", ", r.names));
        }
        if (row < 0 || row >= rows.size()) return;
        Row r = rows.get(row);
        if (r.slider) setSlider(r, option / 10.0);
        else if (option >= 0 && option < r.values.size()) pick(r, option);
    }
}
