// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (Minecraft 1.20.1): how a synched value is copied.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    T m_7020_(T value);

    static <T> EntityDataSerializer<T> of(UnaryOperator<T> copy) { return copy::apply; }
}
