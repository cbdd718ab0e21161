// Stand-in for NeoForge's LootModifier, written for this build: a loot modifier with an optional condition and a priority; doApply runs when the condition passes.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.codecs.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootModifier implements IGlobalLootModifier {
    /** No loot condition types are stood in: a modifier file that names conditions fails to load rather than ignoring them. */
    private static final Codec<Holder<LootItemCondition>> CONDITION = Codec.of(
            new Encoder<>() {
                @Override
                public <T> DataResult<T> encode(Holder<LootItemCondition> input, DynamicOps<T> ops, T prefix) {
                    // Encoding a modifier whose conditions are present always fails here, while
                    // NeoForge's loot condition codec writes them out; an empty Optional skips
                    // this encoder.
                    return DataResult.error(() -> "loot conditions cannot be written by the stand-in");
                }
            },
            new Decoder<>() {
                @Override
                public <T> DataResult<Pair<Holder<LootItemCondition>, T>> decode(DynamicOps<T> ops, T input) {
                    return DataResult.error(() -> "loot modifier conditions are not supported by the stand-in: " + input);
                }
            });

    protected final Optional<Holder<LootItemCondition>> conditions;
    protected final int priority;

    protected LootModifier(Optional<Holder<LootItemCondition>> conditions, int priority) {
        this.conditions = conditions;
        this.priority = priority;
    }

    protected static <T extends LootModifier> Products.P2<RecordCodecBuilder.Mu<T>, Optional<Holder<LootItemCondition>>, Integer> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return instance.group(
                CONDITION.optionalFieldOf("conditions").forGetter(m -> m.conditions),
                Codec.INT.optionalFieldOf("priority", 1000).forGetter(m -> m.priority));
    }

    public int priority() {
        return priority;
    }

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        if (conditions.isPresent() && !conditions.get().value().test(context)) return generatedLoot;
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
