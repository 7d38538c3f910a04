// Stand-in for Minecraft's Entity: a positioned, rotated thing in a level, with look vector and ray pick.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity to another level (out of the old one's entity list, into the new one's). */
    public void setLevel(Level level) {
        if (this.level == level) {
            return;
        }
        // This stub's setLevel also moves the entity between the levels' entity lists, whereas
        // Minecraft's only assigns the field.
        if (this.level != null) {
            this.level.removeEntity(this);
        }
        this.level = level;
        if (level != null && !removed) {
            level.addFreshEntity(this);
        }
    }

    public @Nullable MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        String id = type.id();
        // Gives the id's path as a literal, for example "pig" for "minecraft:pig", whereas
        // Minecraft gives the type's translatable name.
        return Component.literal(id.substring(id.indexOf(':') + 1));
    }

    /** Entities other than players have nobody to read a message. */
    public void sendSystemMessage(Component message) {
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getXRot() {
        return xRot;
    }

    /** Pitch in degrees, clamped to straight up/down. */
    public void setXRot(float xRot) {
        // This stub clamps every pitch set here, whereas Minecraft's setter keeps any finite value
        // and clamps in moveTo.
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Turns the entity so that its eyes look at the point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        setXRot((float) -Math.toDegrees(Math.atan2(d.y, horizontal)));
        // Yaw is not wrapped here, so it falls between -270 and 90 degrees, whereas Minecraft
        // wraps it into -180 to 180.
        setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F);
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTicks) {
        // partialTicks is ignored, whereas Minecraft interpolates from the previous tick's
        // position.
        return getEyePosition();
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored, whereas Minecraft interpolates the rotation.
        return getLookAngle();
    }

    public final Vec3 calculateViewVector(float xRot, float yRot) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    /** The first block along the look ray within {@code distance}, or a miss at the ray's end. */
    public HitResult pick(double distance, float partialTicks, boolean fluids) {
        Vec3 from = getEyePosition(partialTicks);
        Vec3 to = from.add(getViewVector(partialTicks).scale(distance));
        return level.clip(from, to, fluids);
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.id() + " " + uuid + " at " + x + ", " + y + ", " + z + "]";
    }
}
