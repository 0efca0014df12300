// The stand-in host's single-player game: loads the mods, starts a server, builds blocks, logs players in and
// runs the server tick and (as a client) the client tick and frame, as the integrated game would.
package standin;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

public final class Game {
    public final MinecraftServer server;
    private final Dist dist;
    private ClientGame client;

    private Game(Dist dist) {
        this.dist = dist;
        this.server = new MinecraftServer();
    }

    /** Loads the mods (once per JVM) as the given dist and starts a new server. */
    public static Game start(Dist dist, String... modClasses) {
        ModLoader.load(dist, modClasses);
        return new Game(dist);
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
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        player.m_143403_(mode);
        server.m_6846_().m_11261_(player, level);
        if (dist == Dist.CLIENT && client == null) client = ClientGame.start(player);
        return player;
    }

    public ClientGame client() { return client; }

    /** One game tick: the server's, then on a client the client's tick and a frame. */
    public void tick() {
        server.tickServer();
        if (client != null) {
            client.tick();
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
