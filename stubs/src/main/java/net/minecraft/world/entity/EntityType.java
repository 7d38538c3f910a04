// Stand-in for Minecraft's EntityType: a named entity kind with a size and the tags it belongs to.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", 0.6F, 1.8F);

    private final String id;
    private final float width;
    private final float height;
    private final Set<TagKey<EntityType<?>>> tags = new CopyOnWriteArraySet<>();

    public EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public String id() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * The tag set is private and starts empty, with no way to add to it, so this always returns
     * false; Minecraft checks the tags bound to the registry entry.
     */
    public boolean is(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return id;
    }
}
