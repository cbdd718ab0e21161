package com.torlevik.terrariums.client.render;

import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.compat.CitadelSync;
import com.torlevik.terrariums.compat.GeckoLibSync;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * On-screen diagnostics. Each report pairs how fast animation runs (limb-swing rate, real-entity
 * tick rate, render fps, rebuild counts) against how fast it translates (distance moved, handoffs),
 * plus per-tank render cost. Sampling is gated by {@link #enabled} so it costs nothing when off.
 */
public final class ViewportDebug {
    private ViewportDebug() {}

    private static boolean enabled;
    private static long windowStart;

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Turning sampling on or off starts a fresh window with no entity samples, so a report never
     * mixes counters from before the toggle.
     */
    public static boolean toggle() {
        enabled = !enabled;
        SAMPLES.clear();
        windowStart = System.currentTimeMillis();
        return enabled;
    }

    /** One entity's counters over the current window, reset each report. */
    public static final class Sample {
        String type = "?";
        int frames;             // render frames counted for this entity
        int ticks;
        // Real-entity tick counter at the start and end of the window.
        int tickCountStart = Integer.MIN_VALUE, tickCountEnd;
        // Citadel animation tick at the start and end of the window.
        int citStart = Integer.MIN_VALUE, citEnd;
        // Writes made while this sample was the focused one.
        int citWrites;
        int mirrorWrites;
        int tickBlocks;
        int advanced;
        int rebuilds;
        int poseFlips;
        int airFlips;           // changes of the air query result across consecutive queries
        float limbSpeed;
        /**
         * NaN marks an unsampled start, in the same way as the integer sentinels.
         */
        float limbPosStart = Float.NaN, limbPosEnd;
        boolean lastAir, airInit;
        double travelled;       // path length this window
        float worstMove;        // largest single step this window
        int handoffs;           // steps too large to count as movement
        // Largest per-frame yaw/pitch step.
        float worstYawStep, worstPitchStep;
        float lastYawSeen = Float.NaN, lastPitchSeen;
        /**
         * NaN until the first position is seen, so the first observation only sets the baseline
         * and adds no travel.
         */
        double lastX = Double.NaN, lastY, lastZ;
        // GeckoLib animation clock at the start and end of the window.
        double geoStart = Double.NaN, geoEnd;
        String geoAnim;         // last animation GeckoLib reported, "-" if none
        String pitchSource = "?";
        float lastSpeed;
        /**
         * Float.MAX_VALUE means no value yet, and the report prints -1 for it.
         */
        float slowestSpeed = Float.MAX_VALUE;
        float worstRawPitchStep; // largest per-frame raw pitch jump
        float lastRawPitch = Float.NaN;
        float renderSpeed;
        float minRenderSpeed = Float.MAX_VALUE;
        float pitchFade = 1f, minPitchFade = Float.MAX_VALUE;
        int pitchClamped;
    }

    private static final Map<String, Sample> SAMPLES = new LinkedHashMap<>();

    public static Sample sample(int entityId) {
        // The "e" prefix keeps these samples apart from the "real:" samples, so a rendered copy
        // and the real entity with the same id never share counters.
        return SAMPLES.computeIfAbsent("e" + entityId, k -> new Sample());
    }

    // ---- whole-path cost, per tank ------------------------------------------------------
    public static final int PASS_BLOCKS = 0, PASS_WATER = 1, PASS_FLUID = 2, PASS_TILES = 3, PASS_ENTITIES = 4;

    /** Per-tank accumulators, reset by every report. Nanoseconds per pass, summed over the window. */
    public static final class TankCost {
        int frames, size, visibleBlocks, mobs, fluidQuads;
        final long[] pass = new long[5];
    }

    private static final String[] PASS_NAMES = {"blocks", "water", "fluid", "tiles", "mobs"};

    private static final Map<String, TankCost> COSTS = new LinkedHashMap<>();
    private static long benchEndsAt;

    public static TankCost cost(BlockPos pos, int size) {
        // Tanks are keyed by position; size is overwritten on every call, so the latest value is
        // the one reported.
        TankCost c = COSTS.computeIfAbsent(pos.toShortString(), k -> new TankCost());
        c.size = size;
        return c;
    }

    /** Only timed while debugging; returns 0 otherwise. */
    public static long mark() {
        // 0 doubles as "not timed": pass() ignores a start of 0, so a mark taken while disabled
        // records nothing.
        return enabled ? System.nanoTime() : 0L;
    }

    /**
     * which must be one of the PASS_ constants, or the array index fails.
     */
    public static void pass(@Nullable TankCost c, int which, long startedAt) {
        if (c == null || startedAt == 0L) return;
        c.pass[which] += System.nanoTime() - startedAt;
    }

    /**
     * Frames are summed, but the element counts are overwritten, so the report shows the last
     * frame's counts.
     */
    public static void countTankFrame(@Nullable TankCost c, int visibleBlocks, int mobs, int fluidQuads) {
        if (c == null) return;
        c.frames++;
        c.visibleBlocks = visibleBlocks;
        c.mobs = mobs;
        c.fluidQuads = fluidQuads;
    }

    /** Fixed-window benchmark: enables sampling, then prints one report when the window ends. */
    public static void startBench(int seconds) {
        enabled = true;
        SAMPLES.clear();
        COSTS.clear();
        TANKS.clear();
        windowStart = System.currentTimeMillis();
        // Multiplying by 1000L keeps the product in long; for example, 10 seconds ends 10000 ms
        // after the window start.
        benchEndsAt = windowStart + seconds * 1000L;
    }

    public static boolean benching() {
        // 0 means no benchmark is running; report() sets it back to 0 when the benchmark ends.
        return benchEndsAt != 0;
    }

    public static void countFrame(Sample s) {
        if (enabled) s.frames++;
    }

    public static void countAirQuery(Sample s, boolean empty) {
        if (!enabled) return;
        // The first query only seeds lastAir; a flip is counted only once a previous value exists.
        if (s.airInit && s.lastAir != empty) s.airFlips++;
        s.lastAir = empty;
        s.airInit = true;
    }
    /** The sample currently being rendered, set through {@link #focus}. */
    private static Sample CURRENT;

    public static void countMirrorWrite() {
        if (!enabled) return;
        // Writes go to whichever sample was focused last; with no focus they are dropped.
        Sample s = CURRENT;
        if (s != null) s.mirrorWrites++;
    }

    public static void countCitadelWrite() {
        if (!enabled) return;
        Sample s = CURRENT;
        if (s != null) s.citWrites++;
    }

    public static void observeTravel(Sample s, double x, double y, double z) {
        if (!enabled) return;
        if (!Double.isNaN(s.lastX)) {
            double dx = x - s.lastX, dy = y - s.lastY, dz = z - s.lastZ;
            double step = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A step of 8 blocks or more, for example 10, is not added to travelled or worstMove.
            // The position is still updated, so the next step is measured from the new spot.
            if (step < 8) {
                s.travelled += step;
                s.worstMove = Math.max(s.worstMove, (float) step);
            } else {
                s.handoffs++;       // too far for one frame: counted as a reposition
            }
        }
        s.lastX = x;
        s.lastY = y;
        s.lastZ = z;
    }

    public static void observeRawPitch(Sample s, float rawPitch) {
        // degreesDifference wraps, so 350 to 10 counts as a 20-degree step, not 340.
        if (!Float.isNaN(s.lastRawPitch)) {
            s.worstRawPitchStep = Math.max(s.worstRawPitchStep,
                    Math.abs(Mth.degreesDifference(s.lastRawPitch, rawPitch)));
        }
        s.lastRawPitch = rawPitch;
    }

    public static void observeAim(Sample s, float yaw, float pitch) {
        if (!enabled) return;
        if (!Float.isNaN(s.lastYawSeen)) {
            s.worstYawStep = Math.max(s.worstYawStep, Math.abs(Mth.degreesDifference(s.lastYawSeen, yaw)));
            s.worstPitchStep = Math.max(s.worstPitchStep, Math.abs(Mth.degreesDifference(s.lastPitchSeen, pitch)));
        }
        s.lastYawSeen = yaw;
        s.lastPitchSeen = pitch;
    }

    public static void observeGecko(Sample s, Entity e) {
        if (!enabled) return;
        double clock = GeckoLibSync.animationClock(e);
        // NaN means GeckoLib gave no clock for this entity, and the sample is left untouched.
        if (Double.isNaN(clock)) return;
        if (Double.isNaN(s.geoStart)) s.geoStart = clock;
        s.geoEnd = clock;
        String anim = GeckoLibSync.currentAnimation(e);
        // A null animation keeps the previously reported name.
        if (anim != null) s.geoAnim = anim;
    }

    public static void focus(Sample s) {
        CURRENT = s;
    }

    /** Frame and habitat face config per tank, reported each window. */
    private static final Map<String, String> TANKS = new LinkedHashMap<>();

    /**
     * ctm and open are face bitmasks; the pair is flagged when they differ. The latest call for a
     * position wins within a window.
     */
    public static void tank(BlockPos pos, int size, int ctm, int open,
                            float rimX, float faceX, float rimZ, float faceZ) {
        if (!enabled) return;
        TANKS.put(pos.toShortString(), String.format(
                "tank %s size %d | frame %s | habitat %s | %s | x[%.3f,%.3f] z[%.3f,%.3f]",
                pos.toShortString(), size, bits(ctm), bits(open),
                ctm == open ? "AGREE" : "DISAGREE <<<", rimX, faceX, rimZ, faceZ));
    }

    private static String bits(int faces) {
        StringBuilder sb = new StringBuilder();
        String[] names = {"D", "U", "N", "S", "W", "E"};
        // Bit i names face i in D,U,N,S,W,E order, and higher bits are ignored; for example,
        // 0b000011 gives "DU" and 0 gives "-".
        for (int i = 0; i < 6; i++) if ((faces & (1 << i)) != 0) sb.append(names[i]);
        return sb.length() == 0 ? "-" : sb.toString();
    }

    /** Samples a real entity: tick count, limb swing, GeckoLib and Citadel clocks, travel and aim. */
    public static void observeReal(Entity e) {
        if (!enabled) return;
        Sample s = SAMPLES.computeIfAbsent("real:" + e.getId(), k -> new Sample());
        s.type = "REAL " + EntityType.getKey(e.getType()).getPath();
        s.frames++;
        if (s.tickCountStart == Integer.MIN_VALUE) s.tickCountStart = e.tickCount;
        s.tickCountEnd = e.tickCount;
        if (e instanceof LivingEntity l) {
            s.limbSpeed = l.walkAnimation.speed();
            if (Float.isNaN(s.limbPosStart)) s.limbPosStart = l.walkAnimation.position();
            s.limbPosEnd = l.walkAnimation.position();
        }
        observeGecko(s, e);
        observeTravel(s, e.getX(), e.getY(), e.getZ());
        observeAim(s, e.getYRot(), e.getXRot());
        int cit = CitadelSync.animationTick(e);
        // Integer.MIN_VALUE from CitadelSync means no Citadel tick, so the start and end stay as
        // they were.
        if (cit != Integer.MIN_VALUE) {
            if (s.citStart == Integer.MIN_VALUE) s.citStart = cit;
            s.citEnd = cit;
        }
    }

    public static void report() {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        // A benchmark ignores the one-second window: it emits once when its time is up, then turns
        // sampling off.
        if (benchEndsAt != 0) {
            if (now < benchEndsAt) return;
            emit((now - windowStart) / 1000f, true);
            benchEndsAt = 0;
            enabled = false;
            return;
        }
        // Outside a benchmark, a report comes at most about once per second.
        if (now - windowStart < 1000) return;
        emit((now - windowStart) / 1000f, false);
        windowStart = now;
    }

    private static void emit(float seconds, boolean bench) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        String driver = TerrariumRenderer.lerpDrive() ? "lerp" : "legacy";
        for (Sample s : SAMPLES.values()) {
            // Samples that were created but never counted a frame are left out of the report.
            if (s.frames == 0) continue;
            // Ticks per second the real entity advanced; -1 when never sampled.
            int realTickRate = s.tickCountStart == Integer.MIN_VALUE ? -1
                    : Math.round((s.tickCountEnd - s.tickCountStart) / seconds);
            int citRate = s.citStart == Integer.MIN_VALUE ? -1
                    : Math.round((s.citEnd - s.citStart) / seconds);
            float swingRate = Float.isNaN(s.limbPosStart) ? -1
                    : (s.limbPosEnd - s.limbPosStart) / seconds;
            double perMove = s.travelled / seconds;
            // GeckoLib animation clock advance per second; -1 when never sampled.
            double geoPerFrame = Double.isNaN(s.geoStart)
                    ? -1 : (s.geoEnd - s.geoStart) / seconds;
            String line = String.format(
                    "[%s] %s | fps %d | tickblk/s %d advanced/s %d net tick/s %d rebuilds %d | "
                            + "limb spd %.2f pos/s %.1f | move/s %.2f | jump move %.2f yaw %.1f pitch %.1f handoff %d | "
                            + "cit/s %d | geo/s %.1f %s | pitch src %s spd %.3f min %.3f | RAW pitch jump %.1f | "
                            + "rspd %.3f min %.3f | pfade %.2f min %.2f clamped %d | pose flips %d | air flips %d",
                    driver, s.type,
                    Math.round(s.frames / seconds), Math.round(s.tickBlocks / seconds),
                    Math.round(s.advanced / seconds), realTickRate, s.rebuilds,
                    s.limbSpeed, swingRate, perMove, s.worstMove, s.worstYawStep, s.worstPitchStep, s.handoffs,
                    citRate, geoPerFrame, s.geoAnim == null ? "-" : s.geoAnim,
                    s.pitchSource, s.lastSpeed, s.slowestSpeed == Float.MAX_VALUE ? -1f : s.slowestSpeed,
                    s.worstRawPitchStep, s.renderSpeed, s.minRenderSpeed == Float.MAX_VALUE ? -1f : s.minRenderSpeed,
                    s.pitchFade, s.minPitchFade == Float.MAX_VALUE ? -1f : s.minPitchFade, s.pitchClamped,
                    Math.round(s.poseFlips / seconds), Math.round(s.airFlips / seconds));
            // Shown to the player and written to the log.
            Notices.show(mc.player, Component.literal(line), false);
            LogUtils.getLogger().info("Terrariums debug: {}", line);
        }

        for (String tank : TANKS.values()) say(mc, tank);

        // Frame rate is taken from the busiest tank's frame count, falling back to the client's fps.
        int frameRate = 0;
        for (TankCost c : COSTS.values()) frameRate = Math.max(frameRate, c.frames);
        // Frame rate comes from the busiest tank's count, for example 120 frames over 2 s gives
        // 60. Math.max(1, ...) keeps the budget division from dividing by zero.
        int fps = frameRate > 0 ? Math.max(1, Math.round(frameRate / seconds)) : Math.max(1, mc.getFps());
        // At 60 fps this gives 16666 µs per frame.
        long budgetUs = 1_000_000L / fps;
        // A benchmark prints its header even when no tank reported any cost.
        if (bench || !COSTS.isEmpty()) {
            long[] totals = new long[5];
            say(mc, String.format("%s fps %d (inst %d) | %d tank(s) | budget %dµs/frame",
                    bench ? String.format("[BENCH %.1fs]", seconds) : "[cost]",
                    fps, mc.getFps(), COSTS.size(), budgetUs));
            for (Map.Entry<String, TankCost> entry : COSTS.entrySet()) {
                TankCost c = entry.getValue();
                if (c.frames == 0) continue;
                StringBuilder breakdown = new StringBuilder();
                long sum = 0;
                for (int i = 0; i < 5; i++) {
                    // Average microseconds per frame for this pass.
                    long avgUs = c.pass[i] / c.frames / 1000;
                    sum += avgUs;
                    totals[i] += avgUs;
                    breakdown.append(" | ").append(PASS_NAMES[i]).append(' ').append(avgUs);
                }
                // Per element: block pass per visible block, water + fluid passes per fluid quad.
                float ptBlocks = c.visibleBlocks == 0 ? 0 : (float) c.pass[PASS_BLOCKS] / c.frames / 1000 / c.visibleBlocks;
                float ptFluid = c.fluidQuads == 0 ? 0 : (float) (c.pass[PASS_WATER] + c.pass[PASS_FLUID]) / c.frames / 1000 / c.fluidQuads;
                say(mc, String.format("  tank %s sz%d %dfr%s | TOTAL %dµs/f (%.0f%% of budget) | %d blk @ %.2fµs | %d fluid quads @ %.3fµs | %d mob",
                        entry.getKey(), c.size, c.frames, breakdown, sum, 100f * sum / budgetUs,
                        c.visibleBlocks, ptBlocks, c.fluidQuads, ptFluid, c.mobs));
            }
            long grand = 0;
            StringBuilder trail = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                grand += totals[i];
                trail.append(" | ").append(PASS_NAMES[i]).append(' ').append(totals[i]);
            }
            say(mc, String.format("  ALL TANKS%s | TOTAL %dµs/f (%.0f%% of budget)",
                    trail, grand, 100f * grand / budgetUs));
        }

        // Clearing here makes each report cover only its own window.
        SAMPLES.clear();
        TANKS.clear();
        COSTS.clear();
    }

    /** Shows the line to the player, if any, and always writes it to the log. */
    private static void say(Minecraft mc, String line) {
        if (mc.player != null) {
            Notices.show(mc.player, Component.literal(line), false);
        }
        LogUtils.getLogger().info("Terrariums debug: {}", line);
    }
}
