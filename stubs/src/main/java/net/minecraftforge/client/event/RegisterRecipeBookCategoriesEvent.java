// Stand-in for the host's net.minecraftforge.client.event.RegisterRecipeBookCategoriesEvent, not the real class.
package net.minecraftforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.eventbus.api.Event;

public class RegisterRecipeBookCategoriesEvent extends Event {
    /**
     * Finders here take any Object, unlike Forge, where they take a recipe.
     */
    public final Map<RecipeType<?>, Function<Object, RecipeBookCategories>> finders = new HashMap<>();

    public void registerRecipeCategoryFinder(RecipeType<?> type, Function<Object, RecipeBookCategories> finder) { finders.put(type, finder); }
}
