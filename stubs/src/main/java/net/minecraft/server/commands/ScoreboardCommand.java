// Stand-in for the host's net.minecraft.server.commands.ScoreboardCommand, not the real class.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

// The vanilla `scoreboard` command, subset: objectives add|remove|list, players set|add|remove|get.
public class ScoreboardCommand {
    private static final SimpleCommandExceptionType ERROR_OBJECTIVE_ALREADY_EXISTS = simple("An objective already exists by that name");
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OBJECTIVE = dynamic("Unknown scoreboard objective '%s'");
    private static final DynamicCommandExceptionType ERROR_READ_ONLY = dynamic("Scoreboard objective '%s' is read-only");
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_CRITERION = dynamic("Unknown criterion '%s'");
    private static final SimpleCommandExceptionType ERROR_NO_TARGETS = simple("No entity was found");

    private static SimpleCommandExceptionType simple(String m) { return new SimpleCommandExceptionType(new LiteralMessage(m)); }

    private static DynamicCommandExceptionType dynamic(String f) { return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(f, a))); }

    public static void m_138468_(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The display name is taken as plain literal text here, while vanilla parses it as a JSON
        // text component.
        dispatcher.register(Commands.m_82127_("scoreboard").requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("objectives")
                .then(Commands.m_82127_("list").executes(c -> listObjectives(c.getSource())))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("objective", StringArgumentType.word())
                    .then(Commands.m_82129_("criteria", StringArgumentType.word())
                        .executes(c -> addObjective(c, null))
                        .then(Commands.m_82129_("displayName", StringArgumentType.greedyString())
                            .executes(c -> addObjective(c, StringArgumentType.getString(c, "displayName")))))))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("objective", StringArgumentType.word())
                    .executes(c -> removeObjective(c.getSource(), objective(c))))))
            .then(Commands.m_82127_("players")
                .then(Commands.m_82127_("get").then(Commands.m_82129_("target", new Holders()).then(Commands.m_82129_("objective", StringArgumentType.word())
                    .executes(c -> getScore(c.getSource(), holders(c, "target"), objective(c))))))
                .then(Commands.m_82127_("set").then(changeArgs(0)))
                .then(Commands.m_82127_("add").then(changeArgs(1)))
                .then(Commands.m_82127_("remove").then(changeArgs(-1)))));
    }

    private static com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> changeArgs(int mode) {
        return Commands.m_82129_("targets", new Holders()).then(Commands.m_82129_("objective", StringArgumentType.word())
            .then(Commands.m_82129_("score", mode == 0 ? IntegerArgumentType.integer() : IntegerArgumentType.integer(0))
                .executes(c -> changeScore(c.getSource(), holders(c, "targets"), writable(objective(c)), IntegerArgumentType.getInteger(c, "score"), mode))));
    }

    private static Component formatted(Objective o) { return Component.m_237113_("[" + o.m_83322_().getString() + "]"); }

    private static Objective objective(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "objective");
        Objective o = c.getSource().m_81377_().m_129896_().m_83477_(name);
        if (o == null) throw ERROR_UNKNOWN_OBJECTIVE.create(name);
        return o;
    }

    private static Objective writable(Objective o) throws CommandSyntaxException {
        if (o.m_83321_().m_83621_()) throw ERROR_READ_ONLY.create(o.m_83320_());
        return o;
    }

    private static int addObjective(CommandContext<CommandSourceStack> c, String displayName) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "objective");
        String criteriaName = StringArgumentType.getString(c, "criteria");
        ObjectiveCriteria criteria = ObjectiveCriteria.m_83614_(criteriaName).orElseThrow(() -> ERROR_UNKNOWN_CRITERION.create(criteriaName));
        Scoreboard scoreboard = c.getSource().m_81377_().m_129896_();
        if (scoreboard.m_83477_(name) != null) throw ERROR_OBJECTIVE_ALREADY_EXISTS.create();
        Objective o = scoreboard.m_83436_(name, criteria, Component.m_237113_(displayName == null ? name : displayName), criteria.m_83622_());
        c.getSource().m_288197_(() -> Component.m_237113_("Created new objective ").m_7220_(formatted(o)), true);
        return scoreboard.m_83466_().size();
    }

    private static int removeObjective(CommandSourceStack source, Objective o) {
        Scoreboard scoreboard = source.m_81377_().m_129896_();
        scoreboard.m_83502_(o);
        source.m_288197_(() -> Component.m_237113_("Removed objective ").m_7220_(formatted(o)), true);
        return scoreboard.m_83466_().size();
    }

    private static int listObjectives(CommandSourceStack source) {
        Collection<Objective> all = source.m_81377_().m_129896_().m_83466_();
        if (all.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("There are no objectives"), false);
        } else {
            List<String> names = new ArrayList<>();
            for (Objective o : all) names.add(formatted(o).getString());
            source.m_288197_(() -> Component.m_237113_("There are " + all.size() + " objective(s): " + String.join(", ", names)), false);
        }
        return all.size();
    }

    private static int getScore(CommandSourceStack source, Collection<String> holders, Objective o) throws CommandSyntaxException {
        if (holders.size() != 1) throw EntityArgument.f_91436_.create();
        String name = holders.iterator().next();
        Scoreboard scoreboard = source.m_81377_().m_129896_();
        // With no score set, this stub sends a failure message and returns 0, while vanilla throws
        // a command error with this text.
        if (!scoreboard.m_83461_(name, o)) {
            source.m_81352_(Component.m_237113_("Can't get value of " + o.m_83320_() + " for " + name + "; none is set"));
            return 0;
        }
        int value = scoreboard.m_83471_(name, o).m_83400_();
        source.m_288197_(() -> Component.m_237113_(name + " has " + value + " ").m_7220_(formatted(o)), false);
        return value;
    }

    private static int changeScore(CommandSourceStack source, Collection<String> holders, Objective o, int amount, int mode) {
        Scoreboard scoreboard = source.m_81377_().m_129896_();
        int total = 0;
        for (String name : holders) {
            Score score = scoreboard.m_83471_(name, o);
            if (mode == 0) score.m_83402_(amount);
            else score.m_83393_(mode * amount);
            total += score.m_83400_();
        }
        String obj = formatted(o).getString();
        String who = holders.size() == 1 ? holders.iterator().next() : holders.size() + " entities";
        int now = total;
        String text = mode == 0 ? "Set " + obj + " for " + who + " to " + amount
            : (mode > 0 ? "Added " + amount + " to " : "Removed " + amount + " from ") + obj + " for " + who + (holders.size() == 1 ? " (now " + now + ")" : "");
        source.m_288197_(() -> Component.m_237113_(text), true);
        return mode == 0 ? amount * holders.size() : total;
    }

    private static Collection<String> holders(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException {
        Object parsed = c.getArgument(arg, Object.class);
        if (parsed instanceof String name) return List.of(name);
        List<String> out = new ArrayList<>();
        for (Entity e : ((EntitySelector) parsed).m_121160_(c.getSource())) out.add(e.m_6302_());
        if (out.isEmpty()) throw ERROR_NO_TARGETS.create();
        return out;
    }

    // A score holder: an @-selector (resolved when run) or a plain name.
    private static final class Holders implements ArgumentType<Object> {
        /**
         * A lone * is read here as an ordinary holder name, while vanilla's score holder argument
         * treats it as every holder the scoreboard tracks.
         */
        public Object parse(StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '@') return EntityArgument.m_91460_().parse(reader);
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            return reader.getString().substring(start, reader.getCursor());
        }
    }
}
