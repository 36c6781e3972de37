// Stand-in for the host's com.mojang.authlib.minecraft.MinecraftProfileTexture, not the real class.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE, ELYTRA }
}
