package com.torlevik.terrariums.compat;

import com.mojang.logging.LogUtils;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.Method;

/** Hands Terrariums' RenderPipelines to Iris's pipeline registry through
 *  its public API, so shader packs treat them as the given Iris programs.
 *  No-op without Iris. */
public final class IrisPipelines {
    private IrisPipelines() {
    }

    /** Assigns the given pipelines to an IrisProgram and its shadow
     *  counterpart, resolved by field name (BLOCK, TERRAIN, ...), via
     *  IrisApi.assignPipeline(_Shadow). */
    public static void assign(String programName, String shadowName, RenderPipeline... pipelines) {
        try {
            // A ClassNotFoundException from any of these three lookups is silent. Any later
            // failure is logged as a warning.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Class<?> program = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            Class<?> shadow = Class.forName("net.irisshaders.iris.api.v0.IrisShadowProgram");
            Object iris = api.getMethod("getInstance").invoke(null);
            // Both names must be public static fields of IrisProgram and IrisShadowProgram. A
            // wrong name throws, which is logged, and then nothing is assigned.
            Object target = program.getField(programName).get(null);
            Object targetShadow = shadow.getField(shadowName).get(null);
            Method assign = api.getMethod("assignPipeline", RenderPipeline.class, program);
            Method assignShadow = api.getMethod("assignPipelineShadow", RenderPipeline.class, shadow);

            // If one call throws partway through, the pipelines before it stay assigned and the
            // rest are skipped.
            for (RenderPipeline pipeline : pipelines) {
                assign.invoke(iris, pipeline, target);
                // Same pipeline for the shadow pass.
                assignShadow.invoke(iris, pipeline, targetShadow);
            }
            LogUtils.getLogger().info("Terrariums: {} pipelines given to Iris as {}", pipelines.length, programName);
        } catch (ClassNotFoundException notInstalled) {
            // Iris isn't present: nothing to do.
        } catch (Throwable failure) {
            LogUtils.getLogger().warn("Terrariums: could not give pipelines to Iris: {}", failure.toString());
        }
    }
}
