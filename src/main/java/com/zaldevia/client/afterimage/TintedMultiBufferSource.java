/*
 * Tints rendered geometry by wrapping a buffer source. m_6299_ may swap the requested RenderType
 * for one built from the same texture, asks the delegate for a consumer while a per-thread depth
 * counter marks the call, and wraps the result in a consumer that scales every color it receives
 * by fixed RGBA factors. Texture lookup and type rewriting live in a nested resolver. It first
 * parses the type's string form, then falls back to reflective walks over fields and zero-argument
 * methods. Both resolver steps cache per RenderType in synchronized weak maps shared by every
 * instance and thread, and a name-based rule decides whether opacity is also folded into the RGB
 * factors.
 */
package com.zaldevia.client.afterimage;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Wraps a {@link MultiBufferSource} so that every vertex emitted through the
 * returned {@link VertexConsumer} is multiplied by a fixed RGBA tint. When
 * {@code forceTranslucent} is set we attempt to promote the
 * {@link RenderType} to a translucent variant that shares the original texture.
 */
public final class TintedMultiBufferSource implements MultiBufferSource {
    /**
     * Per-thread nesting count of delegate m_6299_ calls in progress on any instance; zero, or no
     * entry at all, means none is running.
     */
    private static final ThreadLocal<Integer> DELEGATE_GET_BUFFER_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    /**
     * Target of every m_6299_ call; each consumer it returns is wrapped before being handed back.
     */
    private final MultiBufferSource delegate;
    /**
     * Multipliers applied per channel to incoming 0–255 color ints; nothing here checks their
     * range, and each product goes through scale before reaching the delegate.
     */
    private final float r;
    private final float g;
    private final float b;
    private final float a;
    /**
     * When false, m_6299_ passes the requested type through untouched and never folds alpha into
     * RGB.
     */
    private final boolean forceTranslucent;

    /**
     * Leaves forceTranslucent false, so only the color factors apply.
     */
    public TintedMultiBufferSource(final MultiBufferSource delegate, final float r, final float g, final float b, final float a) {
        this(delegate, r, g, b, a, false);
    }

    public TintedMultiBufferSource(final MultiBufferSource delegate, final float r, final float g, final float b, final float a, final boolean forceTranslucent) {
        this.delegate = delegate;
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        this.forceTranslucent = forceTranslucent;
    }

    /**
     * Resolves the type, works out the effective RGB factors, fetches the delegate's consumer
     * under the depth counter, then wraps it. Alpha is handed to the wrapper unchanged in every
     * case.
     */
    @Override
    public VertexConsumer m_6299_(final RenderType type) {
        final RenderType resolved = forceTranslucent ? asTranslucent(type) : type;
        float tr = r;
        float tg = g;
        float tb = b;
        // Folding is decided from both the requested and the resolved type, and only ever when
        // rewriting is on.
        final boolean folded = forceTranslucent && RenderTypeResolver.shouldFoldAlphaIntoColor(type, resolved);
        if (folded) {
            // Fold opacity into RGB.
            final float foldFactor = (float) Math.pow(a, 0.65);
            tr *= foldFactor;
            tg *= foldFactor;
            tb *= foldFactor;
        }
        // The counter is raised before the call and lowered in finally, so it is restored even if
        // the delegate throws; otherwise this thread would keep reporting that it is inside a
        // call.
        beginDelegateGetBufferCall();
        final VertexConsumer consumer;
        try {
            consumer = delegate.m_6299_(resolved);
        } finally {
            endDelegateGetBufferCall();
        }
        // Even when folded, the consumer also scales the alpha channel by a, so opacity lowers
        // both RGB and alpha.
        return wrap(consumer, tr, tg, tb, a);
    }

    /**
     * Returns true while TintedMultiBufferSource is delegating a getBuffer call.
     */
    public static boolean isInsideDelegateGetBufferCall() {
        // A thread with no entry reads 0 through withInitial, so this is false until some m_6299_
        // call is under way.
        return DELEGATE_GET_BUFFER_DEPTH.get() > 0;
    }

    private static void beginDelegateGetBufferCall() {
        // Nested calls on one thread, such as a delegate that is itself a TintedMultiBufferSource,
        // raise the depth to 2 and more.
        DELEGATE_GET_BUFFER_DEPTH.set(DELEGATE_GET_BUFFER_DEPTH.get() + 1);
    }

    private static void endDelegateGetBufferCall() {
        final int depth = DELEGATE_GET_BUFFER_DEPTH.get() - 1;
        // Removing instead of storing 0 drops the thread's entry, and the next get() starts again
        // from 0. An unmatched end also lands here, so a negative depth is never stored.
        if (depth <= 0) {
            DELEGATE_GET_BUFFER_DEPTH.remove();
        } else {
            DELEGATE_GET_BUFFER_DEPTH.set(depth);
        }
    }

    /**
     * Usable on any consumer by itself, with no render type resolution, caching or folding.
     */
    public static VertexConsumer wrap(final VertexConsumer delegate, final float r, final float g, final float b, final float a) {
        return new TintedVertexConsumer(delegate, r, g, b, a);
    }

    /**
     * Tries to find an equivalent translucent RenderType that uses the same texture
     * as the original. The texture is taken from the type's string form or, failing
     * that, from its internal fields and accessors via reflection.
     *
     * <p>If the original type isn't a recognised entity-like geometry format, returns it
     * unchanged. If we can't extract a texture, returns the original. Reflection
     * failures degrade to the un-promoted type. Results are cached per type.
     */
    public static RenderType asTranslucent(final RenderType type) {
        // Result is cached by RenderTypeResolver, so repeated calls with the same type do no
        // string or reflective work.
        return RenderTypeResolver.asTranslucent(type);
    }

    /** Pulls a {@link ResourceLocation} out of the opaque {@link RenderType}. */
    static Optional<ResourceLocation> findTexture(final RenderType type) {
        // Empty results are cached too, so a type whose texture can't be found is not searched
        // again.
        return RenderTypeResolver.findTexture(type);
    }

    /**
     * Scales only the two four-int color calls; the others forward unchanged, and the chained ones
     * return the wrapper itself.
     */
    static final class TintedVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float r;
        private final float g;
        private final float b;
        private final float a;

        private TintedVertexConsumer(final VertexConsumer delegate, final float r, final float g, final float b, final float a) {
            this.delegate = delegate;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override
        public VertexConsumer m_5483_(final double x, final double y, final double z) {
            delegate.m_5483_(x, y, z);
            // Returning this instead of what the delegate returns keeps later chained calls on the
            // wrapper, so their colors still get scaled.
            return this;
        }

        @Override
        public VertexConsumer m_6122_(final int red, final int green, final int blue, final int alpha) {
            // Example: red 200 with r = 0.5 gives Math.round(100.0) = 100 before it reaches the
            // delegate.
            final int outR = scale(red, r);
            final int outG = scale(green, g);
            final int outB = scale(blue, b);
            final int outA = scale(alpha, a);
            delegate.m_6122_(outR, outG, outB, outA);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(final float u, final float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(final int u, final int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(final int u, final int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(final float x, final float y, final float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(final int red, final int green, final int blue, final int alpha) {
            // Same per-channel scaling as the chained color call, for the path that takes all four
            // channels at once.
            delegate.m_7404_(
                    scale(red, r),
                    scale(green, g),
                    scale(blue, b),
                    scale(alpha, a)
            );
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }

        private static int scale(final int value, final float factor) {
            // value * factor is a float, so Math.round yields an int. That int is passed with 0
            // and 255 to Mth.m_14045_, and factors above 1 can push it past 255 before that call,
            // e.g. 200 * 1.5 = 300.
            return Mth.m_14045_(Math.round(value * factor), 0, 255);
        }
    }

    /**
     * Holds the shared caches and the string, keyword and reflection logic behind asTranslucent,
     * findTexture and the fold decision.
     */
    private static final class RenderTypeResolver {
        /**
         * Lowercase namespace, a colon, then a path that may contain slashes and dots; e.g.
         * "minecraft:textures/entity/pig.png" matches, while uppercase letters end a match.
         */
        private static final Pattern RESOURCE_LOCATION_PATTERN = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
        /**
         * Weak keys let an entry go once its RenderType is not strongly held elsewhere. The
         * synchronized wrapper runs computeIfAbsent while holding the map's lock.
         */
        private static final Map<RenderType, RenderType> TRANSLUCENT_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
        /**
         * Maps to Optional rather than null so a failed lookup is stored and not repeated.
         */
        private static final Map<RenderType, Optional<ResourceLocation>> TEXTURE_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

        private static RenderType asTranslucent(final RenderType type) {
            return TRANSLUCENT_CACHE.computeIfAbsent(type, RenderTypeResolver::resolveTranslucent);
        }

        private static RenderType resolveTranslucent(final RenderType type) {
            // Every keyword test below runs on this lowercased toString form, not on the type's
            // fields.
            final String typeName = String.valueOf(type).toLowerCase();

            // We only rewrite RenderTypes that came from entity/player model geometry.
            if (!isSafeForEntityTranslucentRewrite(typeName)) {
                return type;
            }

            // A type that passes the keyword gate but yields no texture comes back unchanged.
            final Optional<ResourceLocation> textureOpt = findTexture(type);
            if (textureOpt.isEmpty()) {
                return type;
            }
            final ResourceLocation texture = textureOpt.get();

            // Eye/glow/emissive types use a separate translucent variant.
            if (typeName.contains("eyes") || typeName.contains("glow") || typeName.contains("emissive")) {
                return RenderType.m_234335_(texture, false);
            }
            // Types that are entity-like but not eyes, glow or emissive all go through this
            // factory with the found texture.
            return RenderType.m_110473_(texture);
        }

        /**
         * Rejection keywords are checked before acceptance ones, so "entity_particle" is refused.
         * Before testing for "line", "outline" and "line_width" are removed: "entity_outline"
         * passes (and is accepted via "entity"), but "lines" is refused.
         */
        private static boolean isSafeForEntityTranslucentRewrite(final String typeName) {
            // Explicitly reject some common non-entity overlays/effects.
            if (typeName.contains("lightning")
                    || typeName.contains("spark")
                    || typeName.replaceAll("outline|line_width", "").contains("line")
                    || typeName.contains("debug")
                    || typeName.contains("box")
                    || typeName.contains("particle")) {
                // Anything that matches no acceptance keyword below also falls through to false,
                // so unknown types are left alone.
                return false;
            }

            // Accept likely player/entity body geometry lookups.
            return typeName.contains("entity")
                    || typeName.contains("armor")
                    || typeName.contains("eyes")
                    || typeName.contains("glow")
                    || typeName.contains("emissive");
        }

        private static Optional<ResourceLocation> findTexture(final RenderType type) {
            // Shares the per-type cache with the public findTexture, so either caller fills it for
            // the other.
            return TEXTURE_CACHE.computeIfAbsent(type, RenderTypeResolver::findTextureUncached);
        }

        private static Optional<ResourceLocation> findTextureUncached(final RenderType type) {
            // Fast path for the toString form:
            // RenderType[...] texture[Optional[minecraft:textures/...]] ...
            // This avoids scanning internal shard objects where possible.
            final Optional<ResourceLocation> fromString = extractTextureFromString(type);
            // A present result here skips all the reflection below.
            if (fromString.isPresent()) {
                return fromString;
            }

            // Otherwise look for the composite state and its TextureStateShard.
            final RenderType.CompositeState state = getCompositeState(type);
            // Null means no field or zero-arg method typed as CompositeState was found, the value
            // read was null, or reflection threw; each case falls back to scanning the type
            // directly.
            if (state == null) {
                return extractTextureFromType(type);
            }
            // Null here likewise sends the search to the type's own members.
            final RenderStateShard.TextureStateShard textureState = getTextureState(state);
            if (textureState == null) {
                return extractTextureFromType(type);
            }
            // The shard may hold no texture at all, so an empty result still falls through to the
            // last scan.
            final Optional<ResourceLocation> texture = extractTexture(textureState);
            if (texture.isPresent()) {
                return texture;
            }

            // Last resort; an empty result from here is what gets cached.
            return extractTextureFromType(type);
        }

        /**
         * Returns true (fold) unless every check passes. Example: a translucent_transparency
         * original whose resolved type keeps translucent_transparency and mentions no eyes, glow,
         * emissive or additive marker returns false; drop any one of those conditions and it
         * returns true.
         */
        private static boolean shouldFoldAlphaIntoColor(final RenderType original, final RenderType resolved) {
            final String originalText = String.valueOf(original).toLowerCase();
            final String resolvedText = String.valueOf(resolved).toLowerCase();
            // Joining the two strings lets a single test catch a keyword in either type.
            final String name = originalText + " " + resolvedText;

            // Alpha stays separate only when the original already was translucent
            // and the resolved type still is; every other case folds.
            final boolean safeColorAlpha;
            final boolean resolvedHasTranslucency = resolvedText.contains("translucent_transparency");

            // Checked against both types, so a rewrite into an eyes variant always folds.
            if (name.contains("eyes") || name.contains("glow") || name.contains("emissive") || name.contains("additive_transparency")) {
                // Emissive and additive types fold opacity into RGB.
                safeColorAlpha = false;
            } else if (originalText.contains("entity_translucent_cull") || originalText.contains("textures/atlas/blocks.png")) {
                // These originals fold even if they already carry translucent_transparency.
                safeColorAlpha = false;
            } else if (!originalText.contains("translucent_transparency")) {
                // Non-translucent originals fold alpha into RGB.
                safeColorAlpha = false;
            } else if (!resolvedHasTranslucency) {
                // The resolved type lost translucency, so fold as well.
                safeColorAlpha = false;
            } else {
                safeColorAlpha = true;
            }
            // Inverted so the caller receives "fold" directly.
            return !safeColorAlpha;
        }

        private static RenderType.CompositeState getCompositeState(final RenderType type) {
            try {
                // The walk includes Object itself. Within each class, fields are tried before
                // methods, and the first type match is returned even when its value is null.
                for (Class<?> cursor = type.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
                    for (final Field field : cursor.getDeclaredFields()) {
                        if (RenderType.CompositeState.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            return (RenderType.CompositeState) field.get(type);
                        }
                    }
                    for (final Method method : cursor.getDeclaredMethods()) {
                        if (method.getParameterCount() == 0 && RenderType.CompositeState.class.isAssignableFrom(method.getReturnType())) {
                            method.setAccessible(true);
                            return (RenderType.CompositeState) method.invoke(type);
                        }
                    }
                }
            } catch (final ReflectiveOperationException ignored) {
            }
            // Reached when no class declares a matching member or reflection threw.
            return null;
        }

        private static RenderStateShard.TextureStateShard getTextureState(final RenderType.CompositeState state) {
            try {
                // Unlike getCompositeState, this walk stops before Object; a matching field
                // holding null is still returned as null.
                for (Class<?> cursor = state.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
                    // Fields first.
                    for (final Field field : cursor.getDeclaredFields()) {
                        if (RenderStateShard.TextureStateShard.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            return (RenderStateShard.TextureStateShard) field.get(state);
                        }
                    }

                    // Then zero-arg accessor methods.
                    for (final Method method : cursor.getDeclaredMethods()) {
                        if (method.getParameterCount() == 0 && RenderStateShard.TextureStateShard.class.isAssignableFrom(method.getReturnType())) {
                            method.setAccessible(true);
                            return (RenderStateShard.TextureStateShard) method.invoke(state);
                        }
                    }
                }
            } catch (final ReflectiveOperationException ignored) {
            }
            // Null tells the caller to scan the RenderType itself.
            return null;
        }

        private static Optional<ResourceLocation> extractTexture(final RenderStateShard.TextureStateShard textureState) {
            try {
                // In each class, methods are tried before fields, then the walk moves to the
                // superclass.
                for (Class<?> cursor = textureState.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
                    // Zero-arg methods returning an Optional come first, then Optional fields.
                    for (final Method method : cursor.getDeclaredMethods()) {
                        // Every zero-arg method with an Optional return type is invoked until one
                        // yields a ResourceLocation.
                        if (method.getParameterCount() != 0) {
                            continue;
                        }
                        final Class<?> returnType = method.getReturnType();
                        if (!Optional.class.isAssignableFrom(returnType)) {
                            continue;
                        }
                        method.setAccessible(true);
                        final Object value = method.invoke(textureState);
                        // An empty Optional, or one holding something else, is skipped and the
                        // search goes on.
                        if (value instanceof Optional<?> optional && optional.isPresent() && optional.get() instanceof ResourceLocation resourceLocation) {
                            return Optional.of(resourceLocation);
                        }
                    }

                    for (final Field field : cursor.getDeclaredFields()) {
                        final Class<?> fieldType = field.getType();
                        if (Optional.class.isAssignableFrom(fieldType)) {
                            field.setAccessible(true);
                            final Object value = field.get(textureState);
                            if (value instanceof Optional<?> optional && optional.isPresent() && optional.get() instanceof ResourceLocation resourceLocation) {
                                return Optional.of(resourceLocation);
                            }
                        }
                    }
                }
            } catch (final ReflectiveOperationException ignored) {
            }
            // Also reached when reflection throws partway, which drops any later candidates.
            return Optional.empty();
        }

        private static Optional<ResourceLocation> extractTextureFromString(final RenderType type) {
            // Parse the texture marker first, then fall back to scanning resource locations.
            final String text = String.valueOf(type);
            // Scans each marker occurrence in turn, then tries every resource-location-shaped
            // token in the whole string.
            final String marker = "texture[Optional[";
            int cursor = 0;
            while (cursor >= 0 && cursor < text.length()) {
                final int start = text.indexOf(marker, cursor);
                if (start < 0) {
                    break;
                }
                final int valueStart = start + marker.length();
                // The value is taken up to the first ']', matching the form
                // "texture[Optional[minecraft:textures/x.png]]".
                final int valueEnd = text.indexOf(']', valueStart);
                // indexOf returns -1 when no ']' follows, and an immediate ']' gives an empty
                // value; both end the marker scan.
                if (valueEnd <= valueStart) {
                    break;
                }
                final Optional<ResourceLocation> parsed = parseResourceLocation(text.substring(valueStart, valueEnd));
                if (parsed.isPresent()) {
                    return parsed;
                }
                // Resuming after this ']' moves the search to the next marker when this value did
                // not parse.
                cursor = valueEnd + 1;
            }

            // Returns the first token that parses, wherever it appears in the string, not only
            // inside a texture marker.
            final Matcher matcher = RESOURCE_LOCATION_PATTERN.matcher(text);
            while (matcher.find()) {
                final Optional<ResourceLocation> parsed = parseResourceLocation(matcher.group(1));
                if (parsed.isPresent()) {
                    return parsed;
                }
            }
            return Optional.empty();
        }

        private static Optional<ResourceLocation> parseResourceLocation(final String token) {
            // Blank tokens and the literal "null" are rejected before m_135820_ is ever called.
            if (token == null || token.isBlank() || token.equals("null")) {
                return Optional.empty();
            }
            try {
                // ofNullable covers a null return, and an IllegalArgumentException from the call
                // also yields empty.
                return Optional.ofNullable(ResourceLocation.m_135820_(token));
            } catch (final IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }

        /**
         * Per class, fields are tried before methods, then the walk moves up, stopping before
         * Object; the first ResourceLocation, present Optional of one, or texture-bearing shard
         * wins.
         */
        private static Optional<ResourceLocation> extractTextureFromType(final RenderType type) {
            try {
                for (Class<?> cursor = type.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
                    for (final Field field : cursor.getDeclaredFields()) {
                        // Each declared field is read whatever its type, static ones included.
                        field.setAccessible(true);
                        final Object value = field.get(type);
                        if (value instanceof ResourceLocation resourceLocation) {
                            return Optional.of(resourceLocation);
                        }
                        if (value instanceof Optional<?> optional && optional.isPresent() && optional.get() instanceof ResourceLocation resourceLocation) {
                            return Optional.of(resourceLocation);
                        }
                        if (value instanceof RenderStateShard.TextureStateShard textureState) {
                            final Optional<ResourceLocation> extracted = extractTexture(textureState);
                            if (extracted.isPresent()) {
                                return extracted;
                            }
                        }
                    }
                    for (final Method method : cursor.getDeclaredMethods()) {
                        if (method.getParameterCount() != 0) {
                            continue;
                        }
                        final Class<?> returnType = method.getReturnType();
                        // Only zero-arg methods returning one of these three types are invoked;
                        // every other method is skipped without being called.
                        if (!ResourceLocation.class.isAssignableFrom(returnType) && !Optional.class.isAssignableFrom(returnType) && !RenderStateShard.TextureStateShard.class.isAssignableFrom(returnType)) {
                            continue;
                        }
                        method.setAccessible(true);
                        final Object value = method.invoke(type);
                        if (value instanceof ResourceLocation resourceLocation) {
                            return Optional.of(resourceLocation);
                        }
                        if (value instanceof Optional<?> optional && optional.isPresent() && optional.get() instanceof ResourceLocation resourceLocation) {
                            return Optional.of(resourceLocation);
                        }
                        if (value instanceof RenderStateShard.TextureStateShard textureState) {
                            final Optional<ResourceLocation> extracted = extractTexture(textureState);
                            if (extracted.isPresent()) {
                                return extracted;
                            }
                        }
                    }
                }
            } catch (final ReflectiveOperationException ignored) {
            }
            return Optional.empty();
        }
    }
}
