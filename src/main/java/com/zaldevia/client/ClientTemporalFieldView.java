/*
 * Keeps the client's latest copies of temporal bubbles, nearby players' observed states and the
 * local player's state, and answers slow and speed queries from them. Each apply method builds a
 * fresh map and swaps it whole into a volatile field, so a query sees either the old or the new
 * snapshot. World slow at a point is the largest slowPct among bubbles containing it, and own slow
 * keeps only one owner's bubbles. A player's effective slow prefers their observed state, then the
 * local state for the local player, and only otherwise combines world and own slow through
 * TemporalMath.
 */
package com.zaldevia.client;

import com.zaldevia.sandevistan.TemporalBubble;
import com.zaldevia.sandevistan.TemporalClientHooks;
import com.zaldevia.sandevistan.TemporalLocalState;
import com.zaldevia.sandevistan.TemporalMath;
import com.zaldevia.sandevistan.TemporalObservedPlayerState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClientTemporalFieldView {
	private static volatile Map<UUID, TemporalBubble> BUBBLES = Map.of();
	private static volatile Map<UUID, TemporalObservedPlayerState> OBSERVED_PLAYERS = Map.of();
	private static volatile TemporalLocalState localState = TemporalLocalState.EMPTY;

	private ClientTemporalFieldView() {
	}

	public static void applyBubbleSnapshot(final List<CompoundTag> tags, final ResourceKey<Level> fallbackDimension) {
		Map<UUID, TemporalBubble> updated = new LinkedHashMap<>();
		for (CompoundTag tag : tags) {
			TemporalBubble bubble = TemporalBubble.fromTag(tag, fallbackDimension);
			// A repeated bubble id keeps its first position in the map but holds the later tag's
			// bubble.
			updated.put(bubble.bubbleId(), bubble);
		}

		// An empty snapshot also clears particle states through TemporalClientHooks; clear() below
		// does not.
		if (updated.isEmpty()) {
			BUBBLES = Map.of();
			TemporalClientHooks.clearParticleStates();
			return;
		}

		BUBBLES = Collections.unmodifiableMap(updated);
	}

	public static void setLocalState(final TemporalLocalState state) {
		// Null resets to EMPTY, so getLocalState never returns null.
		localState = state == null ? TemporalLocalState.EMPTY : state;
	}

	public static void applyNearbyPlayerVisualSnapshot(final List<TemporalObservedPlayerState> players) {
		// A null list clears observed players; below, null entries and entries without a player id
		// are skipped, and a repeated id keeps the last state.
		if (players == null) {
			OBSERVED_PLAYERS = Map.of();
			return;
		}

		Map<UUID, TemporalObservedPlayerState> updated = new LinkedHashMap<>();
		for (TemporalObservedPlayerState state : players) {
			if (state == null || state.playerId() == null) {
				continue;
			}
			updated.put(state.playerId(), state);
		}

		OBSERVED_PLAYERS = updated.isEmpty() ? Map.of() : Collections.unmodifiableMap(updated);
	}

	public static TemporalLocalState getLocalState() {
		return localState;
	}

	public static TemporalObservedPlayerState getObservedPlayerState(final UUID playerId) {
		if (playerId == null) {
			return null;
		}
		return OBSERVED_PLAYERS.get(playerId);
	}

	/**
	 * Unknown or null ids mean no tint.
	 */
	public static boolean isEntityTintActive(final UUID playerId) {
		if (playerId == null) {
			return false;
		}

		TemporalObservedPlayerState state = OBSERVED_PLAYERS.get(playerId);
		return state != null && state.entityTintActive();
	}

	public static boolean hasBubbles() {
		return !BUBBLES.isEmpty();
	}

	public static double queryWorldSlowPctAt(final BlockPos pos) {
		// Block overloads sample the block's middle by adding 0.5 to both coordinates.
		return queryWorldSlowPctAt(pos.m_123341_() + 0.5D, pos.m_123343_() + 0.5D);
	}

	public static double queryWorldSlowPctAt(final double x, final double z) {
		if (BUBBLES.isEmpty()) {
			return 0.0D;
		}

		double slow = 0.0D;
		for (TemporalBubble bubble : BUBBLES.values()) {
			// Overlapping bubbles don't stack: slows of 0.3 and 0.6 at one point give 0.6. The
			// 0.0001 is the tolerance passed to contains.
			if (bubble.contains(x, z, 0.0001D)) {
				slow = Math.max(slow, bubble.slowPct());
			}
		}

		return slow;
	}

	public static double queryWorldSpeedScaleAt(final BlockPos pos) {
		return TemporalMath.speedScaleFromSlow(queryWorldSlowPctAt(pos));
	}

	public static double queryWorldSpeedScaleAt(final double x, final double z) {
		return TemporalMath.speedScaleFromSlow(queryWorldSlowPctAt(x, z));
	}

	public static double queryOwnSlowPctAt(final UUID ownerId, final BlockPos pos) {
		return queryOwnSlowPctAt(ownerId, pos.m_123341_() + 0.5D, pos.m_123343_() + 0.5D);
	}

	public static double queryOwnSlowPctAt(final UUID ownerId, final double x, final double z) {
		if (ownerId == null || BUBBLES.isEmpty()) {
			return 0.0D;
		}

		double slow = 0.0D;
		for (TemporalBubble bubble : BUBBLES.values()) {
			// Same max rule, limited to bubbles whose ownerId equals the given owner.
			if (ownerId.equals(bubble.ownerId()) && bubble.contains(x, z, 0.0001D)) {
				slow = Math.max(slow, bubble.slowPct());
			}
		}
		return slow;
	}

	public static double queryEffectiveSlowPctForPlayer(final UUID playerId, final BlockPos pos) {
		return queryEffectiveSlowPctForPlayer(playerId, pos.m_123341_() + 0.5D, pos.m_123343_() + 0.5D);
	}

	public static double queryEffectiveSlowPctForPlayer(final UUID playerId, final double x, final double z) {
		TemporalObservedPlayerState observed = getObservedPlayerState(playerId);
		// An observed state for the player wins over anything computed locally.
		if (observed != null) {
			return observed.playerState().effectiveSlowPct();
		}

		// The local player uses the stored local state rather than the bubble map.
		if (playerId != null && playerId.equals(ClientMinecraftAccess.localPlayerId())) {
			return localState.effectiveSlowPct();
		}

		return TemporalMath.resolveEffectiveSlow(queryWorldSlowPctAt(x, z), queryOwnSlowPctAt(playerId, x, z));
	}

	public static double queryEffectiveSpeedScaleForPlayer(final UUID playerId, final BlockPos pos) {
		return TemporalMath.speedScaleFromSlow(queryEffectiveSlowPctForPlayer(playerId, pos));
	}

	public static double queryEffectiveSpeedScaleForPlayer(final UUID playerId, final double x, final double z) {
		return TemporalMath.speedScaleFromSlow(queryEffectiveSlowPctForPlayer(playerId, x, z));
	}

	public static boolean hasFrozenLocalPlayer() {
		return localState.frozen();
	}

	public static void clear() {
		BUBBLES = Map.of();
		OBSERVED_PLAYERS = Map.of();
		localState = TemporalLocalState.EMPTY;
	}

	private static final class ClientMinecraftAccess {
		/**
		 * Null when the client has no player, so no non-null id matches it.
		 */
		private static UUID localPlayerId() {
			Minecraft mc = Minecraft.m_91087_();
			return mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
		}
	}
}
