// Stand-in for the host's com.mojang.brigadier.Message, not the real class.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
