/*
 * Exposes a living entity's cyberware data to script code: it unwraps whatever object a script
 * passes in to a LivingEntity, reads the cyberware tag from that entity's persistent data, and
 * converts it to and from a flat JSON document. Reads on a ServerPlayer first run
 * CyberwareSavedDataHydrator, so state saved from the ripperdoc menu is loaded before anything is
 * inspected. Writes copy the existing cyberware tag, drop the canonical installed keys and rebuild
 * them from the JSON, deriving OS slots, manual activation slots, suppressor doses, a legacy
 * installed map and the load. The tag is then stored, and on the server the capacity is recomputed
 * and the runtime cache resynced. Generic persistent-data getters and setters share the same
 * subject resolution and key normalization.
 */
package com.zaldevia.cyberware;

import com.zaldevia.util.CyberwareDataUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Static-only facade; every public method accepts any object and returns a neutral default (false,
 * empty string, zero) when it cannot be resolved to a LivingEntity.
 */
public final class CyberwareScriptBridge {
    /**
     * One shared Gson instance serves every JSON export; Gson instances are thread-safe, so
     * sharing one is fine.
     */
    private static final Gson GSON = new Gson();
    private static final String CURRENT_LOAD_KEY = "current_load";
    private static final String SUPPRESSOR_DOSES_KEY = "suppressor_doses";
    /**
     * Capacity bookkeeping keys that are exported as integers and, on import, clamped to zero or
     * more and written back.
     */
    private static final String[] CAPACITY_KEYS = {
        "max_capacity",
        "max_capacity_base",
        "capacity_upgrade_tier_cache",
        "capacity_upgrade_seen"
    };

    /**
     * Prevents instantiation of this static utility class.
     */
    private CyberwareScriptBridge() {
    }

    /**
     * Returns the hydrator's own result for server players; any other subject, client players
     * included, gets false without touching data.
     */
    public static boolean hydrateIfNeeded(@Nullable Object subject) {
        LivingEntity entity = resolveLivingEntity(subject);
        if (entity instanceof ServerPlayer player) {
            return CyberwareSavedDataHydrator.hydrateFromSavedMenuIfNeeded(player);
        }
        return false;
    }

    /**
     * Hydrates first so the export reflects menu-saved state. It returns an empty string, not
     * "{}", when no entity resolves. The LinkedHashMap keeps a fixed key order: canonical keys
     * first, then suppressor doses, then the remaining primitive fields.
     */
    public static String toCyberwareJson(@Nullable Object subject) {
        LivingEntity entity = resolveLivingEntity(subject);
        if (entity == null) {
            return "";
        }
        if (entity instanceof ServerPlayer player) {
            CyberwareSavedDataHydrator.hydrateFromSavedMenuIfNeeded(player);
        }

        CompoundTag cyberware = CyberwareStore.getCyberwareTag(entity.getPersistentData());
        CyberwareState state = CyberwareState.fromCyberwareTag(cyberware);
        Map<String, Object> out = new LinkedHashMap<>();
        // Negative stored loads are reported as 0, matching getCurrentLoad.
        out.put(CURRENT_LOAD_KEY, cyberware == null ? 0 : Math.max(0, cyberware.m_128451_(CURRENT_LOAD_KEY)));
        // A blank OS becomes null rather than an empty string.
        out.put("installed_os", emptyToNull(state.installedOs()));
        out.put("installed_physical", toStringMap(cyberware, "installed_physical"));
        out.put("installed_components", toStringMap(cyberware, "installed_components"));
        out.put("installed", toStringMap(cyberware, "installed"));
        // The slot maps are copied into fresh LinkedHashMaps so the serialized output is detached
        // from the state object.
        out.put("installed_body_slots", new LinkedHashMap<>(state.bodySlots()));
        out.put("installed_activation_slots", new LinkedHashMap<>(state.activationSlots()));

        if (cyberware != null) {
            if (cyberware.m_128425_(SUPPRESSOR_DOSES_KEY, 99)) {
                // Exported doses are clamped to the 0 to 16 range; a stored 40 is reported as 16.
                out.put(SUPPRESSOR_DOSES_KEY, clampSuppressorDoses(cyberware.m_128451_(SUPPRESSOR_DOSES_KEY)));
            }
            // Copies every other primitive-typed entry so script data kept under the same tag
            // round-trips through JSON.
            copyPrimitiveFields(cyberware, out);
            for (String key : CAPACITY_KEYS) {
                // The capacity keys are also picked up by copyPrimitiveFields; putting them again
                // here writes an int value in their existing map position.
                if (cyberware.m_128425_(key, 99)) {
                    out.put(key, cyberware.m_128451_(key));
                }
            }
        }

        return GSON.toJson(out);
    }

    /**
     * Needs only a Player, not a ServerPlayer, so client-side players can be rewritten too, but
     * the capacity and cache follow-up runs only on the server. It returns false on a missing
     * entity, a blank or null string, unparsable JSON, or a JSON root that is not an object.
     */
    public static boolean replaceCyberwareJson(@Nullable Object subject, @Nullable String json) {
        LivingEntity entity = resolveLivingEntity(subject);
        if (!(entity instanceof Player player) || json == null || json.isBlank()) {
            return false;
        }

        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            return false;
        }
        if (!parsed.isJsonObject()) {
            return false;
        }

        JsonObject root = parsed.getAsJsonObject();
        CompoundTag persistent = player.getPersistentData();
        // The edit works on a copy of any existing tag, so keys outside the canonical set survive
        // and nothing is changed until the put below.
        CompoundTag cyberware = persistent.m_128425_("cyberware", 10)
            ? persistent.m_128469_("cyberware").m_6426_()
            : new CompoundTag();
        // Clearing before writing means any canonical key absent from the JSON ends up removed,
        // not left with its old value.
        clearCanonicalProjection(cyberware);
        writeCanonicalProjection(cyberware, root);

        CyberwareStore.putCyberwareTag(persistent, cyberware);
        if (player instanceof ServerPlayer serverPlayer) {
            // Capacity is recomputed before the runtime cache is synced, so the sync reads the
            // store after the new capacity values are persisted.
            CyberwareCapacityService.recomputeAndPersist(serverPlayer);
            CyberwareRuntimeCacheService.sync(serverPlayer, CyberwareStore.read(serverPlayer));
        }
        return true;
    }

    /**
     * Returns true only when the saved menu entry was present and has been removed, so repeated
     * calls return false after the first.
     */
    public static boolean clearSavedRipperdocMenu(@Nullable Object subject) {
        LivingEntity entity = resolveLivingEntity(subject);
        if (entity == null) {
            return false;
        }

        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.m_128441_("CyberpunkRipperdocGui")) {
            return false;
        }

        persistent.m_128473_("CyberpunkRipperdocGui");
        return true;
    }

    public static String getInstalledOs(@Nullable Object subject) {
        return readState(subject).installedOs();
    }

    public static String getInstalledBodyItem(@Nullable Object subject, @Nullable String bodySlot) {
        return readState(subject).installedBodyItem(bodySlot);
    }

    public static String getInstalledActivationItem(@Nullable Object subject, @Nullable String activationSlot) {
        return readState(subject).installedActivationItem(activationSlot);
    }

    public static boolean hasInstalledCyberware(@Nullable Object subject) {
        return readState(subject).hasInstalledCyberware();
    }

    /**
     * Matches against the OS, the power-snapshot item list, and the values of the body and
     * activation slot maps. A blank or unnormalizable id is never reported as installed.
     */
    public static boolean hasInstalledItem(@Nullable Object subject, @Nullable String itemId) {
        String normalized = CyberwareDataUtil.normalizeItemId(itemId);
        if (normalized.isBlank()) {
            return false;
        }

        CyberwareState state = readState(subject);
        return normalized.equals(state.installedOs())
            || state.installedItemsForPowerSnapshot().contains(normalized)
            || state.bodySlots().containsValue(normalized)
            || state.activationSlots().containsValue(normalized);
    }

    public static boolean isInstalledBodyItem(@Nullable Object subject, @Nullable String bodySlot, @Nullable String itemId) {
        String normalized = CyberwareDataUtil.normalizeItemId(itemId);
        // Compares the normalized id with the slot's item, so a blank id never matches even an
        // empty slot.
        return !normalized.isBlank() && normalized.equals(getInstalledBodyItem(subject, bodySlot));
    }

    public static int getCurrentLoad(@Nullable Object subject) {
        CompoundTag cyberware = getCyberware(subject);
        // Does not hydrate, unlike readState, so it reports whatever load is currently stored,
        // clamped to zero or more.
        return cyberware == null ? 0 : Math.max(0, cyberware.m_128451_(CURRENT_LOAD_KEY));
    }

    public static String describeState(@Nullable Object subject) {
        CyberwareState state = readState(subject);
        // Produces text such as "os=- body={...} activation={...} load=0", where a blank OS shows
        // as a dash. The subject is resolved again for the load.
        return "os=" + valueOrDash(state.installedOs())
            + " body=" + state.bodySlots()
            + " activation=" + state.activationSlots()
            + " load=" + getCurrentLoad(subject);
    }

    /**
     * Keys are trimmed and lower-cased before use, so " Foo " and "foo" address the same entry. A
     * missing entity or blank key yields "".
     */
    public static String getPersistentString(@Nullable Object subject, @Nullable String key) {
        CompoundTag persistent = getPersistent(subject);
        String normalizedKey = normalizeKey(key);
        if (persistent == null || normalizedKey.isBlank()) {
            return "";
        }
        return persistent.m_128461_(normalizedKey);
    }

    public static int getPersistentInt(@Nullable Object subject, @Nullable String key) {
        CompoundTag persistent = getPersistent(subject);
        String normalizedKey = normalizeKey(key);
        if (persistent == null || normalizedKey.isBlank()) {
            return 0;
        }
        return persistent.m_128451_(normalizedKey);
    }

    public static long getPersistentLong(@Nullable Object subject, @Nullable String key) {
        CompoundTag persistent = getPersistent(subject);
        String normalizedKey = normalizeKey(key);
        if (persistent == null || normalizedKey.isBlank()) {
            return 0L;
        }
        return persistent.m_128454_(normalizedKey);
    }

    /**
     * Writes are silently skipped when the entity or key is unusable, and a null value is stored
     * as an empty string.
     */
    public static void putPersistentString(@Nullable Object subject, @Nullable String key, @Nullable String value) {
        CompoundTag persistent = getPersistent(subject);
        String normalizedKey = normalizeKey(key);
        if (persistent != null && !normalizedKey.isBlank()) {
            persistent.m_128359_(normalizedKey, value == null ? "" : value);
        }
    }

    public static void putPersistentInt(@Nullable Object subject, @Nullable String key, int value) {
        CompoundTag persistent = getPersistent(subject);
        String normalizedKey = normalizeKey(key);
        if (persistent != null && !normalizedKey.isBlank()) {
            persistent.m_128405_(normalizedKey, value);
        }
    }

    public static void putPersistentLong(@Nullable Object subject, @Nullable String key, long value) {
        CompoundTag persistent = getPersistent(subject);
        String normalizedKey = normalizeKey(key);
        if (persistent != null && !normalizedKey.isBlank()) {
            persistent.m_128356_(normalizedKey, value);
        }
    }

    public static void removePersistent(@Nullable Object subject, @Nullable String key) {
        CompoundTag persistent = getPersistent(subject);
        String normalizedKey = normalizeKey(key);
        if (persistent != null && !normalizedKey.isBlank()) {
            persistent.m_128473_(normalizedKey);
        }
    }

    /**
     * The entity may be null here; whatever CyberwareStore.read does with null decides what the
     * query methods see for unresolved subjects.
     */
    private static CyberwareState readState(@Nullable Object subject) {
        LivingEntity entity = resolveLivingEntity(subject);
        if (entity instanceof ServerPlayer player) {
            CyberwareSavedDataHydrator.hydrateFromSavedMenuIfNeeded(player);
        }
        return CyberwareStore.read(entity);
    }

    @Nullable
    private static CompoundTag getCyberware(@Nullable Object subject) {
        CompoundTag persistent = getPersistent(subject);
        if (persistent == null) {
            return null;
        }
        return CyberwareStore.getCyberwareTag(persistent);
    }

    @Nullable
    private static CompoundTag getPersistent(@Nullable Object subject) {
        LivingEntity entity = resolveLivingEntity(subject);
        return entity == null ? null : entity.getPersistentData();
    }

    @Nullable
    private static LivingEntity resolveLivingEntity(@Nullable Object subject) {
        // An identity-based visited set is used so wrappers that override equals or hashCode are
        // still tracked per instance, and cycles between wrappers terminate.
        return resolveLivingEntity(subject, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    // Unwraps script-side wrappers via well-known accessors and fields; visited guards against cycles.
    @Nullable
    private static LivingEntity resolveLivingEntity(@Nullable Object subject, Set<Object> visited) {
        // The visited set is shared across all branches of one lookup, so an object reached a
        // second time is not searched again.
        if (subject == null || visited.contains(subject)) {
            return null;
        }
        visited.add(subject);

        if (subject instanceof LivingEntity living) {
            return living;
        }

        // Accessor methods are tried in this fixed order, and each result is searched depth-first
        // before the next name is tried; the first LivingEntity found wins.
        for (String methodName : new String[]{
            "getMinecraftEntity",
            "minecraftEntity",
            "getEntity",
            "getPlayer",
            "player"
        }) {
            Object nested = invokeNoArg(subject, methodName);
            LivingEntity resolved = resolveLivingEntity(nested, visited);
            if (resolved != null) {
                return resolved;
            }
        }

        // Fields are consulted only after every accessor method failed to lead to a LivingEntity.
        for (String fieldName : new String[]{"minecraftEntity", "entity", "player"}) {
            Object nested = readField(subject, fieldName);
            LivingEntity resolved = resolveLivingEntity(nested, visited);
            if (resolved != null) {
                return resolved;
            }
        }

        return null;
    }

    @Nullable
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            // getMethod sees only public methods, inherited ones included. Any reflective or
            // runtime failure, including a missing method or a throwing accessor, is treated as no
            // result.
            Method method = target.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0) {
                return null;
            }
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    @Nullable
    private static Object readField(Object target, String fieldName) {
        // getDeclaredField looks at one class only, so the loop walks up the superclass chain. A
        // failure at one level, including an access failure, moves on to the parent instead of
        // aborting.
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Removes exactly the keys listed by isCanonicalProjectionKey, so the import replaces the same
     * set the export treats as canonical.
     */
    private static void clearCanonicalProjection(CompoundTag cyberware) {
        cyberware.m_128473_("installed_os");
        cyberware.m_128473_("installed_physical");
        cyberware.m_128473_("installed_components");
        cyberware.m_128473_("installed");
        cyberware.m_128473_("installed_body_slots");
        cyberware.m_128473_("installed_activation_slots");
        cyberware.m_128473_(CURRENT_LOAD_KEY);
        cyberware.m_128473_(SUPPRESSOR_DOSES_KEY);
    }

    /**
     * Rebuilds the canonical keys from the JSON. The OS is also recorded under "os" in both the
     * body and activation slot maps, and items with a manual activation slot are added to the
     * activation map. Doses are written only when a suppressor is present. The legacy "installed"
     * map comes from the JSON or is derived. The load is taken from the JSON or computed.
     */
    private static void writeCanonicalProjection(CompoundTag cyberware, JsonObject root) {
        String osId = normalizeItem(readString(root, "installed_os"));
        putStringIfPresent(cyberware, "installed_os", osId);

        CompoundTag physical = readStringMap(root, "installed_physical");
        putCompoundIfNotEmpty(cyberware, "installed_physical", physical);

        CompoundTag components = readStringMap(root, "installed_components");
        // When "installed_components" is missing or empty, the older "installed" map is used in
        // its place.
        if (components.m_128456_()) {
            components = readStringMap(root, "installed");
        }
        putCompoundIfNotEmpty(cyberware, "installed_components", components);

        CompoundTag bodySlots = readStringMap(root, "installed_body_slots");
        if (!osId.isBlank()) {
            bodySlots.m_128359_("os", osId);
        }
        putCompoundIfNotEmpty(cyberware, "installed_body_slots", bodySlots);

        CompoundTag activationSlots = readStringMap(root, "installed_activation_slots");
        if (!osId.isBlank()) {
            activationSlots.m_128359_("os", osId);
        }
        // Runs after the JSON activation slots are read, so derived manual slots overwrite any
        // JSON entry with the same slot key.
        addManualActivationSlots(activationSlots, bodySlots, physical);
        putCompoundIfNotEmpty(cyberware, "installed_activation_slots", activationSlots);

        // With a suppressor installed, doses range from 1 to 16: an absent or zero value becomes
        // 1, and 40 becomes 16. Without one, nothing is written, so the earlier clear leaves the
        // key removed.
        int suppressorDoses = hasSuppressorInstalled(physical, bodySlots, activationSlots)
            ? Math.max(1, readSuppressorDoses(root))
            : 0;
        if (suppressorDoses > 0) {
            cyberware.m_128405_(SUPPRESSOR_DOSES_KEY, suppressorDoses);
        }

        CompoundTag legacyInstalled = readStringMap(root, "installed");
        if (legacyInstalled.m_128456_()) {
            // When the JSON has no "installed" map, one is built from the OS, the components and
            // the body slots.
            legacyInstalled = buildLegacyInstalled(osId, components, bodySlots);
        }
        putCompoundIfNotEmpty(cyberware, "installed", legacyInstalled);

        for (String key : CAPACITY_KEYS) {
            if (root.has(key) && root.get(key).isJsonPrimitive()) {
                // Negative capacity values from the JSON are stored as 0.
                cyberware.m_128405_(key, Math.max(0, root.get(key).getAsInt()));
            }
        }

        // An explicit current_load in the JSON overrides the computed value, clamped to zero or
        // more.
        cyberware.m_128405_(
            CURRENT_LOAD_KEY,
            root.has(CURRENT_LOAD_KEY)
                ? Math.max(0, root.get(CURRENT_LOAD_KEY).getAsInt())
                : computeCurrentLoad(osId, physical, components)
        );
    }

    private static void addManualActivationSlots(CompoundTag activationSlots, CompoundTag bodySlots, CompoundTag physical) {
        for (String key : bodySlots.m_128431_()) {
            putManualActivationSlot(activationSlots, bodySlots.m_128461_(key));
        }
        for (String key : physical.m_128431_()) {
            putManualActivationSlot(activationSlots, physical.m_128461_(key));
        }
    }

    /**
     * A non-numeric primitive or any conversion failure counts as 0 doses; the caller then raises
     * that to 1 if a suppressor is installed.
     */
    private static int readSuppressorDoses(JsonObject root) {
        if (root.has(SUPPRESSOR_DOSES_KEY) && root.get(SUPPRESSOR_DOSES_KEY).isJsonPrimitive()) {
            try {
                return clampSuppressorDoses(root.get(SUPPRESSOR_DOSES_KEY).getAsInt());
            } catch (RuntimeException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private static int clampSuppressorDoses(int doses) {
        return Math.max(0, Math.min(16, doses));
    }

    /**
     * A suppressor counts if it appears in any physical slot, in the body slot keyed "supresors",
     * or in the activation slot keyed "extra".
     */
    private static boolean hasSuppressorInstalled(CompoundTag physical, CompoundTag bodySlots, CompoundTag activationSlots) {
        return containsSuppressor(physical)
            || "project_zaldevia:inmunosupresores".equals(normalizeItem(bodySlots.m_128461_("supresors")))
            || "project_zaldevia:inmunosupresores".equals(normalizeItem(activationSlots.m_128461_("extra")));
    }

    private static boolean containsSuppressor(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            return false;
        }
        for (String key : tag.m_128431_()) {
            if ("project_zaldevia:inmunosupresores".equals(normalizeItem(tag.m_128461_(key)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items for which CyberwareDefinitions reports no manual activation slot are skipped, as are
     * blank item ids.
     */
    private static void putManualActivationSlot(CompoundTag activationSlots, String itemId) {
        String slot = CyberwareDefinitions.getManualActivationSlot(itemId);
        String normalizedItem = normalizeItem(itemId);
        if (!slot.isBlank() && !normalizedItem.isBlank()) {
            activationSlots.m_128359_(slot, normalizedItem);
        }
    }

    private static CompoundTag buildLegacyInstalled(String osId, CompoundTag components, CompoundTag bodySlots) {
        CompoundTag legacy = new CompoundTag();
        putStringIfPresent(legacy, "os", osId);
        putStringIfPresent(legacy, "arms", firstString(components, bodySlots, "arms"));
        putStringIfPresent(legacy, "face", firstString(components, bodySlots, "face"));
        putStringIfPresent(legacy, "frontal_cortex", firstString(components, bodySlots, "frontal_cortex"));
        // For the circulatory entry, "circulatory" is tried in both maps before
        // "circulatory_system".
        putStringIfPresent(legacy, "circulatory", firstString(components, bodySlots, "circulatory", "circulatory_system"));
        return legacy;
    }

    // When physical slots are present they alone define the load (suppressor slot excluded);
    // otherwise the OS cost plus the non-OS components is used.
    private static int computeCurrentLoad(String osId, CompoundTag physical, CompoundTag components) {
        // Example: OS cost 2 and physical {"1": item costing 3, "19": suppressor} gives 3, because
        // the OS cost is discarded and slot 19 is skipped. With no physical slots and components
        // {"os": x, "arms": item costing 4}, it gives 2 + 4 = 6.
        int total = 0;
        if (!osId.isBlank()) {
            total += CyberwareDefinitions.getLoadCost(osId);
        }
        if (!physical.m_128456_()) {
            total = 0;
            for (String key : physical.m_128431_()) {
                if (isSuppressorPhysicalSlot(key)) {
                    continue;
                }
                total += CyberwareDefinitions.getLoadCost(physical.m_128461_(key));
            }
            return Math.max(0, total);
        }
        for (String key : components.m_128431_()) {
            String itemId = components.m_128461_(key);
            if ("os".equals(normalizeKey(key))) {
                // The OS cost is already counted above, so an "os" component entry is skipped to
                // avoid counting it twice.
                continue;
            }
            total += CyberwareDefinitions.getLoadCost(itemId);
        }
        return Math.max(0, total);
    }

    private static boolean isSuppressorPhysicalSlot(String key) {
        String normalized = normalizeKey(key);
        // Matches after trimming and lower-casing, so " SLOT_19 " is also treated as the
        // suppressor slot.
        return "19".equals(normalized) || "slot_19".equals(normalized);
    }

    /**
     * Returns an empty, never null, tag when the key is missing or not a JSON object. Entries with
     * blank keys, JSON null values or blank normalized ids are dropped. Keys are lower-cased, so
     * two keys differing only in case collapse, and the later one wins.
     */
    private static CompoundTag readStringMap(JsonObject root, String key) {
        CompoundTag tag = new CompoundTag();
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            return tag;
        }

        JsonObject object = root.getAsJsonObject(key);
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String normalizedKey = normalizeKey(entry.getKey());
            if (normalizedKey.isBlank() || entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            String itemId = normalizeItem(entry.getValue().getAsString());
            if (!itemId.isBlank()) {
                tag.m_128359_(normalizedKey, itemId);
            }
        }
        return tag;
    }

    /**
     * Child keys are copied as stored; only the values are normalized, and entries whose
     * normalized value is blank are omitted.
     */
    private static Map<String, String> toStringMap(@Nullable CompoundTag cyberware, String key) {
        Map<String, String> out = new LinkedHashMap<>();
        if (cyberware == null || !cyberware.m_128425_(key, 10)) {
            return out;
        }

        CompoundTag tag = cyberware.m_128469_(key);
        for (String childKey : tag.m_128431_()) {
            String value = CyberwareDataUtil.normalizeItemId(tag.m_128461_(childKey));
            if (!value.isBlank()) {
                out.put(childKey, value);
            }
        }
        return out;
    }

    private static void copyPrimitiveFields(CompoundTag cyberware, Map<String, Object> out) {
        for (String key : cyberware.m_128431_()) {
            if (isCanonicalProjectionKey(key)) {
                continue;
            }
            // Only entries whose type code is in the handled sets are exported; compound and list
            // entries are not copied.
            int type = cyberware.m_128435_(key);
            if (type == 1 || type == 2 || type == 3) {
                out.put(key, cyberware.m_128451_(key));
            } else if (type == 4) {
                out.put(key, cyberware.m_128454_(key));
            } else if (type == 5 || type == 6) {
                out.put(key, cyberware.m_128459_(key));
            } else if (type == 8) {
                out.put(key, cyberware.m_128461_(key));
            }
        }
    }

    private static boolean isCanonicalProjectionKey(String key) {
        return "installed_os".equals(key)
            || "installed_physical".equals(key)
            || "installed_components".equals(key)
            || "installed".equals(key)
            || "installed_body_slots".equals(key)
            || "installed_activation_slots".equals(key)
            || CURRENT_LOAD_KEY.equals(key)
            || SUPPRESSOR_DOSES_KEY.equals(key);
    }

    /**
     * Returns "" for a missing key, a JSON null, or a value that cannot be read as a string, such
     * as a nested object.
     */
    private static String readString(JsonObject root, String key) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return "";
        }
        try {
            return root.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * For each key in order, the first map is checked before the second, so components take
     * precedence over body slots.
     */
    private static String firstString(CompoundTag first, CompoundTag second, String... keys) {
        for (String key : keys) {
            String value = normalizeItem(first.m_128461_(key));
            if (!value.isBlank()) {
                return value;
            }
            value = normalizeItem(second.m_128461_(key));
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Values are normalized once more here, so blank results never create an entry.
     */
    private static void putStringIfPresent(CompoundTag tag, String key, String value) {
        String normalized = normalizeItem(value);
        if (!normalized.isBlank()) {
            tag.m_128359_(key, normalized);
        }
    }

    /**
     * Empty maps are not stored, so a round trip leaves no empty compound under a canonical key.
     */
    private static void putCompoundIfNotEmpty(CompoundTag tag, String key, CompoundTag value) {
        if (value != null && !value.m_128456_()) {
            tag.m_128365_(key, value);
        }
    }

    @Nullable
    private static String emptyToNull(String value) {
        String normalized = normalizeItem(value);
        return normalized.isBlank() ? null : normalized;
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private static String normalizeItem(@Nullable String itemId) {
        return CyberwareDataUtil.normalizeItemId(itemId);
    }

    private static String normalizeKey(@Nullable String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }
}
