/*
 * Starts a Game and checks what the mod put in place through the host. This covers its six entity
 * types, the flashed and gassed effects, and the sound events in its namespace. It also covers the
 * f_22276_ attribute defaults for SOLDAT and ALICE, the config values and a chunk ticket callback
 * under SoldatsMod.ID.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J1: loading the mod through the host registers its content, config and callback. */
class LoadTest {
    @Test
    void loadingRegistersEntitiesEffectsSoundsAttributesConfigAndCallback() {
        Game game = TestGames.start();
        try {
            for (String id : List.of("soldat", "alice", "rift", "round", "breach_charge", "grenade"))
                assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(SoldatsMod.ID, id)), id);
            assertTrue(ForgeRegistries.MOB_EFFECTS.containsKey(new ResourceLocation(SoldatsMod.ID, "flashed")));
            assertTrue(ForgeRegistries.MOB_EFFECTS.containsKey(new ResourceLocation(SoldatsMod.ID, "gassed")));
            // Only sounds in the mod's namespace are counted, and the count must be exactly 15.
            assertEquals(15, ForgeRegistries.SOUND_EVENTS.getValues().stream()
                    .filter(s -> s.m_11660_().m_135827_().equals(SoldatsMod.ID)).count());
            assertEquals(40.0, DefaultAttributes.m_22297_(SoldatsMod.SOLDAT.get()).m_22245_(Attributes.f_22276_));
            assertEquals(300.0, DefaultAttributes.m_22297_(SoldatsMod.ALICE.get()).m_22245_(Attributes.f_22276_));
            assertEquals(3.0, SoldatConfig.ROUND_DAMAGE.get());
            // These are the per-stage values, 4 through 16. IncursionTest's stage 1 budget of 4
            // relies on the first of them.
            assertEquals(List.of(4, 8, 12, 16), List.of(SoldatConfig.COUNTS[0].get(), SoldatConfig.COUNTS[1].get(),
                    SoldatConfig.COUNTS[2].get(), SoldatConfig.COUNTS[3].get()));
            assertTrue(SoldatConfig.ENABLED.get());
            assertTrue(ForgeChunkManager.hasCallback(SoldatsMod.ID));
        } finally {
            game.stop();
        }
    }
}
