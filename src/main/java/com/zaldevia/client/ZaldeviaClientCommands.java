/*
 * Registers one client-side command tree under projectedgerunner with branches for afterimage,
 * cyberaudio and guiProfiler. Each setter hands a lambda to its config's mutateAndSave and then
 * reads the config again through get(), so the chat reply shows the stored values rather than the
 * raw argument. Afterimage changes and reloads also clear AfterImageManager.INSTANCE. Audio
 * setters do not reset the audio client; only the audio reload does. Profiler commands call
 * GuiRenderDebugProfiler directly and report back in chat.
 */
package com.zaldevia.client;

import com.zaldevia.client.afterimage.AfterImageConfig;
import com.zaldevia.client.afterimage.AfterImageManager;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisAudioClient;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisAudioConfig;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes the class to the Forge game-event bus on the client only, so onRegisterClientCommands
 * is found without manual registration.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
/**
 * Client-side debug commands for the afterimage, cyberaudio and GUI profiler settings.
 */
public final class ZaldeviaClientCommands {
    /**
     * Literal name of the root node; every subcommand hangs below it, as in projectedgerunner
     * afterimage set count 20.
     */
    private static final String ROOT_COMMAND = "projectedgerunner";

    private ZaldeviaClientCommands() {
    }

    /**
     * Client commands run on this client, so the settings changed here are this client's own.
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(final RegisterClientCommandsEvent event) {
        // Builds the whole tree in one register call. The bare afterimage, cyberaudio and
        // guiProfiler nodes behave like show or status. Brigadier range-checks each argument
        // before any lambda runs: count 1-400, sampleIntervalSeconds 0.05-1.0, maxAgeTicks and
        // maxRenderedSnapshots 1-200, the alphas and volume 0.0-1.0, maxRenderDistance 0-256, and
        // profiler frames 1-2000. Frames defaults to 240 when omitted. Double arguments for float
        // fields are narrowed with a cast, so 0.123456789 is stored with float precision.
        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(
                    Commands.m_82127_("afterimage")
                        .executes(context -> sendCurrentConfig(context.getSource()))
                        .then(Commands.m_82127_("show").executes(context -> sendCurrentConfig(context.getSource())))
                        .then(
                            Commands.m_82127_("enable").executes(
                                context -> mutate(context.getSource(), config -> config.enabled = true)
                            )
                        )
                        .then(
                            Commands.m_82127_("disable").executes(
                                context -> mutate(context.getSource(), config -> config.enabled = false)
                            )
                        )
                        .then(
                            Commands.m_82127_("reload").executes(
                                context -> {
                                    // Re-reads the afterimage config first, then clears the
                                    // manager so nothing built under the old settings stays
                                    // around.
                                    AfterImageConfig.reload();
                                    AfterImageManager.INSTANCE.clear();
                                    // The return value is the count Brigadier treats as the
                                    // command's result.
                                    return sendCurrentConfig(context.getSource());
                                }
                            )
                        )
                        .then(
                            Commands.m_82127_("set")
                                .then(
                                    Commands.m_82127_("count")
                                        .then(
                                            Commands.m_82129_("value", IntegerArgumentType.integer(1, 400))
                                                .executes(
                                                    context -> mutate(
                                                        context.getSource(),
                                                        config -> config.count = IntegerArgumentType.getInteger(context, "value")
                                                    )
                                                )
                                        )
                                )
                                .then(
                                    Commands.m_82127_("sampleIntervalSeconds")
                                        .then(
                                            Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.05D, 1.0D))
                                                .executes(
                                                    context -> mutate(
                                                        context.getSource(),
                                                        config -> config.sampleIntervalSeconds = DoubleArgumentType.getDouble(context, "value")
                                                    )
                                                )
                                        )
                                )
                                .then(
                                    Commands.m_82127_("maxAgeTicks")
                                        .then(
                                            Commands.m_82129_("value", IntegerArgumentType.integer(1, 200))
                                                .executes(
                                                    context -> mutate(
                                                        context.getSource(),
                                                        config -> config.maxAgeTicks = IntegerArgumentType.getInteger(context, "value")
                                                    )
                                                )
                                        )
                                )
                                .then(
                                    Commands.m_82127_("baseAlpha")
                                        .then(
                                            Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                                .executes(
                                                    context -> mutate(
                                                        context.getSource(),
                                                        config -> config.baseAlpha = (float) DoubleArgumentType.getDouble(context, "value")
                                                    )
                                                )
                                        )
                                )
                                .then(
                                    Commands.m_82127_("maxRenderedSnapshots")
                                        .then(
                                            Commands.m_82129_("value", IntegerArgumentType.integer(1, 200))
                                                .executes(
                                                    context -> mutate(
                                                        context.getSource(),
                                                        config -> config.maxRenderedSnapshots = IntegerArgumentType.getInteger(context, "value")
                                                    )
                                                )
                                        )
                                )
                                .then(
                                    Commands.m_82127_("minRenderAlpha")
                                        .then(
                                            Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                                .executes(
                                                    context -> mutate(
                                                        context.getSource(),
                                                        config -> config.minRenderAlpha = (float) DoubleArgumentType.getDouble(context, "value")
                                                    )
                                                )
                                        )
                                )
                                .then(
                                    Commands.m_82127_("maxRenderDistance")
                                        .then(
                                            Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 256.0D))
                                                .executes(
                                                    context -> mutate(
                                                        context.getSource(),
                                                        config -> config.maxRenderDistance = (float) DoubleArgumentType.getDouble(context, "value")
                                                    )
                                                )
                                        )
                                )
                        )
                )
                .then(
                    Commands.m_82127_("cyberaudio")
                        .executes(context -> sendCurrentAudioConfig(context.getSource()))
                        .then(Commands.m_82127_("show").executes(context -> sendCurrentAudioConfig(context.getSource())))
                        .then(
                            Commands.m_82127_("enable").executes(
                                context -> mutateAudio(context.getSource(), config -> config.enabled = true)
                            )
                        )
                        .then(
                            Commands.m_82127_("disable").executes(
                                context -> mutateAudio(context.getSource(), config -> config.enabled = false)
                            )
                        )
                        .then(
                            Commands.m_82127_("reload").executes(
                                context -> {
                                    // Audio reload also resets CyberpsychosisAudioClient, which
                                    // the set path through mutateAudio does not.
                                    CyberpsychosisAudioConfig.reload();
                                    CyberpsychosisAudioClient.reset();
                                    return sendCurrentAudioConfig(context.getSource());
                                }
                            )
                        )
                        .then(
                            Commands.m_82127_("set")
                                .then(
                                    Commands.m_82127_("volume")
                                        .then(
                                            Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                                .executes(context -> mutateAudio(
                                                    context.getSource(),
                                                    config -> config.masterVolume = (float) DoubleArgumentType.getDouble(context, "value")
                                                ))
                                        )
                                )
                        )
                )
                .then(
                    Commands.m_82127_("guiProfiler")
                        .executes(context -> sendGuiProfilerStatus(context.getSource()))
                        .then(Commands.m_82127_("status").executes(context -> sendGuiProfilerStatus(context.getSource())))
                        .then(
                            Commands.m_82127_("start")
                                .executes(context -> startGuiProfiler(context.getSource(), 240))
                                .then(
                                    Commands.m_82129_("frames", IntegerArgumentType.integer(1, 2000))
                                        .executes(
                                            context -> startGuiProfiler(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "frames")
                                            )
                                        )
                                )
                        )
                        .then(
                            Commands.m_82127_("stop").executes(
                                context -> stopGuiProfiler(context.getSource())
                            )
                        )
                )
        );
    }

    /**
     * Saves the change through mutateAndSave, then clears the afterimage manager, then reports.
     * The clear comes after the save so the manager restarts from the new values. For example, set
     * count 20 saves count=20, clears, and prints count=20.
     */
    private static int mutate(CommandSourceStack source, Consumer<AfterImageConfig> mutator) {
        AfterImageConfig.mutateAndSave(mutator);
        AfterImageManager.INSTANCE.clear();
        return sendCurrentConfig(source);
    }

    /**
     * Summarises all afterimage settings in one chat line and always returns 1.
     */
    private static int sendCurrentConfig(CommandSourceStack source) {
        AfterImageConfig config = AfterImageConfig.get();
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale. Labels do
        // not match field names: rendered is maxRenderedSnapshots and age is maxAgeTicks. Floats
        // pass through formatFloat, so a sample interval of 0.1 prints as sample=0.100s.
        String summary = String.format(
            Locale.ROOT,
            "enabled=%s, count=%d, rendered=%d, sample=%ss, age=%d, alpha=%s, minAlpha=%s, distance=%s",
            config.enabled,
            config.count,
            config.maxRenderedSnapshots,
            formatFloat((float) config.sampleIntervalSeconds),
            config.maxAgeTicks,
            formatFloat(config.baseAlpha),
            formatFloat(config.minRenderAlpha),
            formatFloat(config.maxRenderDistance)
        );
        // The message joins three coloured parts in order: an aqua tag, a white label and the
        // yellow summary.
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("Afterimage -> ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(summary).m_130940_(ChatFormatting.YELLOW)),
            false
        );
        return 1;
    }

    /**
     * Unlike mutate, nothing is cleared or reset after saving; only the reload branch resets the
     * audio client.
     */
    private static int mutateAudio(CommandSourceStack source, Consumer<CyberpsychosisAudioConfig> mutator) {
        CyberpsychosisAudioConfig.mutateAndSave(mutator);
        return sendCurrentAudioConfig(source);
    }

    private static int sendCurrentAudioConfig(CommandSourceStack source) {
        CyberpsychosisAudioConfig config = CyberpsychosisAudioConfig.get();
        // Volume goes through formatFloat, so 0.5 prints as volume=0.500.
        String summary = String.format(
            Locale.ROOT,
            "enabled=%s, volume=%s",
            config.enabled,
            formatFloat(config.masterVolume)
        );
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("Cyberaudio -> ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(summary).m_130940_(ChatFormatting.YELLOW)),
            false
        );
        return 1;
    }

    /**
     * frames is either the validated argument or the fixed 240 default, and the chat message
     * echoes that same count.
     */
    private static int startGuiProfiler(CommandSourceStack source, int frames) {
        // The profiler is started before the confirmation is sent, so the reply follows an already
        // running session.
        GuiRenderDebugProfiler.start(frames);
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("GUI profiler started for " + frames + " instrumented frames.").m_130940_(ChatFormatting.YELLOW)),
            false
        );
        return 1;
    }

    private static int stopGuiProfiler(CommandSourceStack source) {
        // The "manual" reason is passed to stop. The results go to the log, which is why the reply
        // points to latest.log instead of printing them.
        GuiRenderDebugProfiler.stop("manual");
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("GUI profiler stopped. Read latest.log for [GuiProfiler] lines.").m_130940_(ChatFormatting.YELLOW)),
            false
        );
        return 1;
    }

    private static int sendGuiProfilerStatus(CommandSourceStack source) {
        // status() is called while the message text is built, so the reply shows the profiler's
        // state at that moment.
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("GUI profiler -> " + GuiRenderDebugProfiler.status()).m_130940_(ChatFormatting.YELLOW)),
            false
        );
        return 1;
    }

    /**
     * Fixed three decimals with a dot separator: 1.0 prints 1.000 and 0.25 prints 0.250.
     */
    private static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
