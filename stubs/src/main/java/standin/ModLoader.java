// The stand-in host's mod loader, doing what Forge's loader does for a game: constructs each @Mod class on a
// mod event bus of its own, registers its @Mod.EventBusSubscriber classes on their bus for this dist, fires
// the registry events, attribute creation and common setup (running the enqueued work), and on a client the
// client registration events. Mods are loaded once per JVM.
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static Dist loadedDist;

    private ModLoader() {
    }

    /** Loads the given @Mod classes as the given dist; a second call with the same dist does nothing. */
    public static synchronized void load(Dist dist, String... modClasses) {
        if (loadedDist != null) {
            if (loadedDist != dist) throw new IllegalStateException("Mods already loaded as " + loadedDist);
            return;
        }
        loadedDist = dist;
        FMLEnvironment.dist = dist;
        for (String name : modClasses) construct(dist, name);
        for (IForgeRegistry<?> registry : ForgeRegistries.all())
            for (IEventBus bus : MOD_BUSES.values()) bus.post(new RegisterEvent(registry));
        for (IEventBus bus : MOD_BUSES.values()) bus.post(new EntityAttributeCreationEvent());
        // Common setup runs here on the calling thread, one mod after another, with each mod's
        // enqueued work run right after its post; Forge dispatches this event to mods in parallel
        // on worker threads and runs enqueued work afterwards on the main thread.
        for (IEventBus bus : MOD_BUSES.values()) {
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            bus.post(setup);
            setup.runEnqueuedWork();
        }
        if (dist == Dist.CLIENT) MOD_BUSES.forEach((modId, bus) -> ClientGame.registerClient(bus, modId));
    }

    private static void construct(Dist dist, String className) {
        try {
            Class<?> modClass = Class.forName(className);
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null) throw new IllegalArgumentException(className + " has no @Mod annotation");
            String modId = mod.value();
            ResourceManager.addNamespace(modId);
            EventBus bus = new EventBus();
            MOD_BUSES.put(modId, bus);
            FMLJavaModLoadingContext.get().setModEventBus(bus);
            ModLoadingContext.get().setActiveMod(modId);
            modClass.getConstructor().newInstance();
            for (Class<?> subscriber : subscribers(modClass)) {
                Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                String owner = annotation.modid().isEmpty() ? modId : annotation.modid();
                if (!owner.equals(modId) || !List.of(annotation.value()).contains(dist)) continue;
                (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? bus : MinecraftForge.EVENT_BUS).register(subscriber);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            // The first failing mod ends loading here, whereas Forge collects mod loading errors
            // and reports them together.
            throw new IllegalStateException("Cannot load mod " + className, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + className + " failed to construct", e.getCause());
        }
    }

    /** Every class beside the mod class (same code source, same package or below) marked as an event subscriber. */
    private static List<Class<?>> subscribers(Class<?> modClass) throws ClassNotFoundException {
        List<Class<?>> out = new ArrayList<>();
        // Subscribers are found only in the mod class's package and below; Forge instead registers
        // every @Mod.EventBusSubscriber class that its annotation scan finds anywhere in the mod
        // file.
        String packagePath = modClass.getPackageName().replace('.', '/');
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> names = new ArrayList<>();
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve(packagePath))) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
                }
            } else {
                try (var jar = new java.util.jar.JarFile(root.toFile())) {
                    jar.stream().map(java.util.jar.JarEntry::getName)
                            .filter(n -> n.startsWith(packagePath + "/") && n.endsWith(".class")).forEach(names::add);
                }
            }
            names.sort(null);
            for (String name : names) {
                Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modClass.getClassLoader());
                if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) out.add(c);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan " + modClass.getName() + "'s classes", e);
        }
        return out;
    }
}
