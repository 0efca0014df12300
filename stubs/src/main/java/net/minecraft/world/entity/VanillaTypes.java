// Stand-in for the vanilla entries of Minecraft 1.20.1's EntityType registry that this host creates: the
// player, dropped items, TNT and the monsters the mod's hostility code names, with their attributes.
package net.minecraft.world.entity;

import java.util.Map;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.MinecartTNT;

public final class VanillaTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>((t, l) -> null, MobCategory.MISC,
            new EntityDimensions(0.6F, 1.8F), 32, 2, "minecraft:player");
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(ItemEntity::new, MobCategory.MISC,
            new EntityDimensions(0.25F, 0.25F), 6, 20, "minecraft:item");
    public static final EntityType<PrimedTnt> TNT = new EntityType<>(PrimedTnt::new, MobCategory.MISC,
            new EntityDimensions(0.98F, 0.98F), 10, 10, "minecraft:tnt");
    public static final EntityType<MinecartTNT> TNT_MINECART = new EntityType<>(MinecartTNT::new, MobCategory.MISC,
            new EntityDimensions(0.98F, 0.7F), 8, 3, "minecraft:tnt_minecart");
    public static final EntityType<Spider> SPIDER = new EntityType<>(Spider::new, MobCategory.MONSTER,
            new EntityDimensions(1.4F, 0.9F), 8, 3, "minecraft:spider");
    public static final EntityType<Slime> SLIME = new EntityType<>(Slime::new, MobCategory.MONSTER,
            new EntityDimensions(2.04F, 2.04F), 10, 3, "minecraft:slime");
    public static final EntityType<MagmaCube> MAGMA_CUBE = new EntityType<>(MagmaCube::new, MobCategory.MONSTER,
            new EntityDimensions(2.04F, 2.04F), 8, 3, "minecraft:magma_cube");
    public static final EntityType<Zoglin> ZOGLIN = new EntityType<>(Zoglin::new, MobCategory.MONSTER,
            new EntityDimensions(1.3965F, 1.4F), 8, 3, "minecraft:zoglin");
    public static final EntityType<Warden> WARDEN = new EntityType<>(Warden::new, MobCategory.MONSTER,
            new EntityDimensions(0.9F, 2.9F), 16, 2, "minecraft:warden");
    public static final EntityType<Piglin> PIGLIN = new EntityType<>(Piglin::new, MobCategory.MONSTER,
            new EntityDimensions(0.6F, 1.95F), 8, 3, "minecraft:piglin");
    /**
     * The player is not in this map, so byId gives null for it and for any unknown id, whereas
     * vanilla's EntityType.byString returns an Optional and finds every registered type.
     */
    private static final Map<String, EntityType<?>> BY_ID = Map.of("minecraft:item", ITEM, "minecraft:tnt", TNT,
            "minecraft:tnt_minecart", TNT_MINECART, "minecraft:spider", SPIDER, "minecraft:slime", SLIME,
            "minecraft:magma_cube", MAGMA_CUBE, "minecraft:zoglin", ZOGLIN, "minecraft:warden", WARDEN,
            "minecraft:piglin", PIGLIN);

    static {
        DefaultAttributes.put(PLAYER, Player.m_36340_().m_22265_());
        DefaultAttributes.put(SPIDER, Monster.m_33035_().m_22268_(Attributes.f_22276_, 16.0)
                .m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22281_, 2.0).m_22265_());
        DefaultAttributes.put(SLIME, Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.2).m_22265_());
        DefaultAttributes.put(MAGMA_CUBE, Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.2).m_22265_());
        // Vanilla's zoglin also adds knockback resistance 0.6 and attack knockback 1.0, which this
        // stub leaves out.
        DefaultAttributes.put(ZOGLIN, Monster.m_33035_().m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22281_, 6.0).m_22265_());
        // Vanilla's warden also adds knockback resistance 1.0 and attack knockback 1.5, which this
        // stub leaves out.
        DefaultAttributes.put(WARDEN, Monster.m_33035_().m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22281_, 30.0).m_22265_());
        DefaultAttributes.put(PIGLIN, Monster.m_33035_().m_22268_(Attributes.f_22276_, 16.0)
                .m_22268_(Attributes.f_22279_, 0.35).m_22268_(Attributes.f_22281_, 5.0).m_22265_());
    }

    private VanillaTypes() {
    }

    public static EntityType<?> byId(String id) { return BY_ID.get(id); }
}
