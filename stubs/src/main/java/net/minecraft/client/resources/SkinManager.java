// Stand-in for the host's net.minecraft.client.resources.SkinManager, not the real class.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public ResourceLocation m_240306_(GameProfile profile) { return DefaultPlayerSkin.m_118627_(profile.getId()); }

    /** No skin server here: the callback is never called, so the default skin stays. */
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) { }

    @FunctionalInterface
    public interface SkinTextureCallback {
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
