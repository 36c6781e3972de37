// Stand-in for the host's net.minecraft.client.Camera, not the real class.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;

    public void standinSetup(Entity entity, Vec3 position, float yRot, float xRot) {
        this.entity = entity; this.position = position;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
    }
    public Vec3 m_90583_() { return position; }
    public Quaternionf m_253121_() { return rotation; }
}
