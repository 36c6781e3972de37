// Stand-in for the host's net.minecraft.world.level.block.SoundType, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, sound("block.stone.break"), sound("block.stone.place"));
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F, sound("block.metal.break"), sound("block.metal.place"));

    private static SoundEvent sound(String id) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", id)); }

    public final float f_56731_;
    public final float f_56732_;
    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    /**
     * Only break and place sounds are kept here, while the game's SoundType also carries step, hit
     * and fall sounds.
     */
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound) {
        this.f_56731_ = volume; this.f_56732_ = pitch; this.breakSound = breakSound; this.placeSound = placeSound;
    }

    public float m_56773_() { return f_56731_; }
    public float m_56774_() { return f_56732_; }
    public SoundEvent m_56775_() { return breakSound; }
    public SoundEvent m_56777_() { return placeSound; }
}
