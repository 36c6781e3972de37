// Stand-in for the host's net.minecraft.world.entity.EntityType, not the real class.
package net.minecraft.world.entity;

import java.util.List;
import java.util.function.BiFunction;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Creates a fixed set of entity types when the class loads and registers each in the built-in
 * entity registry under the minecraft namespace. The hostile kinds here spawn anonymous Monster
 * subclasses and the pig an anonymous PathfinderMob, unlike Minecraft, where each type builds its
 * own entity class, such as Zombie or Pig.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = new EntityType<>("player", 0.6F, 1.8F, null);
    public static final EntityType<Monster> f_20523_ = monster("silverfish", 0.4F, 0.3F);
    public static final EntityType<Monster> f_20554_ = monster("cave_spider", 0.7F, 0.5F);
    public static final EntityType<Monster> f_20479_ = monster("spider", 1.4F, 0.9F);
    public static final EntityType<Creeper> f_20558_ = new EntityType<>("creeper", 0.6F, 1.7F, Creeper::new);
    public static final EntityType<Monster> f_20501_ = monster("zombie", 0.6F, 1.95F);
    public static final EntityType<Monster> f_20524_ = monster("skeleton", 0.6F, 1.99F);
    public static final EntityType<Monster> f_20513_ = monster("pillager", 0.6F, 1.95F);
    public static final EntityType<Monster> f_20566_ = monster("enderman", 0.6F, 2.9F);
    public static final EntityType<Monster> f_20497_ = monster("wither_skeleton", 0.7F, 2.4F);
    // A passive mob, which hallucinations may stand in for (they leave hostile and neutral mobs alone).
    public static final EntityType<PathfinderMob> f_20510_ = new EntityType<>("pig", 0.9F, 0.9F, (type, level) -> new PathfinderMob(type, level) { });
    // A neutral mob: neither passive nor an enemy.
    public static final EntityType<Wolf> f_20499_ = new EntityType<>("wolf", 0.6F, 0.85F, Wolf::new);

    static {
        for (EntityType<?> type : List.of(f_20532_, f_20523_, f_20554_, f_20479_, f_20558_, f_20501_, f_20524_, f_20513_, f_20566_, f_20497_, f_20510_, f_20499_, ItemEntity.STANDIN_TYPE)) {
            BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", type.standinName), type);
        }
    }

    public static void standinBootstrap() { }

    private static EntityType<Monster> monster(String name, float width, float height) {
        return new EntityType<>(name, width, height, (type, level) -> new Monster(type, level) { });
    }

    final String standinName;
    final float width, height;
    @Nullable private final BiFunction<EntityType<T>, Level, T> factory;
    private Holder.Reference<EntityType<?>> holder;

    public EntityType(String name, float width, float height, @Nullable BiFunction<EntityType<T>, Level, T> factory) {
        this.standinName = name;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    public Holder.Reference<EntityType<?>> m_204041_() {
        if (holder == null) holder = new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256939_, new ResourceLocation("minecraft", standinName)), this);
        return holder;
    }

    @Nullable
    public T m_20615_(Level level) { return factory == null ? null : factory.apply(this, level); }


    @Override
    public String toString() { return "minecraft:" + standinName; }
}
