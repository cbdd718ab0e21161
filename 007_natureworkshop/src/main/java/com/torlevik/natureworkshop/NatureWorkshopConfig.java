/*
 * Builds a NeoForge config spec holding one boolean, traitEditorCreativeOnly, under the "general"
 * section with default false, and reads it with a fallback for when the config has not loaded yet.
 */
package com.torlevik.natureworkshop;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Nature Workshop's common config: whether the trait editor is limited to
 * players in creative mode and operators.
 *@see com.torlevik.natureworkshop.client.NatureWorkshopClient#config
 */
public final class NatureWorkshopConfig {

	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.BooleanValue TRAIT_EDITOR_CREATIVE_ONLY;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
		// The push and pop give the key its full path, general.traitEditorCreativeOnly.
		builder.comment("Nature Workshop").push("general");
		TRAIT_EDITOR_CREATIVE_ONLY = builder
				.comment(
						"Limit the Trait Editor to players in creative mode and operators.",
						"",
						"Off (the default), anyone can restyle a mob's variant, colour and size.")
				.define("traitEditorCreativeOnly", false);
		builder.pop();
		SPEC = builder.build();
	}

	private NatureWorkshopConfig() {
	}

	public static boolean traitEditorCreativeOnly() {
		// get throws IllegalStateException until the config has loaded, and returning false then
		// matches the defined default.
		try {
			return TRAIT_EDITOR_CREATIVE_ONLY.get();
		} catch (IllegalStateException notLoadedYet) {
			return false;
		}
	}
}
