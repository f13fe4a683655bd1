/*
 * Turns clip-space points into camera-relative, world-aligned positions by inverting the
 * projection and then applying the inverse view rotation. Non-finite results throw.
 */
package com.dortaria.greygooredux.client.render;

import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class SkyViewTransform {
    private SkyViewTransform() {}

    public static Matrix4f inverse(Matrix4fc projection, Matrix3fc inverseViewRotation) {
        Matrix4f result = new Matrix4f(inverseViewRotation).mul(new Matrix4f(projection).invert());
        if (!result.isFinite()) throw new IllegalArgumentException("Sky view has no finite inverse");
        return result;
    }
}
