// Stand-in for net.minecraft.world.damagesource.DamageTypes (Minecraft 1.20.1): the vanilla damage types with
// their vanilla tags, plus every data/<namespace>/damage_type/*.json and tags/damage_type/*.json that the
// loaded mods ship on the classpath, as a data pack load would add them.
package net.minecraft.world.damagesource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
    private static final String[] VANILLA = {"in_fire", "lightning_bolt", "on_fire", "lava", "hot_floor", "in_wall",
            "cramming", "drown", "starve", "cactus", "fall", "fly_into_wall", "out_of_world", "generic", "magic",
            "wither", "dragon_breath", "dry_out", "sweet_berry_bush", "freeze", "stalagmite", "falling_block",
            "falling_anvil", "falling_stalactite", "sting", "mob_attack", "mob_attack_no_aggro", "player_attack",
            "arrow", "trident", "mob_projectile", "fireworks", "fireball", "unattributed_fireball", "wither_skull",
            "thrown", "indirect_magic", "thorns", "explosion", "player_explosion", "sonic_boom", "bad_respawn_point",
            "outside_border", "generic_kill"};
    /**
     * Only some of vanilla's damage-type tags exist here.
     */
    private static final Map<String, List<String>> VANILLA_TAGS = Map.of(
            "bypasses_armor", List.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
                    "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic",
                    "out_of_world", "generic_kill", "sonic_boom", "outside_border"),
            "bypasses_invulnerability", List.of("out_of_world", "generic_kill"),
            "is_projectile", List.of("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball",
                    "wither_skull", "thrown"),
            "is_explosion", List.of("fireworks", "explosion", "player_explosion", "bad_respawn_point"),
            "is_fire", List.of("in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"),
            "is_fall", List.of("fall", "stalagmite"),
            "bypasses_effects", List.of("starve"),
            "bypasses_cooldown", List.of(),
            "no_impact", List.of("drown"));

    private DamageTypes() {
    }

    public static Registry<DamageType> registry() {
        Registry<DamageType> registry = new Registry<>(Registries.f_268580_);
        // Every vanilla type gets 0.1 exhaustion and one scaling here, with its registry id as
        // message id; vanilla sets these per type, with camelCase message ids such as onFire, 0
        // exhaustion for some, and effects and death-message kinds.
        for (String id : VANILLA) registry.register(new ResourceLocation(id), new DamageType(id, 0.1F, "when_caused_by_living_non_player"));
        for (String namespace : ResourceManager.namespaces("data"))
            for (Map.Entry<String, JsonObject> file : jsonFiles("data/" + namespace + "/damage_type").entrySet()) {
                JsonObject json = file.getValue();
                // A missing scaling becomes never here; vanilla's codec requires the field and
                // rejects the file.
                String scaling = json.has("scaling") ? json.get("scaling").getAsString() : "never";
                registry.register(new ResourceLocation(namespace, file.getKey()), new DamageType(
                        json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat(), scaling));
            }
        for (Map.Entry<String, List<String>> tag : VANILLA_TAGS.entrySet())
            for (String id : tag.getValue()) tag(registry, new ResourceLocation(tag.getKey()), new ResourceLocation(id));
        for (String namespace : ResourceManager.namespaces("data"))
            for (Map.Entry<String, JsonObject> file : jsonFiles("data/" + namespace + "/tags/damage_type").entrySet())
                for (JsonElement value : file.getValue().getAsJsonArray("values"))
                    tag(registry, new ResourceLocation(namespace, file.getKey()), new ResourceLocation(value.getAsString()));
        return registry;
    }

    private static void tag(Registry<DamageType> registry, ResourceLocation tag, ResourceLocation id) {
        Holder.Reference<DamageType> holder = registry.holder(id);
        if (holder == null) throw new IllegalStateException("Tag " + tag + " names unknown damage type " + id);
        holder.addTag(TagKey.m_203882_(Registries.f_268580_, tag));
    }

    /** Every *.json directly under a classpath folder, from directories and jars alike, by file name. */
    static Map<String, JsonObject> jsonFiles(String folder) {
        // Keyed by file name alone, so a same-named file under a later classpath root replaces the
        // earlier one; vanilla merges same-named tag files from all packs and also reads
        // subfolders.
        Map<String, JsonObject> out = new java.util.TreeMap<>();
        try {
            Enumeration<URL> roots = DamageTypes.class.getClassLoader().getResources(folder);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                List<Path> files = new ArrayList<>();
                if ("jar".equals(root.getProtocol())) {
                    try (var fs = java.nio.file.FileSystems.newFileSystem(root.toURI(), Map.of());
                         Stream<Path> list = Files.list(fs.getPath(folder))) {
                        for (Path p : list.toList()) read(p, out);
                    }
                    continue;
                }
                try (Stream<Path> list = Files.list(Path.of(root.toURI()))) {
                    files.addAll(list.toList());
                }
                for (Path p : files) read(p, out);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read " + folder, e);
        }
        return out;
    }

    private static void read(Path file, Map<String, JsonObject> out) throws IOException {
        String name = file.getFileName().toString();
        if (!name.endsWith(".json")) return;
        try (InputStream in = Files.newInputStream(file);
             var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            out.put(name.substring(0, name.length() - 5), JsonParser.parseReader(reader).getAsJsonObject());
        }
    }
}
