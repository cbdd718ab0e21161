// Stand-in for Mojang's ProjectionType (not served here): perspective or orthographic projection.
package com.mojang.blaze3d;

public enum ProjectionType { PERSPECTIVE, ORTHOGRAPHIC }
