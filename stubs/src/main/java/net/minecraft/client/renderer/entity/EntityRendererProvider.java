// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (Minecraft 1.20.1): builds an entity
// renderer from the context of a resource reload, whose layer definitions it bakes.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final Map<ModelLayerLocation, LayerDefinition> layers;
        private final ResourceManager resourceManager;
        private final Font font;

        public Context(Map<ModelLayerLocation, LayerDefinition> layers, ResourceManager resourceManager, Font font) {
            this.layers = Map.copyOf(layers);
            this.resourceManager = resourceManager;
            this.font = font;
        }

        /** Bakes a fresh part tree from the layer definition registered under the location. */
        public ModelPart m_174023_(ModelLayerLocation location) {
            LayerDefinition definition = layers.get(location);
            if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
            return definition.m_171564_();
        }

        public ResourceManager getResourceManager() { return resourceManager; }

        public Font getFont() { return font; }
    }
}
