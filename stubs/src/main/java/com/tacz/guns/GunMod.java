// Stand-in for the host's com.tacz.guns.GunMod, not the real class.
package com.tacz.guns;

public class GunMod {
}
