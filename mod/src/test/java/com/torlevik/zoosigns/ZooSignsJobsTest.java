/*
 * Plays Zoo Signs from a freshly started Host through a typed Console and checks the echoed
 * output, item custom data and the signs' block entities. The tests cover a sign item recording a
 * mob, the sign's three ways of being placed, what a right-click on a sign does with each held
 * item, and the editor's edit reaching the server. They also cover the mob picker and trait
 * editor, the camera's photos and portraits, the photo screen and framed photos, and the creative
 * tab. Many screen actions are fixed pixel clicks, so they depend on the screens' layouts. fresh
 * starts every test, wallSign puts a sign at WALL_SIGN, and portrait leaves a printed portrait
 * selected in hotbar slot 1.
 */
package com.torlevik.zoosigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.Host;

/** Zoo Signs' jobs, played from the start by typed actions. */
class ZooSignsJobsTest {
    /**
     * Where wallSign's sign ends up: on the north face of the stone at 0 64 0, one block to the
     * north.
     */
    private static final BlockPos WALL_SIGN = new BlockPos(0, 64, -1);

    private static String play(Console c, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    private static Console fresh() {
        Console c = Console.open(Host.start());
        // Closes any screen left open when the world starts, so the first typed action is not sent
        // into it.
        if (c.world.mc.screen != null) c.run("close");
        c.run("tick 5"); // client leftovers of the last world lapse (the trait editor's view guard holds the aim 5 ticks)
        return c;
    }

    private static CompoundTag data(ItemStack stack) {
        // Returns a copy of the stack's custom data, or an empty tag when it has none, so the
        // getStringOr and getIntOr defaults then apply.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static ExhibitSignBlockEntity sign(Console c, BlockPos pos) {
        return (ExhibitSignBlockEntity) c.world.level.getBlockEntity(pos);
    }

    /** A blank sign on the north face of a stone block at 0 64 0. */
    private static void wallSign(Console c) {
        play(c, "setblock 0 64 0 minecraft:stone", "give zoosigns:exhibit_sign", "use 0 64 0 north");
    }

    /** In creative (no paper needed), a portrait of a cow at 0 64 5: the print lands in hotbar slot 1. */
    private static String portrait(Console c) {
        // Creative mode removes the need for paper; the sneaking use switches the camera to
        // portraits, the use held for 5 ticks and then released takes the shot, and slot 1 selects
        // the print.
        return play(c, "/gamemode creative", "give zoosigns:camera", "spawn minecraft:cow 0 64 5", "look 0.0 64.5 5.0",
                "sneak on", "use", "sneak off", "use", "tick 5", "release", "tick 3", "slot 1");
    }

    @Test
    void signItemRecordsAMobButNotAnArmourStand() {
        Console c = fresh();
        // The armour stand is entity 0 and the named cow entity 1, so the first useentity targets
        // the stand.
        String out = play(c, "give zoosigns:exhibit_sign", "spawn minecraft:armor_stand 3 64 2",
                "spawn minecraft:cow 2 64 4 {CustomName:\"Daisy\"}", "useentity 0");
        // Using the sign on the stand must change nothing, seen in the output ending with "nothing
        // happened".
        assertTrue(out.endsWith("nothing happened\n"), out);
        assertTrue(c.run("useentity 1").contains("actionbar: The sign will show Daisy"));
        assertTrue(c.run("hand").contains("tooltip: Shows: Daisy"));
        CompoundTag data = data(c.world.player.getMainHandItem());
        assertEquals("Daisy", data.getStringOr("Title", ""));
        CompoundTag mob = data.getCompoundOrEmpty("Mob");
        assertEquals("minecraft:cow", mob.getStringOr("id", ""));
        // The recorded mob keeps its id but not its position, health or motion.
        assertFalse(mob.contains("Pos") || mob.contains("Health") || mob.contains("Motion"), mob.toString());
    }

    @Test
    void signBlockHangsStandsOrSitsOnAWallAndKeepsItsMob() {
        Console c = fresh();
        // The pig is recorded first; then the north, up and down faces of the stone give a wall
        // sign at 0 64 -1, a standing one at 0 65 0 and a hanging one at 0 63 0.
        String out = play(c, "setblock 0 64 0 minecraft:stone", "give zoosigns:exhibit_sign 3",
                "spawn minecraft:pig 2 64 4 {CustomName:\"Wilbur\"}", "useentity 0",
                "use 0 64 0 north", "use 0 64 0 up", "use 0 64 0 down", "show 0 64 -1", "show 0 65 0", "show 0 63 0");
        assertTrue(out.contains("0 64 -1: zoosigns:exhibit_sign[facing=north,standing=false,hanging=false]"), out);
        assertTrue(out.contains("0 65 0: zoosigns:exhibit_sign[facing=west,standing=true,hanging=false]"), out);
        assertTrue(out.contains("0 63 0: zoosigns:exhibit_sign[facing=west,standing=false,hanging=true]"), out);
        ExhibitSignBlockEntity server = sign(c, WALL_SIGN);
        assertEquals("Wilbur", server.title());
        assertEquals("minecraft:pig", server.mob().getStringOr("id", ""));
        // the client's copy came through the update packet with the whole look
        ExhibitSignBlockEntity client = (ExhibitSignBlockEntity) c.world.clientLevel.getBlockEntity(WALL_SIGN);
        assertEquals(server.saveLook(), client.saveLook());
    }

    @Test
    void rightClickingASignTakesPhotoEggOrBackdropElseOpensTheEditor() {
        Console c = fresh();
        wallSign(c);
        portrait(c); // held: a portrait (slot 1)
        // The egg and the sand fill hotbar slots 2 and 3 after the portrait in slot 1, and the
        // first use applies the portrait.
        play(c, "give minecraft:pig_spawn_egg", "give minecraft:sand", "use 0 64 -1 north");
        ExhibitSignBlockEntity sign = sign(c, WALL_SIGN);
        assertEquals(data(c.world.player.getMainHandItem()).getStringOr("Photo", "-"), sign.photo());
        assertTrue(sign.showsPhoto());
        play(c, "slot 2", "use 0 64 -1 north");
        assertEquals("minecraft:pig", sign.mob().getStringOr("id", ""));
        // More than an id must be stored: the sign keeps a sampled pig's data.
        assertTrue(sign.mob().size() > 1, "a sampled pig, not just its id: " + sign.mob());
        play(c, "slot 3", "use 0 64 -1 north");
        assertEquals("minecraft:sand", sign.backdrop());
        play(c, "sneak on", "use 0 64 -1 north", "sneak off"); // sneaking: the sand is placed instead
        assertTrue(c.run("show 0 64 -2").contains("0 64 -2: minecraft:sand"));
        // Slot 4 is empty, so the use opens the editor instead.
        assertTrue(play(c, "slot 4", "use 0 64 -1 north").contains("screen opened: com.torlevik.zoosigns.client.ExhibitSignScreen"));
    }

    @Test
    void editorDoneSendsTheEditAndTheServerAppliesItWithinReach() {
        Console c = fresh();
        wallSign(c);
        // Every action here is a fixed pixel click in the editor; the coordinates depend on its
        // layout and its open tabs.
        play(c, "use 0 64 -1 north", "tick 10", "type Daisy", "click 234 128", "type Gentle giant",
                "click 279 161", // bold on line 1 (italic already)
                "click 220 161", "click 220 254", // the palette: red
                "click 279 218", // status chip EN
                "click 249 95", "click 190 113", "click 190 178", // board tab: shape rounded, size 2x1
                "click 190 152", "tick 1"); // backdrop: the texture book opens
        assertTrue(c.run("screen").contains("text \"Backdrops\""));
        String out = play(c, "click 190 123", "click 304 95", "click 190 155", "tick 1", "screen"); // plain:sea; picture tab: view
        assertTrue(out.contains("text \"Three-quarter,"), out);
        c.run("click 380 272"); // Done
        CompoundTag look = sign(c, WALL_SIGN).saveLook();
        assertEquals("Daisy", look.getStringOr("Title", ""));
        assertEquals("Gentle giant", look.getStringOr("Line1", ""));
        // The chosen palette colour shows up as the middle of the three stored colours.
        assertEquals("[0, 7, 0]", java.util.Arrays.toString(sign(c, WALL_SIGN).colours()));
        assertEquals(ExhibitSignBlockEntity.BOLD | ExhibitSignBlockEntity.ITALIC, sign(c, WALL_SIGN).style(1));
        assertEquals(4, look.getIntOr("Status", 0));
        assertEquals(1, look.getIntOr("Shape", 0));
        assertEquals(1, look.getIntOr("Size", 0));
        assertEquals(1, look.getIntOr("Turn", 0));
        assertEquals("plain:sea", look.getStringOr("Backdrop", ""));
        // out of reach (over ten blocks away) the server ignores the edit
        play(c, "use 0 64 -1 north", "tick 10", "type !", "tp 20 64 20", "click 380 272");
        assertEquals("Daisy", sign(c, WALL_SIGN).title());
    }

    @Test
    void mobPickerShowsTheServersSampleAndTheTraitEditorPicksALook() {
        Console c = fresh();
        wallSign(c);
        // The click opens the mob picker, and typing "cow" filters its list down to the cow row
        // clicked next.
        play(c, "use 0 64 -1 north", "tick 10", "click 417 232", "tick 10", "type cow");
        String out = play(c, "click 240 127", "tick 1", "screen");
        assertTrue(out.contains("entity minecraft:cow at") && out.contains("Default look"), out);
        out = play(c, "click 415 234", "tick 5", "screen"); // Traits
        assertTrue(out.contains("TraitEditorScreen") && out.contains("text \"Apply\""), out);
        out = play(c, "click 185 276", "tick 2", "screen"); // Apply: back in the picker
        assertTrue(out.contains("Custom look"), out);
        // Use puts the picked look on the sign, and Done sends the edit to the server.
        play(c, "click 415 256", "tick 2", "click 380 272"); // Use, then Done
        assertEquals("minecraft:cow", sign(c, WALL_SIGN).mob().getStringOr("id", ""));
    }
    @Test
    void mobPickerKeepsAnEditedLookWhenItsRowIsClickedAgain() {
        Console c = fresh();
        wallSign(c);
        play(c, "use 0 64 -1 north", "tick 10", "click 417 232", "tick 10", "type cow", "click 240 127", "tick 1");
        assertTrue(play(c, "click 415 234", "tick 5", "click 185 276", "tick 2", "screen").contains("Custom look"));
        // Clicking the cow's row again must not replace the edited look with the default one.
        String out = play(c, "click 240 127", "tick 1", "screen"); // the cow's row again
        assertTrue(out.contains("Custom look"), out);
    }

    @Test
    void cameraNeedsPaperZoomsAndPrintsPhotosAndPortraits() throws Exception {
        Console c = fresh();
        // Without paper the shot prints nothing, and the HUD shows photo mode at zoom x1.0.
        String out = play(c, "give zoosigns:camera", "use", "tick 5", "screen", "release");
        assertTrue(out.contains("hud text \"Photo\"") && out.contains("hud text \"x1.0\""), out);
        assertTrue(out.contains("No paper to print on"), out);
        // Two scroll steps raise the zoom to x1.4, and the print uses one of the two papers.
        out = play(c, "give minecraft:paper 2", "use", "tick 5", "scroll 0 0 1", "scroll 0 0 1", "screen", "release", "tick 3");
        assertTrue(out.contains("hud text \"x1.4\""), out);
        assertEquals(1, c.world.player.getInventory().countItem(Items.PAPER));
        // The photo lands in hotbar slot 2, after the camera and the paper.
        ItemStack photo = c.world.player.getInventory().getItem(2);
        String id = data(photo).getStringOr("Photo", "");
        assertTrue(Photos.validId(id), data(photo).toString());
        // The picture is stored as a PNG named by the photo id under the world's zoosigns_photos
        // folder.
        Path file = c.world.server.getWorldPath(LevelResource.ROOT).resolve("zoosigns_photos").resolve(id + ".png");
        assertTrue(Files.size(file) > 0);
        assertEquals(384, data(photo).getIntOr("W", 0));
        out = play(c, "sneak on", "slot 0", "use", "sneak off");
        assertTrue(out.contains("actionbar: Camera set to portraits"), out);
        // The portrait uses the last paper and is stored with Photos.PORTRAIT_KIND in slot 1.
        out = play(c, "spawn minecraft:cow 0 64 5", "look 0.0 64.5 5.0", "use", "tick 5", "screen", "release", "tick 3");
        assertTrue(out.contains("hud text \"Portrait\"") && out.contains("hud text \"Cow\""), out);
        assertEquals(0, c.world.player.getInventory().countItem(Items.PAPER));
        assertEquals(Photos.PORTRAIT_KIND, data(c.world.player.getInventory().getItem(1)).getIntOr("Kind", 0));
    }

    @Test
    void photoOpensItsScreenFromTheServerAndShowsInAFrame() {
        Console c = fresh();
        String out = portrait(c);
        assertTrue(out.contains("\"Portrait of a Cow\""), out); // creative: printed without paper
        out = play(c, "use", "screen");
        // Until the picture's data arrives the screen shows Developing, along with who took the
        // photo.
        assertTrue(out.contains("PhotoScreen") && out.contains("Developing...") && out.contains("Taken by Player"), out);
        out = play(c, "tick 1", "screen"); // photo_data has arrived
        assertFalse(out.contains("Developing..."), out);
        assertTrue(c.run("screen all").contains("zoosigns:photo/picture_"), "the picture is drawn");
        // a second portrait, framed: the frame's drawing asks the server for its picture
        play(c, "click 10 10", "look 0.0 64.5 5.0", "slot 0", "use", "tick 5", "release", "tick 3", "slot 2",
                "spawn minecraft:item_frame 2 65 0");
        String framed = data(c.world.player.getMainHandItem()).getStringOr("Photo", "");
        assertTrue(c.run("useentity 1").contains("used on entity"));
        assertTrue(c.run("entities").contains("item_frame at 2.00 65.00 0.00 holding 1 zoosigns:photo \"Portrait of a Cow\""));
        c.run("tick 2");
        // Two ticks after the framed photo is drawn, the client cache holds its picture.
        assertNotNull(com.torlevik.zoosigns.client.PhotoCache.get(framed, 0));
    }

    @Test
    void creativeTabHoldsSignAndCamera() {
        Console c = fresh();
        String out = c.run("tabs");
        // The tab lists the sign and the camera side by side, in that order.
        assertTrue(out.contains("zoosigns:exhibit_sign zoosigns:camera"), out);
    }
}
