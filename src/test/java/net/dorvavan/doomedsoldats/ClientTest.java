package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.dorvavan.doomedsoldats.client.AliceModel;
import net.dorvavan.doomedsoldats.client.AliceRenderer;
import net.dorvavan.doomedsoldats.client.BreachChargeRenderer;
import net.dorvavan.doomedsoldats.client.GrenadeRenderer;
import net.dorvavan.doomedsoldats.client.RiftRenderer;
import net.dorvavan.doomedsoldats.client.RoundRenderer;
import net.dorvavan.doomedsoldats.client.SoldatModel;
import net.dorvavan.doomedsoldats.client.SoldatRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.ClientBuffers;
import standin.ClientGame;
import standin.Game;

/** C1-C6: the client side, on the host's client joined to the example's single-player game. */
class ClientTest {
    /**
     * The texture used by the charge and grenade quads; the RenderType built from it serves as a
     * buffer key below.
     */
    private static final ResourceLocation MATERIALS = new ResourceLocation(SoldatsMod.ID, "textures/entity/soldat_materials.png");

    @Test
    void loadingAsAClientRegistersLayersRenderersAndOverlays() {
        Game game = TestGames.start();
        try {
            assertEquals(Set.of(SoldatModel.LAYER, AliceModel.LAYER), ClientGame.layerDefinitions().keySet());
            assertEquals(List.of(new ResourceLocation(SoldatsMod.ID, "incursion"), new ResourceLocation(SoldatsMod.ID, "flashbang")),
                    List.copyOf(ClientGame.overlays().keySet()));
            player(game);
            var renderers = game.client().renderers();
            assertEquals(6, renderers.size());
            assertTrue(renderers.get(SoldatsMod.SOLDAT.get()) instanceof SoldatRenderer);
            assertTrue(renderers.get(SoldatsMod.ALICE.get()) instanceof AliceRenderer);
            assertTrue(renderers.get(SoldatsMod.RIFT.get()) instanceof RiftRenderer);
            assertTrue(renderers.get(SoldatsMod.ROUND.get()) instanceof RoundRenderer);
            assertTrue(renderers.get(SoldatsMod.CHARGE.get()) instanceof BreachChargeRenderer);
            assertTrue(renderers.get(SoldatsMod.GRENADE.get()) instanceof GrenadeRenderer);
        } finally {
            game.stop();
        }
    }

    @Test
    void soldierDrawsItsRigModelGlowMuzzleFlashLaserAndShieldFlare() {
        Game game = TestGames.start();
        try {
            ServerPlayer player = player(game);
            // The soldier stands 6 blocks from the player.
            SoldatEntity soldier = TestGames.soldier(game.overworld(), player, TestGames.hunt(player), 1, false, 6.5, 0.5, 0);
            game.tick();
            ClientBuffers first = draw(game, soldier);
            int body = first.quads("entity_solid").size();
            assertTrue(body > 0);
            // The glow layer draws one quad for each body quad, and at rest nothing is drawn in
            // the emissive effects buffer.
            assertEquals(body, first.quads("eyes").size());
            assertTrue(first.quads("entity_translucent_emissive").isEmpty());

            // A shot (entity event 61) flashes two blades at the muzzle for the next frame only.
            game.overworld().m_7605_(soldier, (byte) 61);
            game.tick();
            // Muzzle-flash quads are the emissive ones whose first vertex has green 250.
            assertEquals(2, count(draw(game, soldier), 250));
            game.tick();
            assertEquals(0, count(draw(game, soldier), 250));

            // Aiming the rifle: the rig poses the body anew and the laser shows.
            List<ClientBuffers.Quad> before = draw(game, soldier).quads("entity_solid");
            // Set directly and drawn through frame without a server tick, so the server's AI
            // cannot overwrite the pose first.
            soldier.mobAim(true);
            soldier.startAction(SoldatAction.AIM);
            frame(game);
            ClientBuffers aimed = draw(game, soldier);
            // Laser quads have green 12; at least four must show while the rifle is aimed.
            assertTrue(count(aimed, 12) >= 4);
            assertEquals(body, aimed.quads("entity_solid").size());
            // The quad count stays the same but the quads themselves change, so aiming moves the
            // body rather than adding parts to it.
            assertNotEquals(before, aimed.quads("entity_solid"));

            // The knife drawn: its one blade leaves the hip for the hand, and the body's quad count stays.
            soldier.startAction(SoldatAction.KNIFE_READY);
            frame(game);
            ClientBuffers knifeDrawn = draw(game, soldier);
            assertEquals(body, knifeDrawn.quads("entity_solid").size());
            // The knife is six quads, one box, both on the hip and in the hand.
            assertEquals(6, knife(aimed).size());
            assertEquals(6, knife(knifeDrawn).size());
            assertTrue(centre(knife(aimed)).m_82554_(centre(knife(knifeDrawn))) > 0.3, "the knife is in the hand");

            // A caught spell flares the hex shield (a fill on each side of its 19 cells) for 16 ticks.
            assertTrue(soldier.catchSpell(game.overworld().damageSources().m_269425_()));
            frame(game);
            assertEquals(19 * 6, count(draw(game, soldier), 12, 18));
            game.tick(16);
            assertEquals(0, count(draw(game, soldier), 12, 18));
        } finally {
            game.stop();
        }
    }

    @Test
    void riftRoundChargeGrenadeAndAliceDrawThroughTheirRenderers() {
        Game game = TestGames.start();
        try {
            ServerPlayer player = player(game);
            ServerLevel level = game.overworld();
            UUID encounter = TestGames.hunt(player);
            RiftEntity rift = TestGames.rift(level, player, encounter, 1, new Vec3(-8.5, 0.015, 4.5));
            SoldatRound round = new SoldatRound(SoldatsMod.ROUND.get(), level);
            round.targetId = player.m_20148_();
            round.encounterId = encounter;
            round.setAmmo(SoldatAmmo.TRACER);
            round.m_146884_(new Vec3(4, 1.5, 6));
            // Fired at speed 3.4 with no spread, mostly along +Z with a slight rise.
            round.m_6686_(0, 0.1, 1, 3.4F, 0);
            level.m_7967_(round);
            BreachCharge charge = charge(game, player, encounter, new BlockPos(10, 0, -6));
            SoldatGrenade grenade = TestGames.grenade(game, player, encounter, SoldatGrenade.Kind.FRAG, new Vec3(-5.5, 0.2, -5.5));
            AliceEntity alice = SoldatsMod.ALICE.get().m_20615_(level);
            alice.m_146884_(new Vec3(0.5, 0, 12.5));
            level.m_7967_(alice);
            game.tick();

            assertFalse(draw(game, rift).quads("entity_translucent_emissive").isEmpty());
            List<ClientBuffers.Quad> tracer = draw(game, round).quads("entity_translucent");
            assertEquals(2, tracer.size());
            // 18 textured quads, 6 times 3, plus a single emissive quad for the charge.
            assertEquals(6 * 3, draw(game, charge).quads(RenderType.m_110458_(MATERIALS)).size());
            assertEquals(1, draw(game, charge).quads("entity_translucent_emissive").size());
            assertFalse(draw(game, grenade).quads(RenderType.m_110458_(MATERIALS)).isEmpty());
            assertFalse(draw(game, alice).quads("entity_cutout_no_cull").isEmpty());
        } finally {
            game.stop();
        }
    }

    @Test
    void countdownTextIsDrawnWhileAnIncursionCountsDownAndClearedOnLogout() {
        Game game = TestGames.start();
        try {
            ServerPlayer player = player(game);
            game.tick();
            assertTrue(gui(game).texts().isEmpty());
            IncursionClock.send(player, 200);
            game.tick();
            GuiGraphics.Text text = gui(game).texts().get(0);
            assertEquals("Incursion in 9.95", text.text());
            // Drawn 35 pixels below the middle of the GUI.
            assertEquals(ClientGame.GUI_HEIGHT / 2 + 35, text.y());
            game.tick(20);
            assertEquals("Incursion in 8.95", gui(game).texts().get(0).text());
            // Logged out, a new session of the same player shows no countdown.
            game.client().logout();
            // A fresh client session for the same player must not carry over the countdown it
            // showed before logging out.
            ClientGame again = ClientGame.start(player);
            again.tick();
            again.render(1.0F);
            assertTrue(again.lastFrame().gui().texts().isEmpty());
            again.logout();
        } finally {
            game.stop();
        }
    }

    @Test
    void flashWhitensAndDucksFadingAndGasClosesTheFog() {
        Game game = TestGames.start();
        try {
            ServerPlayer player = player(game);
            UUID encounter = TestGames.hunt(player);
            SoundManager sounds = game.client().minecraft().m_91106_();
            // A flash bursts 4 blocks before the player's eyes as gas spreads around the player's feet.
            TestGames.grenade(game, player, encounter, SoldatGrenade.Kind.FLASH, new Vec3(0.5, 0.2, 4.5));
            TestGames.grenade(game, player, encounter, SoldatGrenade.Kind.GAS, new Vec3(0.5, 0.2, 0.5));
            game.tick(39);
            assertTrue(gui(game).fills().isEmpty());
            assertEquals(1.0F, sounds.volume(SoundSource.MASTER));
            assertEquals(ClientGame.FOG_FAR, game.client().lastFrame().fog().far());
            game.tick();
            GuiGraphics.Fill white = gui(game).fills().get(0);
            // Only the low 24 colour bits are compared; the top byte is the alpha, which fades
            // below.
            assertEquals(0xFFFAEC, white.color() & 0xFFFFFF);
            assertEquals(ClientGame.GUI_WIDTH, white.x2());
            float ducked = sounds.volume(SoundSource.MASTER);
            assertTrue(ducked < 0.6F);

            game.tick(5);
            // The unsigned shift takes the alpha byte, which must be lower five ticks later.
            assertTrue(gui(game).fills().get(0).color() >>> 24 < white.color() >>> 24);
            assertTrue(sounds.volume(SoundSource.MASTER) > ducked);
            ClientGame.Fog fog = game.client().lastFrame().fog();
            assertEquals(List.of(0.0F, 4.0F, 0.27F, 0.31F, 0.23F), List.of(fog.near(), fog.far(), fog.red(), fog.green(), fog.blue()));
            game.tick(40);
            assertTrue(gui(game).fills().isEmpty());
            assertEquals(1.0F, sounds.volume(SoundSource.MASTER));
            // Out of the gas, the fog clears when the effect runs out.
            player.m_146884_(new Vec3(12.5, 0, 12.5));
            game.tick(31);
            // After leaving the gas cloud, it takes 31 ticks for the effect to wear off and the
            // fog to return to its full distance.
            assertEquals(ClientGame.FOG_FAR, game.client().lastFrame().fog().far());
        } finally {
            game.stop();
        }
    }

    @Test
    void riftGasChargeAndAliceSoundsStartAndStop() {
        Game game = TestGames.start();
        try {
            ServerPlayer player = player(game);
            ServerLevel level = game.overworld();
            UUID encounter = TestGames.hunt(player);
            SoundManager sounds = game.client().minecraft().m_91106_();
            TestGames.rift(level, player, encounter, 1, new Vec3(-8.5, 0.015, 4.5));
            TestGames.grenade(game, player, encounter, SoldatGrenade.Kind.GAS, new Vec3(-9.5, 0.2, -9.5));
            BreachCharge charge = charge(game, player, encounter, new BlockPos(40, 0, 0));
            AliceEntity alice = SoldatsMod.ALICE.get().m_20615_(level);
            alice.m_146884_(new Vec3(0.5, 0, 30.5));
            level.m_7967_(alice);
            alice.m_6710_(player);
            game.tick(40);
            assertTrue(playing(sounds, "rift_sustain"));
            assertTrue(playing(sounds, "alice_radio"));
            // 10000 generic damage kills her, and her radio must stop within 20 ticks.
            alice.m_6469_(level.damageSources().generic(), 10000);
            game.tick(20);
            assertFalse(playing(sounds, "alice_radio"));
            // The charge's warning sound plays only while it is counting down.
            assertTrue(playing(sounds, "charge_warning") && charge.countingDown());
            game.tick(180);
            for (String name : List.of("rift_open", "rift_sustain", "rift_close", "gas_hiss", "charge_warning", "alice_radio")) {
                assertTrue(sounds.played().stream().anyMatch(p -> p.sound().m_135815_().equals(name)), name);
                assertTrue(sounds.stopped().stream().anyMatch(p -> p.sound().m_135815_().equals(name)), name);
                assertFalse(playing(sounds, name), name);
            }
            // Each event the mod registers is defined in its sounds.json and plays; an event defined nowhere does not.
            Set<ResourceLocation> registered = new HashSet<>(), heard = new HashSet<>();
            for (SoundEvent event : ForgeRegistries.SOUND_EVENTS.getValues())
                if (event.m_11660_().m_135827_().equals(SoldatsMod.ID)) registered.add(event.m_11660_());
            // Only sounds started after this index are gathered into heard.
            int before = sounds.played().size();
            for (ResourceLocation event : registered) sounds.m_120367_(oneShot(event));
            // The undefined event adds nothing to played, so heard must match exactly the 15
            // registered events.
            sounds.m_120367_(oneShot(new ResourceLocation(SoldatsMod.ID, "undefined")));
            for (SoundManager.Played played : sounds.played().subList(before, sounds.played().size())) heard.add(played.sound());
            assertEquals(15, registered.size());
            assertEquals(registered, heard);
        } finally {
            game.stop();
        }
    }

    // ---- setting the scene ----------------------------------------------------------------------

    private static ServerPlayer player(Game game) {
        // Each call lays a new 48-block flat world and logs in the same named player.
        return game.login("Quarry", TestGames.flat(game, 48), new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
    }

    /** A charge on a wall block whose placer waits far off, out of the loaded chunks. */
    private static BreachCharge charge(Game game, ServerPlayer player, UUID encounter, BlockPos wall) {
        ServerLevel level = game.overworld();
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        // The placer stands at x 400.5, so he never comes near the charge while the test runs.
        SoldatEntity placer = TestGames.soldier(level, player, encounter, 1, false, 400.5, 0.5, 0);
        BreachCharge charge = new BreachCharge(SoldatsMod.CHARGE.get(), level);
        // Faces west, with the wall block as its only target, and sits at the centre of the cell
        // west of the wall.
        charge.configure(placer, wall, Direction.WEST, List.of(wall), Vec3.m_82512_(wall.m_121945_(Direction.WEST)));
        level.m_7967_(charge);
        return charge;
    }

    // ---- looking at the client ------------------------------------------------------------------

    /** The client's tick and frame without a server tick, so state set on the server arrives as it is. */
    private static void frame(Game game) {
        game.client().tick();
        game.client().render(1.0F);
    }

    private static ClientBuffers draw(Game game, Entity entity) {
        // Fails the test outright if the entity was not drawn in the last frame, so callers always
        // get buffers.
        ClientGame.EntityDraw draw = game.client().lastFrame().of(entity);
        assertNotNull(draw, "not drawn: " + entity);
        return draw.buffers();
    }

    private static GuiGraphics gui(Game game) { return game.client().lastFrame().gui(); }

    /** The emissive quads whose first vertex has the green (and blue) of one of the soldier's effects. */
    private static long count(ClientBuffers buffers, int green, int... blue) {
        // Only the first vertex of each quad is checked, and only the first blue value given is
        // used.
        return buffers.quads("entity_translucent_emissive").stream().map(q -> q.vertex(0))
                .filter(v -> v.green() == green && (blue.length == 0 || v.blue() == blue[0])).count();
    }

    /** The soldier's knife: the quads textured from its area of the rig's texture (u from 155 of 160). */
    private static List<ClientBuffers.Quad> knife(ClientBuffers buffers) {
        return buffers.quads("entity_solid").stream()
                .filter(q -> q.vertices().stream().allMatch(v -> v.u() >= 155 / 160F - 1e-4F)).toList();
    }

    private static Vec3 centre(List<ClientBuffers.Quad> quads) {
        Vec3 sum = Vec3.f_82478_;
        for (ClientBuffers.Quad quad : quads)
            for (ClientBuffers.Vertex v : quad.vertices()) sum = sum.m_82520_(v.x(), v.y(), v.z());
        // Each quad contributes four vertices, so the sum is divided by 4 times the number of
        // quads.
        return sum.m_82490_(1.0 / (4 * quads.size()));
    }

    private static SimpleSoundInstance oneShot(ResourceLocation event) {
        // Played as a hostile sound at volume and pitch 1, positioned at 0, 0, 0.
        return new SimpleSoundInstance(SoundEvent.m_262824_(event), SoundSource.HOSTILE, 1, 1, RandomSource.m_216327_(), 0, 0, 0);
    }

    private static boolean playing(SoundManager sounds, String name) {
        // Matches on the path of the location alone, so the namespace is not compared.
        return sounds.playing().stream().anyMatch(s -> s.getLocation().m_135815_().equals(name));
    }
}
