// Stand-in for the host's net.threetag.palladium.power.ability.AbilityConfiguration, not the real class.
package net.threetag.palladium.power.ability;

import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;

// Reads the ability's "title" and its "conditions": "unlocking" (palladium:buyable keeps it locked
// until bought, here by `ability unlock`) and "enabling" (the first of palladium:action, toggle,
// held or activation decides how a key press enables it; palladium:scoreboard_score enables it while
// the entity's score in "objective" is at least "min"; none: enabled while unlocked), and its "list_index".
public class AbilityConfiguration {
    public enum KeyType { KEY_BIND, LEFT_CLICK, RIGHT_CLICK, SPACE_BAR, SCROLL_UP, SCROLL_DOWN, SCROLL_EITHER }

    public enum EnablingMode { ALWAYS, ACTION, TOGGLE, HELD, ACTIVATION, SCORE }

    private final String id;
    private final Component displayName;
    private final boolean buyable;
    private final EnablingMode mode;
    private final KeyType keyType;
    private final int cooldown;
    private final int activationTicks;
    private final String objective;
    private final int minScore;
    private final int listIndex;

    public AbilityConfiguration(String id, Component displayName, boolean buyable, EnablingMode mode, KeyType keyType, int cooldown, int activationTicks,
                                String objective, int minScore, int listIndex) {
        this.id = id;
        this.displayName = displayName;
        this.buyable = buyable;
        this.mode = mode;
        this.keyType = keyType;
        this.cooldown = cooldown;
        this.activationTicks = activationTicks;
        this.objective = objective;
        this.minScore = minScore;
        this.listIndex = listIndex;
    }

    public static AbilityConfiguration fromJSON(String id, JsonObject json) {
        Component title = json.has("title") ? component(json.get("title")) : Component.m_237113_(id);
        boolean buyable = false;
        EnablingMode mode = EnablingMode.ALWAYS;
        KeyType keyType = KeyType.KEY_BIND;
        int cooldown = 0;
        int ticks = 0;
        String objective = "";
        int minScore = 0;
        JsonObject conditions = json.has("conditions") ? json.getAsJsonObject("conditions") : new JsonObject();
        for (JsonElement element : array(conditions, "unlocking")) {
            if ("palladium:buyable".equals(element.getAsJsonObject().get("type").getAsString())) {
                buyable = true;
            }
        }
        for (JsonElement element : array(conditions, "enabling")) {
            JsonObject condition = element.getAsJsonObject();
            EnablingMode found = switch (condition.get("type").getAsString()) {
                case "palladium:action" -> EnablingMode.ACTION;
                case "palladium:toggle" -> EnablingMode.TOGGLE;
                case "palladium:held" -> EnablingMode.HELD;
                case "palladium:activation" -> EnablingMode.ACTIVATION;
                case "palladium:scoreboard_score" -> EnablingMode.SCORE;
                default -> null;
            };
            if (found != null && mode == EnablingMode.ALWAYS) {
                mode = found;
                cooldown = condition.has("cooldown") ? condition.get("cooldown").getAsInt() : 0;
                ticks = condition.has("ticks") ? condition.get("ticks").getAsInt() : 0;
                objective = condition.has("objective") ? condition.get("objective").getAsString() : "";
                minScore = condition.has("min") ? condition.get("min").getAsInt() : 0;
                if (condition.has("key_type")) {
                    keyType = KeyType.valueOf(condition.get("key_type").getAsString().toUpperCase(Locale.ROOT));
                }
            }
        }
        int listIndex = json.has("list_index") ? json.get("list_index").getAsInt() : -1;
        return new AbilityConfiguration(id, title, buyable, mode, keyType, cooldown, ticks, objective, minScore, listIndex);
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    public static Component component(JsonElement json) {
        if (json.isJsonObject() && json.getAsJsonObject().has("translate")) {
            return Component.m_237115_(json.getAsJsonObject().get("translate").getAsString());
        }
        if (json.isJsonObject() && json.getAsJsonObject().has("text")) {
            return Component.m_237113_(json.getAsJsonObject().get("text").getAsString());
        }
        return Component.m_237113_(json.getAsString());
    }

    public String getId() {
        return id;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean isBuyable() {
        return buyable;
    }

    public EnablingMode getEnablingMode() {
        return mode;
    }

    public boolean needsKey() {
        return mode != EnablingMode.ALWAYS && mode != EnablingMode.SCORE;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public int getCooldown() {
        return cooldown;
    }

    public int getActivationTicks() {
        return activationTicks;
    }

    public String getObjective() {
        return objective;
    }

    public int getMinScore() {
        return minScore;
    }

    // Its place in its power's ability bar list (0-4), or -1 for none.
    public int getListIndex() {
        return listIndex;
    }
}
