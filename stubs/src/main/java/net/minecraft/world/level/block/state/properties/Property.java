// Stand-in for net.minecraft.world.level.block.state.properties.Property (Minecraft 1.20.1): a named block-state property.
package net.minecraft.world.level.block.state.properties;

public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
