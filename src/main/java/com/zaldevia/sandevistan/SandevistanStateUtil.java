/*
 * Reads Sandevistan state from scoreboard objectives and persistent cyberware data, and maps an
 * entity to a SandevistanDescriptor and its unlocked upgrade values. Activity and charge come from
 * the er_sandy_active and er_sandy_charge scores via getScore. The installed OS item is resolved
 * through three fallbacks, then matched to descriptors by power id or by the power id of the
 * descriptor's item. Tier lookups ask SandevistanPalladiumBridge for an unlocked tier under a name
 * prefix built for each track, and stat and branch values are read at that tier.
 * resolveActiveWarpDancerResistElements chains activity, active descriptor and stat lookup into
 * the percent that the runtime handlers use.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.cyberware.CyberwareDefinitions;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/**
 * Shared Sandevistan state and descriptor helpers.
 */
public final class SandevistanStateUtil {
  /**
   * Ability id that findActiveDescriptor checks on each descriptor's power to decide which one is
   * running.
   */
  public static final String MAIN_ABILITY_ID = "Sandevistan";

  private SandevistanStateUtil() {}

  /**
   * Reads the entity's score for the given objective; 0 when the objective or score is missing.
   */
  public static int getScore(@Nullable Entity entity, String objectiveName) {
    if (entity == null || objectiveName == null || objectiveName.isBlank() || entity.m_9236_() == null) {
      return 0;
    }
    Scoreboard scoreboard = entity.m_9236_().m_6188_();
    if (scoreboard == null) {
      return 0;
    }
    Objective objective = scoreboard.m_83477_(objectiveName);
    if (objective == null) {
      return 0;
    }
    String scoreName = entity.m_6302_();
    // A missing score returns 0 instead of being read, like the other missing-data cases above.
    if (!scoreboard.m_83461_(scoreName, objective)) {
      return 0;
    }
    return scoreboard.m_83471_(scoreName, objective).m_83400_();
  }

  public static boolean isSandevistanActive(@Nullable LivingEntity entity) {
    // Any positive score counts as active. A result of 0 also covers a null entity, a missing
    // objective or an absent score.
    return getScore(entity, "er_sandy_active") > 0;
  }

  public static int getPersonalTps(@Nullable LivingEntity entity) {
    return 20;
  }

  public static int getCharge(@Nullable LivingEntity entity) {
    // Clamped to 0..10000, e.g. a score of 12000 reads as 10000 and -5 reads as 0, so the
    // runtime's charge gains start from a value inside that range.
    return Math.max(0, Math.min(10000, getScore(entity, "er_sandy_charge")));
  }

  /**
   * Returns the descriptor matching the installed Sandevistan OS whose power the entity owns.
   */
  @Nullable
  public static SandevistanDescriptor findOwnedDescriptor(@Nullable LivingEntity entity, List<SandevistanDescriptor> descriptors) {
    if (entity == null || descriptors == null || descriptors.isEmpty()) {
      return null;
    }

    String installedPowerId = resolveInstalledOsPowerId(entity);
    if (installedPowerId.isBlank()) {
      return null;
    }

    // List order decides ties: the first descriptor that matches the installed OS and whose power
    // the bridge reports as owned wins.
    for (SandevistanDescriptor descriptor : descriptors) {
      if (!matchesInstalledOs(installedPowerId, descriptor)) {
        continue;
      }
      if (SandevistanPalladiumBridge.hasPower(entity, descriptor.powerId())) {
        return descriptor;
      }
    }
    return null;
  }

  /**
   * Client-side descriptor lookup for the installed Sandevistan OS, by item id first and then by
   * power id. Does not require the power to be owned.
   */
  @Nullable
  public static SandevistanDescriptor findOwnedDescriptorForHud(@Nullable LivingEntity entity) {
    String installedOsItem = resolveInstalledSandevistanItemId(entity);
    if (installedOsItem.isBlank()) {
      return null;
    }

    SandevistanDescriptor byItemId = SandevistanDescriptors.clientByItemId(installedOsItem);
    if (byItemId != null) {
      return byItemId;
    }

    List<SandevistanDescriptor> descriptors = SandevistanDescriptors.clientDescriptors();
    if (descriptors.isEmpty()) {
      return null;
    }

    // Fallback when no descriptor is registered for the item itself. It compares power ids, so a
    // descriptor with a different item id can still match through its power.
    String installedPowerId = CyberwareDefinitions.resolvePowerIdForInstalledItem(installedOsItem);
    for (SandevistanDescriptor descriptor : descriptors) {
      if (matchesInstalledOs(installedPowerId, descriptor)) {
        return descriptor;
      }
    }
    return null;
  }

  /**
   * True when a Sandevistan OS item is installed, regardless of power registration.
   */
  public static boolean hasInstalledSandevistanForHud(@Nullable LivingEntity entity) {
    return !resolveInstalledSandevistanItemId(entity).isBlank();
  }

  /**
   * Resolves the installed Sandevistan OS item id from the cyberware data, the OS icon score, or the
   * installed item snapshot, in that order; empty when none is found.
   */
  public static String resolveInstalledSandevistanItemId(@Nullable LivingEntity entity) {
    if (entity == null) {
      return "";
    }

    CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(entity.getPersistentData());
    // Normalized before the check here, while the two fallbacks check the raw id and normalize
    // only the returned value.
    String installedOsItem = CyberwareDataUtil.normalizeItemId(CyberwareDataUtil.resolveInstalledOsItemId(cyberware));
    if (CyberwareDefinitions.isSandevistanItem(installedOsItem)) {
      return installedOsItem;
    }

    // Consulted only when the cyberware data names no Sandevistan item; a missing icon score reads
    // as 0.
    int iconIndex = getScore(entity, "er_cw_icon_os");
    String iconResolved = CyberwareDefinitions.resolveOsItemIdFromIconIndex(iconIndex);
    if (CyberwareDefinitions.isSandevistanItem(iconResolved)) {
      return CyberwareDataUtil.normalizeItemId(iconResolved);
    }

    // Last resort: scans the snapshot item list and returns the first Sandevistan item, which
    // needs a non-null cyberware tag.
    if (cyberware != null) {
      for (String itemId : CyberwareDataUtil.collectInstalledItemsForPowerSnapshot(cyberware)) {
        if (CyberwareDefinitions.isSandevistanItem(itemId)) {
          return CyberwareDataUtil.normalizeItemId(itemId);
        }
      }
    }

    return "";
  }

  private static String resolveInstalledOsPowerId(@Nullable LivingEntity entity) {
    if (entity == null) {
      return "";
    }

    String installedOsItem = resolveInstalledSandevistanItemId(entity);
    if (installedOsItem.isBlank()) {
      return "";
    }
    return CyberwareDefinitions.resolvePowerIdForInstalledItem(installedOsItem);
  }

  private static boolean matchesInstalledOs(String installedPowerId, SandevistanDescriptor descriptor) {
    // A descriptor also matches when its powerId differs but its itemId resolves to the installed
    // power id.
    if (installedPowerId.equals(descriptor.powerId())) {
      return true;
    }
    return installedPowerId.equals(
        CyberwareDefinitions.resolvePowerIdForInstalledItem(descriptor.itemId())
    );
  }

  /**
   * Returns the first descriptor whose main Sandevistan ability is enabled on the entity.
   */
  @Nullable
  public static SandevistanDescriptor findActiveDescriptor(@Nullable LivingEntity entity, List<SandevistanDescriptor> descriptors) {
    if (entity == null || descriptors == null || descriptors.isEmpty()) {
      return null;
    }

    // Returns the first enabled match in list order, whichever OS item is installed.
    for (SandevistanDescriptor descriptor : descriptors) {
      if (SandevistanPalladiumBridge.isAbilityEnabled(entity, descriptor.powerId(), MAIN_ABILITY_ID)) {
        return descriptor;
      }
    }
    return null;
  }

  /**
   * Unlocked duration upgrade tier of the descriptor's power.
   */
  public static int resolveDurationTier(LivingEntity entity, SandevistanDescriptor descriptor) {
    // The tier count bounds the lookup. Duration and cooldown use fixed prefixes, while stats and
    // special branches embed their own id.
    return SandevistanPalladiumBridge.getUnlockedTier(
        entity,
        descriptor.powerId(),
        "upgrade_duration_",
        descriptor.duration().tierCount()
    );
  }

  /**
   * Unlocked cooldown upgrade tier of the descriptor's power.
   */
  public static int resolveCooldownTier(LivingEntity entity, SandevistanDescriptor descriptor) {
    return SandevistanPalladiumBridge.getUnlockedTier(
        entity,
        descriptor.powerId(),
        "upgrade_cooldown_",
        descriptor.cooldown().tierCount()
    );
  }

  /**
   * The prefix embeds the stat id, so a stat with id resist_elements is looked up under
   * upgrade_stat_resist_elements_.
   */
  public static int resolveStatTier(LivingEntity entity, SandevistanDescriptor descriptor, SandevistanDescriptor.StatTrack stat) {
    return SandevistanPalladiumBridge.getUnlockedTier(
        entity,
        descriptor.powerId(),
        "upgrade_stat_" + stat.id() + "_",
        stat.tierCount()
    );
  }

  public static double resolveStatValue(LivingEntity entity, SandevistanDescriptor descriptor, SandevistanDescriptor.StatTrack stat) {
    return stat.valueAt(resolveStatTier(entity, descriptor, stat));
  }

  /**
   * Same scheme as stats, with upgrade_special_ plus the branch id. applyNeutralizeProc reads
   * these values through resolveSpecialBranchValue.
   */
  public static int resolveSpecialBranchTier(LivingEntity entity, SandevistanDescriptor descriptor, SandevistanDescriptor.SpecialBranch branch) {
    return SandevistanPalladiumBridge.getUnlockedTier(
        entity,
        descriptor.powerId(),
        "upgrade_special_" + branch.id() + "_",
        branch.tierCount()
    );
  }

  public static double resolveSpecialBranchValue(LivingEntity entity, SandevistanDescriptor descriptor, SandevistanDescriptor.SpecialBranch branch) {
    return branch.resolvedValue(resolveSpecialBranchTier(entity, descriptor, branch));
  }

  /**
   * Elemental resistance percent of the active Warp Dancer OS; 0 when Sandevistan is inactive or
   * another variant is active.
   */
  public static double resolveActiveWarpDancerResistElements(@Nullable LivingEntity entity) {
    // Each zero return turns off all elemental scaling in SandevistanRuntime, since its handlers
    // stop at a percent of 0 or below.
    if (entity == null || !isSandevistanActive(entity)) {
      return 0.0D;
    }

    SandevistanDescriptor descriptor = findActiveDescriptor(entity, SandevistanDescriptors.serverDescriptors());
    // Only the sandevistan_warp_dancer variant supplies resistance. The descriptor checked is the
    // first enabled one from findActiveDescriptor.
    if (descriptor == null || !"sandevistan_warp_dancer".equals(descriptor.variantId())) {
      return 0.0D;
    }

    // The stat value at the unlocked tier is returned unclamped. For values above 100, the runtime
    // clamps its multiplier at 0.
    SandevistanDescriptor.StatTrack statTrack = descriptor.findStat("resist_elements");
    if (statTrack == null) {
      return 0.0D;
    }
    return resolveStatValue(entity, descriptor, statTrack);
  }
}
