// Stand-in for the host's com.tacz.guns.entity.EntityKineticBullet, not the real class.
package com.tacz.guns.entity;

public class EntityKineticBullet {
}
