// Stand-in for Minecraft's ItemModelResolver (not served here): finds an item's model (registered per item id) and lets it fill a render state.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Fills an item's render state from a model registered under the item's id.
 */
public class ItemModelResolver {
    private final Map<Identifier, ItemModel> models = new HashMap<>();

    public void register(Identifier item, ItemModel model) { models.put(item, model); }
    public Map<Identifier, ItemModel> models() { return models; }

    public void appendItemLayers(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
            ClientLevel level, ItemOwner owner, int seed) {
        if (stack.isEmpty()) return;
        // Keyed by the item's registry id here, whereas Minecraft takes the model id from the
        // stack's item_model component.
        ItemModel model = models.get(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (model != null) model.update(output, stack, this, context, level, owner, seed);
    }

    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
            ClientLevel level, ItemOwner owner, int seed) {
        output.clear();
        output.displayContext = context;
        appendItemLayers(output, stack, context, level, owner, seed);
    }
}
