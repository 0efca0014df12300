// Stand-in for net.minecraft.world.level.block.state.properties.IntegerProperty (Minecraft 1.20.1).
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
    public IntegerProperty(String name, int min, int max) {
        // The min and max are ignored.
        super(name);
    }
}
