/*
 * Renders Alice with an AliceModel baked from its registered layer, a 0.5 shadow radius and one
 * fixed texture for every Alice.
 */
package net.dorvavan.doomedsoldats.client;

import net.dorvavan.doomedsoldats.AliceEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class AliceRenderer extends MobRenderer<AliceEntity, AliceModel> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("doomedsoldats", "textures/entity/alice.png");

    public AliceRenderer(EntityRendererProvider.Context context) {
        super(context, new AliceModel(context.m_174023_(AliceModel.LAYER)), 0.5F);
    }

    @Override public ResourceLocation m_5478_(AliceEntity alice) { return TEXTURE; }
}
