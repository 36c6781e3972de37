// Stand-in for the host's net.minecraft.client.RecipeBookCategories, not the real class.
package net.minecraft.client;

/**
 * The host also lists furnace and other station categories.
 */
public enum RecipeBookCategories {
    CRAFTING_SEARCH, CRAFTING_BUILDING_BLOCKS, CRAFTING_REDSTONE, CRAFTING_EQUIPMENT, CRAFTING_MISC
}
