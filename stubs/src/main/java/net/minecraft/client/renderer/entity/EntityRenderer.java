// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (Minecraft 1.20.1): draws one kind of entity;
// the base render draws the name tag of an entity that has a custom name.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final Font font;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public abstract ResourceLocation m_5478_(T entity);

    /** Draws the entity in a pose placed at its interpolated position, relative to the camera. */
    public void m_7392_(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (shouldShowName(entity)) renderNameTag(entity, entity.m_5446_(), pose, buffers, light);
    }

    protected boolean shouldShowName(T entity) { return entity.m_7770_() != null; }

    /** The name half a block above the entity, as font glyphs at 1/40 block per pixel, centred. */
    protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_252880_(0.0F, entity.m_20206_() + 0.5F, 0.0F);
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        String text = name.getString();
        font.drawInBatch(text, -font.width(text) / 2.0F, 0.0F, 0xFFFFFFFF, pose.m_85850_().m_252922_(), buffers, light);
        pose.m_85849_();
    }

    /** The light at the entity's eyes, packed as block light << 4 | sky light << 20. */
    public final int getPackedLightCoords(T entity, float partial) {
        Vec3 eyes = entity.m_20318_(partial).m_82520_(0.0, entity.m_20192_(), 0.0);
        BlockPos pos = BlockPos.m_274561_(eyes.f_82479_, eyes.f_82480_, eyes.f_82481_);
        return getBlockLightLevel(entity, pos) << 4 | getSkyLightLevel(entity, pos) << 20;
    }

    /** No block emits light in this host; a burning entity lights itself. */
    protected int getBlockLightLevel(T entity, BlockPos pos) { return entity.m_6060_() ? 15 : 0; }

    /** Full sky light under open sky, none under cover. */
    protected int getSkyLightLevel(T entity, BlockPos pos) { return entity.m_9236_().m_45527_(pos) ? 15 : 0; }

    /** The radius of the shadow drawn under the entity. */
    public float shadowRadius() { return f_114477_; }
}
