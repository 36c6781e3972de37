/*
 * Describes where each face of a player's arm skin lands on the two gorilla-arm textures. A fixed
 * list of fifteen destination rectangles, each tagged with a surface and flip flags, is paired
 * with a source rectangle from sourceFor. This builds four mapping lists once at class load: left
 * and right arm, classic and slim model. mappings picks a list by texture and slim flag.
 * coversTexturePixel converts a real texture pixel to the 64-unit layout space and tests whether
 * it falls in any destination.
 */
package com.zaldevia.client.gorilla;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Gorilla-arm UV destinations and their matching standard-skin source
 * regions for the left and right arms.
 */
public final class GorillaArmSkinLayout {
    /**
     * Logical sizes the mapping coordinates are written in; GorillaArmSkinComposer scales them to
     * the real image sizes.
     */
    public static final int GORILLA_UV_SIZE = 64;
    public static final int PLAYER_SKIN_SIZE = 64;

    private static final ResourceLocation LEFT_TEXTURE =
            resource("textures/models/gorilla_arm_texture.png");
    private static final ResourceLocation RIGHT_TEXTURE =
            resource("textures/models/gorilla_arm_right_texture.png");
    /**
     * Declared after both textures because static fields initialise in textual order.
     */
    private static final Set<ResourceLocation> TEXTURES = Set.of(LEFT_TEXTURE, RIGHT_TEXTURE);

    private enum Surface {
        FRONT,
        BACK,
        OUTER,
        INNER,
        TOP,
        BOTTOM
    }

    private record Source(int u, int v, int width, int height) {
    }

    /**
     * A destination rectangle in gorilla-texture units with its surface; toMapping pairs it with a
     * source and keeps its flip flags.
     */
    private record Destination(int u, int v, int width, int height, Surface surface,
                               boolean flipX, boolean flipY) {
        private Mapping toMapping(Source source) {
            return new Mapping(u, v, width, height, source.u(), source.v(), source.width(),
                    source.height(), flipX, flipY);
        }
    }

    /**
     * Every BOTTOM entry flips vertically, and one FRONT, one BACK and one OUTER entry flip
     * horizontally; several destinations share a surface, so one skin face fills more than one
     * region. This list must stay above the mapping lists, which read it during static
     * initialisation.
     */
    private static final List<Destination> DESTINATIONS = List.of(
            new Destination(28, 28, 4, 12, Surface.BACK, false, false),
            new Destination(24, 28, 4, 12, Surface.BACK, true, false),
            new Destination(14, 33, 4, 1, Surface.TOP, false, false),
            new Destination(14, 34, 4, 1, Surface.BOTTOM, false, true),
            new Destination(28, 6, 4, 12, Surface.FRONT, false, false),
            new Destination(20, 28, 4, 12, Surface.FRONT, true, false),
            new Destination(32, 16, 4, 1, Surface.TOP, false, false),
            new Destination(32, 17, 4, 1, Surface.BOTTOM, false, true),
            new Destination(2, 33, 2, 12, Surface.INNER, false, false),
            new Destination(32, 12, 3, 2, Surface.TOP, false, false),
            new Destination(32, 14, 3, 2, Surface.BOTTOM, false, true),
            new Destination(4, 33, 2, 12, Surface.OUTER, false, false),
            new Destination(6, 33, 2, 12, Surface.OUTER, true, false),
            new Destination(18, 33, 1, 2, Surface.TOP, false, false),
            new Destination(19, 33, 1, 2, Surface.BOTTOM, false, true)
    );

    /**
     * Built once from the same destinations, so all four lists share rectangles and differ only in
     * their source regions.
     */
    private static final List<Mapping> LEFT_CLASSIC_MAPPINGS = createMappings(HumanoidArm.LEFT, false);
    private static final List<Mapping> RIGHT_CLASSIC_MAPPINGS = createMappings(HumanoidArm.RIGHT, false);
    private static final List<Mapping> LEFT_SLIM_MAPPINGS = createMappings(HumanoidArm.LEFT, true);
    private static final List<Mapping> RIGHT_SLIM_MAPPINGS = createMappings(HumanoidArm.RIGHT, true);

    private GorillaArmSkinLayout() {
    }

    /**
     * Null and any texture other than the two listed give false.
     */
    public static boolean isGorillaArmTexture(ResourceLocation texture) {
        return texture != null && TEXTURES.contains(texture);
    }

    /**
     * Anything that is not the left texture, including null or unrelated textures, is reported as
     * RIGHT; mappings checks isGorillaArmTexture before relying on this.
     */
    public static HumanoidArm armForTexture(ResourceLocation texture) {
        return LEFT_TEXTURE.equals(texture) ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * Returns the classic-model lists only.
     */
    public static List<Mapping> mappings(ResourceLocation texture) {
        return mappings(texture, false);
    }

    /**
     * Unknown textures get an empty list, which leaves the composer's output equal to the base
     * texture.
     */
    public static List<Mapping> mappings(ResourceLocation texture, boolean slim) {
        if (!isGorillaArmTexture(texture)) {
            return List.of();
        }
        if (armForTexture(texture) == HumanoidArm.LEFT) {
            return slim ? LEFT_SLIM_MAPPINGS : LEFT_CLASSIC_MAPPINGS;
        }
        return slim ? RIGHT_SLIM_MAPPINGS : RIGHT_CLASSIC_MAPPINGS;
    }

    /**
     * Skin shades used in the mask textures.
     */
    public static boolean isOrganicMaskColor(int abgr) {
        // Channels are read in ABGR order, with red in the lowest byte and blue in the third;
        // alpha is ignored, and only exact matches of the three listed shades count.
        int red = abgr & 0xFF;
        int green = (abgr >>> 8) & 0xFF;
        int blue = (abgr >>> 16) & 0xFF;
        return (red == 0xE8 && green == 0xBE && blue == 0xAC)
                || (red == 0xE6 && green == 0xB4 && blue == 0x9F)
                || (red == 0xE8 && green == 0xAE && blue == 0x95);
    }

    /**
     * Returns true for texels that lie inside one of the texture's mapped regions.
     */
    public static boolean coversTexturePixel(ResourceLocation texture, int x, int y,
                                             int textureWidth, int textureHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) {
            return false;
        }

        // Pixel to layout units: x 57 on a 128-wide texture gives 28.5, which lies inside the
        // destination starting at u 28 with width 4.
        double logicalX = x * (double) GORILLA_UV_SIZE / textureWidth;
        double logicalY = y * (double) GORILLA_UV_SIZE / textureHeight;
        // Uses the classic lists, whose destination rectangles match the slim ones, so the answer
        // does not depend on the model.
        return mappings(texture).stream()
                .anyMatch(mapping -> mapping.contains(logicalX, logicalY));
    }

    /**
     * Slim sources are 3 wide on front, back, top and bottom, which moves some later faces one
     * pixel left; outer and inner stay 4 wide. Right-arm regions sit at v 16 and 20, left-arm
     * regions at v 48 and 52.
     */
    private static Source sourceFor(HumanoidArm arm, Surface surface, boolean slim) {
        if (slim) {
            if (arm == HumanoidArm.RIGHT) {
                return switch (surface) {
                    case FRONT -> new Source(44, 20, 3, 12);
                    case BACK -> new Source(51, 20, 3, 12);
                    case OUTER -> new Source(40, 20, 4, 12);
                    case INNER -> new Source(47, 20, 4, 12);
                    case TOP -> new Source(44, 16, 3, 4);
                    case BOTTOM -> new Source(47, 16, 3, 4);
                };
            }

            return switch (surface) {
                case FRONT -> new Source(36, 52, 3, 12);
                case BACK -> new Source(43, 52, 3, 12);
                case OUTER -> new Source(39, 52, 4, 12);
                case INNER -> new Source(32, 52, 4, 12);
                case TOP -> new Source(36, 48, 3, 4);
                case BOTTOM -> new Source(39, 48, 3, 4);
            };
        }

        if (arm == HumanoidArm.RIGHT) {
            return switch (surface) {
                case FRONT -> new Source(44, 20, 4, 12);
                case BACK -> new Source(52, 20, 4, 12);
                case OUTER -> new Source(40, 20, 4, 12);
                case INNER -> new Source(48, 20, 4, 12);
                case TOP -> new Source(44, 16, 4, 4);
                case BOTTOM -> new Source(48, 16, 4, 4);
            };
        }

        return switch (surface) {
            case FRONT -> new Source(36, 52, 4, 12);
            case BACK -> new Source(44, 52, 4, 12);
            case OUTER -> new Source(40, 52, 4, 12);
            case INNER -> new Source(32, 52, 4, 12);
            case TOP -> new Source(36, 48, 4, 4);
            case BOTTOM -> new Source(40, 48, 4, 4);
        };
    }

    /**
     * The result follows the order of DESTINATIONS, which is the order the composer applies the
     * mappings.
     */
    private static List<Mapping> createMappings(HumanoidArm arm, boolean slim) {
        return DESTINATIONS.stream()
                .map(destination -> destination.toMapping(sourceFor(arm, destination.surface(), slim)))
                .toList();
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("project_zaldevia", path);
    }

    /**
     * Destination and source rectangles of one copy, both in 64-unit space, plus the flips the
     * composer applies to the source offset.
     */
    public record Mapping(int destinationU, int destinationV, int destinationWidth, int destinationHeight,
                           int sourceU, int sourceV, int sourceWidth, int sourceHeight,
                           boolean flipX, boolean flipY) {
        /**
         * Half-open test: a u equal to destinationU + destinationWidth is outside.
         */
        private boolean contains(double u, double v) {
            return u >= destinationU && u < destinationU + destinationWidth
                    && v >= destinationV && v < destinationV + destinationHeight;
        }
    }
}
