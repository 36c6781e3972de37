// Stand-in for the host's com.mojang.brigadier.ImmutableStringReader, not the real class.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
