// Stand-in for net.minecraft.client.model.Model (Minecraft 1.20.1): a drawable model with the render type it
// uses for a texture.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;

    protected Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public final RenderType renderType(ResourceLocation texture) { return renderType.apply(texture); }

    public abstract void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green,
                                 float blue, float alpha);
}
