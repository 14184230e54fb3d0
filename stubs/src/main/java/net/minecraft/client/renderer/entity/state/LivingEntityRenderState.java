// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.client.renderer.entity.state;

/** What a living entity's renderer reads each frame; the host fills it from the entity. */
public class LivingEntityRenderState {
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float ageScale = 1.0F;
}
