// Stand-in for NeoForge's EventHooks, written for this build: the hooks the mods call that post an event and then do the vanilla step.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Posts FinalizeSpawnEvent; unless cancelled, runs the mob's finalizeSpawn with the (possibly changed) data. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason spawnType, SpawnGroupData spawnData) {
        var event = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(),
                difficulty, spawnType, spawnData));
        if (event.isCanceled()) return null;
        return mob.finalizeSpawn(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
    }

    /** What CreativeModeTab.buildContents runs: the tab's own items, then BuildCreativeModeTabContentsEvent on every mod bus. */
    public static void onCreativeModeTabBuildContents(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
            CreativeModeTab.DisplayItemsGenerator generator, CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output output) {
        List<ItemStack> entries = new ArrayList<>();
        generator.accept(params, (stack, visibility) -> entries.add(stack));
        if (tabKey != null) ModLoader.postEvent(new BuildCreativeModeTabContentsEvent(tab, tabKey, entries));
        // Every entry goes out as PARENT_AND_SEARCH_TABS, whatever visibility it was given.
        // NeoForge passes on each entry's own.
        for (ItemStack stack : entries) output.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }
}
