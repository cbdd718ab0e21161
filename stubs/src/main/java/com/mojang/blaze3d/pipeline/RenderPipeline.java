// Stand-in for Mojang's older-package RenderPipeline (not served here): the same pipeline description, so both package names refer to one thing.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline extends com.mojang.renderpearl.api.pipeline.RenderPipeline {
    public RenderPipeline(Identifier location) { super(location); }
}
