// Stand-in for Mojang's BlendFunction (not served here): how a pipeline blends its colour; nothing is drawn.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    TRANSLUCENT
}
