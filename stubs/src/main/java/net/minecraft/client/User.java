// Stand-in for the host's net.minecraft.client.User, not the real class.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID id;

    public User(String name, UUID id) { this.name = name; this.id = id; }

    public UUID m_240411_() { return id; }
    public GameProfile m_92548_() { return new GameProfile(id, name); }
}
