/*
 * Carries a remaining-ticks count from server to client on its own network channel. register adds
 * the single message type, send targets one player, and the client handler passes the value to
 * IncursionSubtitle on the main thread.
 */
package net.dorvavan.doomedsoldats;

import net.dorvavan.doomedsoldats.client.IncursionSubtitle;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Sends the incursion countdown to clients. */
public final class IncursionClock {
    public static final int WAIT_TICKS = 1000;
    public static final int PORTAL_LEAD_TICKS = 30;

    /**
     * Both sides must report protocol version "1", or the connection is rejected for this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("doomedsoldats", "incursion"))
            .networkProtocolVersion(() -> "1")
            .clientAcceptedVersions("1"::equals)
            .serverAcceptedVersions("1"::equals)
            .simpleChannel();

    /**
     * Registers the message as id 0, client-bound only; it needs to run before send is used.
     */
    static void register() {
        CHANNEL.messageBuilder(Update.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Update::write)
                .decoder(Update::read)
                .consumerMainThread((message, context) ->
                        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                                () -> () -> IncursionSubtitle.update(message.ticks)))
                .add();
    }

    static void send(ServerPlayer player, int ticks) {
        // Players without a live connection are skipped, and negative counts are clamped to 0.
        if (player.f_8906_ == null || !player.f_8906_.f_9742_.m_129536_()) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Update(Math.max(0, ticks)));
    }

    private record Update(int ticks) {
        /**
         * Written as a variable-length int, so counts under 128 take one byte.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(ticks);
        }

        static Update read(FriendlyByteBuf buffer) {
            return new Update(buffer.m_130242_());
        }
    }
}
