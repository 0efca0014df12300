// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft 1.20.1): who asks for a shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() { return () -> null; }

    static CollisionContext m_82750_(Entity entity) { return () -> entity; }

    Entity entity();
}
