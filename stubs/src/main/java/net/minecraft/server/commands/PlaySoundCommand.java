// Stand-in for the host's net.minecraft.server.commands.PlaySoundCommand, not the real class.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;

// The vanilla `playsound <sound> <source> <targets> [x y z]` (positions absolute or ~relative; no
// volume or pitch): each target hears the sound, recorded in its level's standinSounds as
// "<sound> <source> x y z" like a sound played at that position, and played by the client's level where the client runs here.
public class PlaySoundCommand {
    public static void m_138156_(CommandDispatcher<CommandSourceStack> dispatcher) {
        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> sound = Commands.m_82129_("sound", ResourceLocationArgument.m_106984_());
        for (SoundSource source : SoundSource.values()) {
            sound.then(Commands.m_82127_(source.m_12676_())
                    .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                            .executes(ctx -> play(ctx, source, ctx.getSource().m_81371_()))
                            .then(Commands.m_82129_("pos", StringArgumentType.greedyString())
                                    .executes(ctx -> play(ctx, source, pos(ctx.getSource().m_81371_(), StringArgumentType.getString(ctx, "pos")))))));
        }
        dispatcher.register(Commands.m_82127_("playsound").requires(s -> s.m_6761_(2)).then(sound));
    }

    static Vec3 pos(Vec3 at, String text) {
        String[] w = text.trim().split("\\s+");
        double[] base = {at.f_82479_, at.f_82480_, at.f_82481_};
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            // A missing coordinate counts as ~ here, and whole numbers stay as given; the game's
            // position argument needs all three and adds 0.5 to whole absolute x and z.
            String c = i < w.length ? w[i] : "~";
            out[i] = c.startsWith("~") ? base[i] + (c.length() > 1 ? Double.parseDouble(c.substring(1)) : 0.0D) : Double.parseDouble(c);
        }
        return new Vec3(out[0], out[1], out[2]);
    }

    private static int play(CommandContext<CommandSourceStack> ctx, SoundSource source, Vec3 at) throws CommandSyntaxException {
        String sound = ResourceLocationArgument.m_107011_(ctx, "sound").toString();
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
        for (ServerPlayer p : targets) {
            p.m_9236_().standinSounds.add(sound + " " + source.m_12676_() + " " + at.f_82479_ + " " + at.f_82480_ + " " + at.f_82481_);
            // The sound packet: the client here plays it in its level.
            Minecraft mc = Minecraft.m_91087_();
            if (SimpleChannel.clientHere.test(p) && mc != null && mc.f_91073_ != null) {
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvent.m_262824_(new ResourceLocation(sound)), source, 1.0F, 1.0F, false);
            }
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Played sound " + sound + " to "
                + (targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players")), true);
        return targets.size();
    }
}
