// Stand-in for the companion mod's net.dorvavan.doomedmatu.capability.DoomedDataUtil: sends a player's data to
// its client (counted here, since the companion has no client part in this host).
package net.dorvavan.doomedmatu.capability;

import net.minecraft.server.level.ServerPlayer;

public final class DoomedDataUtil {
    private DoomedDataUtil() {
    }

    public static void sync(ServerPlayer player) {
        player.getCapability(DoomedCapability.DOOMED).ifPresent(DoomedData::synced);
    }
}
