/*
 * Registers the client-only rendering pieces on the mod event bus: the soldier model layer, a
 * renderer for each of the five entity types taken from SoldatsMod, and two full-screen overlays.
 * The layer and renderers are paired by key and entity type, so each entry needs its matching
 * SoldatModel or renderer constructor.
 */
package net.dorvavan.doomedsoldats.client;

import net.dorvavan.doomedsoldats.SoldatsMod;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "doomedsoldats", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SoldatClient {
  @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
    // Pairs SoldatModel.LAYER with SoldatModel::layer, which builds the mesh from the rig data.
    e.registerLayerDefinition(SoldatModel.LAYER, SoldatModel::layer);
  }

  @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
    e.registerEntityRenderer(SoldatsMod.SOLDAT.get(), SoldatRenderer::new);
    e.registerEntityRenderer(SoldatsMod.RIFT.get(), RiftRenderer::new);
    e.registerEntityRenderer(SoldatsMod.ROUND.get(), RoundRenderer::new);
    e.registerEntityRenderer(SoldatsMod.CHARGE.get(), BreachChargeRenderer::new);
    e.registerEntityRenderer(SoldatsMod.GRENADE.get(), GrenadeRenderer::new);
  }

  @SubscribeEvent public static void overlays(RegisterGuiOverlaysEvent event) {
    // Both overlays draw above all others. The incursion overlay also gets the partial value; the
    // flashbang overlay gets only the graphics and the screen size.
    event.registerAboveAll("incursion", (gui, graphics, partial, width, height) ->
        IncursionSubtitle.draw(graphics, width, height, partial));
    event.registerAboveAll("flashbang", (gui, graphics, partial, width, height) ->
        OrdnanceEffects.draw(graphics, width, height));
  }
}
