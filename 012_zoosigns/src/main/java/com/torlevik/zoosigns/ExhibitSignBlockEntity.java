package com.torlevik.zoosigns;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** What one exhibit sign shows and how it is styled. */
public class ExhibitSignBlockEntity extends BlockEntity {

    /**
     * Width and height in blocks for each size index; read() clamps size to 0..3, so width() and
     * height() always find a row.
     */
    public static final int[][] SIZES = { { 1, 1 }, { 2, 1 }, { 2, 2 }, { 3, 2 } };
    /**
     * Indexed by turn, which read() clamps to 0..4.
     */
    public static final int[] TURNS = { 205, 155, 250, 110, 180 };
    /**
     * read() clamps outline to 0..OUTLINES-1, and uses 1 only when the tag has no "Outline" at
     * all.
     */
    public static final int OUTLINES = 4;
    /**
     * read() and fromItem() cut the title and both lines to this many chars.
     */
    public static final int MAX_TEXT = 48;
    /** The text colours a line can pick from. */
    public static final int[] TEXT_COLOURS = { 0, -1, -793152, -1523110, -3617580, -14804454, -10864094, -4179669,
            -1671646, -932849, -12677567, -15024996, -10637854, -13738072, -7453523, -1470027 };
    /** Conservation status codes; index 0 shows none. */
    public static final String[] STATUSES = { "", "LC", "NT", "VU", "EN", "CR", "EW", "EX" };

    /** The shown mob's saved tag. */
    private CompoundTag mob = new CompoundTag();
    /**
     * Empty means shownTitle() falls back to the mob's species name.
     */
    private String title = "";
    private String line1 = "";
    private String line2 = "";
    private int finish;
    private int outline = 1;
    private int turn;
    private int size;
    /** An index into {@link #STATUSES}; 0 means none. */
    private int status;
    /**
     * Cut to 128 chars on read.
     */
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
    /** The photo's {@link Photos} id, empty when none. */
    private String photo = "";
    /** The photo's kind, 0 or 1. */
    private int photoKind;
    /** The photograph's pixel size. */
    private int photoW;
    /**
     * setPhoto() keeps both sizes in 1..4096, but read() lets 0 through, and photoAspect() then
     * treats the size as unknown.
     */
    private int photoH;
    /** Whether the photo is shown instead of the backdrop. */
    private boolean usePhoto;
    /** Per-line text colour, indexing {@link #TEXT_COLOURS}. */
    private int[] colours = new int[3];
    /** Per-line style mask: bold, italic, underline, strikethrough, obfuscated. */
    private int[] styles = { 0, 2, 0 };
    /**
     * Bit flags for the style masks; read() drops any other stored bit, so 33 loads as BOLD.
     */
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int UNDERLINE = 4;
    public static final int STRIKE = 8;
    public static final int OBFUSCATED = 16;
    /** The backdrop spec, "plain:sky" by default. */
    private String backdrop = "plain:sky";

    public ExhibitSignBlockEntity(BlockPos pos, BlockState state) {
        super(Zoo.EXHIBIT_SIGN_ENTITY.get(), pos, state);
    }

    public CompoundTag mob() {
        return mob;
    }

    public String title() {
        return title;
    }

    public String line1() {
        return line1;
    }

    public String line2() {
        return line2;
    }

    public int finish() {
        return finish;
    }

    public String finishBlock() {
        return finishBlock;
    }

    public int outline() {
        return outline;
    }

    public int turn() {
        return turn;
    }

    public int size() {
        return size;
    }

    public String backdrop() {
        return backdrop;
    }

    /** The text colour of one line. */
    public int colour(int line) {
        // The line must be 0, 1 or 2, or the array index throws.
        return colours[line];
    }

    /** All three lines' colours, copied. */
    public int[] colours() {
        return colours.clone();
    }

    /** One line's style mask. */
    public int style(int line) {
        return styles[line];
    }

    /** All three lines' styles, copied. */
    public int[] styles() {
        return styles.clone();
    }

    public int status() {
        return status;
    }

    public int shape() {
        return shape;
    }

    public int trim() {
        return trim;
    }

    public int stand() {
        return stand;
    }

    public int font() {
        return font;
    }

    public int words() {
        return words;
    }

    public int divider() {
        return divider;
    }

    public int zoom() {
        return zoom;
    }

    public int align() {
        return align;
    }

    public int picture() {
        return picture;
    }

    /** The backdrop photograph's id, empty when none. */
    public String photo() {
        return photo;
    }

    /** The photo's kind, 0 or 1. */
    public int photoKind() {
        return photoKind;
    }

    /** Whether the photo is shown right now. */
    public boolean showsPhoto() {
        // The id is checked again here, so an invalid id never shows even if usePhoto is set.
        return usePhoto && Photos.validId(photo);
    }

    /** The photograph's width over height, 1 when unknown. */
    public float photoAspect() {
        // A 1920 by 1080 photo gives about 1.78; a zero side gives 1.
        return photoW > 0 && photoH > 0 ? (float) photoW / photoH : 1f;
    }

    /** Uses a printed photo's data as the sign's photo, if its id is valid. */
    public void setPhoto(CompoundTag printed) {
        // An invalid id returns before any field changes and sends no update.
        String id = printed.getStringOr("Photo", "");
        if (!Photos.validId(id)) return;
        photo = id;
        // Any kind other than 1 is stored as 0.
        photoKind = printed.getIntOr("Kind", 0) == 1 ? 1 : 0;
        // A missing or zero size becomes 1, so the aspect stays defined.
        photoW = Mth.clamp(printed.getIntOr("W", 0), 1, 4096);
        photoH = Mth.clamp(printed.getIntOr("H", 0), 1, 4096);
        usePhoto = true;
        changed();
    }

    public int width() {
        return SIZES[size][0];
    }

    public int height() {
        return SIZES[size][1];
    }

    /** What the sign calls its mob: the given title, else the species name. */
    public String shownTitle() {
        if (!title.isEmpty()) return title;
        // An unknown or malformed id gives an empty title.
        return kind(mob.getStringOr("id", "")).map(t -> t.getDescription().getString()).orElse("");
    }

    public void setMob(CompoundTag mob) {
        // Copied so later edits to the caller's tag do not reach the sign.
        this.mob = mob.copy();
        hatch();
        changed();
    }

    /** On the server, a mob tag holding no more than its id gets a freshly rolled sample. */
    private void hatch() {
        // A tag holding more than its id is kept as it is; clients never roll. When sample()
        // returns null, the id-only tag stays.
        if (mob.size() > 1 || !(level instanceof ServerLevel server)) return;
        kind(mob.getStringOr("id", "")).ifPresent(type -> {
            CompoundTag rolled = Zoo.sample(server, type, worldPosition);
            if (rolled != null) this.mob = rolled;
        });
    }

    /** A sign loaded with only a mob id rolls its sample once the server gets to it. */
    public void onLoad() {
        // Deferred to the server's task queue rather than rolled during load. The check is
        // repeated inside because the sign may be removed, or its mob replaced, before the task
        // runs.
        if (mob.size() == 1 && level instanceof ServerLevel server) server.getServer().execute(() -> {
            if (isRemoved() || mob.size() != 1) return;
            hatch();
            // An update goes out only if a sample was actually rolled.
            if (mob.size() > 1) changed();
        });
    }

    public void setBackdrop(String backdrop) {
        this.backdrop = clip(backdrop, 128);
        changed();
    }

    /** Reads the edit over the sign; the mob only changes to a living one. */
    public void applyEdit(CompoundTag edit) {
        // The edit is copied so that putting "Mob" does not alter the caller's tag. A missing or
        // non-living mob leaves the current one in place.
        CompoundTag mob = edit.getCompoundOrEmpty("Mob");
        edit = edit.copy();
        edit.put("Mob", !mob.isEmpty() && living(mob) ? mob : this.mob);
        read(edit);
        // Only a newly accepted mob is rolled; a kept mob is not re-rolled.
        if (!mob.isEmpty() && living(mob)) hatch();
        changed();
    }

    /** The sign's whole state as a tag; loadLook reads it back. */
    public CompoundTag saveLook() {
        CompoundTag tag = new CompoundTag();
        write(tag);
        return tag;
    }

    public void loadLook(CompoundTag tag) {
        read(tag);
    }

    /** Takes the mob and title from an item's data, where present. */
    void fromItem(CompoundTag data) {
        // Unlike applyEdit(), this mob is neither checked for being living nor rolled.
        if (data.contains("Mob")) mob = data.getCompoundOrEmpty("Mob");
        if (data.contains("Title")) title = clip(data.getStringOr("Title", ""), MAX_TEXT);
        changed();
    }

    /** Whether the tag's id names an entity type with default attributes. */
    private static boolean living(CompoundTag mob) {
        return kind(mob.getStringOr("id", "")).map(DefaultAttributes::hasSupplier).orElse(false);
    }

    /** A namespaced mob id's entity type, empty for anything unknown. */
    public static Optional<EntityType<?>> kind(String id) {
        // tryParse gives null for a malformed id instead of throwing.
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
    }

    private static String clip(String s, int max) {
        s = s == null ? "" : s;
        // Null becomes empty; the limit counts UTF-16 chars.
        return s.length() > max ? s.substring(0, max) : s;
    }

    private void changed() {
        setChanged();
        // Flag 3 notifies neighbours and sends the change to clients. Without a level, the sign is
        // only marked dirty.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    private void write(CompoundTag tag) {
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
        mob = tag.getCompoundOrEmpty("Mob");
        title = clip(tag.getStringOr("Title", ""), MAX_TEXT);
        line1 = clip(tag.getStringOr("Line1", ""), MAX_TEXT);
        line2 = clip(tag.getStringOr("Line2", ""), MAX_TEXT);
        finish = SignStyles.clamp(tag.getIntOr("Finish", 0), SignStyles.FINISHES.length);
        finishBlock = clip(tag.getStringOr("FinishBlock", ""), 128);
        // A stored 0 stays 0; the default of 1 applies only when the key is absent.
        outline = tag.contains("Outline") ? Mth.clamp(tag.getIntOr("Outline", 0), 0, OUTLINES - 1) : 1;
        turn = Mth.clamp(tag.getIntOr("Turn", 0), 0, TURNS.length - 1);
        size = Mth.clamp(tag.getIntOr("Size", 0), 0, SIZES.length - 1);
        // An absent key gives "plain:sky", but a stored empty string stays empty.
        backdrop = tag.contains("Backdrop") ? clip(tag.getStringOr("Backdrop", ""), 128) : "plain:sky";

        // A single stored "TextColour" fills in any line without its own colour.
        int[] kept = tag.getIntArray("TextColours").orElse(new int[0]);
        int all = tag.getIntOr("TextColour", 0);
        for (int i = 0; i < colours.length; i++)
            colours[i] = Mth.clamp(kept.length > i ? kept[i] : all, 0, TEXT_COLOURS.length - 1);

        // Without stored styles, the middle line defaults to italic.
        int[] styled = tag.getIntArray("TextStyles").orElse(new int[0]);
        // Out-of-range bits are masked off; a missing entry takes the default.
        for (int i = 0; i < styles.length; i++)
            styles[i] = styled.length > i ? styled[i] & (BOLD | ITALIC | UNDERLINE | STRIKE | OBFUSCATED)
                    : (i == 1 ? ITALIC : 0);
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
        // An invalid stored id clears the photo.
        photo = Photos.validId(tag.getStringOr("Photo", "")) ? tag.getStringOr("Photo", "") : "";
        photoKind = tag.getIntOr("PhotoKind", 0) == 1 ? 1 : 0;
        photoW = Mth.clamp(tag.getIntOr("PhotoW", 0), 0, 4096);
        photoH = Mth.clamp(tag.getIntOr("PhotoH", 0), 0, 4096);
        // usePhoto can only be true when a photo id survived the check above.
        usePhoto = tag.getBooleanOr("UsePhoto", false) && !photo.isEmpty();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Disk, saveLook() and the client update tag all go through write(), so they hold the same
        // fields.
        super.saveAdditional(out);
        CompoundTag tag = new CompoundTag();
        write(tag);
        LegacyTags.write(out, tag);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        read(LegacyTags.read(in));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full state when the chunk loads.
        CompoundTag tag = super.getUpdateTag(registries);
        write(tag);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Built from getUpdateTag(), so each block update carries the whole sign.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
