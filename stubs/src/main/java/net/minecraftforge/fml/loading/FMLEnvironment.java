// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (Forge 47): the dist this game runs as,
// set by the stand-in loader.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
