// Stand-in for the host's net.minecraft.commands.arguments.selector.EntitySelector, not the real class.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// A parsed @s/@p/@a/@e/@r selector (options: name=, limit=, type=, distance=), a player name or a UUID.
public class EntitySelector {
    /**
     * A denied selector throws this exception, which belongs to this stub; the game's selector
     * throws the selectors-not-allowed exception defined in EntityArgument instead.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));
    private final char kind;
    private final int maxResults;
    private final boolean includesEntities;
    private final String playerName;
    private final UUID entityUUID;
    private final String nameFilter;
    private final boolean usesSelector;
    private double minDistance = -1.0D, maxDistance = -1.0D;
    private String typeFilter;

    public EntitySelector(char kind, int maxResults, boolean includesEntities, String playerName, UUID entityUUID, String nameFilter, boolean usesSelector) {
        this.kind = kind;
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.nameFilter = nameFilter;
        this.usesSelector = usesSelector;
    }

    public int m_121138_() { return maxResults; }

    public boolean m_121159_() { return includesEntities; }

    public boolean m_121162_() { return maxResults == 1; }

    public boolean standinUsesSelector() { return usesSelector; }

    // distance=min..max: only entities in the source's level within that range of its position.
    public void standinDistance(double min, double max) { minDistance = min; maxDistance = max; }

    // type=[!]<id> of a type other than the player: only (or all but) entities of that type.
    public void standinType(String filter) { typeFilter = filter; }

    public boolean standinIsSelf() { return kind == 's'; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.m_6761_(2)) throw ERROR_NOT_ALLOWED.create();
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> list = m_121160_(source);
        if (list.isEmpty()) throw net.minecraft.commands.arguments.EntityArgument.f_91439_.create();
        if (list.size() > 1) throw net.minecraft.commands.arguments.EntityArgument.f_91436_.create();
        return list.get(0);
    }

    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return m_121166_(source);
        if (playerName != null) {
            ServerPlayer p = source.m_81377_().m_6846_().m_11255_(playerName);
            return p == null ? Collections.emptyList() : List.of(p);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                Entity e = level.m_8791_(entityUUID);
                if (e != null) return List.of(e);
            }
            return Collections.emptyList();
        }
        if (kind == 's') {
            Entity e = source.m_81373_();
            return e != null && matchesName(e) ? List.of(e) : Collections.emptyList();
        }
        List<Entity> all = new ArrayList<>();
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            for (Entity e : level.standinEntities()) if (e.m_6084_() && matchesName(e)) all.add(e);
        }
        return order(source, all);
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> list = m_121166_(source);
        if (list.size() != 1) throw net.minecraft.commands.arguments.EntityArgument.f_91437_.create();
        return list.get(0);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer p = source.m_81377_().m_6846_().m_11255_(playerName);
            return p == null ? Collections.emptyList() : List.of(p);
        }
        if (entityUUID != null) {
            ServerPlayer p = source.m_81377_().m_6846_().m_11259_(entityUUID);
            return p == null ? Collections.emptyList() : List.of(p);
        }
        if (kind == 's') {
            return source.m_81373_() instanceof ServerPlayer p && matchesName(p) ? List.of(p) : Collections.emptyList();
        }
        List<ServerPlayer> all = new ArrayList<>();
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            if ((kind == 'a' || p.m_6084_()) && matchesName(p)) all.add(p);
        }
        return order(source, all);
    }

    private boolean matchesName(Entity e) {
        // Compares the entity type's string form with the filter text after removing every '!',
        // and rejects the entity when that equality matches the negation flag; the game's selector
        // resolves type= through the entity type registry and also accepts #tags.
        if (typeFilter != null && String.valueOf(e.m_6095_()).equals(typeFilter.replace("!", "")) == typeFilter.startsWith("!")) return false;
        if (nameFilter == null) return true;
        boolean negate = nameFilter.startsWith("!");
        String name = negate ? nameFilter.substring(1) : nameFilter;
        return e.m_7755_().getString().equals(name) != negate;
    }

    private <T extends Entity> List<T> order(CommandSourceStack source, List<T> list) {
        if (maxDistance >= 0.0D) list.removeIf(e -> e.m_9236_() != source.m_81372_()
                || e.m_20238_(source.m_81371_()) < minDistance * minDistance || e.m_20238_(source.m_81371_()) > maxDistance * maxDistance);
        if (kind == 'p') list.sort(Comparator.comparingDouble(e -> e.m_20238_(source.m_81371_())));
        else if (kind == 'r') Collections.shuffle(list);
        return list.size() > maxResults ? new ArrayList<>(list.subList(0, maxResults)) : list;
    }
}
