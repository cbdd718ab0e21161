package com.torlevik.natureworkshop.rock.client;

import com.torlevik.natureworkshop.rock.Rocks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

public final class RockClient {
    private RockClient() {
    }

    /** Wraps the rock block's baked models in a {@link RockModel}, one wrapper per baked model. */
    public static void register() {
        ModelLoadingPlugin.register(pluginContext -> {
            // Keyed by instance identity rather than equals, so each baked model object gets
            // exactly one wrapper. A new map is made each time the plugin callback runs.
            Map<BlockStateModel, BlockStateModel> wrapped =
                    Collections.synchronizedMap(new IdentityHashMap<>());
            pluginContext.modifyBlockModelAfterBake().register((ModelModifier.AfterBakeBlock) (model, blockContext) -> {
                // Every block other than the rock gets its model back unchanged.
                if (!blockContext.state().is(Rocks.ROCK.get())) {
                    return model;
                }
                // Locks the map itself, the same monitor the synchronized wrapper uses.
                synchronized (wrapped) {
                    return wrapped.computeIfAbsent(model, RockModel::new);
                }
            });
        });
    }

    /**
     * Opens the tray screen for the main or the off hand.
     */
    public static void openTray(boolean main) {
        Minecraft.getInstance().gui.setScreen(new RockCaseScreen(main));
    }
}
