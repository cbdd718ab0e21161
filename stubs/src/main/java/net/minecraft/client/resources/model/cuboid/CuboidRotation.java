// Stand-in for Minecraft's model element rotation (not served here): an angle about one axis through an origin.
package net.minecraft.client.resources.model.cuboid;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record CuboidRotation(Vector3fc origin, Direction.Axis axis, float angle, boolean rescale) {
}
