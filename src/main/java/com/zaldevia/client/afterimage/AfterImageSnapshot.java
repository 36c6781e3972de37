/*
 * Captures one frame of a client player's appearance and can write it back onto a player and its
 * model parts for re-rendering. The frame holds the position and rotations for the given partial
 * tick, the pose, the tick count, one stack per equipment slot and the transforms of the model's
 * ModelPart fields. capture fixes all of that at construction. The render payload is the only
 * state that changes later: it is an Epic Fight snapshot object, a recorded payload that this
 * snapshot closes when it is replaced, or a shared fallback marker. Model part fields are found by
 * reflection once per model class and cached in a static concurrent map shared by all snapshots.
 */
package com.zaldevia.client.afterimage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * One frame of an after-image: a copy of the source player's render-relevant state (position,
 * rotations, pose, equipment and model part transforms) rather than a reference to the player,
 * which can later be applied back onto a player and its model for rendering.
 */
public final class AfterImageSnapshot {

    /**
     * Exactly three payload kinds are permitted, and every query method below tells them apart
     * with instanceof.
     */
    public sealed interface RenderPayload permits RecordedPayload, EpicFightPayload, LegacyFallbackPayload {
    }

    /**
     * Wraps a recorded payload owned by this snapshot: releaseRecordedPayload calls close on it
     * whenever the payload is replaced or released.
     */
    public static final class RecordedPayload implements RenderPayload {
        private final AfterImageRecordedPayload payload;

        private RecordedPayload(AfterImageRecordedPayload payload) {
            this.payload = payload;
        }

        public AfterImageRecordedPayload payload() {
            return payload;
        }
    }

    /**
     * Kept as a plain Object because EpicFightAfterImageBridge resolves Epic Fight types only by
     * reflection.
     */
    public static final class EpicFightPayload implements RenderPayload {
        private final Object snapshot;

        private EpicFightPayload(Object snapshot) {
            this.snapshot = snapshot;
        }

        public Object snapshot() {
            return snapshot;
        }
    }

    public static final class LegacyFallbackPayload implements RenderPayload {
        /**
         * One shared marker instance; usesLegacyFallback tests the type, so no per-snapshot
         * instance is needed.
         */
        private static final LegacyFallbackPayload INSTANCE = new LegacyFallbackPayload();

        private LegacyFallbackPayload() {
        }
    }

    /**
     * Keyed by the concrete model class; computeIfAbsent runs the reflective scan and
     * setAccessible calls once per class even when threads race.
     */
    private static final Map<Class<?>, List<Field>> MODEL_PART_FIELDS = new ConcurrentHashMap<>();
    /**
     * Cached because values() returns a new array on each call; each slot's ordinal indexes the
     * equipment arrays.
     */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = EquipmentSlot.values();

    public final Vec3 pos;
    public final Vec3 prevPos;
    public final float bodyYaw;
    public final float bodyYawOld;
    public final float headYaw;
    public final float headYawOld;
    public final float yaw;
    public final float yawOld;
    public final float pitch;
    public final float pitchOld;
    public final Pose pose;
    public final int tickCount;
    public final double time;
    public final float partialTick;
    public final float hueOffset;

    private final boolean legacyHeldItemRender;
    private final ItemStack[] equipmentBySlot;
    private final List<PartState> parts;
    /**
     * Replaced by useRecordedPayload, useLegacyFallbackPayload and releaseRecordedPayload; it
     * starts as an EpicFightPayload or the fallback marker.
     */
    private RenderPayload renderPayload;
    /**
     * Only meaningful while renderPayload is a RecordedPayload; every path that leaves that state
     * resets it to false.
     */
    private boolean recordedPayloadSuppressesHeldItemLayer;

    private AfterImageSnapshot(Vec3 pos, Vec3 prevPos,
                               float bodyYaw, float bodyYawOld,
                               float headYaw, float headYawOld,
                               float yaw, float yawOld,
                               float pitch, float pitchOld,
                               Pose pose,
                               int tickCount,
                               double time,
                               float partialTick,
                               float hueOffset,
                               boolean legacyHeldItemRender,
                               RenderPayload renderPayload,
                               ItemStack[] equipmentBySlot,
                               List<PartState> parts) {
        this.pos = pos;
        this.prevPos = prevPos;
        this.bodyYaw = bodyYaw;
        this.bodyYawOld = bodyYawOld;
        this.headYaw = headYaw;
        this.headYawOld = headYawOld;
        this.yaw = yaw;
        this.yawOld = yawOld;
        this.pitch = pitch;
        this.pitchOld = pitchOld;
        this.pose = pose;
        this.tickCount = tickCount;
        this.time = time;
        this.partialTick = partialTick;
        this.hueOffset = hueOffset;
        this.legacyHeldItemRender = legacyHeldItemRender;
        this.renderPayload = renderPayload;
        this.equipmentBySlot = equipmentBySlot;
        this.parts = parts;
    }

    public static AfterImageSnapshot capture(AbstractClientPlayer player,
                                             EntityModel<?> model,
                                             Object epicFightSnapshot,
                                             double time,
                                             float partialTick,
                                             float hueOffset) {
        // Each axis is combined from the player's old coordinate field and its current coordinate
        // through Mth.m_14139_ at partialTick.
        double x = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double y = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double z = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
        Vec3 pos = new Vec3(x, y, z);
        // prevPos is the same vector as pos, and each old rotation below is passed the same value
        // as its current one, so after applyToPlayer the player's old and current fields agree.
        Vec3 prevPos = pos;

        // Yaw values go through Mth.m_14189_, while pitch uses Mth.m_14179_.
        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_);
        float yaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());

        ItemStack[] equipmentBySlot = captureEquipment(player);
        List<PartState> parts = captureParts(model);
        // Decided from the captured hand stacks at capture time, so later changes to the player's
        // hands do not alter it.
        boolean legacyHeldItemRender = requiresLegacyHeldItemRender(player, equipmentBySlot);
        // A null Epic Fight snapshot means the bridge was unavailable or produced nothing, and the
        // frame starts on the fallback payload.
        RenderPayload payload = epicFightSnapshot == null
                ? LegacyFallbackPayload.INSTANCE
                : new EpicFightPayload(epicFightSnapshot);

        return new AfterImageSnapshot(
                pos,
                prevPos,
                bodyYaw,
                bodyYaw,
                headYaw,
                headYaw,
                yaw,
                yaw,
                pitch,
                pitch,
                player.m_20089_(),
                player.f_19797_,
                time,
                partialTick,
                hueOffset,
                legacyHeldItemRender,
                payload,
                equipmentBySlot,
                parts
        );
    }

    public void useRecordedPayload(AfterImageRecordedPayload payload) {
        // Same as the two-argument form with the held-item-layer flag left false.
        useRecordedPayload(payload, false);
    }

    public void useRecordedPayload(AfterImageRecordedPayload payload, boolean suppressesHeldItemLayer) {
        // A null or empty payload counts as no recording: any earlier recorded payload is closed
        // and the snapshot returns to the fallback.
        if (payload == null || payload.isEmpty()) {
            releaseRecordedPayload();
            this.renderPayload = LegacyFallbackPayload.INSTANCE;
            this.recordedPayloadSuppressesHeldItemLayer = false;
            return;
        }
        // Releasing before assigning closes the previous recorded payload; once its wrapper is
        // overwritten, nothing here could close it.
        releaseRecordedPayload();
        this.renderPayload = new RecordedPayload(payload);
        this.recordedPayloadSuppressesHeldItemLayer = suppressesHeldItemLayer;
    }

    public void useLegacyFallbackPayload() {
        releaseRecordedPayload();
        this.renderPayload = LegacyFallbackPayload.INSTANCE;
        this.recordedPayloadSuppressesHeldItemLayer = false;
    }

    public void releaseRecordedPayload() {
        // Acts only on a recorded payload; an Epic Fight payload or the fallback is left as it is.
        if (renderPayload instanceof RecordedPayload recordedPayload) {
            recordedPayload.payload().close();
            this.renderPayload = LegacyFallbackPayload.INSTANCE;
            this.recordedPayloadSuppressesHeldItemLayer = false;
        }
    }

    public boolean hasRecordedPayload() {
        return renderPayload instanceof RecordedPayload;
    }

    public AfterImageRecordedPayload recordedPayload() {
        // Null unless the current payload is a recorded one.
        return renderPayload instanceof RecordedPayload recordedPayload ? recordedPayload.payload() : null;
    }

    public boolean recordedPayloadSuppressesHeldItemLayer() {
        return recordedPayloadSuppressesHeldItemLayer;
    }

    /**
     * Writes the captured values back onto the same ModelPart objects that were read at capture;
     * with no captured parts it does nothing.
     */
    public void applyToModel() {
        for (PartState part : parts) {
            part.apply();
        }
    }

    public boolean hasCapturedModelPose() {
        // False when the model was null, declared no ModelPart fields, or every such field was
        // null or unreadable.
        return !parts.isEmpty();
    }

    public boolean hasEpicFightSnapshot() {
        return renderPayload instanceof EpicFightPayload;
    }

    public Object epicFightSnapshot() {
        return renderPayload instanceof EpicFightPayload epicFightPayload
                ? epicFightPayload.snapshot()
                : null;
    }

    public boolean usesLegacyFallback() {
        return renderPayload instanceof LegacyFallbackPayload;
    }

    public boolean requiresLegacyHeldItemRender() {
        return legacyHeldItemRender;
    }

    private static boolean requiresLegacyHeldItemRender(AbstractClientPlayer player, ItemStack[] equipmentBySlot) {
        // Only the main-hand and off-hand entries are checked, read at the ordinals
        // captureEquipment filled.
        return usesCustomItemRenderer(player, equipmentBySlot[EquipmentSlot.MAINHAND.ordinal()])
                || usesCustomItemRenderer(player, equipmentBySlot[EquipmentSlot.OFFHAND.ordinal()]);
    }

    private static boolean usesCustomItemRenderer(AbstractClientPlayer player, ItemStack stack) {
        // Null and m_41619_ stacks never need the special path.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        // The TaCZ test runs before touching the Minecraft instance, so gun stacks are flagged
        // even when no item renderer is present.
        if (isTacZGunStack(stack)) {
            return true;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without a client instance or item renderer the answer falls back to false rather than
        // failing.
        if (mc == null || mc.m_91291_() == null) {
            return false;
        }
        // Resolves the stack's BakedModel with the player's level, the player and its id, and
        // returns that model's m_7521_ flag; a null model gives false.
        BakedModel bakedModel = mc.m_91291_().m_174264_(stack, player.m_9236_(), player, player.m_19879_());
        return bakedModel != null && bakedModel.m_7521_();
    }

    /**
     * Any one of three tests marks a TaCZ gun: the registry id tacz:modern_kinetic_gun, a string
     * GunId entry in the stack's tag, or an item class named ModernKineticGunItem or implementing
     * IGun somewhere in its hierarchy. Classes are compared by name, so this code holds no
     * reference to TaCZ types.
     */
    private static boolean isTacZGunStack(ItemStack stack) {
        Item item = stack.m_41720_();
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
        if (itemId != null && "tacz".equals(itemId.m_135827_()) && "modern_kinetic_gun".equals(itemId.m_135815_())) {
            return true;
        }

        // 8 is the NBT string tag type
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("GunId", 8)) {
            return true;
        }

        Class<?> itemClass = item.getClass();
        return "com.tacz.guns.item.ModernKineticGunItem".equals(itemClass.getName())
                || implementsInterface(itemClass, "com.tacz.guns.api.item.IGun");
    }

    private static boolean implementsInterface(Class<?> type, String interfaceName) {
        // Walks the class and each superclass up to, but not including, Object; interfaceMatches
        // then searches each declared interface's own parents. For example, if C extends B, B
        // implements X and X extends IGun, C declares nothing, B yields X, and X's parent IGun
        // matches.
        for (Class<?> cursor = type; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Class<?> candidate : cursor.getInterfaces()) {
                if (interfaceMatches(candidate, interfaceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean interfaceMatches(Class<?> type, String interfaceName) {
        // Depth-first recursion through super-interfaces; the null guard ends a branch safely.
        if (type == null) {
            return false;
        }
        if (interfaceName.equals(type.getName())) {
            return true;
        }
        for (Class<?> nested : type.getInterfaces()) {
            if (interfaceMatches(nested, interfaceName)) {
                return true;
            }
        }
        return false;
    }

    public void applyToPlayer(AbstractClientPlayer player) {
        // m_6034_ runs before the old coordinates are assigned, so f_19854_, f_19855_ and f_19856_
        // end up as prevPos whatever m_6034_ does to them; likewise each old rotation is set after
        // its setter.
        player.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        player.f_19854_ = prevPos.f_82479_;
        player.f_19855_ = prevPos.f_82480_;
        player.f_19856_ = prevPos.f_82481_;
        player.f_20883_ = bodyYaw;
        player.f_20884_ = bodyYawOld;
        player.f_20885_ = headYaw;
        player.f_20886_ = headYawOld;
        player.m_146922_(yaw);
        player.f_19859_ = yawOld;
        player.m_146926_(pitch);
        player.f_19860_ = pitchOld;
        player.m_20124_(pose);
        player.f_19797_ = tickCount;
        // Equipment comes last; every slot is replaced, including slots that were empty at
        // capture.
        applyEquipment(player, equipmentBySlot);
    }

    private static ItemStack[] captureEquipment(AbstractClientPlayer player) {
        ItemStack[] equipment = new ItemStack[EQUIPMENT_SLOTS.length];
        for (EquipmentSlot slot : EQUIPMENT_SLOTS) {
            // Fills one entry per EquipmentSlot at its ordinal with the m_41777_ result of that
            // slot's stack.
            equipment[slot.ordinal()] = player.m_6844_(slot).m_41777_();
        }
        return equipment;
    }

    private static void applyEquipment(AbstractClientPlayer player, ItemStack[] equipmentBySlot) {
        for (EquipmentSlot slot : EQUIPMENT_SLOTS) {
            ItemStack equipment = equipmentBySlot[slot.ordinal()];
            // Each apply passes the stored stack through m_41777_ again instead of handing over
            // the array element; a null entry becomes ItemStack.f_41583_.
            player.m_8061_(slot, equipment == null ? ItemStack.f_41583_ : equipment.m_41777_());
        }
    }

    private static List<PartState> captureParts(EntityModel<?> model) {
        if (model == null) {
            // Null models and models with no part fields share the immutable empty list, which
            // applyToModel simply iterates over.
            return Collections.emptyList();
        }
        List<Field> fields = MODEL_PART_FIELDS.computeIfAbsent(model.getClass(), AfterImageSnapshot::collectModelPartFields);
        if (fields.isEmpty()) {
            return Collections.emptyList();
        }

        // An identity map, so two fields that point at one ModelPart object, such as a part also
        // stored under a second name, yield one PartState. Distinct parts that happen to be equal
        // are still captured separately.
        Map<ModelPart, Boolean> seen = new IdentityHashMap<>();
        List<PartState> states = new ArrayList<>(fields.size());
        for (Field field : fields) {
            try {
                ModelPart part = (ModelPart) field.get(model);
                if (part == null || seen.put(part, Boolean.TRUE) != null) {
                    continue;
                }
                states.add(PartState.capture(part));
            } catch (IllegalAccessException ignored) {
            }
        }
        return states;
    }

    /**
     * Collects fields of any visibility, static ones included, whose type is ModelPart or a
     * subtype, from the class and every superclass below Object; subclass fields come first.
     */
    private static List<Field> collectModelPartFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> cursor = modelClass; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (ModelPart.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Holds the live ModelPart reference, not a copy, plus nine float values read from it.
     */
    private static final class PartState {
        private final ModelPart part;
        private final float x;
        private final float y;
        private final float z;
        private final float xRot;
        private final float yRot;
        private final float zRot;
        private final float xScale;
        private final float yScale;
        private final float zScale;

        private PartState(ModelPart part,
                          float x,
                          float y,
                          float z,
                          float xRot,
                          float yRot,
                          float zRot,
                          float xScale,
                          float yScale,
                          float zScale) {
            this.part = part;
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }

        /**
         * Reads the nine float fields in the order the constructor takes them; apply writes the
         * same fields back in the same order.
         */
        private static PartState capture(ModelPart part) {
            return new PartState(
                    part,
                    part.f_104200_,
                    part.f_104201_,
                    part.f_104202_,
                    part.f_104203_,
                    part.f_104204_,
                    part.f_104205_,
                    part.f_233553_,
                    part.f_233554_,
                    part.f_233555_
            );
        }

        private void apply() {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
            part.f_233553_ = xScale;
            part.f_233554_ = yScale;
            part.f_233555_ = zScale;
        }
    }
}
