// Stand-in for the host's net.minecraft.world.item.crafting.RecipeType, not the real class.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
}
