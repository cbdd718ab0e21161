/*
 * Holds one perch's settings and keeps every copy of them in step. Each setter stores a value,
 * clamping where it applies, and then calls changed(), which marks the entity dirty, pushes a
 * block update and, on the server, re-adds the entity to PerchSpots. Registration with PerchSpots
 * also happens on load and after each read, and removal happens when the entity is removed or its
 * chunk unloads. write and read share one set of tag keys for both saving and client sync, and a
 * read on the client triggers a re-mesh.
 */
package com.torlevik.natureworkshop.perch;

import com.torlevik.terrariums.block.entity.LegacyTags;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The whole of a Perch's state: who may roost, the range within which it is noticed, the
 * minimum and maximum stay, the rest time, and the bark and leaves it is dressed with.
 */
public class PerchBlockEntity extends BlockEntity {

    /** Who may roost — entity types by registry id. */
    private final Set<Identifier> who = new LinkedHashSet<>();
    /**
     * setSettings keeps range between 2 and 48.
     */
    private int range = 16;
    /**
     * Outside FOREVER, the stay values are held between 5 and 1200 by setSettings.
     */
    private int stayMin = 60;
    private int stayMax = 180;
    /**
     * setRest keeps this between 0 and 600.
     */
    private int rest = 30;

    /**
     * read also falls back to this oak log when a stored bark turns out to be air.
     */
    private BlockState bark = Blocks.OAK_LOG.defaultBlockState();
    /**
     * Null means no leaves. read turns air leaves into null as well.
     */
    @Nullable
    private BlockState leaves;

    /** Set once this entity has read its settings from a tag. */
    private boolean told;

    public PerchBlockEntity(BlockPos pos, BlockState state) {
        super(Perches.PERCH_ENTITY.get(), pos, state);
        // Seeds minecraft:bat for a crevice and minecraft:parrot otherwise. A tag carrying "Who"
        // replaces this seed on read.
        who.add(Identifier.withDefaultNamespace(
                state.getBlock() instanceof CreviceBlock ? "bat" : "parrot"));
    }

    /** Whether settings have been read from a tag. */
    public boolean told() {
        // Stays false until read runs. Any read, even of a tag with none of the keys, sets it.
        return told;
    }

    /** A crevice defaults to bats; anything else defaults to parrots. */
    public boolean forBats() {
        return getBlockState().getBlock() instanceof CreviceBlock;
    }

    public Set<Identifier> who() {
        // Returns the live set. Edits made through it bypass changed(), so nothing is pushed or
        // re-registered.
        return who;
    }

    public int range() {
        return range;
    }

    public int stayMin() {
        return stayMin;
    }

    public int stayMax() {
        return stayMax;
    }

    public int rest() {
        return rest;
    }

    void setRest(int rest) {
        // For example, 700 becomes 600 and -5 becomes 0.
        this.rest = Math.max(0, Math.min(600, rest));
        changed();
    }

    public BlockState bark() {
        return bark;
    }

    @Nullable
    public BlockState leaves() {
        return leaves;
    }

    /** Clamps every value into its range in one place. */
    void setSettings(Set<Identifier> who, int range, int stayMin, int stayMax) {
        this.who.clear();
        this.who.addAll(who);
        // For example, 1 becomes 2 and 100 becomes 48.
        this.range = Math.max(2, Math.min(48, range));
        // A value of FOREVER or higher is stored as exactly FOREVER.
        this.stayMin = stayMin >= FOREVER ? FOREVER : Math.max(5, Math.min(1200, stayMin));
        // stayMax is raised to at least stayMin. With stayMin 200 and stayMax 100, both end up as
        // 200. With stayMin FOREVER and stayMax 500, stayMax becomes max(99999, 500), which is
        // FOREVER.
        this.stayMax = stayMax >= FOREVER ? FOREVER
                : Math.max(this.stayMin, Math.min(1200, stayMax));
        changed();
    }

    /** The block a Perch dresses itself with. */
    void setBark(BlockState bark) {
        this.bark = bark;
        changed();
    }

    void setLeaves(@Nullable BlockState leaves) {
        this.leaves = leaves;
        changed();
    }

    /** Stay value that is kept as is instead of being clamped to the usual maximum. */
    public static final int FOREVER = 99999;

    /** Take over every setting of another perch. */
    void copyFrom(PerchBlockEntity other) {
        // Values are copied as they stand, without clamping. The told flag is not copied.
        who.clear();
        who.addAll(other.who);
        range = other.range;
        stayMin = other.stayMin;
        stayMax = other.stayMax;
        rest = other.rest;
        bark = other.bark;
        leaves = other.leaves;
        changed();
    }

    /** Persist, re-model, and re-register — one path for every edit. */
    private void changed() {
        // The entity is marked dirty even before it has a level, so the edit is still saved.
        setChanged();
        if (level == null) {
            return;                                   // not yet in a level
        }
        // UPDATE_ALL notifies the level so clients get the new data through getUpdatePacket.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        if (!level.isClientSide()) {
            // Runs after every edit on the server, keeping the PerchSpots entry current.
            PerchSpots.add(level, worldPosition, this);
        }
    }

    // --- PerchSpots registration ---

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            PerchSpots.add(level, worldPosition, this);
        }
    }

    @Override
    public void setRemoved() {
        // Removal and chunk unload both drop the entry. onLoad and read add it back.
        super.setRemoved();
        if (level != null && !level.isClientSide()) {
            PerchSpots.remove(level, worldPosition);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (level != null && !level.isClientSide()) {
            PerchSpots.remove(level, worldPosition);
        }
    }

    // --- NBT ---

    private void write(CompoundTag tag) {
        // The LinkedHashSet keeps insertion order, so the ids are written in the order they were
        // added.
        ListTag ids = new ListTag();
        for (Identifier id : who) {
            ids.add(StringTag.valueOf(id.toString()));
        }
        tag.put("Who", ids);
        tag.putInt("Range", range);
        tag.putInt("StayMin", stayMin);
        tag.putInt("StayMax", stayMax);
        tag.putInt("Rest", rest);
        tag.put("Bark", NbtUtils.writeBlockState(bark));
        // Leaves are left out when null, and read treats a missing "Leaves" key as null.
        if (leaves != null) {
            tag.put("Leaves", NbtUtils.writeBlockState(leaves));
        }
    }

    private void read(CompoundTag tag) {
        boolean was = told;
        // A missing key keeps the current value, so a partial tag changes only what it names. Who
        // entries that fail to parse are dropped.
        if (tag.contains("Who")) {
            who.clear();
            for (Tag t : tag.getListOrEmpty("Who")) {
                Identifier id = Identifier.tryParse(t.asString().orElse(""));
                if (id != null) {
                    who.add(id);
                }
            }
        }
        // Numbers are taken as stored, without the clamping that setSettings applies.
        if (tag.contains("Range")) range = tag.getIntOr("Range", 0);
        if (tag.contains("StayMin")) stayMin = tag.getIntOr("StayMin", 0);
        if (tag.contains("StayMax")) stayMax = tag.getIntOr("StayMax", 0);
        if (tag.contains("Rest")) rest = tag.getIntOr("Rest", 0);
        if (tag.contains("Bark")) {
            bark = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag.getCompoundOrEmpty("Bark"));
        }
        // A bark that reads as air falls back to oak.
        if (bark.isAir()) {
            bark = Blocks.OAK_LOG.defaultBlockState();
        }
        // Unlike the other fields, an absent "Leaves" key clears the leaves instead of keeping
        // them.
        leaves = tag.contains("Leaves")
                ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag.getCompoundOrEmpty("Leaves"))
                : null;
        if (leaves != null && leaves.isAir()) {
            leaves = null;
        }
        told = true;
        if (level != null && !level.isClientSide()) {
            PerchSpots.add(level, worldPosition, this);   // re-register on chunk reload
        }
        // Client re-mesh so the new bark and leaves show.
        if (level != null && level.isClientSide()) {
            // Refreshes the model data and redraws at once, so the new bark and leaves appear.
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        CompoundTag tag = new CompoundTag();
        HolderLookup.Provider registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        write(tag);
        // The settings are built by write into a CompoundTag and stored through LegacyTags.
        // loadAdditional gets the tag back through LegacyTags.read.
        LegacyTags.write(out, tag);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        CompoundTag tag = LegacyTags.read(in);
        HolderLookup.Provider registries = in.lookup();
        read(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the base tag plus the same keys that write saves, so the client
        // receives every setting.
        CompoundTag tag = super.getUpdateTag(registries);
        write(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
