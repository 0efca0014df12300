// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer (Minecraft 1.20.1): draws a living
// entity's model in vanilla's order: body turn (and death tilt), flip, lift, model pose, body in its render type
// with the hurt overlay, then each layer, then the name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import standin.ClientWalkAnimation;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public M m_7200_() { return model; }

    public List<RenderLayer<T, M>> layers() { return List.copyOf(layers); }

    @Override
    public void m_7392_(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Attack swing and riding are fixed at 0 and false here. Vanilla sets them from the
        // entity's attack animation and from whether it sits on a vehicle.
        model.attackTime = 0.0F;
        model.riding = false;
        model.young = entity.m_6162_();
        float bodyYaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partial, entity.yHeadRotO, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        float headPitch = Mth.m_14179_(partial, entity.xRotO, entity.m_146909_());
        float ageInTicks = entity.f_19797_ + partial;
        setupRotations(entity, pose, ageInTicks, bodyYaw, partial);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        scale(entity, pose, partial);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        if (entity.m_6084_()) {
            ClientWalkAnimation walk = ClientWalkAnimation.of(entity);
            limbSwingAmount = Math.min(1.0F, walk.speed(partial));
            limbSwing = walk.position(partial) * (entity.m_6162_() ? 3.0F : 1.0F);
        }
        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partial);
        model.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        var viewer = Minecraft.m_91087_().f_91074_;
        boolean bodyVisible = !entity.m_20145_();
        boolean translucent = !bodyVisible && viewer != null && viewer.m_5833_();
        // The glowing argument is always false in this stub. An invisible entity that is not shown
        // to a spectator therefore gets a null render type and is not drawn. Vanilla passes
        // whether the entity should appear glowing.
        RenderType type = m_7225_(entity, bodyVisible, translucent, false);
        if (type != null) {
            int overlay = OverlayTexture.pack(getWhiteOverlayProgress(entity, partial), entity.hurtTime > 0 || entity.deathTime > 0);
            model.m_7695_(pose, buffers.m_6299_(type), light, overlay, 1.0F, 1.0F, 1.0F, translucent ? 0.15F : 1.0F);
        }
        if (!entity.m_5833_())
            for (RenderLayer<T, M> layer : layers)
                layer.m_6494_(pose, buffers, light, entity, limbSwing, limbSwingAmount, partial, ageInTicks, netHeadYaw, headPitch);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    /** Turns the body to its yaw, and tips a dying entity over on its side. */
    protected void setupRotations(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partial) {
        // Only body yaw and the death tilt are handled here. Vanilla also shakes frozen entities
        // and turns spin-attacking and sleeping ones.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        if (entity.deathTime > 0) {
            float tilt = (float) Math.sqrt((entity.deathTime + partial - 1.0F) / 20.0F * 1.6F);
            pose.m_252781_(Axis.f_252403_.m_252977_(Math.min(tilt, 1.0F) * 90.0F));
        }
    }

    protected void scale(T entity, PoseStack pose, float partial) {
    }

    protected float getWhiteOverlayProgress(T entity, float partial) { return 0.0F; }

    /** The body's render type: translucent for a spectator's view of an invisible entity, else the model's own. */
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = m_5478_(entity);
        if (translucent) return RenderType.itemEntityTranslucentCull(texture);
        if (bodyVisible) return model.renderType(texture);
        return glowing ? RenderType.outline(texture) : null;
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // Vanilla instead weighs distance, team name-tag rules and whether the entity carries
        // passengers.
        return super.shouldShowName(entity) && !entity.m_20145_() && entity != Minecraft.m_91087_().f_91074_;
    }
}
