package com.torlevik.natureworkshop.tree;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.tree.client.TreeBlueprintClient;
import com.torlevik.natureworkshop.zoo.Zoo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * The tree blueprint's wire protocol:
 *
 * <ul>
 *   <li>{@link Styles} (server to client): the sapling patch, the styles it can grow and the
 *       current choice.
 *   <li>{@link WantShape} (client to server): ask for a tree's shape.
 *   <li>{@link TreeShape} (server to client): a tree's shape, ready to render.
 *   <li>{@link Choose} (client to server): a pick, with the tree key, seed and turn.
 *   <li>{@link Grow} (client to server): grow the chosen tree. No payload: the server reads
 *       the player's own blueprint.
 * </ul>
 */
public final class TreePackets {
    private TreePackets() {}

    /**
     * Register the tree-blueprint packets.
     */
    public static void register(PayloadRegistrar r) {
        r.playToClient(
                Styles.TYPE, Styles.STREAM_CODEC,
                (payload, context) -> Styles.handle((Styles) payload, context));
        r.playToServer(
                WantShape.TYPE, WantShape.STREAM_CODEC,
                (payload, context) -> WantShape.handle((WantShape) payload, context));
        r.playToClient(
                TreeShape.TYPE, TreeShape.STREAM_CODEC,
                (payload, context) -> TreeShape.handle((TreeShape) payload, context));
        r.playToServer(
                Choose.TYPE, Choose.STREAM_CODEC,
                (payload, context) -> Choose.handle((Choose) payload, context));
        r.playToServer(
                Grow.TYPE, Grow.STREAM_CODEC,
                (payload, context) -> Grow.handle((Grow) payload, context));
    }

    /**
     * Send a server packet to one player.
     */
    static void send(ServerPlayer player, CustomPacketPayload message) {
        PacketDistributor.sendToPlayer(player, message);
    }

    /**
     * Server to client: the sapling, the patch's base, whether it is a mega patch, the tree
     * styles on offer, and the chosen tree, seed and turn, plus whether the choice is open.
     */
    public record Styles(
            Identifier sapling,
            BlockPos base,
            boolean mega,
            List<Identifier> trees,
            Identifier tree,
            long seed,
            int turn,
            boolean open)
            implements CustomPacketPayload {
        /**
         * The payload id: {@code natureworkshop:sapling_styles}.
         */
        public static final Type<Styles> TYPE = new Type<>(NatureWorkshop.id("sapling_styles"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Styles> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeIdentifier(value.sapling);
                    buf.writeBlockPos(value.base);
                    buf.writeBoolean(value.mega);
                    buf.writeVarInt(value.trees.size());
                    for (Identifier t : value.trees) buf.writeIdentifier(t);
                    buf.writeIdentifier(value.tree);
                    buf.writeLong(value.seed);
                    buf.writeVarInt(value.turn);
                    buf.writeBoolean(value.open);
                },
                buf -> {
                    Identifier sapling = buf.readIdentifier();
                    BlockPos base = buf.readBlockPos();
                    boolean mega = buf.readBoolean();
                    int n = Math.min(buf.readVarInt(), 256); // cap on the style count
                    List<Identifier> trees = new ArrayList<>();
                    for (int i = 0; i < n; i++) trees.add(buf.readIdentifier());
                    return new Styles(
                            sapling,
                            base,
                            mega,
                            trees,
                            buf.readIdentifier(),
                            buf.readLong(),
                            buf.readVarInt() & 3,
                            buf.readBoolean());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Styles msg, IPayloadContext ctx) {
            TreeBlueprintClient.styles(msg);
        }
    }

    /**
     * Client to server: compute this feature's shape and send it back.
     */
    public record WantShape(Identifier tree, long seed) implements CustomPacketPayload {
        /**
         * The payload id: {@code natureworkshop:want_tree_shape}.
         */
        public static final Type<WantShape> TYPE = new Type<>(NatureWorkshop.id("want_tree_shape"));

        public static final StreamCodec<RegistryFriendlyByteBuf, WantShape> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeIdentifier(value.tree);
                            buf.writeLong(value.seed);
                        },
                        buf -> new WantShape(buf.readIdentifier(), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(WantShape msg, IPayloadContext ctx) {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Only for a held blueprint set up on a sapling that offers this tree.
            ItemStack stack = TreeBlueprintItem.held(player);
            SaplingTrees.Styles styles = stack.isEmpty() ? null : TreeBlueprintItem.current(player, Zoo.data(stack));
            if (styles == null || !styles.trees().contains(msg.tree)) return;
            TreeShapes.Shape shape = TreeShapes.grow(player.level(), msg.tree, msg.seed);
            if (shape != null) send(player, TreeShape.of(msg.tree, msg.seed, null, shape, null));
        }
    }

    /**
     * Server to client: a shape, ready to render. {@code offsets} are packed block positions
     * relative to the origin block ({@code (x+512) << 20 | (y+512) << 10 | (z+512)}, 10 bits per
     * axis) and {@code states} the matching block state ids. {@code blocked} parallels them:
     * true where the block would replace something. {@code base} may be {@code null}.
     */
    public record TreeShape(
            Identifier tree, long seed, @Nullable BlockPos base, int[] offsets, int[] states,
            boolean[] blocked)
            implements CustomPacketPayload {
        /**
         * The payload id: {@code natureworkshop:tree_shape}.
         */
        public static final Type<TreeShape> TYPE = new Type<>(NatureWorkshop.id("tree_shape"));

        public static final StreamCodec<RegistryFriendlyByteBuf, TreeShape> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeIdentifier(value.tree);
                            buf.writeLong(value.seed);
                            buf.writeBoolean(value.base != null);
                            if (value.base != null) buf.writeBlockPos(value.base);
                            buf.writeVarIntArray(value.offsets);
                            buf.writeVarIntArray(value.states);
                            buf.writeVarInt(value.blocked.length);
                            for (boolean b : value.blocked) buf.writeBoolean(b);
                        },
                        buf -> {
                            Identifier tree = buf.readIdentifier();
                            long seed = buf.readLong();
                            BlockPos base = buf.readBoolean() ? buf.readBlockPos() : null;
                            int[] offsets = buf.readVarIntArray(TreeShapes.MAX_BLOCKS);
                            int[] states = buf.readVarIntArray(TreeShapes.MAX_BLOCKS);
                            int n = Math.min(buf.readVarInt(), TreeShapes.MAX_BLOCKS);
                            boolean[] blocked = new boolean[n];
                            for (int i = 0; i < n; i++) blocked[i] = buf.readBoolean();
                            return new TreeShape(tree, seed, base, offsets, states, blocked);
                        });

        /**
         * Pack a shape into a payload, remembering which blocks would replace something.
         */
        static TreeShape of(
                Identifier tree,
                long seed,
                @Nullable BlockPos base,
                TreeShapes.Shape shape,
                @Nullable boolean[] blocked) {
            int n = shape.offsets().size();
            int[] offsets = new int[n];
            int[] states = new int[n];
            for (int i = 0; i < n; i++) {
                offsets[i] = pack(shape.offsets().get(i));
                states[i] = Block.getId(shape.states().get(i));
            }
            return new TreeShape(tree, seed, base, offsets, states, blocked == null ? new boolean[n] : blocked);
        }

        static int pack(BlockPos p) {
            return ((p.getX() + 512) << 20) | ((p.getY() + 512) << 10) | (p.getZ() + 512);
        }

        /**
         * Inverse of {@code TreeShape.pack}: a packed position back to relative coordinates.
         */
        public static BlockPos unpack(int v) {
            return new BlockPos(
                    ((v >> 20) & 1023) - 512, ((v >> 10) & 1023) - 512, (v & 1023) - 512);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(TreeShape msg, IPayloadContext ctx) {
            TreeBlueprintClient.shape(msg);
        }
    }

    /**
     * Client to server: "I want this one" - the feature's key, the grow seed the preview is
     * showing, and the turn (0 to 3).
     */
    public record Choose(Identifier tree, long seed, int turn) implements CustomPacketPayload {
        /**
         * The payload id: {@code natureworkshop:choose_tree}.
         */
        public static final Type<Choose> TYPE = new Type<>(NatureWorkshop.id("choose_tree"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Choose> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeIdentifier(value.tree);
                            buf.writeLong(value.seed);
                            buf.writeVarInt(value.turn);
                        },
                        buf -> new Choose(
                                buf.readIdentifier(), buf.readLong(), buf.readVarInt() & 3));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Choose msg, IPayloadContext ctx) {
            if (ctx.player() instanceof ServerPlayer player)
                TreeBlueprintItem.choose(player, msg.tree, msg.seed, msg.turn);
        }
    }

    /**
     * Client to server: grow our chosen tree here. No payload - the server works from the
     * player alone.
     */
    public record Grow() implements CustomPacketPayload {
        /**
         * The payload id: {@code natureworkshop:grow_tree}.
         */
        public static final Type<Grow> TYPE = new Type<>(NatureWorkshop.id("grow_tree"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Grow> STREAM_CODEC =
                StreamCodec.of((buf, value) -> {}, buf -> new Grow());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Grow msg, IPayloadContext ctx) {
            if (ctx.player() instanceof ServerPlayer player) TreeBlueprintItem.grow(player);
        }
    }
}
