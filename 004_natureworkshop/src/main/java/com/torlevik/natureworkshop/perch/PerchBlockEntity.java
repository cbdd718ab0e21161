package com.torlevik.natureworkshop.perch;

import com.torlevik.terrariums.platform.ModelDataBlockEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class PerchBlockEntity extends class_2586 implements ModelDataBlockEntity {

    // The species that may settle here.
    private final Set<class_2960> who = new LinkedHashSet<>();
    /**
     * These defaults are clamped only through the setters; read() takes saved values as they are.
     */
    private int range = 16;
    private int stayMin = 60, stayMax = 180;
    private int rest = 30;
    public static final int FOREVER = 99999;   // the sentinel: this model never leaves for long
    private class_2680 bark = class_2246.field_10431.method_9564();  // the mimicked trunk
    @Nullable private class_2680 leaves;       // the canopy it hangs in
    private boolean told; // set once saved or synced data has been read

    public PerchBlockEntity(class_2338 pos, class_2680 state) {
        // forBats reads the state just passed to super, so crevices start with bat and every other
        // block with parrot.
        super(Perches.PERCH_ENTITY.get(), pos, state);
        // A new spot starts with the starter species of its kind.
        who.add(new class_2960("minecraft", forBats() ? "bat" : "parrot"));
    }

    /** Has data ever been read into this - i.e. does the state above mean anything yet? */
    public boolean told() { return told; }

    /** Crevices are bat roosts; branches are for birds. */
    public boolean forBats() { return method_11010().method_26204() instanceof CreviceBlock; }

    public Set<class_2960> who() { return who; }
    public int range() { return range; }
    public int stayMin() { return stayMin; }
    public int stayMax() { return stayMax; }
    public int rest() { return rest; }

    void setRest(int rest) {
        // Clamped to 0..600, e.g. 900 becomes 600 and -5 becomes 0.
        this.rest = Math.max(0, Math.min(600, rest));
        changed();
    }
    public class_2680 bark() { return bark; }
    @Nullable public class_2680 leaves() { return leaves; }

    void setSettings(Set<class_2960> who, int range, int stayMin, int stayMax) {
        this.who.clear();
        this.who.addAll(who);
        // Range is clamped to 2..48.
        this.range = Math.max(2, Math.min(48, range));
        // FOREVER is the model saying never-leaves; anything else is clamped.
        this.stayMin = stayMin >= FOREVER ? FOREVER : Math.max(5, Math.min(1200, stayMin));
        // stayMax is raised to at least stayMin, e.g. 100 and 50 give 50 → 100. If stayMin is
        // FOREVER, any smaller stayMax becomes FOREVER too.
        this.stayMax = stayMax >= FOREVER ? FOREVER : Math.max(this.stayMin, Math.min(1200, stayMax));
        changed();
    }

    void setBark(class_2680 bark) { this.bark = bark; changed(); }
    void setLeaves(@Nullable class_2680 leaves) { this.leaves = leaves; changed(); }

    /** Grown branches adopt their parent's whole look. */
    void copyFrom(PerchBlockEntity other) {
        // Copies the contents of the set, so the two entities never share it.
        this.who.clear();
        this.who.addAll(other.who);
        this.range = other.range;
        this.stayMin = other.stayMin;
        this.stayMax = other.stayMax;
        this.rest = other.rest;
        this.bark = other.bark;
        this.leaves = other.leaves;
        changed();
    }

    private void changed() {
        method_5431();
        // Without a level, the change is only marked; no sync or registry update happens.
        if (field_11863 == null) return;
        // Tell the client, so the leaves model picks up the new state...
        field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        // ...and the server registry of perch spots.
        if (!field_11863.field_9236) PerchSpots.add(field_11863, field_11867, this);
    }

    // Tell the registry while we are alive and loaded; forget while we are gone.
    @Override
    public void onLoad() {
        if (field_11863 != null && !field_11863.field_9236) PerchSpots.add(field_11863, field_11867, this);
    }

    @Override
    public void method_11012() {
        super.method_11012();
        // Removal and chunk unload both take the spot out of the server registry.
        if (field_11863 != null && !field_11863.field_9236) PerchSpots.remove(field_11863, field_11867);
    }

    public void onChunkUnloaded() {
        if (field_11863 != null && !field_11863.field_9236) PerchSpots.remove(field_11863, field_11867);
    }

    private void write(class_2487 tag) {
        class_2499 list = new class_2499();
        // Species ids are stored as strings.
        for (class_2960 id : who) list.add(class_2519.method_23256(id.toString()));
        tag.method_10566("Who", list);
        tag.method_10569("Range", range);
        tag.method_10569("StayMin", stayMin);
        tag.method_10569("StayMax", stayMax);
        tag.method_10569("Rest", rest);
        tag.method_10566("Bark", class_2512.method_10686(bark));
        if (leaves != null) tag.method_10566("Leaves", class_2512.method_10686(leaves));
    }

    private void read(class_2487 tag) {
        boolean wasTold = told;
        // Who is replaced only by a list of strings, and unparseable ids are skipped. Missing keys
        // keep their current values, so a partial tag updates only what it holds.
        if (tag.method_10573("Who", 9)) {
            who.clear();
            for (class_2520 t : tag.method_10554("Who", 8)) {
                class_2960 id = class_2960.method_12829(t.method_10714());
                if (id != null) who.add(id);
            }
        }
        if (tag.method_10545("Range")) range = tag.method_10550("Range");
        if (tag.method_10545("StayMin")) stayMin = tag.method_10550("StayMin");
        if (tag.method_10545("StayMax")) stayMax = tag.method_10550("StayMax");
        if (tag.method_10545("Rest")) rest = tag.method_10550("Rest");
        if (tag.method_10545("Bark"))
            bark = class_2512.method_10681(
                class_7923.field_41175.method_46771(), tag.method_10562("Bark"));
        if (bark.method_26215()) bark = class_2246.field_10431.method_9564(); // never paint an invisible trunk
        // Unlike the other fields, a missing Leaves key clears the leaves.
        leaves = tag.method_10545("Leaves")
            ? class_2512.method_10681(class_7923.field_41175.method_46771(), tag.method_10562("Leaves"))
            : null;
        if (leaves != null && leaves.method_26215()) leaves = null;
        told = true;
        if (field_11863 != null && !field_11863.field_9236)
            PerchSpots.add(field_11863, field_11867, this);
        // On the client, the model data is refreshed and the block re-rendered with flag 8, so the
        // new bark and leaves show.
        if (field_11863 != null && field_11863.field_9236) {
            requestModelDataUpdate();
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 8);
        }
    }

    // Saved data and the client update tag share one format.
    @Override protected void method_11007(class_2487 tag) { super.method_11007(tag); write(tag); }
    @Override public void method_11014(class_2487 tag) { super.method_11014(tag); read(tag); }

    @Override public class_2487 method_16887() { class_2487 t = super.method_16887(); write(t); return t; }
    @Override public class_2596<class_2602> method_38235() { return class_2622.method_38585(this); }
}
