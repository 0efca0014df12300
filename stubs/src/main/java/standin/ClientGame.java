// The stand-in host's client side of a single-player game: the Minecraft client joined to one server player,
// whose level it mirrors each tick (entities created from the same types, with their positions, rotations,
// synched data, effects and entity events), whose packets it handles, and whose frames it draws into
// recording buffers and a recording GUI. Also keeps what the client mods register on their mod bus.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ClientGame {
    /** The scaled GUI size the overlays are drawn on (854x480 at GUI scale 1). */
    public static final int GUI_WIDTH = 854;
    public static final int GUI_HEIGHT = 480;
    /** Fog defaults for a render distance of 12 chunks, and the clear-day sky colour. */
    public static final float FOG_NEAR = 0.0F;
    public static final float FOG_FAR = 192.0F;
    public static final float FOG_RED = 0.5F;
    public static final float FOG_GREEN = 0.7F;
    public static final float FOG_BLUE = 1.0F;

    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new LinkedHashMap<>();
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, IGuiOverlay> OVERLAYS = new LinkedHashMap<>();

    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final UUID playerId;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final ForgeGui gui;
    private final Deque<Runnable> inbox = new ArrayDeque<>();
    private final Listener listener = new Listener();
    private ServerPlayer serverPlayer;
    private Frame lastFrame;
    private boolean connected;

    /** One entity drawn in a frame: where (relative to the camera), with what light, and what its renderer wrote. */
    public record EntityDraw(Entity entity, EntityRenderer<?> renderer, Vec3 offset, float yaw, int light, float shadowRadius,
                             ClientBuffers buffers) {
    }

    /** The fog a frame used: distances (the listeners' when they cancelled RenderFog) and colour. */
    public record Fog(float near, float far, boolean changed, float red, float green, float blue) {
    }

    /** What one frame drew: each entity's buffers, the GUI, and the fog. */
    public record Frame(long gameTime, float partial, Vec3 camera, List<EntityDraw> entities, GuiGraphics gui, Fog fog) {
        public List<EntityDraw> of(Class<? extends Entity> type) {
            return entities.stream().filter(draw -> type.isInstance(draw.entity())).toList();
        }

        /** The drawing of the client copy of an entity (matched by id), or null. */
        public EntityDraw of(Entity entity) {
            for (EntityDraw draw : entities) if (draw.entity().m_19879_() == entity.m_19879_()) return draw;
            return null;
        }
    }

    private ClientGame(Minecraft minecraft, ServerPlayer player) {
        this.minecraft = minecraft;
        this.server = player.f_8924_;
        this.playerId = player.m_20148_();
        this.gui = new ForgeGui(minecraft);
    }

    // ---- registration ---------------------------------------------------------------------------

    /** Fires the client registration events on a mod's bus, keeping what the mod registers (overlays in its namespace). */
    public static synchronized void registerClient(IEventBus modBus, String modId) {
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(LAYERS));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(PROVIDERS));
        modBus.post(new RegisterGuiOverlaysEvent(modId, OVERLAYS));
    }

    public static synchronized Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(LAYERS));
    }

    public static synchronized Map<EntityType<?>, EntityRendererProvider<?>> rendererProviders() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(PROVIDERS));
    }

    /** The GUI overlays by id, in drawing order. */
    public static synchronized Map<ResourceLocation, IGuiOverlay> overlays() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(OVERLAYS));
    }

    // ---- joining and leaving --------------------------------------------------------------------

    /**
     * Starts a fresh client as the server player: loads the client resources (bakes the layers and builds the
     * entity renderers), joins the player's level, reads the packets its connection holds for it and attaches
     * to the connection for the ones to come.
     */
    public static ClientGame start(ServerPlayer player) {
        ClientGame game = new ClientGame(Minecraft.reset(), player);
        game.reloadResources();
        game.join(player);
        if (player.f_8906_ == null) player.f_8906_ = new ServerGamePacketListenerImpl();
        for (Packet<?> packet : player.f_8906_.takeWaiting()) game.receive(packet);
        player.f_8906_.attach(game.listener);
        game.mirror(false);
        return game;
    }

    @SuppressWarnings("unchecked")
    private void receive(Packet<?> packet) { ((Packet<ClientGamePacketListener>) packet).m_5797_(listener); }

    /** Builds every registered renderer, as a resource reload does. */
    private void reloadResources() {
        Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();
        for (Map.Entry<ModelLayerLocation, Supplier<LayerDefinition>> e : layerDefinitions().entrySet())
            layers.put(e.getKey(), e.getValue().get());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(layers, minecraft.m_91098_(), minecraft.f_91062_);
        renderers.clear();
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : rendererProviders().entrySet()) {
            try {
                renderers.put(e.getKey(), e.getValue().create(context));
            } catch (RuntimeException error) {
                throw new IllegalArgumentException("Failed to create model for " + e.getKey().id(), error);
            }
        }
    }

    /** Enters the server player's level with a new local player (a new client level when the level changed). */
    private void join(ServerPlayer player) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level.server() != player.m_9236_()) level = new ClientLevel(player.m_284548_());
        else if (minecraft.f_91074_ != null) minecraft.f_91074_.m_142467_(Entity.RemovalReason.DISCARDED);
        LocalPlayer local = new LocalPlayer(level, player.m_36316_());
        local.m_20234_(player.m_19879_());
        copy(player, local);
        local.setGameMode(player.gameMode());
        level.addEntity(local);
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = local;
        serverPlayer = player;
        connected = true;
    }

    /** Leaves the game: fires LoggingOut, stops every sound, and clears the level and player. */
    public void logout() {
        if (!connected) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_));
        if (serverPlayer.f_8906_ != null) serverPlayer.f_8906_.attach(null);
        minecraft.m_91106_().stopAll();
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
        inbox.clear();
        connected = false;
    }

    // ---- ticking --------------------------------------------------------------------------------

    /**
     * One client tick: ClientTickEvent START; a new level or player when the server player changed level or
     * respawned; the client entities' own tick (unless paused); then what the server sent since the last tick
     * arrives, as packets do between ticks: the entities' new state (so each keeps its previous values to
     * interpolate from), packets, entity events, removals; ClientTickEvent END; then the sounds.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (connected) {
            ServerPlayer current = server.m_6846_().m_11259_(playerId);
            if (current != null && (current != serverPlayer || current.m_9236_() != minecraft.f_91073_.server())) join(current);
            if (!minecraft.m_91104_())
                for (Entity entity : minecraft.f_91073_.entityList()) if (!entity.m_213877_()) entity.m_8119_();
            mirror(true);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (!minecraft.m_91104_()) minecraft.m_91106_().tick();
    }

    /**
     * Brings the client level up to the server level: time and blocks, the player, a copy of every entity in
     * tracking range (horizontal distance within the type's tracking range, at most the view distance), the
     * packets received, the entity events (delivered only when asked; always drained), and removal of copies
     * whose entity is gone or out of range.
     */
    private void mirror(boolean deliverEvents) {
        ClientLevel level = minecraft.f_91073_;
        ServerLevel source = serverPlayer.m_284548_();
        level.setGameTime(source.m_46467_());
        level.m_8615_(source.m_46468_());
        level.syncBlocks();
        Set<Integer> kept = new HashSet<>();
        LocalPlayer local = minecraft.f_91074_;
        copy(serverPlayer, local);
        local.setGameMode(serverPlayer.gameMode());
        ClientWalkAnimation.step(local);
        kept.add(local.m_19879_());
        for (Entity entity : source.entityList()) {
            if (entity == serverPlayer || entity.m_213877_() || !inTrackingRange(entity)) continue;
            Entity copy = clientCopy(level, entity);
            if (copy == null) continue;
            if (copy instanceof LivingEntity living) ClientWalkAnimation.step(living);
            kept.add(copy.m_19879_());
        }
        readInbox();
        for (ServerLevel any : server.m_129785_()) {
            List<ServerLevel.EntityEvent> events = any.drainEntityEvents();
            if (!deliverEvents || any != source) continue;
            for (ServerLevel.EntityEvent event : events) {
                Entity target = level.m_6815_(event.entityId());
                if (target != null && !target.m_213877_()) target.m_7822_(event.event());
            }
        }
        for (Entity entity : level.entityList())
            if (!kept.contains(entity.m_19879_())) entity.m_142467_(Entity.RemovalReason.DISCARDED);
    }

    private boolean inTrackingRange(Entity entity) {
        double range = Math.min(entity.m_6095_().m_20681_(), ServerLevel.VIEW_DISTANCE) * 16.0;
        double dx = entity.m_20185_() - serverPlayer.m_20185_(), dz = entity.m_20189_() - serverPlayer.m_20189_();
        return dx * dx + dz * dz <= range * range;
    }

    /** The client copy of a server entity, created from the same type (a remote player for a player). */
    private Entity clientCopy(ClientLevel level, Entity entity) {
        Entity copy = level.m_6815_(entity.m_19879_());
        if (copy != null && (copy.m_6095_() != entity.m_6095_() || !copy.m_20148_().equals(entity.m_20148_()))) {
            copy.m_142467_(Entity.RemovalReason.DISCARDED);
            copy = null;
        }
        if (copy != null) {
            copy(entity, copy);
            return copy;
        }
        copy = entity instanceof ServerPlayer other ? new RemotePlayer(level, other.m_36316_()) : entity.m_6095_().m_20615_(level);
        if (copy == null) return null;
        copy.m_20234_(entity.m_19879_());
        copy.m_20084_(entity.m_20148_());
        copy(entity, copy);
        if (copy instanceof RemotePlayer remote && entity instanceof ServerPlayer other) remote.setGameMode(other.gameMode());
        level.addEntity(copy);
        return copy;
    }

    /** Copies what the server sends of an entity: movement, rotations, flags, synched data, effects and hurt state. */
    private static void copy(Entity from, Entity to) {
        // State is copied outright each tick; vanilla's client instead eases living entities
        // toward sent positions and rotations over several ticks.
        to.f_19854_ = from.f_19854_;
        to.f_19855_ = from.f_19855_;
        to.f_19856_ = from.f_19856_;
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.m_20011_(from.m_20191_());
        to.m_146922_(from.m_146908_());
        to.m_146926_(from.m_146909_());
        to.yRotO = from.yRotO;
        to.xRotO = from.xRotO;
        to.m_20256_(from.m_20184_());
        to.m_6853_(from.m_20096_());
        to.m_6842_(from.m_20145_());
        to.m_6858_(from.m_20142_());
        to.m_6593_(from.m_7770_());
        to.m_7311_(from.m_20094_());
        to.f_19804_.copyFrom(from.f_19804_);
        if (from instanceof LivingEntity source && to instanceof LivingEntity target) {
            target.copyEffects(source);
            target.f_20883_ = source.f_20883_;
            target.f_20884_ = source.f_20884_;
            target.f_20885_ = source.f_20885_;
            target.yHeadRotO = source.yHeadRotO;
            target.hurtTime = source.hurtTime;
            target.deathTime = source.deathTime;
        }
    }

    private void readInbox() {
        while (!inbox.isEmpty()) inbox.removeFirst().run();
    }

    /** The client's packet handler: packets are queued and handled on the client's next tick. */
    private final class Listener implements ClientGamePacketListener {
        @Override
        public void handleCustomPayload(SimpleChannel channel, byte[] data) { inbox.addLast(() -> channel.receive(data)); }

        @Override
        public void handleAddEntity(Entity entity) {
            inbox.addLast(() -> {
                if (connected && entity != serverPlayer && !entity.m_213877_() && entity.m_9236_() == serverPlayer.m_9236_())
                    clientCopy(minecraft.f_91073_, entity);
            });
        }

        /** The explosion's sound and particles here, its blocks cleared until the server's arrive, and the push. */
        @Override
        public void handleExplosion(ClientboundExplodePacket packet) {
            inbox.addLast(() -> {
                ClientLevel level = minecraft.f_91073_;
                if (level == null) return;
                float pitch = (1.0F + (level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.2F) * 0.7F;
                level.playLocalSound(packet.x(), packet.y(), packet.z(), SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, pitch);
                level.m_7106_(packet.power() >= 2.0F ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_, packet.x(), packet.y(),
                        packet.z(), 1.0, 0.0, 0.0);
                for (BlockPos pos : packet.toBlow()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                LocalPlayer player = minecraft.f_91074_;
                if (player != null && packet.knockback() != null) player.m_20256_(player.m_20184_().m_82549_(packet.knockback()));
            });
        }
    }

    // ---- drawing --------------------------------------------------------------------------------

    /**
     * One frame: every client entity but the own player (seen in first person) drawn by its renderer into
     * fresh recording buffers, its pose at its interpolated position relative to the player's eyes; then,
     * unless the GUI is hidden, the overlays in order on a recording GUI; then the fog events.
     */
    public void render(float partial) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        if (level == null || player == null) {
            lastFrame = new Frame(0, partial, Vec3.f_82478_, List.of(), graphics, new Fog(FOG_NEAR, FOG_FAR, false, FOG_RED, FOG_GREEN, FOG_BLUE));
            return;
        }
        Vec3 camera = player.m_20318_(partial).m_82520_(0.0, player.m_20192_(), 0.0);
        List<EntityDraw> draws = new ArrayList<>();
        for (Entity entity : level.m_104735_()) {
            // Every live entity with a renderer is drawn, with no frustum or distance culling like
            // vanilla's render dispatcher applies.
            if (entity == player || entity.m_213877_()) continue;
            EntityRenderer<Entity> renderer = rendererOf(entity);
            if (renderer == null) continue;
            Vec3 offset = entity.m_20318_(partial).m_82546_(camera);
            float yaw = Mth.m_14179_(partial, entity.yRotO, entity.m_146908_());
            int light = renderer.getPackedLightCoords(entity, partial);
            PoseStack pose = new PoseStack();
            // The pose holds only this offset, without the camera rotation vanilla applies first,
            // so vertices come out along world axes relative to the eyes.
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            ClientBuffers buffers = new ClientBuffers();
            renderer.m_7392_(entity, yaw, partial, pose, buffers, light);
            if (!pose.clear()) throw new IllegalStateException("Pose stack not empty after drawing " + entity);
            draws.add(new EntityDraw(entity, renderer, offset, yaw, light, renderer.shadowRadius(), buffers));
        }
        if (!minecraft.f_91066_.f_92062_)
            for (IGuiOverlay overlay : overlays().values()) overlay.render(gui, graphics, partial, GUI_WIDTH, GUI_HEIGHT);
        // Fog starts from fixed distances and colour; vanilla derives them each frame from render
        // distance, biome, weather and time of day.
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(ViewportEvent.FogMode.FOG_TERRAIN, partial, FOG_NEAR, FOG_FAR);
        boolean changed = MinecraftForge.EVENT_BUS.post(fog);
        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(partial, FOG_RED, FOG_GREEN, FOG_BLUE);
        MinecraftForge.EVENT_BUS.post(color);
        lastFrame = new Frame(level.m_46467_(), partial, camera, List.copyOf(draws), graphics,
                new Fog(changed ? fog.getNearPlaneDistance() : FOG_NEAR, changed ? fog.getFarPlaneDistance() : FOG_FAR, changed,
                        color.getRed(), color.getGreen(), color.getBlue()));
    }

    @SuppressWarnings("unchecked")
    private EntityRenderer<Entity> rendererOf(Entity entity) { return (EntityRenderer<Entity>) renderers.get(entity.m_6095_()); }

    /** The last frame drawn, or null before the first. */
    public Frame lastFrame() { return lastFrame; }

    // ---- access ---------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> renderer(EntityType<T> type) { return (EntityRenderer<T>) renderers.get(type); }

    public Map<EntityType<?>, EntityRenderer<?>> renderers() { return Collections.unmodifiableMap(renderers); }

    public Minecraft minecraft() { return minecraft; }

    public ClientLevel level() { return minecraft.f_91073_; }

    public LocalPlayer player() { return minecraft.f_91074_; }

    public boolean connected() { return connected; }

    /** The client copy of a server entity (same id and UUID), or null when the client has none. */
    public Entity copyOf(Entity serverEntity) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return null;
        Entity copy = level.m_6815_(serverEntity.m_19879_());
        return copy != null && copy.m_20148_().equals(serverEntity.m_20148_()) ? copy : null;
    }
}
