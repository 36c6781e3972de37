// Stand-in for the host's com.tacz.guns.client.gameplay.LocalPlayerDraw, not the real class.
package com.tacz.guns.client.gameplay;

public class LocalPlayerDraw {
}
