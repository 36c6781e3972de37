// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity, not the real class.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> STANDIN_TYPE = new EntityType<>("item", 0.25F, 0.25F, ItemEntity::new);
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;
    @Nullable private UUID target;
    @Nullable public UUID standinThrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(STANDIN_TYPE, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemStack m_32055_() { return item; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public void m_32061_() { pickupDelay = 0; }
    public void m_266426_(@Nullable UUID target) { this.target = target; }

    /** A player standing on the item picks it up once the delay is over (and it is theirs, when it has a target). */
    public void m_6123_(Player player) {
        // No pickup event, statistic or take animation here, unlike the game.
        if (m_9236_().f_46443_ || pickupDelay > 0 || m_213877_()) return;
        if (target != null && !target.equals(player.m_20148_())) return;
        if (player.m_150109_().m_36054_(item) || item.m_41619_()) m_146870_();
    }

    /**
     * No gravity, motion, merging with nearby stacks or expire event here; the game's tick does
     * all of these.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) { m_146870_(); return; }
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (++age >= 6000 && !m_9236_().f_46443_) m_146870_();
    }
}
