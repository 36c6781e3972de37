/*
 * Exercises the mod's status effects and two items on a running server, mostly by calling entity
 * methods directly and advancing time with tick commands. A zombie spawned beside the player
 * serves as the mob target. The amplifier helper reads an effect's level, or -1 when the effect is
 * absent. Expected damage is worked out from each effect's period and duration. Item use is
 * checked through the useitem reply, the effect it applies and the packets captured on the
 * player's connection.
 */
package com.zaldevia.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldevia.GameSession;
import com.zaldevia.registry.CyberpunkEffects;
import com.zaldevia.registry.CyberpunkSounds;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;

// S18 effects and S19 items on the server.
class EffectsAndItemsTest extends GameSession {
    /**
     * Refreshed from the launcher before each test.
     */
    private ServerPlayer player;

    EffectsAndItemsTest() {
        super("zaldevia-effects");
    }

    @BeforeEach
    void findPlayer() {
        player = launcher.player();
    }

    private String run(String line) {
        return String.join("\n", launcher.runLine(line));
    }

    private Monster zombieNextToPlayer() {
        // Creates a zombie, sets it 2 blocks from the player along x, and adds it to the player's
        // level so that its attacks and effects run there.
        Monster zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
        zombie.m_6027_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(zombie);
        return zombie;
    }

    private int amplifier(MobEffect effect) {
        MobEffectInstance instance = player.m_21124_(effect);
        // Returning -1 for a missing effect keeps it apart from a present effect at level 0.
        return instance == null ? -1 : instance.m_19564_();
    }

    @Test
    void bleedAndElectroshockDealPeriodicDamage() {
        // Bleed: 1 damage each 20 ticks of remaining duration (60, 40, 20).
        assertTrue(run("/effect give Dev project_zaldevia:bleed 3").contains("[Dev] Applied effect Bleed to Dev"));
        // 70 ticks cover all three hits, taking health from 20 to 17, and the tick reply reports
        // that change.
        assertTrue(run("tick 70").endsWith("Dev health 20.0 -> 17.0"));
        // Electroshock: 1 damage each 10 ticks (40, 30, 20, 10), whatever the amplifier.
        player.m_21153_(20.0F);
        run("/effect give @s project_zaldevia:electroshock 2 3");
        run("tick 50");
        // Two seconds is 40 ticks, so four hits of 1 at amplifier 3 leave 16 of 20 after 50 ticks.
        assertEquals(16.0F, player.m_21223_());
        // The misspelled id is refused by the effect registry argument.
        assertTrue(run("/effect give Dev project_zaldevia:bleeding").contains("[Dev] Can't find element 'project_zaldevia:bleeding' of type 'minecraft:mob_effect'"));
    }

    @Test
    void electroshockAndCryolockStunPlayersAndMobs() {
        // Players get short slowness and weakness, stronger under cryolock.
        player.m_7292_(new MobEffectInstance(CyberpunkEffects.ELECTROSHOCK.get(), 100, 0));
        run("tick 1");
        // One tick of electroshock at amplifier 0 gives slowness at amplifier 3 and weakness at 0.
        assertEquals(3, amplifier(MobEffects.f_19597_));
        assertEquals(0, amplifier(MobEffects.f_19613_));
        assertTrue(run("/effect clear Dev project_zaldevia:electroshock").contains("[Dev] Removed effect Electroshock from Dev"));
        // Clearing a second time confirms that the first clear really removed the effect.
        assertTrue(run("/effect clear Dev project_zaldevia:electroshock").contains("[Dev] Target doesn't have the requested effect"));
        player.m_7292_(new MobEffectInstance(CyberpunkEffects.CRYOLOCK.get(), 20, 0));
        run("tick 1");
        // Under cryolock the same two effects rise to 6 and 1.
        assertEquals(6, amplifier(MobEffects.f_19597_));
        assertEquals(1, amplifier(MobEffects.f_19613_));
        // Cryolock running out shatters the ice: 8 damage at amplifier 0.
        player.m_21153_(20.0F);
        run("tick 40");
        // Forty ticks run past the 20-tick duration, leaving 12 of 20 health.
        assertEquals(12.0F, player.m_21223_());

        // A shocked mob stands still and its attacks are cancelled until the effect is gone.
        Monster zombie = zombieNextToPlayer();
        // The zombie's normal movement speed is kept to check that it comes back later.
        double speed = zombie.m_21133_(Attributes.f_22279_);
        zombie.m_7292_(new MobEffectInstance(CyberpunkEffects.ELECTROSHOCK.get(), 100, 0));
        // Speed drops to 0 as soon as the effect is added, without waiting for a tick.
        assertEquals(0.0D, zombie.m_21133_(Attributes.f_22279_));
        player.m_21153_(20.0F);
        // The zombie's hit is refused and the player's health is unchanged while the zombie is
        // shocked.
        assertFalse(player.m_6469_(player.m_269291_().m_269333_(zombie), 3.0F));
        assertEquals(20.0F, player.m_21223_());
        zombie.m_21195_(CyberpunkEffects.ELECTROSHOCK.get());
        assertEquals(speed, zombie.m_21133_(Attributes.f_22279_));
        // After the effect is removed, the saved speed is back and the same hit lands.
        assertTrue(player.m_6469_(player.m_269291_().m_269333_(zombie), 3.0F));

        // Cryolock freezes the mob the same way and shatters for 8 + 2 per amplifier on expiry.
        zombie.m_7292_(new MobEffectInstance(CyberpunkEffects.CRYOLOCK.get(), 20, 1));
        // At amplifier 1 the shatter deals 8 + 2 = 10; the 30 ticks run past the 20-tick duration.
        run("tick 1");
        assertEquals(0.0D, zombie.m_21133_(Attributes.f_22279_));
        float health = zombie.m_21223_();
        run("tick 30");
        assertEquals(health - 10.0F, zombie.m_21223_());
        assertEquals(speed, zombie.m_21133_(Attributes.f_22279_));
    }

    @Test
    void inmunosupresoresEatenGiveTheEffectTheSoundAndCapacity() {
        run("give project_zaldevia:inmunosupresores 2");
        // Packets sent to the player collect in this list; clearing it first leaves only what the
        // use sends.
        List<Packet<?>> sent = player.f_8906_.f_9742_.standinSent;
        sent.clear();
        String used = run("useitem");
        // One of the two doses is eaten: CONSUME, with one still in hand.
        assertTrue(used.contains("useitem 2 project_zaldevia:inmunosupresores: CONSUME") && used.contains("holding 1 project_zaldevia:inmunosupresores"), used);
        MobEffectInstance effect = player.m_21124_(CyberpunkEffects.INMUNOSUPRESION.get());
        assertNotNull(effect);
        // 36000 ticks is thirty minutes; a few ticks may pass before the check, hence the window.
        assertTrue(effect.m_19557_() > 35990 && effect.m_19557_() <= 36000, "duration " + effect.m_19557_());
        // Among the sent packets must be a sound packet carrying the injection sound.
        assertTrue(sent.stream().anyMatch(p -> p instanceof ClientboundSoundPacket sound
                && sound.m_263229_().m_203334_() == CyberpunkSounds.IMMUNOSUPRESORS_INJECT.get()));

        // The effect raises the effective capacity by 30% at amplifier 0.
        Matcher m = Pattern.compile("base (\\d+), effective max (\\d+)").matcher(run("/projectedgerunner cyberware capacity get"));
        assertTrue(m.find());
        // The effective max is floor(base * 1.3); for example, base 250 gives 325.
        assertEquals((int) Math.floor(Integer.parseInt(m.group(1)) * 1.3D), Integer.parseInt(m.group(2)));
    }

    @Test
    void guideDoesNothingOnTheServer() {
        run("give project_zaldevia:guide");
        List<Packet<?>> sent = player.f_8906_.f_9742_.standinSent;
        sent.clear();
        String used = run("useitem");
        // The book opens on the client only; the server consumes the click and sends nothing.
        assertTrue(used.contains("useitem 1 project_zaldevia:guide: CONSUME") && used.contains("holding 1 project_zaldevia:guide"), used);
        assertTrue(sent.isEmpty(), sent.toString());
        // No packet goes out, and the launcher records no error.
        assertEquals(null, launcher.lastError);
    }
}
