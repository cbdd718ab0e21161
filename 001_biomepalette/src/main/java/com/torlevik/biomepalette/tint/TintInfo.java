package com.torlevik.biomepalette.tint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The data behind a tinted item stack: which untinted block/item it imitates
 * and which biome recolors it.
 */
public record TintInfo(Identifier source, Identifier biome) {

	/**
	 * Both fields are required, so a persisted entry missing either one fails to decode. The
	 * stream codec writes source first, then biome.
	 */
	public static final Codec<TintInfo> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Identifier.CODEC.fieldOf("source").forGetter(TintInfo::source),
		Identifier.CODEC.fieldOf("biome").forGetter(TintInfo::biome)
	).apply(instance, TintInfo::new));

	public static final StreamCodec<ByteBuf, TintInfo> STREAM_CODEC = StreamCodec.composite(
		Identifier.STREAM_CODEC,
		TintInfo::source,
		Identifier.STREAM_CODEC,
		TintInfo::biome,
		TintInfo::new
	);
}
