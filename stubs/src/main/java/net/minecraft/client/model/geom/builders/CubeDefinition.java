// Stand-in for net.minecraft.client.model.geom.builders.CubeDefinition (Minecraft 1.20.1): one box before baking.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public record CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                             float growX, float growY, float growZ, boolean mirror) {
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        // Vanilla multiplies the texture size by the cube's UV scale; this stub passes it
        // unscaled.
        return new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, growX, growY, growZ, mirror, texWidth, texHeight);
    }
}
