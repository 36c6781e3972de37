/*
 * Carries a snapshot of one entity's mob effects from server to client for the optics target HUD.
 * On the server, fromTarget gathers effects from two sources on the target plus any nested
 * MobEffectInstance chains reached through reflection, flattens them to EffectData and drops exact
 * duplicates. encode and decode cap the list at MAX_OPTICS_EFFECTS. On the client, handle rebuilds
 * MobEffectInstance objects through the Forge registry and passes them to OpticsTargetHudClient.
 * The reflected field is found once when the class loads and is shared by all calls.
 */
package com.zaldevia.network;

import com.zaldevia.client.OpticsTargetHudClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record OpticsEffectSyncPacket(int targetEntityId, List<EffectData> effects) {
    /**
     * The first declared field of MobEffectInstance whose type is MobEffectInstance, or null if
     * there is none; it is resolved once during static initialization.
     */
    @Nullable
    private static final Field HIDDEN_EFFECT_FIELD = locateHiddenEffectField();

    public OpticsEffectSyncPacket {
        // Makes an immutable copy and turns a null list into an empty one; List.copyOf also throws
        // on null elements.
        effects = List.copyOf(effects == null ? List.of() : effects);
    }

    public static void encode(OpticsEffectSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.targetEntityId());
        // Only the first MAX_OPTICS_EFFECTS (64) entries are written, and any extra effects are
        // left off the wire.
        int count = NetworkPacketLimits.clampCount(msg.effects().size(), NetworkPacketLimits.MAX_OPTICS_EFFECTS);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            EffectData effect = msg.effects().get(i);
            buf.m_130070_(effect.effectId());
            buf.m_130130_(Math.max(0, effect.amplifier()));
            buf.m_130130_(Math.max(0, effect.duration()));
            buf.writeBoolean(effect.infinite());
        }
    }

    public static OpticsEffectSyncPacket decode(FriendlyByteBuf buf) {
        int targetEntityId = buf.m_130242_();
        // A negative claimed count becomes zero, so neither read loop runs.
        int claimed = Math.max(0, buf.m_130242_());
        int size = NetworkPacketLimits.clampCount(claimed, NetworkPacketLimits.MAX_OPTICS_EFFECTS);
        List<EffectData> effects = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            effects.add(new EffectData(
                    buf.m_130277_(),
                    Math.max(0, buf.m_130242_()),
                    Math.max(0, buf.m_130242_()),
                    buf.readBoolean()));
        }
        // Read and discard entries beyond the limit so the buffer stays aligned.
        for (int i = size; i < claimed; i++) {
            buf.m_130277_();
            buf.m_130242_();
            buf.m_130242_();
            buf.readBoolean();
        }
        return new OpticsEffectSyncPacket(targetEntityId, effects);
    }

    public static void handle(OpticsEffectSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> OpticsTargetHudClient.applySyncedEffects(msg.targetEntityId(), msg.toMobEffectInstances()));
        ctx.setPacketHandled(true);
    }

    public static OpticsEffectSyncPacket empty(int targetEntityId) {
        return new OpticsEffectSyncPacket(targetEntityId, List.of());
    }

    public static OpticsEffectSyncPacket fromTarget(LivingEntity target) {
        // A null target yields an empty packet with Integer.MIN_VALUE as its id, because there is
        // no entity to take an id from.
        if (target == null) return empty(Integer.MIN_VALUE);
        // Effects from both sources are collected first and deduplicated afterwards, so the final
        // order follows first appearance.
        List<EffectData> expanded = new ArrayList<>();
        for (MobEffectInstance effect : target.m_21220_()) {
            appendEffectChain(expanded, effect);
        }
        for (MobEffectInstance effect : target.m_21221_().values()) {
            appendEffectChain(expanded, effect);
        }
        // Keep stable ordering and drop duplicates collected from both effect sources and hidden chains.
        Map<String, EffectData> unique = new LinkedHashMap<>();
        for (EffectData effect : expanded) {
            // Entries with an empty id are skipped and never reach the wire.
            if (effect == null || effect.effectId().isEmpty()) continue;
            // The key combines id, amplifier, duration and infinite flag. For example, the same
            // effect at amplifier 1 with durations 200 and 199 stays as two entries, but identical
            // copies found in both sources collapse into one.
            String key = effect.effectId()
                    + "|amp=" + effect.amplifier()
                    + "|dur=" + effect.duration()
                    + "|inf=" + effect.infinite();
            unique.putIfAbsent(key, effect);
        }
        return new OpticsEffectSyncPacket(target.m_19879_(), new ArrayList<>(unique.values()));
    }

    public List<MobEffectInstance> toMobEffectInstances() {
        List<MobEffectInstance> instances = new ArrayList<>(effects.size());
        for (EffectData data : effects) {
            // Entries whose id gives null here, or that have no registry entry, are skipped, so
            // the client list can be shorter than the packet's.
            ResourceLocation effectId = ResourceLocation.m_135820_(data.effectId());
            if (effectId == null) continue;
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            if (effect == null) continue;
            // Infinite effects are rebuilt with duration -1, and the rest keep their clamped
            // duration.
            int duration = data.infinite() ? -1 : Math.max(0, data.duration());
            // Every rebuilt instance gets the fixed flags false, true, true instead of the values
            // the server had.
            instances.add(new MobEffectInstance(effect, duration, Math.max(0, data.amplifier()), false, true, true));
        }
        return instances;
    }

    private static void appendEffectChain(List<EffectData> out, @Nullable MobEffectInstance root) {
        // The guard caps each chain at 16 instances, so a cyclic chain cannot loop forever; for
        // example, a root with two nested levels adds three entries.
        int guard = 0;
        for (MobEffectInstance cursor = root; cursor != null && guard < 16; cursor = resolveHiddenEffect(cursor), guard++) {
            out.add(toEffectData(cursor));
        }
    }

    private static EffectData toEffectData(MobEffectInstance instance) {
        var effectId = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
        // When the registry has no key for the effect, another string taken from the effect itself
        // is used as the id.
        String id = effectId != null ? effectId.toString() : instance.m_19544_().m_19481_();
        // A negative duration is stored as 0; the separate boolean passed as infinite carries that
        // state instead.
        int duration = Math.max(0, instance.m_19557_());
        return new EffectData(id, Math.max(0, instance.m_19564_()), duration, instance.m_267577_());
    }

    @Nullable
    private static Field locateHiddenEffectField() {
        // Takes the first matching field in reflection order. If none exists, chains are not
        // followed and each root adds only itself.
        for (Field field : MobEffectInstance.class.getDeclaredFields()) {
            if (field.getType() == MobEffectInstance.class) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    @Nullable
    private static MobEffectInstance resolveHiddenEffect(@Nullable MobEffectInstance effect) {
        // A null input or a missing reflected field ends the chain.
        if (effect == null || HIDDEN_EFFECT_FIELD == null) {
            return null;
        }
        try {
            return (MobEffectInstance) HIDDEN_EFFECT_FIELD.get(effect);
        } catch (IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Flat form of one effect. A null id becomes empty, and amplifier and duration are clamped to
     * at least zero.
     */
    public record EffectData(String effectId, int amplifier, int duration, boolean infinite) {
        public EffectData {
            effectId = effectId == null ? "" : effectId;
            amplifier = Math.max(0, amplifier);
            duration = Math.max(0, duration);
        }
    }
}
