// Stand-in for Minecraft's LootTable (not served here): no data-driven pools; a table yields fixed stacks, then the
// global loot modifiers (GLOBAL_MODIFIERS, set by the loader) get to change the result.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.function.BiFunction;
import org.jetbrains.annotations.Nullable;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of(), null);

    /** Applies the loaded global loot modifiers (NeoForge's) to a roll; identity until the loader sets it. */
    public static BiFunction<ObjectArrayList<ItemStack>, LootContext, ObjectArrayList<ItemStack>> GLOBAL_MODIFIERS = (loot, ctx) -> loot;

    private final List<ItemStack> fixed;
    @Nullable
    private final Identifier id;

    public LootTable(List<ItemStack> fixed, @Nullable Identifier id) {
        this.fixed = fixed;
        this.id = id;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (ItemStack s : fixed) out.add(s.copy());
        LootContext ctx = new LootContext(params, params.getLevel().getRandom(), id);
        return GLOBAL_MODIFIERS.apply(out, ctx);
    }
}
