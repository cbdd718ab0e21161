/*
 * After the chunk map's send method returns for a player and chunk, reads the tint store of the
 * map's level and, only if that chunk has tints, sends the player a ChunkTintPacket with the
 * chunk's entries and blends, all under one packed chunk key.
 */
package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.ChunkTintPacket;
import com.torlevik.biomepalette.tint.ServerTintStore;

import net.minecraft.class_2672;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3898;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends the player a chunk's tint snapshot whenever that chunk is sent to them, if the chunk
 * holds any tints.
 */
@Mixin(class_3898.class)
public abstract class ChunkSendMixin {

    /**
     * The level this chunk map serves; its tint store is the one read.
     */
    @Shadow @Final class_3218 field_17214;

    /**
     * Injected at RETURN, so it runs after the original method body.
     */
    @Inject(method = "method_18715", at = @At("RETURN"))
    private void biomepalette$send(class_3222 player,
            MutableObject<class_2672> packetCache,
            class_2818 chunk, CallbackInfo ci) {
        ServerTintStore store = ServerTintStore.get(field_17214);
        // The chunk position packed into one long, the key form every store call here takes.
        long chunkKey = chunk.method_12004().method_8324();
        // Chunks without tints get no extra packet.
        if (store.hasChunk(chunkKey)) {
            BPNetwork.sendTo(player, new ChunkTintPacket(chunkKey, store.entriesIn(chunkKey),
                    store.blendsIn(chunkKey)));
        }
    }
}
