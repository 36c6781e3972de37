// Stand-in for the host's com.tacz.guns.item.ModernKineticGunItem, not the real class.
package com.tacz.guns.item;

public class ModernKineticGunItem {
}
