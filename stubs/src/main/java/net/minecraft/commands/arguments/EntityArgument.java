// Stand-in for the host's net.minecraft.commands.arguments.EntityArgument, not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType f_91436_ = simple("Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType f_91437_ = simple("No player was found");
    public static final SimpleCommandExceptionType f_91438_ = simple("Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType f_91439_ = simple("No entity was found");
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = simple("Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = simple("Invalid name or UUID");
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(t -> new LiteralMessage("Unknown selector type '" + t + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(t -> new LiteralMessage("Unknown option '" + t + "'"));
    private final boolean single;
    private final boolean playersOnly;

    private static SimpleCommandExceptionType simple(String m) { return new SimpleCommandExceptionType(new LiteralMessage(m)); }

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }

    public static EntityArgument m_91460_() { return new EntityArgument(false, false); }

    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }

    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }

    public static Entity m_91452_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121139_(ctx.getSource());
    }

    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> list = m_91467_(ctx, name);
        if (list.isEmpty()) throw f_91439_.create();
        return list;
    }

    public static Collection<? extends Entity> m_91467_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121160_(ctx.getSource());
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121163_(ctx.getSource());
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> list = ctx.getArgument(name, EntitySelector.class).m_121166_(ctx.getSource());
        if (list.isEmpty()) throw f_91437_.create();
        return list;
    }

    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "");
            char kind = reader.read();
            int limit;
            boolean entities;
            switch (kind) {
                case 's': case 'p': case 'r': limit = 1; entities = kind == 's'; break;
                case 'a': limit = Integer.MAX_VALUE; entities = false; break;
                case 'e': limit = Integer.MAX_VALUE; entities = true; break;
                default:
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
            String nameFilter = null;
            String typeFilter = null;
            double[] distance = null;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                reader.skipWhitespace();
                while (reader.canRead() && reader.peek() != ']') {
                    int optionStart = reader.getCursor();
                    String option = reader.readString();
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    boolean negated = reader.canRead() && reader.peek() == '!';
                    if (negated) reader.skip();
                    String value = option.equals("type") ? readResourceLocation(reader) : reader.readString();
                    switch (option) {
                        // A repeated name replaces the earlier one; the game's parser keeps every
                        // negated name and rejects a second plain one.
                        case "name": nameFilter = (negated ? "!" : "") + value; break;
                        case "limit":
                            try {
                                // Any integer passes, including zero, negatives and repeats; the
                                // game's parser rejects a limit below 1 or one given twice.
                                limit = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidInt().createWithContext(reader, value);
                            }
                            break;
                        case "type":
                            // Any id passes without a check that the type exists, and # tags
                            // cannot be read; the game's parser rejects unknown types and accepts
                            // tags.
                            if (value.equals("minecraft:player")) entities = negated;
                            else typeFilter = (negated ? "!" : "") + value;
                            break;
                        case "distance": // a range: 6, ..6, 2.., 2..6
                            try {
                                // For example, "2..6" gives {2, 6}, "..6" gives {0, 6}, "2.."
                                // gives {2, Double.MAX_VALUE} and "6" gives {6, 6}. Negative
                                // bounds and a minimum above the maximum pass here, though the
                                // game's parser rejects them.
                                int dots = value.indexOf("..");
                                distance = dots < 0 ? new double[] {Double.parseDouble(value), Double.parseDouble(value)}
                                        : new double[] {dots == 0 ? 0.0D : Double.parseDouble(value.substring(0, dots)),
                                        dots + 2 == value.length() ? Double.MAX_VALUE : Double.parseDouble(value.substring(dots + 2))};
                            } catch (NumberFormatException e) {
                                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidDouble().createWithContext(reader, value);
                            }
                            break;
                        // Other options the game accepts, such as x, sort or tag, fail here as
                        // unknown.
                        default:
                            reader.setCursor(optionStart);
                            throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                    reader.skipWhitespace();
                    // Without a comma the next option is still read, as in name=a limit=1, where
                    // the game's parser expects the end of options.
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                        reader.skipWhitespace();
                    }
                }
                reader.expect(']');
            }
            selector = new EntitySelector(kind, limit, entities, null, null, nameFilter, true);
            if (distance != null) selector.standinDistance(distance[0], distance[1]);
            if (typeFilter != null) selector.standinType(typeFilter);
        } else {
            int i = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String text = reader.getString().substring(i, reader.getCursor());
            UUID uuid = null;
            try {
                uuid = UUID.fromString(text);
            } catch (IllegalArgumentException ignored) {
            }
            if (uuid != null) {
                selector = new EntitySelector('u', 1, true, null, uuid, null, false);
            } else {
                if (text.isEmpty() || text.length() > 16) {
                    reader.setCursor(i);
                    throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
                }
                selector = new EntitySelector('n', 1, false, text, null, null, false);
            }
        }
        if (selector.m_121138_() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : f_91436_).createWithContext(reader);
        }
        if (selector.m_121159_() && playersOnly && selector.standinUsesSelector() && !selector.standinIsSelf()) {
            reader.setCursor(start);
            throw f_91438_.createWithContext(reader);
        }
        return selector;
    }

    // An entity type's id, "minecraft:" when it names no namespace.
    private static String readResourceLocation(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "_-.:/".indexOf(reader.peek()) >= 0)) reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        return id.contains(":") ? id : "minecraft:" + id;
    }

    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // This offers only selectors and player names. The game's version also completes options
        // inside brackets and offers selectors only to sources with permission level 2.
        List<String> names = new ArrayList<>(List.of("@p", "@a", "@r", "@s"));
        if (!playersOnly) names.add("@e");
        if (context.getSource() instanceof SharedSuggestionProvider p) names.addAll(p.m_5982_());
        return SharedSuggestionProvider.m_82970_(names, builder);
    }
}
