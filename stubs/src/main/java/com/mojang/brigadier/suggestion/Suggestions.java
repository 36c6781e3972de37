// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestions, not the real class.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    /**
     * This holds plain strings, where Brigadier holds Suggestion objects with ranges.
     */
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = List.copyOf(list); }

    public List<String> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }

    public String toString() { return "Suggestions" + list; }
}
