// Stand-in for Minecraft's LootContext (not served here): a loot roll in progress (its params, random and the table's id).
package net.minecraft.world.level.storage.loot;

import org.jetbrains.annotations.Nullable;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private Identifier queriedLootTableId;

    public LootContext(LootParams params, RandomSource random, @Nullable Identifier tableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = tableId;
    }

    public boolean hasParameter(ContextKey<?> key) {
        return params.hasParameter(key);
    }

    @Nullable
    public <T> T getOptionalParameter(ContextKey<T> key) {
        return params.getOptionalParameter(key);
    }

    @Nullable
    public <T> T getOptional(ContextKey<T> key) {
        return params.getOptionalParameter(key);
    }

    public <T> T getParameter(ContextKey<T> key) {
        return params.getParameter(key);
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return params.getLuck();
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public Identifier getQueriedLootTableId() {
        return queriedLootTableId == null ? Identifier.withDefaultNamespace("empty") : queriedLootTableId;
    }

    public void setQueriedLootTableId(Identifier id) {
        this.queriedLootTableId = id;
    }
}
