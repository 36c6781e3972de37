// Stand-in for the host's net.threetag.palladium.item.recipe.PalladiumRecipeSerializers, not the real class.
package net.threetag.palladium.item.recipe;

import java.util.function.Supplier;

import net.minecraft.world.item.crafting.RecipeType;

public class PalladiumRecipeSerializers {
    // The tailoring recipe type, behind the registry supplier Palladium hands out.
    public static final Entry<RecipeType<?>> TAILORING = new Entry<>(new RecipeType<>() {
        @Override
        public String toString() {
            return "palladium:tailoring";
        }
    });

    public static final class Entry<T> implements Supplier<T> {
        private final T value;

        Entry(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }
    }
}
