package com.torlevik.natureworkshop.rock.client;

import com.torlevik.terrariums.platform.BakedModels;

import net.minecraft.class_310;

public final class RockClient {
	private RockClient() {}

	public static void register() {
		models();
	}

	public static void openTray(boolean main) {
		class_310.method_1551().method_1507(new RockCaseScreen(main));
	}

	/** Wraps the non-inventory "rockwork" model so it builds its quads from the block's rock list. */
	private static void models() {
		BakedModels.modify((id, model) -> {
			// Only models in the "natureworkshop" namespace that are not "inventory" variants are
			// considered, so item models keep their original.
			if (!id.method_12836().equals("natureworkshop") || "inventory".equals(id.method_4740())) return model;
			return id.method_12832().equals("rockwork") ? new RockModel(model) : model;
		});
	}
}
