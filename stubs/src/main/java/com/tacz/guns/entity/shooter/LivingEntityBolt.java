// Stand-in for the host's com.tacz.guns.entity.shooter.LivingEntityBolt, not the real class.
package com.tacz.guns.entity.shooter;

public class LivingEntityBolt {
}
