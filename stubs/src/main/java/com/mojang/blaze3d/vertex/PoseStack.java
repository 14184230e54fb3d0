// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.blaze3d.vertex;

/** The current model transform; here only the scale the project applies. */
public class PoseStack {
    private Pose pose = new Pose(1F, 1F, 1F);

    public void scale(float x, float y, float z) {
        pose = new Pose(pose.scaleX() * x, pose.scaleY() * y, pose.scaleZ() * z);
    }

    public record Pose(float scaleX, float scaleY, float scaleZ) {}
}
