// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.20.1, with Forge 47's tick events): the
// overworld and the nether, the player list, rules, difficulty and data registries, and the server tick:
// each level between Forge's LevelTickEvent START and END.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public class MinecraftServer {
    public static final DimensionType OVERWORLD_TYPE = new DimensionType(true, false, -64, 384);
    public static final DimensionType NETHER_TYPE = new DimensionType(false, true, 0, 256);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registries = new RegistryAccess();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private boolean stopped;

    /**
     * Starts a server: on a new world loads the server configs of every mod at their defaults (a saved world keeps
     * the values it was left with), then builds its levels.
     */
    public MinecraftServer(boolean newWorld) {
        if (newWorld) for (ModConfig config : ModLoadingContext.get().configs())
            if (config.type() == ModConfig.Type.SERVER) config.spec().loadDefaults();
        registries.add(DamageTypes.registry());
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, OVERWORLD_TYPE));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, NETHER_TYPE));
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public PlayerList m_6846_() { return playerList; }

    public int m_129921_() { return tickCount; }

    public GameRules m_129900_() { return gameRules; }

    public RegistryAccess m_206579_() { return registries; }

    public Difficulty difficulty() { return difficulty; }

    /**
     * The forced flag is ignored here; vanilla keeps a locked difficulty unless forced, and
     * hardcore stays hard.
     */
    public void m_129827_(Difficulty value, boolean forced) { difficulty = value; }

    /** One server tick. */
    public void tickServer() {
        // No ServerTickEvent is posted, unlike Forge, which posts START and END around each server
        // tick.
        tickCount++;
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
    }

    /** Logs every player out and fires Forge's ServerStoppedEvent. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (var player : java.util.List.copyOf(playerList.m_11314_())) playerList.remove(player);
        for (ServerLevel level : levels.values()) net.minecraftforge.common.util.FakePlayerFactory.unloadLevel(level);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
