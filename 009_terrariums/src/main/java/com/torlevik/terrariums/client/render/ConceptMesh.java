package com.torlevik.terrariums.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.habitat.TankForm;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/** A design concept's baked trimesh. Decoded once per shape and cached; the vertex space is the
 *  concept's own, so the renderer maps it into the block through {@link #x}, {@link #y} and {@link #z}. */
public final class ConceptMesh {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each vertex is an {x, y, z} triple. Each face lists indices into verts and may have any
     * number of them.
     */
    public record Part(String material, String group, float[][] verts, int[][] faces) {}

    private final List<Part> parts;
    private final float scale;
    private final float ox, oy, oz;

    /** The concept's parts, in concept space. */
    public List<Part> parts() {
        return parts;
    }

    /** Maps a concept-space x coordinate into the block, centred horizontally. */
    public float x(float v) {
        return v * scale + ox;
    }

    /** Maps a concept-space y coordinate into the block, with the concept's bottom at the block's floor. */
    public float y(float v) {
        return v * scale + oy;
    }

    /** Maps a concept-space z coordinate into the block, centred horizontally. */
    public float z(float v) {
        return v * scale + oz;
    }

    /**
     * A failed load caches its empty mesh too, so that form's resource is not read again until
     * clear().
     */
    private static final Map<TankForm, ConceptMesh> CACHE = new ConcurrentHashMap<>();

    /** Groups that are the design model's labels, not geometry to draw. */
    private static final Set<String> SKIP_GROUPS = Set.of("Label");
    /** Named parts left out of the rendered block. */
    private static final Set<String> SKIP_PARTS =
            Set.of("hatch_latch", "gable_hinge", "gable_hinge_2");

    private ConceptMesh(List<Part> parts, float scale, float ox, float oy, float oz) {
        this.parts = parts;
        this.scale = scale;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
    }

    /** The shape's mesh, or an empty one if it can't load. */
    public static ConceptMesh of(TankForm form) {
        // ConcurrentHashMap runs load at most once for an absent form, even when callers race.
        return CACHE.computeIfAbsent(form, ConceptMesh::load);
    }

    /**
     * Drops every mesh, including the empty ones from failed loads, so the next of() rereads the
     * resource.
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Scales a part's cross-section by {@code factor} about its centre on the two shorter axes,
     * leaving positions along its longest axis unchanged.
     */
    private static void thicken(float[][] verts, float factor) {
        if (factor == 1f) return;
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] vt : verts) for (int axis = 0; axis < 3; axis++) {
            lo[axis] = Math.min(lo[axis], vt[axis]);
            hi[axis] = Math.max(hi[axis], vt[axis]);
        }
        // Ties keep the earlier axis, so a cube leaves x unscaled. Example: x spans 0..10 and y
        // and z span 0..1, with factor 2. Then y = 0 becomes -0.5, y = 1 becomes 1.5, and x is
        // untouched.
        int longest = 0;
        for (int axis = 1; axis < 3; axis++)
            if (hi[axis] - lo[axis] > hi[longest] - lo[longest]) longest = axis;
        for (float[] vt : verts) for (int axis = 0; axis < 3; axis++) {
            if (axis == longest) continue;
            float mid = (lo[axis] + hi[axis]) * 0.5f;
            vt[axis] = mid + (vt[axis] - mid) * factor;
        }
    }

    private static ConceptMesh load(TankForm form) {
        Identifier where = Identifier.fromNamespaceAndPath(
                "terrariums", "models/form/" + form.id() + ".mesh.json");
        List<Part> parts = readMesh(form, where);
        // An unreadable mesh gets no parts and an identity mapping, and it stays cached.
        if (parts == null) return new ConceptMesh(List.of(), 1f, 0f, 0f, 0f);
        float[] b = form.bounds();
        float scale = TankForm.scaleFor(b);
        // The bounds' x and z midpoints land on 8, the block's centre in pixels. Example: x bounds
        // -4..4 at scale 1 give ox = 8, so x(0) = 8.
        float ox = 8f - (b[0] + b[3]) * 0.5f * scale;
        // Puts b[1] at height 0, since y(b[1]) = b[1] * scale - b[1] * scale.
        float oy = -b[1] * scale;
        float oz = 8f - (b[2] + b[5]) * 0.5f * scale;
        return new ConceptMesh(parts, scale, ox, oy, oz);
    }

    private static List<Part> readMesh(TankForm form, Identifier where) {
        List<Part> parts = new ArrayList<>();
        try (Reader reader = new InputStreamReader(
                Minecraft.getInstance().getResourceManager().open(where), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("parts")) {
                JsonObject p = element.getAsJsonObject();
                JsonArray jv = p.getAsJsonArray("v");
                float[][] verts = new float[jv.size()][3];
                for (int k = 0; k < jv.size(); k++) {
                    JsonArray v = jv.get(k).getAsJsonArray();
                    verts[k][0] = v.get(0).getAsFloat();
                    verts[k][1] = v.get(1).getAsFloat();
                    verts[k][2] = v.get(2).getAsFloat();
                }
                JsonArray jf = p.getAsJsonArray("f");
                int[][] faces = new int[jf.size()][];
                for (int k = 0; k < jf.size(); k++) {
                    JsonArray f = jf.get(k).getAsJsonArray();
                    faces[k] = new int[f.size()];
                    for (int i = 0; i < f.size(); i++) faces[k][i] = f.get(i).getAsInt();
                }
                // "g" and "m" are required and "n" is optional; a part without "n" is never
                // skipped by name. The skip test runs after parsing, so a malformed part that
                // would be skipped still fails the whole mesh.
                String group = p.get("g").getAsString();
                if (SKIP_GROUPS.contains(group)
                        || SKIP_PARTS.contains(p.get("n") == null ? "" : p.get("n").getAsString()))
                    continue;
                // Only Frame parts are thickened, in place, before the Part takes the array.
                if ("Frame".equals(group)) thicken(verts, form.frameScale());
                parts.add(new Part(p.get("m").getAsString(), group, verts, faces));
            }
            return parts;
        } catch (Exception e) {
            LOGGER.error("Could not read the design mesh {}", where, e);
            return null;
        }
    }
}
