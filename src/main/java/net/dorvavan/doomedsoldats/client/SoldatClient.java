/*
 * Registers client rendering on the mod event bus: layer definitions for the two bone models,
 * renderers for six entity types, and two overlays drawn above all others.
 */
package net.dorvavan.doomedsoldats.client;

import net.dorvavan.doomedsoldats.SoldatsMod;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SoldatClient {
    /**
     * The soldat and Alice renderers bake these layers in their constructors, so both definitions
     * must be registered for those renderers to build.
     */
    @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e){e.registerLayerDefinition(SoldatModel.LAYER, SoldatModel::layer);e.registerLayerDefinition(AliceModel.LAYER, AliceModel::layer);}
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e){e.registerEntityRenderer(SoldatsMod.SOLDAT.get(), SoldatRenderer::new);e.registerEntityRenderer(SoldatsMod.ALICE.get(), AliceRenderer::new);e.registerEntityRenderer(SoldatsMod.RIFT.get(), RiftRenderer::new);e.registerEntityRenderer(SoldatsMod.ROUND.get(), RoundRenderer::new);e.registerEntityRenderer(SoldatsMod.CHARGE.get(), BreachChargeRenderer::new);e.registerEntityRenderer(SoldatsMod.GRENADE.get(), GrenadeRenderer::new);}
    /**
     * The incursion subtitle gets the partial tick, while the flashbang overlay draws with only
     * the screen size.
     */
    @SubscribeEvent public static void overlays(RegisterGuiOverlaysEvent event){event.registerAboveAll("incursion",(gui,graphics,partial,width,height)->IncursionSubtitle.draw(graphics,width,height,partial));event.registerAboveAll("flashbang",(gui,graphics,partial,width,height)->OrdnanceEffects.draw(graphics,width,height));}
}
