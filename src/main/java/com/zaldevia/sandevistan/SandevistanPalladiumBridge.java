/*
 * Reads power and ability state from the Palladium mod purely through reflection, so no Palladium
 * type appears in this code's signatures. ensureInitialized resolves the needed Palladium classes,
 * methods, constructor and validator once. If any of them is missing, every public query returns
 * false, 0 or an empty map. A query goes from the entity's level to the power manager and the
 * power, and from the entity to its power handler, and then to a holder. Unlock queries fall back
 * to a holder rebuilt from the handler's saved NBT when no live holder exists. Member lookups on
 * runtime classes are cached per class in concurrent maps, and only the first failure is logged.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.ZaldeviaMod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class SandevistanPalladiumBridge {
    /**
     * Shared by every catch block through logFailure, so at most one warning is ever written and
     * later failures are swallowed silently.
     */
    private static final AtomicBoolean LOGGED_FAILURE = new AtomicBoolean(false);
    /**
     * Each cache maps a runtime class to the member found on it; Optional.empty records a miss so
     * the class is not searched again. Keys are classes only, so each cache must serve exactly one
     * member name.
     */
    private static final Map<Class<?>, Optional<Method>> GET_POWER_HOLDER_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> GET_ABILITIES_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> FROM_NBT_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> POWER_DATA_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> IS_UNLOCKED_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> IS_ENABLED_CACHE = new ConcurrentHashMap<>();

    /**
     * initialized becomes true after the first attempt whether it succeeded or not. available says
     * whether all the handles below were resolved. Both are volatile so the unlocked fast-path
     * check in ensureInitialized sees writes made under the lock.
     */
    private static volatile boolean initialized;
    private static volatile boolean available;

    /**
     * These handles are written only inside ensureInitialized and are read only after available
     * has been seen as true.
     */
    private static Method getPowerManagerInstanceMethod;
    private static Method getPowerMethod;
    private static Method getPowerIdsMethod;
    private static Method getPowerAbilitiesMethod;
    private static Method getPowerHandlerMethod;
    private static Method getAbilityConfigurationIdMethod;
    private static Method isAbilityConfigurationBuyableMethod;
    private static Constructor<?> defaultPowerHolderConstructor;
    /**
     * Static value read from the validator type's ALWAYS_ACTIVE field; it is passed to the holder
     * constructor when rebuilding a stored holder.
     */
    private static Object alwaysActiveValidator;

    private SandevistanPalladiumBridge() {
    }

    /**
     * Checks only for a live holder from the handler, so a power that exists only in saved NBT
     * reports false here.
     */
    public static boolean hasPower(@Nullable LivingEntity entity, String powerId) {
        return getPowerHolder(entity, powerId) != null;
    }

    /**
     * Uses the live holder only, unlike the unlock queries. A missing ability, a missing isEnabled
     * method or a non-Boolean result all give false.
     */
    public static boolean isAbilityEnabled(@Nullable LivingEntity entity, String powerId, String abilityId) {
        Object holder = getPowerHolder(entity, powerId);
        if (holder == null) {
            return false;
        }

        Object ability = getAbility(holder, abilityId);
        return invokeBoolean(ability, IS_ENABLED_CACHE, "isEnabled");
    }

    /**
     * Counts consecutive unlocked tiers from 1, probing abilityPrefix + tier. The loop stops at
     * the first gap. For example, with prefix "upgrade_", maxLevel 3, and only upgrade_1 and
     * upgrade_3 unlocked, the result is 1. A maxLevel of 0 or less returns 0.
     */
    public static int getUnlockedTier(@Nullable LivingEntity entity, String powerId, String abilityPrefix, int maxLevel) {
        Object holder = getReadablePowerHolder(entity, powerId);
        if (holder == null || maxLevel <= 0) {
            return 0;
        }

        int highestUnlockedTier = 0;
        for (int tier = 1; tier <= maxLevel; tier++) {
            if (!isAbilityUnlocked(holder, abilityPrefix + tier)) {
                break;
            }
            highestUnlockedTier = tier;
        }

        return highestUnlockedTier;
    }

    /**
     * A null or blank ability id short-circuits to false before any reflection on the holder.
     */
    public static boolean isAbilityUnlocked(@Nullable LivingEntity entity, String powerId, String abilityId) {
        Object holder = getReadablePowerHolder(entity, powerId);
        if (holder == null || abilityId == null || abilityId.isBlank()) {
            return false;
        }
        return isAbilityUnlocked(holder, abilityId);
    }

    /**
     * For each known power id in the given namespace, lists the ability ids treated as resettable
     * upgrades. The LinkedHashMap keeps the manager's iteration order, and powers with no such
     * abilities are left out. Any reflection failure discards the partial map and returns an empty
     * one.
     */
    public static Map<ResourceLocation, List<String>> getResettableUpgradeAbilityIdsByPower(@Nullable LivingEntity entity, String namespace) {
        if (entity == null || entity.m_9236_() == null || namespace == null || namespace.isBlank()) {
            return Collections.emptyMap();
        }

        ensureInitialized();
        if (!available) {
            return Collections.emptyMap();
        }

        try {
            // getInstance is static, so the receiver is null; the level selects the manager.
            Object powerManager = getPowerManagerInstanceMethod.invoke(null, entity.m_9236_());
            if (powerManager == null) {
                return Collections.emptyMap();
            }

            Object rawIds = getPowerIdsMethod.invoke(powerManager);
            // The id collection is used only if it is Iterable; toResourceLocation accepts
            // ResourceLocation or String entries and skips others.
            if (!(rawIds instanceof Iterable<?> ids)) {
                return Collections.emptyMap();
            }

            Map<ResourceLocation, List<String>> result = new LinkedHashMap<>();
            for (Object rawId : ids) {
                ResourceLocation powerId = toResourceLocation(rawId);
                if (powerId == null || !namespace.equals(powerId.m_135827_())) {
                    continue;
                }

                List<String> abilityIds = getResettableUpgradeAbilityIds(powerManager, powerId);
                if (!abilityIds.isEmpty()) {
                    result.put(powerId, abilityIds);
                }
            }

            return result;
        } catch (Exception exception) {
            logFailure(exception);
            return Collections.emptyMap();
        }
    }

    @Nullable
    private static Object getReadablePowerHolder(@Nullable LivingEntity entity, String powerId) {
        Object holder = getPowerHolder(entity, powerId);
        if (holder != null) {
            return holder;
        }
        return getStoredPowerHolder(entity, powerId);
    }

    @Nullable
    private static Object getPowerHolder(@Nullable LivingEntity entity, String powerId) {
        if (entity == null || powerId == null || powerId.isBlank() || entity.m_9236_() == null) {
            return null;
        }

        ensureInitialized();
        if (!available) {
            return null;
        }

        try {
            Object power = getPower(entity, powerId);
            if (power == null) {
                return null;
            }

            Object handler = getHandler(entity);
            if (handler == null) {
                return null;
            }

            // Looked up on the handler's runtime class at call time, because the handler type is
            // only known once an instance is returned.
            Method getPowerHolder = findCachedMethod(GET_POWER_HOLDER_CACHE, handler.getClass(), "getPowerHolder", 1);
            if (getPowerHolder == null) {
                return null;
            }

            return getPowerHolder.invoke(handler, power);
        } catch (Exception exception) {
            logFailure(exception);
            return null;
        }
    }

    // Rebuilds a holder from the handler's saved NBT when the power is not currently active.
    @Nullable
    private static Object getStoredPowerHolder(@Nullable LivingEntity entity, String powerId) {
        if (entity == null || powerId == null || powerId.isBlank() || entity.m_9236_() == null) {
            return null;
        }

        ensureInitialized();
        if (!available) {
            return null;
        }

        try {
            // The parsed id, as a string, is the key of this power's entry inside the handler's
            // powerData tag.
            ResourceLocation resourceLocation = ResourceLocation.m_135820_(powerId);
            if (resourceLocation == null) {
                return null;
            }

            Object power = getPower(entity, powerId);
            Object handler = getHandler(entity);
            if (power == null || handler == null) {
                return null;
            }

            CompoundTag powerData = getPowerData(handler);
            // The entry must exist with NBT tag type 10, a compound; any other type is treated as
            // no stored state.
            if (powerData == null || !powerData.m_128425_(resourceLocation.toString(), 10)) {
                return null;
            }

            CompoundTag holderData = powerData.m_128469_(resourceLocation.toString());
            // A new holder is built on every call, and its state comes only from the saved
            // compound loaded by fromNBT below.
            Object holder = defaultPowerHolderConstructor.newInstance(entity, power, alwaysActiveValidator);
            Method fromNbt = findCachedMethod(FROM_NBT_CACHE, holder.getClass(), "fromNBT", 1);
            if (fromNbt == null) {
                return null;
            }

            fromNbt.invoke(holder, holderData);
            return holder;
        } catch (Exception exception) {
            logFailure(exception);
            return null;
        }
    }

    @Nullable
    private static Object getHandler(@Nullable LivingEntity entity) throws Exception {
        if (entity == null) {
            return null;
        }

        Object optionalHandler = getPowerHandlerMethod.invoke(null, entity);
        if (!(optionalHandler instanceof Optional<?> handlerOptional) || handlerOptional.isEmpty()) {
            return null;
        }

        return handlerOptional.get();
    }

    @Nullable
    private static Object getPower(@Nullable LivingEntity entity, String powerId) throws Exception {
        if (entity == null || powerId == null || powerId.isBlank() || entity.m_9236_() == null) {
            return null;
        }

        ResourceLocation resourceLocation = ResourceLocation.m_135820_(powerId);
        if (resourceLocation == null) {
            return null;
        }

        Object powerManager = getPowerManagerInstanceMethod.invoke(null, entity.m_9236_());
        if (powerManager == null) {
            return null;
        }

        return getPowerMethod.invoke(powerManager, resourceLocation);
    }

    /**
     * An ability qualifies when its configuration is buyable or its id has one of the conventional
     * upgrade prefixes. Non-String or blank ids are skipped. The list keeps the power's ability
     * order.
     */
    private static List<String> getResettableUpgradeAbilityIds(Object powerManager, ResourceLocation powerId) throws Exception {
        Object power = getPowerMethod.invoke(powerManager, powerId);
        if (power == null) {
            return Collections.emptyList();
        }

        Object rawAbilities = getPowerAbilitiesMethod.invoke(power);
        if (!(rawAbilities instanceof Iterable<?> abilityConfigurations)) {
            return Collections.emptyList();
        }

        List<String> abilityIds = new ArrayList<>();
        for (Object abilityConfiguration : abilityConfigurations) {
            Object rawAbilityId = getAbilityConfigurationIdMethod.invoke(abilityConfiguration);
            if (rawAbilityId instanceof String abilityId
                && !abilityId.isBlank()
                && (isBuyableAbilityConfiguration(abilityConfiguration) || isConventionalUpgradeAbilityId(abilityId))) {
                abilityIds.add(abilityId);
            }
        }

        return abilityIds;
    }

    private static boolean isBuyableAbilityConfiguration(@Nullable Object abilityConfiguration) throws Exception {
        if (abilityConfiguration == null) {
            return false;
        }
        Object result = isAbilityConfigurationBuyableMethod.invoke(abilityConfiguration);
        // A null or non-Boolean result counts as not buyable.
        return result instanceof Boolean bool && bool;
    }

    private static boolean isConventionalUpgradeAbilityId(String abilityId) {
        return abilityId.startsWith("upgrade_")
            || abilityId.startsWith("unlock_")
            || abilityId.startsWith("axolotl_upgrade_");
    }

    @Nullable
    private static ResourceLocation toResourceLocation(@Nullable Object rawId) {
        if (rawId instanceof ResourceLocation resourceLocation) {
            return resourceLocation;
        }

        if (rawId instanceof String stringId) {
            return ResourceLocation.m_135820_(stringId);
        }

        return null;
    }

    @Nullable
    private static CompoundTag getPowerData(Object handler) {
        if (handler == null) {
            return null;
        }

        try {
            Field field = findCachedField(POWER_DATA_FIELD_CACHE, handler.getClass(), "powerData");
            if (field == null) {
                return null;
            }

            Object rawValue = field.get(handler);
            return rawValue instanceof CompoundTag tag ? tag : null;
        } catch (Exception exception) {
            logFailure(exception);
            return null;
        }
    }

    @Nullable
    private static Object getAbility(Object holder, String abilityId) {
        if (holder == null || abilityId == null || abilityId.isBlank()) {
            return null;
        }

        try {
            Method getAbilities = findCachedMethod(GET_ABILITIES_CACHE, holder.getClass(), "getAbilities", 0);
            if (getAbilities == null) {
                return null;
            }

            Object rawAbilities = getAbilities.invoke(holder);
            if (!(rawAbilities instanceof Map<?, ?> abilities)) {
                return null;
            }

            return abilities.get(abilityId);
        } catch (Exception exception) {
            logFailure(exception);
            return null;
        }
    }

    private static boolean isAbilityUnlocked(Object holder, String abilityId) {
        Object ability = getAbility(holder, abilityId);
        return invokeBoolean(ability, IS_UNLOCKED_CACHE, "isUnlocked");
    }

    /**
     * Shared zero-argument Boolean getter. A null target, a missing method, a non-Boolean result
     * or an exception all give false. Each method name gets its own cache because the caches are
     * keyed by class only.
     */
    private static boolean invokeBoolean(@Nullable Object target, Map<Class<?>, Optional<Method>> cache, String methodName) {
        if (target == null) {
            return false;
        }

        try {
            Method method = findCachedMethod(cache, target.getClass(), methodName, 0);
            if (method == null) {
                return false;
            }

            Object result = method.invoke(target);
            return result instanceof Boolean bool && bool;
        } catch (Exception exception) {
            logFailure(exception);
            return false;
        }
    }

    @Nullable
    private static Method findCachedMethod(Map<Class<?>, Optional<Method>> cache, Class<?> type, String methodName, int parameterCount) {
        // computeIfAbsent runs the lookup at most once per class per cache. The stored Optional
        // turns a miss into a cached null instead of a repeated search.
        Optional<Method> optionalMethod = cache.computeIfAbsent(type, key -> Optional.ofNullable(findMethod(key, methodName, parameterCount)));
        return optionalMethod.orElse(null);
    }

    @Nullable
    private static Field findCachedField(Map<Class<?>, Optional<Field>> cache, Class<?> type, String fieldName) {
        Optional<Field> optionalField = cache.computeIfAbsent(type, key -> Optional.ofNullable(findField(key, fieldName)));
        return optionalField.orElse(null);
    }

    @Nullable
    private static Method findMethod(Class<?> type, String methodName, int parameterCount) {
        // getMethods covers public methods, including inherited ones. The first match on name and
        // parameter count wins, so overloads with the same arity are not told apart.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    @Nullable
    private static Field findField(Class<?> type, String fieldName) {
        // Walks up the superclass chain with getDeclaredField, so private fields declared on
        // parent classes are found. Interfaces are not searched.
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Double-checked locking: after the first call this returns without locking. A failed attempt
     * still marks the bridge initialized, so it is never retried and available stays false.
     */
    private static void ensureInitialized() {
        if (initialized) {
            return;
        }

        synchronized (SandevistanPalladiumBridge.class) {
            if (initialized) {
                return;
            }

            try {
                Class<?> powerManagerClass = Class.forName("net.threetag.palladium.power.PowerManager");
                Class<?> powerClass = Class.forName("net.threetag.palladium.power.Power");
                Class<?> abilityConfigurationClass = Class.forName("net.threetag.palladium.power.ability.AbilityConfiguration");
                Class<?> powerHolderClass = Class.forName("net.threetag.palladium.power.DefaultPowerHolder");
                Class<?> powerValidatorClass = Class.forName("net.threetag.palladium.power.IPowerValidator");

                getPowerManagerInstanceMethod = powerManagerClass.getMethod("getInstance", Level.class);
                getPowerMethod = powerManagerClass.getMethod("getPower", ResourceLocation.class);
                getPowerIdsMethod = powerManagerClass.getMethod("getIds");
                getPowerAbilitiesMethod = powerClass.getMethod("getAbilities");
                getPowerHandlerMethod = powerManagerClass.getMethod("getPowerHandler", LivingEntity.class);
                getAbilityConfigurationIdMethod = abilityConfigurationClass.getMethod("getId");
                isAbilityConfigurationBuyableMethod = abilityConfigurationClass.getMethod("isBuyable");
                // The parameter types must match the arguments passed in getStoredPowerHolder:
                // entity, power, then the validator.
                defaultPowerHolderConstructor = powerHolderClass.getConstructor(LivingEntity.class, powerClass, powerValidatorClass);
                defaultPowerHolderConstructor.setAccessible(true);

                Field alwaysActiveField = powerValidatorClass.getField("ALWAYS_ACTIVE");
                alwaysActiveField.setAccessible(true);
                alwaysActiveValidator = alwaysActiveField.get(null);

                // Set only after every handle above resolved, so a partial failure never exposes
                // half-initialized handles as usable.
                available = true;
            } catch (Exception exception) {
                available = false;
                logFailure(exception);
            } finally {
                initialized = true;
            }
        }
    }

    private static void logFailure(Exception exception) {
        // compareAndSet lets exactly one thread win, so concurrent failures still produce a single
        // warning.
        if (LOGGED_FAILURE.compareAndSet(false, true)) {
            ZaldeviaMod.LOGGER.warn("[Cyberpunk/Palladium] Reflection bridge unavailable", exception);
        }
    }
}
