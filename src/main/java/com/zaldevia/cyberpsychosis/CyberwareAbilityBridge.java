/*
 * Reaches Palladium's power system only by reflection, locating its PowerManager by class name at
 * runtime. ensureInitialized resolves three static methods once. getPowerHolder uses them to find
 * the holder for a power id, getAbility reads one ability from the holder's getAbilities map, and
 * the two package methods invoke keyPressed or isEnabled on that ability. Every failure ends in
 * false or null, and only the first exception is logged.
 */
package com.zaldevia.cyberpsychosis;

import com.zaldevia.ZaldeviaMod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

final class CyberwareAbilityBridge {
	private static final AtomicBoolean LOGGED_FAILURE = new AtomicBoolean(false);
	/**
	 * Per-class method caches. Optional.empty records a missing method, so that class is not
	 * scanned again.
	 */
	private static final Map<Class<?>, Optional<Method>> GET_POWER_HOLDER_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Method>> GET_ABILITIES_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Method>> KEY_PRESSED_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Method>> IS_ENABLED_CACHE = new ConcurrentHashMap<>();

	/**
	 * Both are volatile for the double-checked initialization. The Method fields are written
	 * before initialized is set, so a thread that sees initialized as true also sees them.
	 */
	private static volatile boolean initialized;
	private static volatile boolean available;

	private static Method getPowerManagerInstanceMethod;
	private static Method getPowerMethod;
	private static Method getPowerHandlerMethod;

	private CyberwareAbilityBridge() {
	}

	static boolean triggerAbility(@Nullable ServerPlayer player, String powerId, String abilityId) {
		Object ability = getAbility(player, powerId, abilityId);
		if (ability == null || player == null) {
			return false;
		}

		try {
			Method keyPressed = findCachedMethod(KEY_PRESSED_CACHE, ability.getClass(), "keyPressed", 2);
			if (keyPressed == null) {
				return false;
			}
			// A press followed by a release. true means both calls returned, not that the ability
			// did anything.
			keyPressed.invoke(ability, player, true);
			keyPressed.invoke(ability, player, false);
			return true;
		} catch (Exception exception) {
			logFailure(exception);
			return false;
		}
	}

	static boolean isAbilityEnabled(@Nullable LivingEntity entity, String powerId, String abilityId) {
		Object ability = getAbility(entity, powerId, abilityId);
		if (ability == null) {
			return false;
		}
		try {
			Method method = findCachedMethod(IS_ENABLED_CACHE, ability.getClass(), "isEnabled", 0);
			if (method == null) {
				return false;
			}
			Object result = method.invoke(ability);
			// Anything other than a Boolean true, including null, counts as disabled.
			return result instanceof Boolean enabled && enabled;
		} catch (Exception exception) {
			logFailure(exception);
			return false;
		}
	}

	@Nullable
	private static Object getAbility(@Nullable LivingEntity entity, String powerId, String abilityId) {
		Object holder = getPowerHolder(entity, powerId);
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
			// Looked up with the raw string, so a map keyed by another type yields null.
			return abilities.get(abilityId);
		} catch (Exception exception) {
			logFailure(exception);
			return null;
		}
	}

	@Nullable
	private static Object getPowerHolder(@Nullable LivingEntity entity, String powerId) {
		if (entity == null || entity.m_9236_() == null || powerId == null || powerId.isBlank()) {
			return null;
		}

		ensureInitialized();
		// Once the class or a method failed to resolve, this stays false for the whole process.
		if (!available) {
			return null;
		}

		try {
			ResourceLocation powerLocation = ResourceLocation.m_135820_(powerId);
			if (powerLocation == null) {
				return null;
			}

			// A static call with a null receiver. The manager, the power and the handler are each
			// required, and a null at any step ends the lookup.
			Object powerManager = getPowerManagerInstanceMethod.invoke(null, entity.m_9236_());
			if (powerManager == null) {
				return null;
			}
			Object power = getPowerMethod.invoke(powerManager, powerLocation);
			if (power == null) {
				return null;
			}

			// The handler must come back as a non-empty Optional; any other return ends the
			// lookup.
			Object optionalHandler = getPowerHandlerMethod.invoke(null, entity);
			if (!(optionalHandler instanceof Optional<?> handlerOptional) || handlerOptional.isEmpty()) {
				return null;
			}
			Object handler = handlerOptional.get();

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

	@Nullable
	private static Method findCachedMethod(Map<Class<?>, Optional<Method>> cache, Class<?> type, String methodName, int parameterCount) {
		// computeIfAbsent keys the cache by runtime class. When several public methods share the
		// name and parameter count, the first one getMethods lists is kept.
		return cache.computeIfAbsent(type, key -> Optional.ofNullable(findMethod(key, methodName, parameterCount)))
				.orElse(null);
	}

	@Nullable
	private static Method findMethod(Class<?> type, String methodName, int parameterCount) {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == parameterCount) {
				method.setAccessible(true);
				return method;
			}
		}
		return null;
	}

	private static void ensureInitialized() {
		if (initialized) {
			return;
		}
		// Checked again under the class lock, so only one thread resolves the methods.
		synchronized (CyberwareAbilityBridge.class) {
			if (initialized) {
				return;
			}
			try {
				Class<?> powerManagerClass = Class.forName("net.threetag.palladium.power.PowerManager");
				getPowerManagerInstanceMethod = powerManagerClass.getMethod("getInstance", Level.class);
				getPowerMethod = powerManagerClass.getMethod("getPower", ResourceLocation.class);
				getPowerHandlerMethod = powerManagerClass.getMethod("getPowerHandler", LivingEntity.class);
				// Set only after all three lookups succeed, so the Method fields are non-null
				// whenever available is true.
				available = true;
			} catch (Exception exception) {
				available = false;
				logFailure(exception);
			} finally {
				// Set in finally, so a failed attempt is not retried on later calls.
				initialized = true;
			}
		}
	}

	private static void logFailure(Exception exception) {
		// compareAndSet lets exactly one thread log the first failure; later exceptions are
		// dropped without logging.
		if (LOGGED_FAILURE.compareAndSet(false, true)) {
			ZaldeviaMod.LOGGER.warn("[Cyberpunk/Cyberpsychosis] Palladium ability bridge unavailable", exception);
		}
	}
}
