// Stand-in for net.minecraftforge.common.util.FakePlayer (Forge 47): a server player with no connection that
// mods act through.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike Forge's fake player, which ignores damage and skips its tick, this one overrides nothing.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
    }
}
