// Stand-in for Mojang's BlendFunction (not served here): how a pipeline blends its colour; nothing is drawn.
package com.mojang.blaze3d.pipeline;

public enum BlendFunction {
    TRANSLUCENT
}
