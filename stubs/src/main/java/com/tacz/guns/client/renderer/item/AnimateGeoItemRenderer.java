// Stand-in for the host's com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer, not the real class.
package com.tacz.guns.client.renderer.item;

public class AnimateGeoItemRenderer {
}
