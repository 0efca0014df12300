// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft 1.20.1): how a batch of quads is drawn: its
// name, texture, the vertex elements it needs, and its blending, culling and lighting. One instance per
// factory and texture, as vanilla memoises them.
package net.minecraft.client.renderer;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    /** The elements of vanilla's NEW_ENTITY vertex format. */
    public static final Set<Element> NEW_ENTITY = EnumSet.allOf(Element.class);
    /** The elements of vanilla's POSITION_COLOR_TEX_LIGHTMAP format, used for text. */
    public static final Set<Element> TEXT = EnumSet.of(Element.POSITION, Element.COLOR, Element.UV0, Element.UV2);

    private final String name;
    private final ResourceLocation texture;
    private final Set<Element> format;
    private final Transparency transparency;
    private final boolean cull;
    private final boolean lightmap;

    public enum Element { POSITION, COLOR, UV0, UV1, UV2, NORMAL }

    public enum Transparency { NONE, CUTOUT, TRANSLUCENT, ADDITIVE }

    private RenderType(String name, ResourceLocation texture, Set<Element> format, Transparency transparency, boolean cull,
                       boolean lightmap) {
        this.name = name;
        this.texture = texture;
        this.format = Set.copyOf(format);
        this.transparency = transparency;
        this.cull = cull;
        this.lightmap = lightmap;
    }

    private static RenderType of(String name, ResourceLocation texture, Set<Element> format, Transparency transparency,
                                 boolean cull, boolean lightmap) {
        return CACHE.computeIfAbsent(name + "|" + texture,
                key -> new RenderType(name, texture, format, transparency, cull, lightmap));
    }

    /** Opaque entity texture, back faces culled. */
    public static RenderType m_110446_(ResourceLocation texture) {
        return of("entity_solid", texture, NEW_ENTITY, Transparency.NONE, true, true);
    }

    /** Alpha-tested entity texture, both faces drawn. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture, NEW_ENTITY, Transparency.CUTOUT, false, true);
    }

    /** Blended entity texture, both faces drawn, lit. */
    public static RenderType m_110473_(ResourceLocation texture) {
        return of("entity_translucent", texture, NEW_ENTITY, Transparency.TRANSLUCENT, false, true);
    }

    /** Additive glow with no lighting. */
    public static RenderType m_110488_(ResourceLocation texture) {
        return of("eyes", texture, NEW_ENTITY, Transparency.ADDITIVE, true, false);
    }

    /** Blended entity texture drawn at full brightness, both faces. */
    public static RenderType m_234338_(ResourceLocation texture) {
        return of("entity_translucent_emissive", texture, NEW_ENTITY, Transparency.TRANSLUCENT, false, false);
    }

    /** The translucent body of an entity seen by a spectator. */
    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return of("item_entity_translucent_cull", texture, NEW_ENTITY, Transparency.TRANSLUCENT, true, true);
    }

    /** The outline of a glowing, invisible entity. */
    public static RenderType outline(ResourceLocation texture) {
        return of("outline", texture, EnumSet.of(Element.POSITION, Element.COLOR, Element.UV0), Transparency.NONE, false, false);
    }

    /** Font glyphs. */
    public static RenderType text(ResourceLocation texture) {
        return of("text", texture, TEXT, Transparency.TRANSLUCENT, true, true);
    }

    public String name() { return name; }

    public ResourceLocation texture() { return texture; }

    public Set<Element> format() { return format; }

    public Transparency transparency() { return transparency; }

    public boolean cull() { return cull; }

    public boolean lightmap() { return lightmap; }

    @Override
    public String toString() { return "RenderType[" + name + ":" + texture + "]"; }
}
