// Stand-in for the game's transform stack, keeping 2D translate and scale.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] pose = {0F, 0F, 1F, 1F};

    public void pushPose() {
        stack.push(pose.clone());
    }

    public void popPose() {
        pose = stack.pop();
    }

    /**
     * Drops z, unlike the game's stack, which transforms in 3D.
     */
    public void translate(float x, float y, float z) {
        pose[0] += pose[2] * x;
        pose[1] += pose[3] * y;
    }

    public void scale(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    public void m_85836_() {
        pushPose();
    }

    public void m_85849_() {
        popPose();
    }

    public void m_252880_(float x, float y, float z) {
        translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        scale(x, y, z);
    }

    /** A point drawn at (x, y) lands here in screen pixels. */
    public int screenX(float x) {
        return Math.round(pose[0] + pose[2] * x);
    }

    public int screenY(float y) {
        return Math.round(pose[1] + pose[3] * y);
    }
}
