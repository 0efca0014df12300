package net.dorvavan.doomedsoldats;

import net.minecraftforge.api.distmarker.Dist;
import standin.Game;

/** Starts games the way the example does: both mods loaded, as a client. */
final class TestGames {
    static final String[] MODS = {"net.dorvavan.doomedmatu.DoomedMatu", "net.dorvavan.doomedsoldats.SoldatsMod"};

    private TestGames() {
    }

    static Game start() { return Game.start(Dist.CLIENT, MODS); }
}
