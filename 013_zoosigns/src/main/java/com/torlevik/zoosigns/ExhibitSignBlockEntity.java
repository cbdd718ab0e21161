package com.torlevik.zoosigns;

import com.torlevik.terrariums.block.entity.LegacyTags;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Everything an exhibit sign shows: the featured mob, its text, and how the board is dressed.
 *
 * <p>All of it is saved to disk and also sent to clients (see {@link #getUpdateTag}).
 */
public class ExhibitSignBlockEntity extends BlockEntity {

    /** Board sizes as {width, height} in blocks, smallest first. */
    public static final int[][] SIZES = {{1, 1}, {2, 1}, {2, 2}, {3, 2}};

    /** The turns the board can make. */
    public static final int[] TURNS = {205, 155, 250, 110, 180};

    /** The number of outline choices. */
    public static final int OUTLINES = 4;

    /** Text limit in characters; longer text is clipped. */
    public static final int MAX_TEXT = 48;

    /** Ink colours for the text lines. */
    public static final int[] TEXT_COLOURS = {0, -1, -793152, -1523110, -3617580, -14804454, -10864094, -4179669,
            -1671646, -932849, -12677567, -15024996, -10637854, -13738072, -7453523, -1470027};

    /** IUCN conservation statuses. */
    public static final String[] STATUSES = {"", "LC", "NT", "VU", "EN", "CR", "EW", "EX"};

    private CompoundTag mob = new CompoundTag();
    private String title = "";
    private String line1 = "";
    private String line2 = "";
    private int finish;
    /**
     * Starts at 1 to match read(), which also uses outline 1 when the key is missing.
     */
    private int outline = 1;
    private int turn;
    private int size;
    private int status;
    private String finishBlock = "";
    private int shape;
    private int trim;
    private int stand;
    private int font;
    private int words;
    private int divider;
    private int zoom;
    private int align;
    private int picture;
    private String photo = "";
    private int photoKind;
    private int photoW;
    private int photoH;
    private boolean usePhoto;
    /**
     * Holds indices into TEXT_COLOURS, not colour values. read() keeps each one between 0 and 15.
     */
    private int[] colours = new int[3];
    /**
     * The middle line starts italic, matching the default read() gives a line with no saved style.
     */
    private int[] styles = {0, ITALIC, 0};

    /** One per text line: bold. */
    public static final int BOLD = 1;
    /** One per text line: italic. */
    public static final int ITALIC = 2;
    /** One per text line: underlined. */
    public static final int UNDERLINE = 4;
    /** One per text line: struck. */
    public static final int STRIKE = 8;
    /** One per text line: obfuscated. */
    public static final int OBFUSCATED = 16;
    private String backdrop = "plain:sky";

    /**
     * @param pos The block position.
     * @param state The block state.
     */
    public ExhibitSignBlockEntity(BlockPos pos, BlockState state) {
        super(Zoo.EXHIBIT_SIGN_ENTITY.get(), pos, state);
    }

    /** @return The stored snapshot of the featured mob, possibly empty. */
    public CompoundTag mob() {
        // Returns the stored tag itself, not a copy.
        return mob;
    }

    /** @return The explicit title line, possibly empty. */
    public String title() {
        return title;
    }

    /** @return The first text line. */
    public String line1() {
        return line1;
    }

    /** @return The second text line. */
    public String line2() {
        return line2;
    }

    /** @return The {@link SignStyles} finish index. */
    public int finish() {
        return finish;
    }

    /** @return The finish block's registry id, or empty for the standard boards. */
    public String finishBlock() {
        return finishBlock;
    }

    /** @return The outline choice, 0 to {@link #OUTLINES} minus one. */
    public int outline() {
        return outline;
    }

    /** @return The index into {@link #TURNS}. */
    public int turn() {
        return turn;
    }

    /** @return The index into {@link #SIZES}. */
    public int size() {
        return size;
    }

    /** @return The backdrop id. */
    public String backdrop() {
        return backdrop;
    }

    /**
     * @param line A line index, 0 to 2.
     * @return The ink colour for that line.
     */
    public int colour(int line) {
        // A line outside 0 to 2 throws. The value returned is an index into TEXT_COLOURS.
        return colours[line];
    }

    /** @return All three ink colours. */
    public int[] colours() {
        // Cloned, so callers cannot change the stored array.
        return colours.clone();
    }

    /**
     * @param line A line index, 0 to 2.
     * @return The style bits for that line, see {@link #BOLD} and the others.
     */
    public int style(int line) {
        // A line outside 0 to 2 throws.
        return styles[line];
    }

    /** @return All three per-line style bits. */
    public int[] styles() {
        // Cloned, so callers cannot change the stored array.
        return styles.clone();
    }

    /** @return The IUCN status index, 0 to {@link #STATUSES} length minus one. */
    public int status() {
        return status;
    }

    /** @return The {@link SignStyles} board-shape index. */
    public int shape() {
        return shape;
    }

    /** @return The {@link SignStyles} trim index. */
    public int trim() {
        return trim;
    }

    /** @return The {@link SignStyles} stand index. */
    public int stand() {
        return stand;
    }

    /** @return The {@link SignStyles} font index. */
    public int font() {
        return font;
    }

    /** @return The {@link SignStyles} word index. */
    public int words() {
        return words;
    }

    /** @return The {@link SignStyles} divider index. */
    public int divider() {
        return divider;
    }

    /** @return The {@link SignStyles} zoom index. */
    public int zoom() {
        return zoom;
    }

    /** @return The {@link SignStyles} text alignment index. */
    public int align() {
        return align;
    }

    /** @return The {@link SignStyles} extra-picture index. */
    public int picture() {
        return picture;
    }

    /** @return The id of the printed photo, or empty. */
    public String photo() {
        return photo;
    }

    /** @return The kind of the printed photo, 0 or 1. */
    public int photoKind() {
        return photoKind;
    }

    /** @return True when a photograph should fill the board instead of the mob. */
    public boolean showsPhoto() {
        // The id is checked again here, so a set flag with an invalid id still shows the mob.
        return usePhoto && Photos.validId(photo);
    }

    /** @return The photograph's width divided by its height, or 1 when its size is unknown. */
    public float photoAspect() {
        // A 1920 by 1080 photo gives about 1.78. read() may keep a size of 0, which gives 1.
        return photoW > 0 && photoH > 0 ? (float) photoW / photoH : 1F;
    }

    /**
     * Put a printed photograph on the board, keeping its size. Ignored when the photo id is not
     * valid.
     *
     * @param printed The printed photograph.
     */
    public void setPhoto(CompoundTag printed) {
        if (!Photos.validId(printed.getStringOr("Photo", ""))) {
            return;
        }
        photo = printed.getStringOr("Photo", "");
        // Any kind other than 1 is stored as 0.
        photoKind = printed.getIntOr("Kind", 0) == 1 ? 1 : 0;
        // Clamped to at least 1, unlike read(), which keeps 0 as "unknown". A photo set here
        // always has a real aspect.
        photoW = Mth.clamp(printed.getIntOr("W", 0), 1, 4096);
        photoH = Mth.clamp(printed.getIntOr("H", 0), 1, 4096);
        usePhoto = true;
        changed();
    }

    /** @return The board width in blocks. */
    public int width() {
        // read() keeps size between 0 and 3, so the index stays within SIZES. Size 3 is 3 wide and
        // 2 high.
        return SIZES[size][0];
    }

    /** @return The board height in blocks. */
    public int height() {
        return SIZES[size][1];
    }

    /** @return The heading shown on the board: the explicit title, else the mob's name. */
    public String shownTitle() {
        if (!title.isEmpty()) {
            return title;
        }
        // An id with no registered type gives an empty heading.
        return kind(mob.getStringOr("id", ""))
                .map(type -> type.getDescription().getString())
                .orElse("");
    }

    /**
     * Put a mob on display.
     *
     * @param mob The mob data; copied.
     */
    public void setMob(CompoundTag mob) {
        // Copied before hatch(), so the stub check sees the new mob and the caller's tag is never
        // changed afterwards.
        this.mob = mob.copy();
        hatch();
        changed();
    }

    /**
     * On the server, a mob stub holding no more than its id is replaced by a sample of that species
     * rolled at this position.
     */
    private void hatch() {
        // Does nothing on the client, or when the tag holds more than one key, that is, more than
        // a bare id.
        if (mob.size() > 1 || !(level instanceof ServerLevel server)) {
            return;
        }
        kind(mob.getStringOr("id", "")).ifPresent(type -> {
            CompoundTag rolled = Zoo.sample(server, type, worldPosition);
            // When no sample is rolled, the stub is kept as it is.
            if (rolled != null) {
                mob = rolled;
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onLoad() {
        super.onLoad();
        // Roll a stub later on the server thread; sending it as an update also lets every watching
        // client replace the stub.
        if (mob.size() == 1 && level instanceof ServerLevel server) {
            // The task checks again when it runs, because the sign may be removed or its mob
            // replaced after it was queued.
            server.getServer().execute(() -> {
                if (isRemoved() || mob.size() != 1) {
                    return;
                }
                hatch();
                // Only sent when hatch() actually replaced the stub.
                if (mob.size() > 1) {
                    changed();
                }
            });
        }
    }

    /**
     * @param backdrop The new backdrop id.
     */
    public void setBackdrop(String backdrop) {
        this.backdrop = clip(backdrop, 128);
        changed();
    }

    /**
     * Apply an edit in one go. The edit's mob is only taken when it names a living type; otherwise
     * the current mob is kept.
     *
     * @param update The values to apply.
     */
    public void applyEdit(CompoundTag update) {
        // The mob is read before the copy. The copy means the put below never changes the caller's
        // tag.
        CompoundTag fed = update.getCompoundOrEmpty("Mob");
        update = update.copy();
        // Every other field comes from the update alone. Keys missing from it reset to read()'s
        // defaults, not to the current values.
        update.put("Mob", !fed.isEmpty() && living(fed) ? fed : mob);
        read(update);
        // Only a newly taken living mob is hatched. The current mob kept in its place is left
        // alone.
        if (!fed.isEmpty() && living(fed)) {
            hatch();
        }
        changed();
    }

    /**
     * The sign's whole state as one tag, in the same form as the block-entity save.
     *
     * @return The look.
     */
    public CompoundTag saveLook() {
        CompoundTag tag = new CompoundTag();
        write(tag);
        return tag;
    }

    /**
     * Restore a saved look, replacing the whole state.
     *
     * @param tag The look.
     */
    public void loadLook(CompoundTag tag) {
        // Unlike applyEdit, this does not call changed().
        read(tag);
    }

    /**
     * Take the mob and title carried by the sign item, where present.
     */
    void fromItem(CompoundTag data) {
        // Keys missing from the item leave the current mob and title in place. The mob is taken
        // without the living check.
        if (data.contains("Mob")) {
            mob = data.getCompoundOrEmpty("Mob");
        }
        if (data.contains("Title")) {
            title = clip(data.getStringOr("Title", ""), MAX_TEXT);
        }
        changed();
    }

    /** @return True when the mob blob names a type with default attributes. */
    private static boolean living(CompoundTag mob) {
        // Types without default attributes, such as non-living entities, are refused. An unknown
        // id is also refused.
        return kind(mob.getStringOr("id", ""))
                .map(DefaultAttributes::hasSupplier)
                .orElse(false);
    }

    /**
     * Resolve a mob id to a registered type.
     *
     * @param id The entity type id, as the snapshot stores it.
     * @return The type, when it is one this world knows.
     */
    public static Optional<EntityType<?>> kind(String id) {
        // A malformed id gives an empty result instead of throwing.
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
    }

    private static String clip(String s, int max) {
        // null becomes empty. A 60-character title with a max of 48 keeps its first 48 characters.
        s = s == null ? "" : s;
        return s.length() > max ? s.substring(0, max) : s;
    }

    private void changed() {
        setChanged();
        // With no level yet, the change is only marked for saving.
        if (level != null) {
            // Mirror the fresh state to every client that could be looking.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * One serialiser for both the disk save and the client update, so the two never drift apart.
     *
     * @param tag The tag to fill.
     */
    private void write(CompoundTag tag) {
        // These key names are shared by the disk save, the client update and saveLook/loadLook.
        // Renaming one makes read() fall back to its default for it on existing saves.
        tag.put("Mob", mob);
        tag.putString("Title", title);
        tag.putString("Line1", line1);
        tag.putString("Line2", line2);
        tag.putInt("Finish", finish);
        tag.putString("FinishBlock", finishBlock);
        tag.putInt("Outline", outline);
        tag.putInt("Turn", turn);
        tag.putInt("Size", size);
        tag.putString("Backdrop", backdrop);
        tag.putIntArray("TextColours", colours);
        tag.putIntArray("TextStyles", styles);
        tag.putInt("Status", status);
        tag.putInt("Shape", shape);
        tag.putInt("Trim", trim);
        tag.putInt("Stand", stand);
        tag.putInt("Font", font);
        tag.putInt("Words", words);
        tag.putInt("Divider", divider);
        tag.putInt("Zoom", zoom);
        tag.putInt("Align", align);
        tag.putInt("Picture", picture);
        tag.putString("Photo", photo);
        tag.putInt("PhotoKind", photoKind);
        tag.putInt("PhotoW", photoW);
        tag.putInt("PhotoH", photoH);
        tag.putBoolean("UsePhoto", usePhoto);
    }

    private void read(CompoundTag tag) {
        // A missing Mob key gives an empty mob.
        mob = tag.getCompoundOrEmpty("Mob");
        title = clip(tag.getStringOr("Title", ""), MAX_TEXT);
        line1 = clip(tag.getStringOr("Line1", ""), MAX_TEXT);
        line2 = clip(tag.getStringOr("Line2", ""), MAX_TEXT);
        // Every choice is clamped as it is read, so an older or hand-edited save cannot point at a
        // choice that does not exist.
        finish = SignStyles.clamp(tag.getIntOr("Finish", 0), SignStyles.FINISHES.length);
        finishBlock = clip(tag.getStringOr("FinishBlock", ""), 128);
        // A missing outline key falls back to outline 1.
        outline = tag.contains("Outline") ? Mth.clamp(tag.getIntOr("Outline", 0), 0, OUTLINES - 1) : 1;
        turn = Mth.clamp(tag.getIntOr("Turn", 0), 0, TURNS.length - 1);
        size = Mth.clamp(tag.getIntOr("Size", 0), 0, SIZES.length - 1);
        // A missing backdrop key falls back to the plain sky.
        backdrop = tag.contains("Backdrop") ? clip(tag.getStringOr("Backdrop", ""), 128) : "plain:sky";
        // Per-line colours, with older saves' single colour filling every line.
        int[] kept = tag.getIntArray("TextColours").orElse(new int[0]);
        int all = tag.getIntOr("TextColour", 0);
        for (int i = 0; i < 3; i++) {
            colours[i] = Mth.clamp(kept.length > i ? kept[i] : all, 0, TEXT_COLOURS.length - 1);
        }
        // Per-line styles; a line with no saved style gets the default, italic for the middle line.
        int[] styled = tag.getIntArray("TextStyles").orElse(new int[0]);
        for (int i = 0; i < 3; i++) {
            // Only the five style bits are kept. A saved 35 becomes 3, bold and italic.
            styles[i] = styled.length > i
                    ? styled[i] & (BOLD | ITALIC | UNDERLINE | STRIKE | OBFUSCATED)
                    : (i == 1 ? ITALIC : 0);
        }

        status = Mth.clamp(tag.getIntOr("Status", 0), 0, STATUSES.length - 1);
        shape = SignStyles.clamp(tag.getIntOr("Shape", 0), SignStyles.SHAPES.length);
        trim = SignStyles.clamp(tag.getIntOr("Trim", 0), SignStyles.TRIMS.length);
        stand = SignStyles.clamp(tag.getIntOr("Stand", 0), SignStyles.STANDS.length);
        font = SignStyles.clamp(tag.getIntOr("Font", 0), SignStyles.FONTS.length);
        words = SignStyles.clamp(tag.getIntOr("Words", 0), SignStyles.WORDS.length);
        divider = SignStyles.clamp(tag.getIntOr("Divider", 0), SignStyles.DIVIDERS.length);
        zoom = SignStyles.clamp(tag.getIntOr("Zoom", 0), SignStyles.ZOOMS.length);
        align = SignStyles.clamp(tag.getIntOr("Align", 0), SignStyles.ALIGNS.length);
        picture = SignStyles.clamp(tag.getIntOr("Picture", 0), SignStyles.PICTURES.length);
        // An invalid id is dropped, and that also turns usePhoto off below.
        photo = Photos.validId(tag.getStringOr("Photo", "")) ? tag.getStringOr("Photo", "") : "";
        photoKind = tag.getIntOr("PhotoKind", 0) == 1 ? 1 : 0;
        // 0 is allowed here and means the size is unknown; photoAspect then falls back to 1.
        photoW = Mth.clamp(tag.getIntOr("PhotoW", 0), 0, 4096);
        photoH = Mth.clamp(tag.getIntOr("PhotoH", 0), 0, 4096);
        // The photo is only used when a valid photo id was kept.
        usePhoto = tag.getBooleanOr("UsePhoto", false) && !photo.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        CompoundTag tag = new CompoundTag();
        write(tag);
        LegacyTags.write(out, tag);
    }

    /** {@inheritDoc} */
    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        read(LegacyTags.read(in));
    }

    /**
     * Everything the board needs, sent to clients.
     *
     * @param registries Lookup used to build registry data.
     * @return The update tag.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The fields are added on top of the base tag, in the same form as the save.
        CompoundTag tag = super.getUpdateTag(registries);
        write(tag);
        return tag;
    }

    /** {@inheritDoc} */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
