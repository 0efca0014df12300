/*
 * Renders soldats with their model plus a glow layer and muzzle flash and laser layers, sinks a
 * soldat into the ground while it emerges, and draws its hex shield in that same shifted pose.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.dorvavan.doomedsoldats.SoldatEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public final class SoldatRenderer extends MobRenderer<SoldatEntity, SoldatModel> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("doomedsoldats", "textures/entity/soldat_materials.png");

    public SoldatRenderer(EntityRendererProvider.Context context) {
        super(context, new SoldatModel(context.m_174023_(SoldatModel.LAYER)), 0.5F);
        // This eyes layer redraws the model with a separate glow texture.
        m_115326_(new EyesLayer<SoldatEntity, SoldatModel>(this) {
            @Override public RenderType m_5708_() { return RenderType.m_110488_(new ResourceLocation("doomedsoldats", "textures/entity/soldat_glow.png")); }
        });
        m_115326_(new SoldatMuzzleFlashLayer(this));
        m_115326_(new SoldatLaserLayer(this));
    }

    @Override public ResourceLocation m_5478_(SoldatEntity entity) { return TEXTURE; }
    /**
     * A visible, non-transparent soldat uses a different render type built from the same texture;
     * every other case keeps the default choice.
     */
    @Override protected RenderType m_7225_(SoldatEntity entity, boolean visible, boolean transparent, boolean outline) {
        if (visible && !transparent) return RenderType.m_110446_(TEXTURE);
        return super.m_7225_(entity, visible, transparent, outline);
    }

    @Override
    public void m_7392_(SoldatEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // sink the soldat into the ground while it is still emerging
        if (entity.emergenceTicks() > 0) pose.m_85837_(0.0, -1.9 * Math.max(0F, entity.emergenceTicks() - partial) / 30.0, 0.0);
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
        // Drawn inside the pushed pose so the shield sinks with the body; the pop below keeps the
        // shift from reaching later draws.
        HexShieldRenderer.render(entity, partial, pose, buffers);
        pose.m_85849_();
    }
}
