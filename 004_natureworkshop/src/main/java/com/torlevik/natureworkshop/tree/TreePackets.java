/*
 * Registers the five blueprint messages on the shared channel and routes each one either to the
 * item logic or to the client view. The messages sent to the server (WantShape, Choose, Grow) look
 * up the sender and call into TreeShapes or TreeBlueprintItem. The messages sent to the client
 * (Styles, TreeShape) are handed to TreeBlueprintClient. Each message's id comes from the order of
 * registration, so both sides must register in the same order, starting from the same id. A grown
 * shape travels as parallel arrays: packed offsets, block state ids and blocked flags, matched up
 * by index.
 */
package com.torlevik.natureworkshop.tree;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.tree.client.TreeBlueprintClient;
import com.torlevik.natureworkshop.zoo.Zoo;
import com.torlevik.terrariums.platform.NetworkDirection;
import com.torlevik.terrariums.platform.NetworkEvent;
import com.torlevik.terrariums.platform.PacketDistributor;
import com.torlevik.terrariums.platform.SimpleChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Network messages for the Tree Blueprint. The server sends the offered shapes and grown previews;
 * the client asks for previews, picks a shape and asks to grow it.
 */
public final class TreePackets {

    private TreePackets() {}

    /**
     * Claims five consecutive ids starting at the given one and returns the next free id, so
     * callers can chain registrations; for example, register(7) uses ids 7 to 11 and returns 12.
     */
    public static int register(int id) {
        SimpleChannel channel = NWNetwork.CHANNEL;
        channel.messageBuilder(Styles.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Styles::encode).decoder(Styles::decode).consumerMainThread(Styles::handle).add();
        channel.messageBuilder(WantShape.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WantShape::encode).decoder(WantShape::decode).consumerMainThread(WantShape::handle).add();
        channel.messageBuilder(TreeShape.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TreeShape::encode).decoder(TreeShape::decode).consumerMainThread(TreeShape::handle).add();
        channel.messageBuilder(Choose.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Choose::encode).decoder(Choose::decode).consumerMainThread(Choose::handle).add();
        channel.messageBuilder(Grow.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Grow::encode).decoder(Grow::decode).consumerMainThread(Grow::handle).add();
        return id;
    }

    /**
     * Delivers the message to this one player only.
     */
    static void send(class_3222 player, Object message) {
        NWNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Hands the work to the context's queue and marks the packet handled straight away, without
     * waiting for the work to run.
     */
    private static void onClient(Supplier<NetworkEvent.Context> ctx, Runnable work) {
        ctx.get().enqueueWork(work);
        ctx.get().setPacketHandled(true);
    }

    /** Whether the player's held blueprint is set up on a nearby sapling that offers this shape. */
    private static boolean offers(class_3222 player, class_2960 tree) {
        // Only the first hand that holds a blueprint is judged, because the loop returns as soon
        // as it finds one. A blueprint in the off hand is therefore ignored whenever the main hand
        // also holds one.
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = player.method_5998(hand);
            if (!(stack.method_7909() instanceof TreeBlueprintItem)) continue;
            class_2487 data = Zoo.data(stack);
            class_2338 base = TreeBlueprintItem.base(data);
            // 4096 is a squared distance, so the saved base must be within 64 blocks of the
            // player. The +0.5 measures to the horizontal centre of the block.
            if (base == null || player.method_5649(base.method_10263() + 0.5, base.method_10264(), base.method_10260() + 0.5) > 4096) return false;
            SaplingTrees.Styles styles = SaplingTrees.of(player.method_51469(), base);
            // These are the same tests TreeBlueprintItem.current applies: the sapling still
            // stands, needs no square, matches the saved sapling id and offers the requested
            // shape.
            return styles != null && !styles.needsSquare()
                    && class_7923.field_41175.method_10221(styles.sapling()).toString().equals(data.method_10558("Sapling"))
                    && styles.trees().contains(tree);
        }
        return false;
    }

    /**
     * Server to client: the planted sapling, the shape names it offers, the current shape, seed and
     * turn, and whether the UI should open.
     */
    public record Styles(class_2960 sapling, class_2338 base, boolean mega,
            List<class_2960> trees, class_2960 tree, long seed, int turn, boolean open) {

        public static void encode(Styles message, class_2540 buf) {
            buf.method_10812(message.sapling);
            buf.method_10807(message.base);
            buf.writeBoolean(message.mega);
            buf.method_10804(message.trees.size());
            for (class_2960 name : message.trees) buf.method_10812(name);
            buf.method_10812(message.tree);
            buf.writeLong(message.seed);
            buf.method_10804(message.turn);
            buf.writeBoolean(message.open);
        }

        public static Styles decode(class_2540 buf) {
            class_2960 sapling = buf.method_10810();
            class_2338 base = buf.method_10811();
            boolean mega = buf.readBoolean();
            // Caps the list at 256 entries, so a large length prefix cannot drive a long read
            // loop.
            int count = Math.min(buf.method_10816(), 256);
            List<class_2960> trees = new ArrayList<>();
            for (int i = 0; i < count; i++) trees.add(buf.method_10810());
            // Java evaluates arguments left to right, so the remaining reads run in the same order
            // encode wrote them: tree, seed, turn, open. Masking keeps the turn within 0 to 3.
            return new Styles(sapling, base, mega, trees, buf.method_10810(),
                    buf.readLong(), buf.method_10816() & 3, buf.readBoolean());
        }

        public static void handle(Styles message, Supplier<NetworkEvent.Context> ctx) {
            onClient(ctx, () -> TreeBlueprintClient.styles(message));
        }
    }

    /** Client to server: grow this tree with the given seed and send back its shape. */
    public record WantShape(class_2960 tree, long seed) {

        public static void encode(WantShape message, class_2540 buf) {
            buf.method_10812(message.tree);
            buf.writeLong(message.seed);
        }

        public static WantShape decode(class_2540 buf) {
            return new WantShape(buf.method_10810(), buf.readLong());
        }

        /**
         * Grows a shape only when the sender's held blueprint is set up on a nearby sapling
         * offering it. The reply has a null base and, through TreeShape.of, all-false blocked
         * flags.
         */
        public static void handle(WantShape message, Supplier<NetworkEvent.Context> ctx) {
            class_3222 player = ctx.get().getSender();
            if (player != null && offers(player, message.tree)) {
                TreeShapes.Shape shape = TreeShapes.grow(player.method_51469(), message.tree, message.seed);
                if (shape != null) send(player, TreeShape.of(message.tree, message.seed, null, shape, null));
            }
            // Marked handled whether or not a reply was sent; a refused or empty request gets no
            // answer at all.
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server to client: one grown shape as parallel arrays, with each offset packed into one int.
     */
    public record TreeShape(class_2960 tree, long seed, @Nullable class_2338 base,
            int[] offsets, int[] states, boolean[] blocked) {

        public static void encode(TreeShape message, class_2540 buf) {
            buf.method_10812(message.tree);
            buf.writeLong(message.seed);
            buf.writeBoolean(message.base != null);
            if (message.base != null) buf.method_10807(message.base);
            // The offsets and states arrays carry their own length prefixes. The blocked flags
            // follow with a separate count because there is no built-in boolean array writer.
            buf.method_10806(message.offsets);
            buf.method_10806(message.states);
            buf.method_10804(message.blocked.length);
            for (boolean vetoed : message.blocked) buf.writeBoolean(vetoed);
        }

        public static TreeShape decode(class_2540 buf) {
            class_2960 tree = buf.method_10810();
            long seed = buf.readLong();
            class_2338 base = buf.readBoolean() ? buf.method_10811() : null;
            // Each array read is limited to 32768 entries, the same cap that is applied to the
            // blocked count below.
            int[] offsets = buf.method_10799(32768);
            int[] states = buf.method_10799(32768);
            int count = Math.min(buf.method_10816(), 32768);
            boolean[] blocked = new boolean[count];
            for (int i = 0; i < count; i++) blocked[i] = buf.readBoolean();
            return new TreeShape(tree, seed, base, offsets, states, blocked);
        }

        /**
         * Builds the arrays so that index i of offsets, states and blocked all describe the same
         * block. With no blocked array, every cell is sent as not blocked.
         */
        static TreeShape of(class_2960 tree, long seed, @Nullable class_2338 base,
                TreeShapes.Shape shape, @Nullable boolean[] blocked) {
            int[] offsets = new int[shape.offsets().size()];
            int[] states = new int[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = pack(shape.offsets().get(i));
                states[i] = class_2248.method_9507(shape.states().get(i));
            }
            if (blocked == null) blocked = new boolean[offsets.length];
            return new TreeShape(tree, seed, base, offsets, states, blocked);
        }

        /** Packs an offset into one int: ten bits per axis, each shifted up by 512. */
        static int pack(class_2338 offset) {
            // Each axis must lie in -512..511 to fit in its ten bits. For example, the offset
            // (1,-2,3) becomes (513<<20)|(510<<10)|515 = 538442243.
            return ((offset.method_10263() + 512) << 20) | ((offset.method_10264() + 512) << 10) | (offset.method_10260() + 512);
        }

        public static class_2338 unpack(int packed) {
            // Reverses pack by shifting each ten-bit field down, masking it with 1023 and
            // subtracting 512; 538442243 gives back (1,-2,3).
            return new class_2338(((packed >> 20) & 1023) - 512, ((packed >> 10) & 1023) - 512,
                    (packed & 1023) - 512);
        }

        public static void handle(TreeShape message, Supplier<NetworkEvent.Context> ctx) {
            onClient(ctx, () -> TreeBlueprintClient.shape(message));
        }
    }

    /** Client to server: pick a shape, seed and turn. */
    public record Choose(class_2960 tree, long seed, int turn) {

        public static void encode(Choose message, class_2540 buf) {
            buf.method_10812(message.tree);
            buf.writeLong(message.seed);
            buf.method_10804(message.turn);
        }

        public static Choose decode(class_2540 buf) {
            // The turn is masked to 0..3 on arrival. The seed may still be negative here, and
            // TreeBlueprintItem.choose clamps it to at least 0.
            return new Choose(buf.method_10810(), buf.readLong(), buf.method_10816() & 3);
        }

        public static void handle(Choose message, Supplier<NetworkEvent.Context> ctx) {
            class_3222 player = ctx.get().getSender();
            // TreeBlueprintItem.choose re-checks that the held blueprint's sapling is nearby and
            // offers this shape. If not, it returns without saving anything or sending a reply.
            if (player != null) TreeBlueprintItem.choose(player, message.tree, message.seed, message.turn);
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client to server: grow the chosen shape. */
    public record Grow() {

        /**
         * Grow carries no data; the server reads the shape, seed and turn from the blueprint the
         * player is holding.
         */
        public static void encode(Grow message, class_2540 buf) {}

        public static Grow decode(class_2540 buf) {
            return new Grow();
        }

        public static void handle(Grow message, Supplier<NetworkEvent.Context> ctx) {
            class_3222 player = ctx.get().getSender();
            // TreeBlueprintItem.grow charges one bone meal unless the player can build instantly.
            // On success it clears the saved base and sends an empty shape.
            if (player != null) TreeBlueprintItem.grow(player);
            ctx.get().setPacketHandled(true);
        }
    }
}
