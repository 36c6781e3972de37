// Stand-in for the host's com.tacz.guns.entity.shooter.LivingEntityShoot, not the real class.
package com.tacz.guns.entity.shooter;

public class LivingEntityShoot {
}
