// Stand-in for the host's com.tacz.guns.client.gameplay.LocalPlayerDataHolder, not the real class.
package com.tacz.guns.client.gameplay;

public class LocalPlayerDataHolder {
}
