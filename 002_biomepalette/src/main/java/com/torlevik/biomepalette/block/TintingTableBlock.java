/*
 * A block that opens the tinting table menu when used. method_9534 returns class_1269.field_5812
 * at once when level.field_9236 is set. Otherwise it opens the provider that the state supplies
 * through method_17454. That provider builds a TintingTableMenu bound to this level and position,
 * under the container.biomepalette.tinting_table title key.
 */
package com.torlevik.biomepalette.block;

import com.torlevik.biomepalette.menu.TintingTableMenu;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3908;
import net.minecraft.class_3914;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_747;

import org.jetbrains.annotations.Nullable;

public class TintingTableBlock extends class_2248 {

    /**
     * The title is built once and shared by every menu provider this block creates.
     */
    private static final class_2561 CONTAINER_TITLE =
            class_2561.method_43471("container.biomepalette.tinting_table");

    public TintingTableBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos,
                                  class_1657 player, class_1268 hand, class_3965 hit) {
        if (level.field_9236) return class_1269.field_5812;
        // The provider is fetched through the state rather than by calling method_17454 directly,
        // so the state's own lookup decides it.
        player.method_17355(state.method_26196(level, pos));
        return class_1269.field_21466;
    }

    @Nullable
    @Override
    public class_3908 method_17454(class_2680 state, class_1937 level, class_2338 pos) {
        return new class_747(
                (id, inventory, player) -> new TintingTableMenu(id, inventory, class_3914.method_17392(level, pos)),
                CONTAINER_TITLE);
    }
}
