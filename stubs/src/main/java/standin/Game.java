// The stand-in host's single-player game: loads the mods, starts a server, builds blocks, logs players in and
// runs the server tick and (as a client) the client tick and frame, as the integrated game would; saves the game
// and loads it into a fresh server, as quitting and opening the world again does.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.world.ForgeChunkManager;

public final class Game {
    public final MinecraftServer server;
    private final Dist dist;
    private ClientGame client;

    private Game(Dist dist, boolean newWorld) {
        this.dist = dist;
        this.server = new MinecraftServer(newWorld);
    }

    /** Loads the mods (once per JVM) as the given dist and starts a new server. */
    public static Game start(Dist dist, String... modClasses) {
        ModLoader.load(dist, modClasses);
        return new Game(dist, true);
    }

    public ServerLevel overworld() { return server.m_129783_(); }

    /** Fills the box between two corners with a block. */
    public void fill(ServerLevel level, BlockPos from, BlockPos to, BlockState state) {
        for (BlockPos pos : BlockPos.m_121940_(from, to)) level.m_7731_(pos, state, 2);
    }

    /** A flat floor of the block, its top at y = -1, reaching radius blocks from the origin. */
    public void flatWorld(ServerLevel level, int radius, BlockState floor) {
        fill(level, new BlockPos(-radius, -4, -radius), new BlockPos(radius, -1, radius), floor);
    }

    /** Logs a new player in at a position; on a client the first one becomes the local player. */
    public ServerPlayer login(String name, ServerLevel level, Vec3 at, GameType mode) {
        // The UUID hashes only the name, unlike vanilla offline players, whose UUID hashes
        // "OfflinePlayer:" plus the name.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        player.m_143403_(mode);
        return join(player, level);
    }

    private ServerPlayer join(ServerPlayer player, ServerLevel level) {
        server.m_6846_().m_11261_(player, level);
        if (dist == Dist.CLIENT && client == null) client = ClientGame.start(player);
        return player;
    }

    private record SavedLevel(ResourceKey<Level> key, Map<BlockPos, BlockState> blocks, long gameTime, long dayTime,
                              Map<String, Map<UUID, Pair<Set<Long>, Set<Long>>>> tickets, List<CompoundTag> entities) {
    }

    /**
     * Saves the game, stops its server and loads the save into a fresh server: each level's blocks, time, chunk
     * tickets (restored as the level loads) and entities (written with their type id, created from it and added as
     * loaded), then each player, loaded from its save (and its statistics, which vanilla keeps in their own file) into a
     * new player of the same profile and logged in again.
     * Play on with the game returned.
     */
    public Game reload() {
        List<SavedLevel> levels = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            List<CompoundTag> entities = new ArrayList<>();
            for (Entity entity : level.entityList()) {
                CompoundTag tag = new CompoundTag();
                if (!(entity instanceof Player) && entity.m_20223_(tag)) entities.add(tag);
            }
            levels.add(new SavedLevel(level.m_46472_(), level.blocks(), level.m_46467_(), level.m_46468_(),
                    ForgeChunkManager.tickets(level), entities));
        }
        Map<ServerPlayer, CompoundTag> players = new LinkedHashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) players.put(player, player.m_20240_(new CompoundTag()));
        stop();
        Game game = new Game(dist, false);
        game.server.m_129827_(server.difficulty(), false);
        for (SavedLevel saved : levels) {
            ServerLevel level = game.server.m_129880_(saved.key);
            saved.blocks.forEach((pos, state) -> level.m_7731_(pos, state, 2));
            level.setGameTime(saved.gameTime);
            level.m_8615_(saved.dayTime);
            ForgeChunkManager.restore(level, saved.tickets);
            for (CompoundTag tag : saved.entities) EntityType.m_20642_(tag, level).ifPresent(level::addLoadedEntity);
        }
        players.forEach((old, tag) -> {
            ServerLevel level = game.server.m_129880_(old.m_9236_().m_46472_());
            ServerPlayer player = new ServerPlayer(game.server, level, old.m_36316_());
            player.m_20258_(tag);
            player.m_8951_().copyFrom(old.m_8951_());
            game.join(player, level);
        });
        return game;
    }

    public ClientGame client() { return client; }

    /** One game tick: the server's, then on a client the client's tick and a frame. */
    public void tick() {
        server.tickServer();
        if (client != null) {
            client.tick();
            // Frames always render at partial tick 1.0, unlike the real game, which interpolates
            // between ticks.
            client.render(1.0F);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** The live entities of a class in a level. */
    public <T extends Entity> List<T> entities(ServerLevel level, Class<T> type) {
        return level.entityList().stream().filter(type::isInstance).map(type::cast).filter(Entity::m_6084_).toList();
    }

    public void stop() {
        if (client != null) client.logout();
        client = null;
        server.stop();
    }
}
