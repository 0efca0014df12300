// Stand-in for net.minecraftforge.fml.ModLoadingContext (Forge 47): what a mod registers while it is constructed.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeMod;

    public static ModLoadingContext get() { return INSTANCE; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        // Only recorded here, under the last mod id set, or null if none.
        configs.add(new ModConfig(type, spec, activeMod));
    }

    public List<ModConfig> configs() { return configs; }

    public void setActiveMod(String modId) { activeMod = modId; }
}
