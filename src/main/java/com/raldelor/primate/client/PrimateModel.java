/*
 * Defines box meshes for a capuchin and a gorilla and animates whichever one is baked with head
 * look and a walking limb swing. Both layers must create root children named head, left_arm,
 * right_arm, left_leg and right_leg, since the constructor looks them up by name. The muzzle, ears
 * and tail parts are carried along but never animated. setupAnim resets the pose each frame before
 * setting rotations, so values never accumulate.
 */
package com.raldelor.primate.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class PrimateModel extends EntityModel<LivingEntityRenderState> {

    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;

    public PrimateModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.leftArm = root.getChild("left_arm");
        this.rightArm = root.getChild("right_arm");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
    }

    public static LayerDefinition capuchinLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Arguments are texture u and v, box corner, box size, then pivot; this body spans y 11 to
        // 18 (pivot 18 minus height 7), and the head below has its pivot at 11 with a box reaching
        // up to y 6, so it sits on the body.
        cube(root, "body", 0, 0, -3F, -7F, -2F, 6F, 7F, 4F, 0F, 18F, 0F);
        PartDefinition head = cube(root, "head", 0, 12, -3F, -5F, -3F, 6F, 5F, 5F, 0F, 11F, 0F);
        // Head children are offset from the head's pivot, so the muzzle and ears turn with the
        // head.
        cube(head, "muzzle", 24, 12, -2F, -2F, -4F, 4F, 2F, 2F, 0F, 0F, 0F);
        cube(head, "left_ear", 40, 12, 3F, -4F, -1F, 1F, 2F, 1F, 0F, 0F, 0F);
        cube(head, "right_ear", 40, 12, -4F, -4F, -1F, 1F, 2F, 1F, 0F, 0F, 0F);
        cube(root, "left_arm", 24, 0, -1F, 0F, -1F, 2F, 9F, 2F, 4F, 12F, 0F);
        cube(root, "right_arm", 24, 0, -1F, 0F, -1F, 2F, 9F, 2F, -4F, 12F, 0F);
        cube(root, "left_leg", 36, 0, -1F, 0F, -1F, 2F, 6F, 2F, 2F, 18F, 0F);
        cube(root, "right_leg", 36, 0, -1F, 0F, -1F, 2F, 6F, 2F, -2F, 18F, 0F);
        PartDefinition tail = cube(root, "tail_base", 0, 24, -1F, -1F, 0F, 2F, 2F, 7F, 0F, 17F, 2F);
        // The z offset of 7 equals the tail base's depth, so the tip starts at the base's far end,
        // rotated -0.65 radians about x.
        tail.addOrReplaceChild("tail_tip", CubeListBuilder.create()
                .texOffs(20, 24).addBox(-1F, -1F, 0F, 2F, 2F, 6F),
                PartPose.offsetAndRotation(0F, 0F, 7F, -0.65F, 0F, 0F));
        // Both layouts address the same 64 by 64 texture sheet size.
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition gorillaLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // This body spans y 5 to 18; the head, pivoted at y 8 with a box of height 7, spans y 1 to
        // 8.
        cube(root, "body", 0, 0, -6F, -13F, -4F, 12F, 13F, 8F, 0F, 18F, 1F);
        PartDefinition head = cube(root, "head", 0, 24, -4F, -7F, -4F, 8F, 7F, 7F, 0F, 8F, -2F);
        cube(head, "muzzle", 34, 24, -3F, -3F, -5F, 6F, 3F, 2F, 0F, 0F, 0F);
        cube(root, "left_arm", 42, 0, -2F, 0F, -2F, 4F, 16F, 4F, 8F, 7F, 0F);
        cube(root, "right_arm", 42, 0, -2F, 0F, -2F, 4F, 16F, 4F, -8F, 7F, 0F);
        cube(root, "left_leg", 0, 42, -2F, 0F, -2F, 4F, 6F, 4F, 3F, 18F, 2F);
        cube(root, "right_leg", 0, 42, -2F, 0F, -2F, 4F, 6F, 4F, -3F, 18F, 2F);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Adds one box-shaped child and returns it so callers can attach sub-parts such as the muzzle.
     */
    private static PartDefinition cube(PartDefinition parent, String name, int u, int v,
            float x, float y, float z, float w, float h, float d,
            float offsetX, float offsetY, float offsetZ) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create().texOffs(u, v)
                .addBox(x, y, z, w, h, d), PartPose.offset(offsetX, offsetY, offsetZ));
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        // Restores the baked default pose so rotations from the previous frame are not carried
        // over.
        resetPose();
        // Degrees to radians.
        head.yRot = state.yRot * 0.017453292F;
        head.xRot = state.xRot * 0.017453292F;

        // The speed is clamped to 0..1: at walkAnimationSpeed 2 and walkAnimationPos 0 the factor
        // is cos(0) times 1 times 0.55, giving a swing of 0.55 radians; at speed 0 every limb
        // stays at rest.
        float legSwing = (float) Math.cos(state.walkAnimationPos * 0.65F)
                * Math.min(1F, Math.max(0F, state.walkAnimationSpeed)) * 0.55F;
        // The left arm and right leg share a sign and the other pair takes the opposite sign, so
        // diagonal limbs move together.
        leftArm.xRot = legSwing;
        rightArm.xRot = -legSwing;
        leftLeg.xRot = -legSwing;
        rightLeg.xRot = legSwing;
    }
}
