// Stand-in for the host's com.tacz.guns.api.item.IGun, not the real class.
package com.tacz.guns.api.item;

public interface IGun {
}
