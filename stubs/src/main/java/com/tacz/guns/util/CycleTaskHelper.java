// Stand-in for the host's com.tacz.guns.util.CycleTaskHelper, not the real class.
package com.tacz.guns.util;

public class CycleTaskHelper {
}
