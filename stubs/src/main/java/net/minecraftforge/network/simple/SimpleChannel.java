// Stand-in for net.minecraftforge.network.simple.SimpleChannel (Forge 47): indexed messages encoded to
// bytes, sent over a player's connection and decoded and handled on the other side.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() { return name; }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] data = encode(message);
        for (ServerPlayer player : target.players())
            if (player.f_8906_ != null) player.f_8906_.m_9829_(new Payload(this, data));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> m = (Message<M>) byClass.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.m_130130_(m.index);
        m.encoder.accept(message, buffer);
        return buffer.bytes();
    }

    /** Decodes a message that arrived and runs its consumer. */
    public void receive(byte[] data) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(data);
        Message<?> m = byIndex.get(buffer.m_130242_());
        if (m == null) throw new IllegalStateException("Unknown message index on " + name);
        handle(m, buffer);
    }

    private <M> void handle(Message<M> m, FriendlyByteBuf buffer) {
        M message = m.decoder.apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(m.direction);
        m.consumer.accept(message, () -> context);
    }

    private record Payload(SimpleChannel channel, byte[] data) implements Packet<ClientGamePacketListener> {
        @Override
        public void m_5797_(ClientGamePacketListener listener) { listener.handleCustomPayload(channel, data); }
    }

    private record Message<M>(int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler marks the packet handled itself, as Forge's main-thread consumer does. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            // Forge's consumerMainThread enqueues the handler on the main thread through the
            // context; this stub runs it at once on the receiving call, then marks the packet
            // handled.
            this.consumer = (message, context) -> {
                handler.accept(message, context);
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            Message<M> m = new Message<>(index, direction, encoder, decoder, consumer);
            if (channel.byIndex.putIfAbsent(index, m) != null)
                throw new IllegalArgumentException("Duplicate message index " + index + " on " + channel.name);
            channel.byClass.put(type, m);
        }
    }
}
