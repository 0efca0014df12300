// Stand-in for net.minecraftforge.event.entity.EntityMobGriefingEvent (Forge 47): asks whether a mob may grief;
// its result overrides the game rule.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
