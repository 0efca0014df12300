// Stand-in for net.minecraftforge.network.NetworkRegistry (Forge 47): builds named message channels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "";
        private Predicate<String> clientAccepted = v -> true;
        private Predicate<String> serverAccepted = v -> true;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            clientAccepted = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            serverAccepted = accepted;
            return this;
        }

        /** Both sides of the stand-in speak the channel's own version, which each side must accept. */
        public SimpleChannel simpleChannel() {
            String v = version.get();
            // Forge tests these predicates against the other side's version on connecting; this
            // stub tests only its own version here and throws if either refuses it.
            if (!clientAccepted.test(v) || !serverAccepted.test(v))
                throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + v);
            return new SimpleChannel(name);
        }
    }
}
