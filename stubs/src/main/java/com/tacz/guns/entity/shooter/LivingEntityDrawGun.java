// Stand-in for the host's com.tacz.guns.entity.shooter.LivingEntityDrawGun, not the real class.
package com.tacz.guns.entity.shooter;

public class LivingEntityDrawGun {
}
