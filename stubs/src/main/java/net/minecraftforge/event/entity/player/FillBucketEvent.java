// Stand-in for net.minecraftforge.event.entity.player.FillBucketEvent (Forge 47): a bucket is used on a block;
// cancelling or DENY refuses, ALLOW says a listener handled it.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Forge's event also carries the filled bucket that an ALLOW listener supplies; this stub has
 * none.
 */
@Cancelable
public class FillBucketEvent extends PlayerEvent {
    private final ItemStack current;
    private final Level level;
    private final HitResult target;

    public FillBucketEvent(Player player, ItemStack current, Level level, HitResult target) {
        super(player);
        this.current = current;
        this.level = level;
        this.target = target;
    }

    public ItemStack getEmptyBucket() { return current; }

    public Level getLevel() { return level; }

    public HitResult getTarget() { return target; }
}
