// Stand-in for the host's com.mojang.brigadier.builder.LiteralArgumentBuilder, not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    protected LiteralArgumentBuilder<S> getThis() { return this; }

    public String getLiteral() { return literal; }

    public LiteralCommandNode<S> build() {
        // No fork flag is passed, unlike Brigadier's build, which also hands isFork() to the
        // LiteralCommandNode constructor.
        LiteralCommandNode<S> result = new LiteralCommandNode<>(literal, getCommand(), getRequirement(), getRedirect(), getRedirectModifier());
        for (CommandNode<S> argument : getArguments()) result.addChild(argument);
        return result;
    }
}
