// Stand-in for net.minecraftforge.common.capabilities.Capability (Forge 47): a named kind of attached data.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
