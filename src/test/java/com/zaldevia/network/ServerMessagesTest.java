/*
 * Exercises the project_zaldevia:main channel both ways: client send helpers deliver paint
 * updates, face overlay uploads and optics requests to the server, and each test then checks what
 * the server stored and what it sent back to the player. sentToClient filters the channel's sent
 * log by direction, recipient and message type, and wire encodes a message into a buffer so its
 * payload can be read back field by field. Each test clears the log just before the step it
 * checks, so counts and indexes refer to that step's messages only.
 */
package com.zaldevia.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zaldevia.GameSession;
import com.zaldevia.content.painting.gui.CyberwarePaintingStationMenu;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.face.overlay.FaceOverlayServerState;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.zaldevia.sandevistan.SandevistanDescriptor;
import com.zaldevia.sandevistan.SandevistanDescriptorSyncPacket;
import com.zaldevia.sandevistan.SandevistanDescriptors;

import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

// S21-S23, S25: what the client sends to the server (paint update, face overlay upload, optics
// request) and what the server sends back to the player's client over project_zaldevia:main.
class ServerMessagesTest extends GameSession {
    private static final ResourceLocation APOGEE = new ResourceLocation("project_zaldevia", "sandevistan_apogee");
    private SimpleChannel channel;
    private ServerPlayer player;

    ServerMessagesTest() {
        super("zaldevia-net");
    }

    @BeforeEach
    void findChannelAndPlayer() {
        // Found by name, so other registered channels do not affect the test.
        channel = NetworkRegistry.channels().get(new ResourceLocation("project_zaldevia", "main"));
        player = launcher.player();
    }

    // The messages of one type the server sent to the player's client since the last clear.
    @SuppressWarnings("unchecked")
    private <M> List<M> sentToClient(Class<M> type) {
        List<M> out = new ArrayList<>();
        for (SimpleChannel.Sent s : channel.sent()) {
            // The identity check on player is why tests reassign the field after logging in again,
            // when launcher.player() hands back a new object.
            if (s.direction() == NetworkDirection.PLAY_TO_CLIENT && s.player() == player && type.isInstance(s.message())) {
                out.add((M) s.message());
            }
        }
        return out;
    }

    // A message as it goes over the wire, to read what it carries.
    private static <M> FriendlyByteBuf wire(M message, BiConsumer<M, FriendlyByteBuf> encoder) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The encoder is passed in because each packet type has its own static encode.
        encoder.accept(message, buf);
        return buf;
    }

    private static List<CompoundTag> paintProfilesOf(CyberwarePaintSyncPacket packet, UUID owner) {
        // Reads fields in the order the encoder writes them: the owner's UUID first, then a count
        // and that many tags.
        FriendlyByteBuf buf = wire(packet, CyberwarePaintSyncPacket::encode);
        assertEquals(owner, buf.m_130259_());
        List<CompoundTag> tags = new ArrayList<>();
        for (int i = buf.m_130242_(); i > 0; i--) {
            tags.add(buf.m_130260_());
        }
        return tags;
    }

    @Test
    void paintUpdateWritesTheItemAndClosingBroadcastsInstalledProfiles() {
        // The station is placed and opened; clicking 28 and then 0 puts the given Apogee in the
        // menu where getPaintStack finds it.
        launcher.runLine("place project_zaldevia:cyberware_painting_station 3 64 3");
        launcher.runLine("give project_zaldevia:sandevistan_apogee");
        launcher.runLine("use 3 64 3");
        launcher.runLine("click 28");
        launcher.runLine("click 0");
        CyberwarePaintingStationMenu menu = (CyberwarePaintingStationMenu) player.f_36096_;
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

        // A stale container id, a size that does not fit the asset and another item's asset change nothing.
        CyberpunkNetwork.sendCyberwarePaintUpdate(CyberwarePaintUpdatePacket.save(menu.f_38840_ + 1, new CyberwarePaintProfile(APOGEE, true, 32, 32, png)));
        CyberpunkNetwork.sendCyberwarePaintUpdate(CyberwarePaintUpdatePacket.save(menu.f_38840_, new CyberwarePaintProfile(APOGEE, true, 16, 16, png)));
        CyberpunkNetwork.sendCyberwarePaintUpdate(CyberwarePaintUpdatePacket.save(menu.f_38840_,
                new CyberwarePaintProfile(new ResourceLocation("project_zaldevia", "sandevistan_falcon"), true, 32, 32, png)));
        // None of the three rejected saves left a tag on the stack.
        assertFalse(menu.getPaintStack().m_41782_());

        // The valid save sets visible to false, so the stored flag shows the packet's own value
        // was kept.
        CyberpunkNetwork.sendCyberwarePaintUpdate(CyberwarePaintUpdatePacket.save(menu.f_38840_, new CyberwarePaintProfile(APOGEE, false, 32, 32, png)));
        CompoundTag paint = menu.getPaintStack().m_41783_().m_128469_(CyberwarePaintProfile.TAG_KEY);
        assertEquals("project_zaldevia:sandevistan_apogee", paint.m_128461_("asset"));
        assertFalse(paint.m_128471_("visible"));
        assertArrayEquals(png, paint.m_128469_("textures").m_128463_("base"));

        // Clicking 0 and then 28 takes the painted item back before closing.
        launcher.runLine("click 0");
        launcher.runLine("click 28");
        channel.clearSent();
        launcher.runLine("close");
        // Nothing painted is installed yet: an empty list still goes out so clients drop old paint.
        assertEquals(List.of(), paintProfilesOf(sentToClient(CyberwarePaintSyncPacket.class).get(0), player.m_20148_()));

        // The painted Apogee now carries a paint profile, and the ripperdoc clicks below install
        // it.
        assertTrue(CyberwarePaintProfile.fromStack(player.m_150109_().m_36056_()).isPresent());
        launcher.runLine("/projectedgerunner ripperdoc");
        launcher.runLine("click 47");
        launcher.runLine("click 0");
        channel.clearSent();
        launcher.runLine("close");
        List<CyberwarePaintSyncPacket> synced = sentToClient(CyberwarePaintSyncPacket.class);
        assertFalse(synced.isEmpty());
        // The last sync after close is read; it carries exactly the installed profile as its tag.
        List<CompoundTag> profiles = paintProfilesOf(synced.get(synced.size() - 1), player.m_20148_());
        assertEquals(1, profiles.size());
        assertEquals(new CyberwarePaintProfile(APOGEE, false, 32, 32, png).toTag(), profiles.get(0));
    }

    @Test
    void faceOverlayUploadIsStoredSanitizedBroadcastAndResentAtLogin() {
        // frontalOnly false and one set pixel at (3, 4) are uploaded so the server's handling of
        // both can be seen.
        FaceOverlayProfile upload = FaceOverlayProfile.defaults();
        upload.frontalOnly = false;
        upload.clearPixels();
        upload.setPixel(3, 4, true);
        channel.clearSent();
        CyberpunkNetwork.sendFaceOverlayUpload(upload);

        FaceOverlayProfile stored = FaceOverlayServerState.snapshot().get(player.m_20148_());
        // Pixel (3, 4) in an 8-wide mask is bit 4 * 8 + 3 = 35.
        assertEquals(1L << (4 * 8 + 3), stored.pixelMask);
        // The server stores frontalOnly as true although false was uploaded.
        assertTrue(stored.frontalOnly);
        // The broadcast carries the stored profile, not the uploaded one: owner UUID first, then
        // its tag.
        FriendlyByteBuf buf = wire(sentToClient(FaceOverlaySyncPacket.class).get(0), FaceOverlaySyncPacket::encode);
        assertEquals(player.m_20148_(), buf.m_130259_());
        assertEquals(stored.pixelMask, FaceOverlayProfile.fromTag(buf.m_130260_()).pixelMask);

        launcher.runLine("logout");
        channel.clearSent();
        launcher.runLine("login");
        player = launcher.player();
        // Logging in again resends the stored overlay once.
        assertEquals(1, sentToClient(FaceOverlaySyncPacket.class).size());
    }

    @Test
    void opticsRequestIsAnsweredWithTheTargetsEffectsOrEmpty() {
        Mob zombie = (Mob) EntityType.f_20501_.m_20615_(player.m_9236_());
        zombie.m_6034_(4.5, 64, 4.5);
        player.m_9236_().m_7967_(zombie);
        zombie.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));
        channel.clearSent();

        // The reply is in the log right after the send, with no tick in between.
        CyberpunkNetwork.sendOpticsEffectRequest(zombie.m_19879_());
        OpticsEffectSyncPacket answer = sentToClient(OpticsEffectSyncPacket.class).get(0);
        assertEquals(zombie.m_19879_(), answer.targetEntityId());
        // The effect added above comes back with its id, amplifier 1 and 200 ticks.
        assertEquals(List.of(new OpticsEffectSyncPacket.EffectData("minecraft:slowness", 1, 200, false)), answer.effects());

        // No such entity, one out of the 256-block range, and a dead one are answered with no effects.
        CyberpunkNetwork.sendOpticsEffectRequest(123456);
        // x 300.5 puts the zombie past the 256-block range.
        zombie.m_6034_(300.5, 64, 0.5);
        CyberpunkNetwork.sendOpticsEffectRequest(zombie.m_19879_());
        zombie.m_6034_(4.5, 64, 4.5);
        zombie.m_6074_();
        CyberpunkNetwork.sendOpticsEffectRequest(zombie.m_19879_());
        List<OpticsEffectSyncPacket> answers = sentToClient(OpticsEffectSyncPacket.class);
        // Index 0 is the first answer, so entries 1 to 3 match the three refused requests in
        // order; the unknown id's reply is built by hand and the others with empty, all compared
        // by equality.
        assertEquals(List.of(new OpticsEffectSyncPacket(123456, List.of()), OpticsEffectSyncPacket.empty(zombie.m_19879_()),
                OpticsEffectSyncPacket.empty(zombie.m_19879_())), answers.subList(1, 4));
    }

    @Test
    void sandevistanDescriptorsGoToTheClientAtEachLogin() {
        launcher.runLine("logout");
        channel.clearSent();
        launcher.runLine("login");
        player = launcher.player();
        List<SandevistanDescriptorSyncPacket> sent = sentToClient(SandevistanDescriptorSyncPacket.class);
        // Once on the datapack sync the server fires as the player joins, once more from the mod's login handler.
        assertEquals(2, sent.size());
        // Only the first packet is decoded; its tag holds a variants list of compound tags, NBT
        // type 10.
        ListTag variants = wire(sent.get(0), SandevistanDescriptorSyncPacket::encode).m_130260_().m_128437_("variants", 10);
        List<SandevistanDescriptor> received = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++) {
            received.add(SandevistanDescriptor.fromTag(variants.m_128728_(i)));
        }
        // Five descriptors are expected, equal in order to the server's own list.
        assertEquals(5, received.size());
        assertEquals(SandevistanDescriptors.serverDescriptors(), received);
    }
}
