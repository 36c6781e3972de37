// Stand-in for the host's net.threetag.palladium.item.recipe.PalladiumRecipeSerializers, not the real class.
package net.threetag.palladium.item.recipe;

public class PalladiumRecipeSerializers {
}
