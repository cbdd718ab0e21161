// Stand-in host code (no Minecraft/NeoForge counterpart): the player's typed actions, one a line, played on the opened
// world; what happens (replies, messages, sounds, screens) is printed and returned by run().
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.EventHooks;

public final class Console {
    public final World world;
    private final Interactions interactions;
    private final StringBuilder captured = new StringBuilder();
    private final PrintStream echo;
    private int mouseX = -1;
    private int mouseY = -1;
    private final String opening;

    private Console(Started started, PrintStream echo) {
        this.echo = echo;
        Hooks.out = this::print;
        SoundManager.listener = s -> print(String.format(Locale.ROOT, "sound: %s (%s) at %.1f %.1f %.1f", s.getIdentifier(),
                s.getSource().name().toLowerCase(Locale.ROOT), s.getX(), s.getY(), s.getZ()));
        this.world = World.open(started);
        this.interactions = new Interactions(world);
        opening = captured.toString();
    }

    /** Opens the world after the start and a console on it; what happens is returned by run() (and echoed, if given). */
    public static Console open(Started started, PrintStream echo) {
        return new Console(started, echo);
    }

    /** What was printed while the world opened (logins, problems). */
    public String opening() {
        return opening;
    }

    public static Console open(Started started) {
        return open(started, null);
    }

    private void print(String line) {
        captured.append(line).append('\n');
        if (echo != null) echo.println(line);
    }

    /** Plays one action line; returns everything printed meanwhile. */
    public synchronized String run(String line) {
        captured.setLength(0);
        line = line.strip();
        try {
            if (!line.isEmpty()) act(line);
        } catch (Bad b) {
            print(b.getMessage());
        } catch (RuntimeException | LinkageError e) {
            print("error: " + Loader.describe(e));
        }
        return captured.toString();
    }

    private static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message, null, false, false);
        }
    }

    private void act(String line) {
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] a = line.split("\\s+");
        // with a screen open, the mouse and keys go to it: the world can't be clicked
        if (world.mc.screen != null && java.util.Set.of("use", "useentity", "break", "offhand").contains(a[0])) {
            throw new Bad("a screen is open (" + world.mc.screen.getClass().getSimpleName() + "): `close` it first");
        }
        switch (a[0]) {
            case "give" -> give(a);
            case "tp" -> {
                need(a, 4, "tp <x> <y> <z>");
                world.teleport(new Vec3(num(a[1]), num(a[2]), num(a[3])));
                print("at " + pos(world.player.position()));
            }
            case "look" -> {
                need(a, 4, "look <x> <y> <z>");
                interactions.lookAt(point(a[1], a[2], a[3]));
                print(String.format(Locale.ROOT, "looking yaw %.1f pitch %.1f", world.player.getYRot(), world.player.getXRot()));
            }
            case "sneak" -> {
                need(a, 2, "sneak on|off");
                boolean on = a[1].equals("on");
                world.player.setShiftKeyDown(on);
                world.localPlayer.setShiftKeyDown(on);
                world.mc.setShiftDown(on);
                print("sneaking " + (on ? "on" : "off"));
            }
            case "setblock" -> setblock(a);
            case "fill" -> fill(a);
            case "spawn" -> spawn(a);
            case "entities" -> entities();
            case "offhand" -> {
                ItemStack main = world.player.getMainHandItem();
                world.player.setItemInHand(InteractionHand.MAIN_HAND, world.player.getOffhandItem());
                world.player.setItemInHand(InteractionHand.OFF_HAND, main);
                world.sync();
                hand();
            }
            case "use" -> {
                if (a.length == 1) {
                    print(interactions.useInAir());
                } else {
                    need(a, 4, "use [<x> <y> <z> [face]]");
                    Direction face = a.length > 4 ? face(a[4]) : Direction.UP;
                    BlockPos pos = block(a[1], a[2], a[3]);
                    // the crosshair passes through air: there is no block there to click
                    if (world.clientLevel.getBlockState(pos).isAir()) throw new Bad("no block at " + at(pos) + " to click (air)");
                    print(interactions.useOnBlock(pos, face));
                }
            }
            case "useentity" -> {
                need(a, 2, "useentity <n> (n from `entities`)");
                List<Entity> list = listedEntities();
                int n = (int) num(a[1]);
                if (n < 0 || n >= list.size()) throw new Bad("no entity " + n + " (see `entities`)");
                print(interactions.useOnEntity(list.get(n)));
            }
            case "break" -> {
                need(a, 4, "break <x> <y> <z>");
                print(interactions.breakBlock(block(a[1], a[2], a[3])));
            }
            case "tick" -> {
                int n = a.length > 1 ? (int) num(a[1]) : 1;
                for (int i = 0; i < n; i++) world.tick();
                print("ticked " + n + " (game time " + world.player.level().getGameTime() + ")");
            }
            case "show" -> {
                need(a, 4, "show <x> <y> <z>");
                show(block(a[1], a[2], a[3]));
            }
            case "hand" -> hand();
            case "tabs" -> { // the creative inventory's tabs, each built as opening it does (NeoForge's contents event included)
                for (var tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                    // Always builds with operator items shown, unlike Minecraft's creative screen,
                    // which shows them only when its operator-items option is on and the player
                    // may use game-master blocks.
                    tab.buildContents(new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(null, true, world.level.registryAccess()));
                    List<String> items = new ArrayList<>();
                    for (ItemStack s : tab.getDisplayItems()) items.add(String.valueOf(BuiltInRegistries.ITEM.getKey(s.getItem())));
                    print("tab " + BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + " \"" + tab.getDisplayName().getString() + "\": " + String.join(" ", items));
                }
            }
            case "slot" -> { // picks the hotbar slot the main hand holds (0-8)
                need(a, 2, "slot <0-8>");
                int n = (int) num(a[1]);
                if (n < 0 || n > 8) throw new Bad("no hotbar slot " + n + " (0-8)");
                world.player.getInventory().setSelectedSlot(n);
                world.sync();
                hand();
            }
            case "release" -> { // letting go of the use key: the client's release, then the server's
                boolean using = world.localPlayer.isUsingItem();
                world.localPlayer.releaseUsingItem();
                world.server.runAllTasks();
                world.player.releaseUsingItem();
                after();
                print(using ? "released" : "nothing in use");
            }
            case "screen" -> screen(a.length > 1 && a[1].equals("all"));
            case "click" -> {
                need(a, 3, "click <x> <y> [button]");
                Screen s = screenOrBad();
                mouseX = (int) num(a[1]);
                mouseY = (int) num(a[2]);
                int button = a.length > 3 ? (int) num(a[3]) : 0;
                MouseButtonEvent e = new MouseButtonEvent(num(a[1]), num(a[2]), button);
                // Always passes false for a double click, unlike Minecraft's mouse handler, which
                // passes true for a quick second click with the same button.
                boolean handled = s.mouseClicked(e, false);
                if (world.mc.screen == s) s.mouseReleased(e);
                after();
                print(handled ? "clicked" : "click not handled");
            }
            case "key" -> {
                need(a, 2, "key <name>");
                Screen s = screenOrBad();
                boolean handled = s.keyPressed(new KeyEvent(key(a[1]), 0, world.mc.hasShiftDown() ? 1 : 0));
                after();
                print(handled ? "key handled" : "key not handled");
            }
            case "type" -> {
                Screen s = screenOrBad();
                String text = line.substring(4).strip();
                int handled = 0;
                for (int i = 0; i < text.length(); ) {
                    int cp = text.codePointAt(i);
                    if (s.charTyped(new CharacterEvent(cp, 0))) handled++;
                    i += Character.charCount(cp);
                }
                after();
                print("typed " + handled + " of " + text.codePointCount(0, text.length()) + " characters");
            }
            case "scroll" -> {
                need(a, 4, "scroll <x> <y> <amount>");
                if (world.mc.screen == null) { // in the world: the mouse handler posts the wheel first (camera zoom and such)
                    // When the event is not cancelled nothing else happens here, unlike
                    // Minecraft's mouse handler, which then moves the selected hotbar slot (or the
                    // spectator menu); use `slot` to pick a slot.
                    boolean taken = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, num(a[3]), num(a[1]), num(a[2]))).isCanceled();
                    after();
                    print(taken ? "scrolled" : "scroll not handled");
                    return;
                }
                Screen s = screenOrBad();
                mouseX = (int) num(a[1]);
                mouseY = (int) num(a[2]);
                boolean handled = s.mouseScrolled(num(a[1]), num(a[2]), 0, num(a[3]));
                after();
                print(handled ? "scrolled" : "scroll not handled");
            }
            case "close" -> {
                Screen s = screenOrBad();
                s.onClose();
                after();
            }
            case "config" -> { // the Mods list's "Config" button: the mod's config screen over the current one
                need(a, 2, "config <modid>");
                Started.LoadedMod mod = world.started.mod(a[1]).orElseThrow(() -> new Bad("no mod " + a[1]));
                var factory = mod.container().getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class)
                        .orElseThrow(() -> new Bad(a[1] + " has no config screen"));
                world.mc.setScreen(factory.createScreen(mod.container(), world.mc.screen));
                after();
            }
            case "respawn" -> { // the death screen's Respawn button: the server respawns the player; the client follows
                if (!world.player.isDeadOrDying()) throw new Bad("not dead: respawn is the death screen's button");
                world.player.respawn();
                world.sync(); // in another dimension: a new client level and player
                world.updateWatchedChunks();
                after();
                print("respawned in " + world.player.level().dimension().identifier() + " at " + pos(world.player.position()));
            }
            case "quit" -> {
                world.leave();
                print("left the world");
            }
            default -> throw new Bad("unknown action: " + a[0] + " (actions: give tp look sneak setblock fill spawn entities offhand use "
                    + "useentity break tick show hand slot release tabs config screen click key type scroll close respawn /command quit)");
        }
    }

    // ---- actions ----

    private void give(String[] a) {
        need(a, 2, "give <item> [count]");
        Identifier id = id(a[1]);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || !BuiltInRegistries.ITEM.containsKey(id)) throw new Bad("unknown item " + id);
        int count = a.length > 2 ? (int) num(a[2]) : 1;
        ItemStack stack = new ItemStack(item, count);
        String what = stack.toString();
        if (!world.player.getInventory().add(stack)) world.player.drop(stack, false);
        world.sync();
        print("gave " + what + " (main hand: " + world.player.getMainHandItem() + ")");
    }

    /** As /fill: every block of the box from one corner to the other (at most 32768) set to the block. */
    private void fill(String[] a) {
        need(a, 8, "fill <x1> <y1> <z1> <x2> <y2> <z2> <block>[props]");
        BlockPos from = block(a[1], a[2], a[3]), to = block(a[4], a[5], a[6]);
        BlockState state = parseState(String.join("", java.util.Arrays.copyOfRange(a, 7, a.length)));
        List<BlockPos> box = new ArrayList<>();
        BlockPos.betweenClosed(from, to).forEach(p -> box.add(p.immutable()));
        if (box.size() > 32768) throw new Bad("too many blocks in the box (" + box.size() + ", at most 32768)");
        for (BlockPos p : box) world.player.level().setBlock(p, state, Block.UPDATE_ALL);
        world.server.runAllTasks();
        world.sync();
        print("filled " + box.size() + " blocks with " + describe(state));
    }

    private void setblock(String[] a) {
        need(a, 5, "setblock <x> <y> <z> <block>[props]");
        BlockPos pos = block(a[1], a[2], a[3]);
        BlockState state = parseState(String.join("", java.util.Arrays.copyOfRange(a, 4, a.length)));
        world.player.level().setBlock(pos, state, Block.UPDATE_ALL);
        world.server.runAllTasks();
        world.sync();
        print("set " + at(pos) + " to " + describe(world.player.level().getBlockState(pos)));
    }

    private void spawn(String[] a) {
        need(a, 5, "spawn <entity> <x> <y> <z> [{data}]");
        Identifier id = id(a[1]);
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (type.isEmpty()) throw new Bad("unknown entity type " + id);
        Entity e = type.get().create(world.player.level(), EntitySpawnReason.COMMAND);
        if (e == null) throw new Bad(id + " can't be made");
        if (a.length > 5) { // extra entity data, as /summon takes it: spawn minecraft:cow 1 64 1 {CustomName:"Daisy"}
            CompoundTag data = new CompoundTag();
            e.save(data);
            try {
                e.load(data.merge(net.minecraft.nbt.TagParser.parseCompoundFully(String.join(" ", java.util.Arrays.copyOfRange(a, 5, a.length)))));
            } catch (CommandSyntaxException bad) {
                throw new Bad("bad entity data: " + bad.getMessage());
            }
        }
        e.snapTo(num(a[2]), num(a[3]), num(a[4]), 0.0F, 0.0F);
        // Finalizes every mob, even one given extra data, unlike /summon, which finalizes a mob
        // only when no data is given.
        if (e instanceof Mob mob) {
            DifficultyInstance difficulty = world.player.level().getCurrentDifficultyAt(e.blockPosition());
            EventHooks.finalizeMobSpawn(mob, world.player.level(), difficulty, EntitySpawnReason.COMMAND, null);
        }
        if (!world.player.level().addFreshEntity(e)) { // EntityJoinLevelEvent cancelled
            print("spawn of " + id + " was cancelled");
            return;
        }
        world.server.runAllTasks();
        world.sync();
        print("spawned " + entity(listedEntities().indexOf(e), e));
    }

    private List<Entity> listedEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.player.level().getAllEntities()) if (!(e instanceof Player)) out.add(e);
        return out;
    }

    private void entities() {
        List<Entity> list = listedEntities();
        if (list.isEmpty()) print("no entities");
        for (int i = 0; i < list.size(); i++) print(entity(i, list.get(i)));
    }

    private static String entity(int index, Entity e) {
        String s = index + ": " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " at " + pos(e.position());
        if (e instanceof ItemEntity item) s += " holding " + stack(item.getItem());
        if (e instanceof net.minecraft.world.entity.decoration.ItemFrame frame && !frame.getItem().isEmpty()) s += " holding " + stack(frame.getItem());
        if (e.hasCustomName()) s += " named \"" + e.getCustomName().getString() + "\"";
        return s;
    }

    private void hand() {
        print("main hand: " + stack(world.player.getMainHandItem()));
        ItemStack held = world.localPlayer.getMainHandItem();
        if (!held.isEmpty()) { // the held item's tooltip, as hovering it shows (its lines after the name)
            List<net.minecraft.network.chat.Component> lines = held.getTooltipLines(Item.TooltipContext.of(world.clientLevel),
                    world.localPlayer, net.minecraft.world.item.TooltipFlag.NORMAL);
            for (int i = 1; i < lines.size(); i++) print("  tooltip: " + lines.get(i).getString());
        }
        print("off hand: " + stack(world.player.getOffhandItem()));
    }

    private void show(BlockPos pos) {
        BlockState state = world.player.level().getBlockState(pos);
        print(at(pos) + ": " + describe(state) + " (biome " + world.player.level().getBiome(pos).unwrapKey().map(k -> k.identifier().toString()).orElse("?") + ")");
        BlockState client = world.clientLevel.getBlockState(pos);
        if (client != state) print("  client sees " + describe(client));
        // the colours the client tints with here (grass, foliage, water), and the block's own tint layers
        print(String.format(Locale.ROOT, "  client tint: grass %06X, foliage %06X, water %06X",
                BiomeColors.getAverageGrassColor(world.clientLevel, pos) & 0xFFFFFF,
                BiomeColors.getAverageFoliageColor(world.clientLevel, pos) & 0xFFFFFF,
                BiomeColors.getAverageWaterColor(world.clientLevel, pos) & 0xFFFFFF));
        List<BlockTintSource> layers = world.mc.getBlockColors().getTintSources(client);
        for (int i = 0; layers != null && i < layers.size(); i++) {
            print(String.format(Locale.ROOT, "  tint layer %d: %06X", i, layers.get(i).colorInWorld(client, world.clientLevel, pos) & 0xFFFFFF));
        }
        BlockEntity be = world.player.level().getBlockEntity(pos);
        if (be != null) {
            CompoundTag tag = be.saveWithoutMetadata(world.player.level().registryAccess());
            print("  block entity " + be.getClass().getSimpleName() + " " + tag);
        }
    }

    private void command(String commandLine) {
        // NeoForge's ClientCommandHandler: a line the client's tree runs stays on the client; any other goes to the server
        String root = commandLine.split("\\s+", 2)[0];
        boolean onServer = world.commands.getDispatcher().getRoot().getChild(root) != null;
        if (world.clientCommands.getRoot().getChild(root) != null) {
            try {
                int r = world.clientCommands.execute(commandLine, world.clientSource());
                print("client command returned " + r);
                return;
            } catch (CommandSyntaxException e) {
                if (!onServer) {
                    print("client command failed: " + e.getMessage());
                    return;
                }
            }
        }
        if (onServer) {
            int r = world.commands.performPrefixedCommand(world.serverSource(), "/" + commandLine); // the typed line, its one '/' still on
            world.server.runAllTasks();
            world.sync();
            print("command returned " + r);
        } else {
            throw new Bad("unknown command: " + root);
        }
    }

    // ---- screens ----

    private Screen screenOrBad() {
        Screen s = world.mc.screen;
        if (s == null) throw new Bad("no screen is open");
        return s;
    }

    private void after() {
        world.server.runAllTasks();
        world.sync();
    }

    private void screen(boolean all) {
        Screen s = world.mc.screen;
        if (s == null) {
            print("no screen");
            for (GuiGraphicsExtractor.Drawn d : world.mc.drawHud()) if (d.kind().equals("text")) print("  hud " + d);
            // the outline round the block under the crosshair, unless NeoForge's outline event is cancelled
            Vec3 eye = world.localPlayer.getEyePosition(1.0F);
            var hit = world.clientLevel.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(world.localPlayer.getViewVector(1.0F).scale(5.0)),
                    net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, world.localPlayer));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                BlockState looked = world.clientLevel.getBlockState(hit.getBlockPos());
                boolean hidden = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent(
                        world.clientLevel, hit.getBlockPos(), looked)).isCanceled();
                print("  outline " + (hidden ? "hidden on " : "round ") + describe(looked) + " at " + at(hit.getBlockPos()));
            }
            return;
        }
        print("screen " + s.getClass().getName() + " \"" + s.getTitle().getString() + "\" " + s.width + "x" + s.height);
        for (GuiEventListener child : s.children()) {
            if (child instanceof AbstractWidget w) {
                print(String.format(Locale.ROOT, "  widget %s \"%s\" at %d,%d size %dx%d%s", w.getClass().getSimpleName(),
                        w.getMessage().getString(), w.getX(), w.getY(), w.getWidth(), w.getHeight(),
                        w.isActive() ? "" : " (inactive)"));
            } else {
                print("  widget " + child.getClass().getSimpleName());
            }
        }
        int shapes = 0;
        for (GuiGraphicsExtractor.Drawn d : world.mc.drawScreen(mouseX, mouseY)) {
            boolean shown = all || d.kind().equals("text") || d.kind().equals("tooltip") || d.kind().equals("item") || d.kind().equals("entity");
            if (shown) print("  " + d);
            else shapes++;
        }
        if (shapes > 0) print("  (" + shapes + " rectangles/sprites; `screen all` lists them)");
    }

    private static int key(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "escape", "esc" -> 256;
            case "enter", "return" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "insert" -> 260;
            case "delete" -> 261;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "pageup" -> 266;
            case "pagedown" -> 267;
            case "home" -> 268;
            case "end" -> 269;
            case "space" -> 32;
            default -> {
                if (name.length() == 1) yield Character.toUpperCase(name.charAt(0));
                if (name.matches("f([1-9]|1[0-2])")) yield 289 + Integer.parseInt(name.substring(1));
                throw new Bad("unknown key " + name);
            }
        };
    }

    // ---- parsing and describing ----

    private static void need(String[] a, int n, String usage) {
        if (a.length < n) throw new Bad("usage: " + usage);
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Bad("not a number: " + s);
        }
    }

    private static BlockPos block(String x, String y, String z) {
        return BlockPos.containing(num(x), num(y), num(z));
    }

    /** Whole numbers name a block (its centre); others are an exact point. */
    private static Vec3 point(String x, String y, String z) {
        if ((x + y + z).matches("[-0-9]+")) return Vec3.atCenterOf(block(x, y, z));
        return new Vec3(num(x), num(y), num(z));
    }

    private static Direction face(String s) {
        Direction d = Direction.byName(s.toLowerCase(Locale.ROOT));
        if (d == null) throw new Bad("unknown face " + s + " (up down north south east west)");
        return d;
    }

    private static Identifier id(String s) {
        Identifier id = Identifier.tryParse(s);
        if (id == null) throw new Bad("not an id: " + s);
        return id;
    }

    /** "ns:block" or "ns:block[prop=value,...]". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState parseState(String s) {
        int bracket = s.indexOf('[');
        Identifier id = id(bracket < 0 ? s : s.substring(0, bracket));
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new Bad("unknown block " + id);
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (bracket >= 0) {
            String props = s.substring(bracket + 1, s.endsWith("]") ? s.length() - 1 : s.length());
            for (String kv : props.split(",")) {
                if (kv.isBlank()) continue;
                String[] p = kv.split("=", 2);
                Property property = state.getProperties().stream().filter(q -> q.getName().equals(p[0])).findFirst()
                        .orElseThrow(() -> new Bad(id + " has no property " + p[0]));
                Optional<Comparable> value = property.getValue(p.length > 1 ? p[1] : "");
                if (value.isEmpty()) throw new Bad("bad value for " + p[0] + ": " + (p.length > 1 ? p[1] : ""));
                state = (BlockState) state.setValue(property, value.get());
            }
        }
        return state;
    }

    static String describe(BlockState state) {
        StringBuilder b = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                parts.add(e.getKey().getName() + "=" + e.getKey().getNameUnchecked(e.getValue()));
            }
            b.append('[').append(String.join(",", parts)).append(']');
        }
        return b.toString();
    }

    static String stack(ItemStack stack) {
        if (stack.isEmpty()) return "empty";
        StringBuilder b = new StringBuilder(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        b.append(" \"").append(stack.getHoverName().getString()).append('"');
        for (Map.Entry<DataComponentType<?>, Object> e : stack.componentMap().entrySet()) {
            // the components this stack has beyond (or other than) its item's defaults
            if (java.util.Objects.equals(e.getValue(), stack.getItem().components().get(e.getKey()))) continue;
            Identifier type = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            b.append(" {").append(type).append('=').append(e.getValue()).append('}');
        }
        return b.toString();
    }

    private static String at(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    private static String pos(Vec3 v) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.x, v.y, v.z);
    }
}
