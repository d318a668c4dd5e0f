// Stand-in for FML's mod loader: loads the mods whose neoforge.mods.toml is in a folder on the class path.
package net.neoforged.fml;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.tomlj.Toml;
import org.tomlj.TomlTable;

public class ModLoader {

	private static boolean loaded;

	public static void load() throws Exception {
		// Runs once per JVM, so a restarted server keeps the first load's mods and listeners.
		if(loaded) return;
		loaded = true;
		var loader = ModLoader.class.getClassLoader();
		var modIds = new ArrayList<>(List.of("minecraft", "neoforge"));
		var buses = new ArrayList<IEventBus>();
		for(var url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
			Path toml = Path.of(url.toURI()), root = toml.getParent().getParent();
			for(var mod : Toml.parse(toml).getArray("mods").toList()) modIds.add(((TomlTable) mod).getString("modId"));
			IEventBus bus = BusBuilder.builder().build();
			buses.add(bus);
			try(var files = Files.walk(root)) {
				for(var file : (Iterable<Path>) files.filter(file -> file.toString().endsWith(".class"))::iterator) {
					var type = Class.forName(root.relativize(file).toString().replace(".class", "").replace('/', '.'), false, loader);
					// Needs a public constructor taking only an IEventBus; FML also accepts
					// ModContainer and Dist parameters.
					if(type.isAnnotationPresent(Mod.class)) type.getConstructor(IEventBus.class).newInstance(bus);
					if(type.isAnnotationPresent(EventBusSubscriber.class)) subscribe(type, bus);
				}
			}
		}
		ModList.set(new ModList(modIds));
		buses.forEach(bus -> bus.post(new FMLCommonSetupEvent()));
		buses.forEach(bus -> bus.post(new RegisterPayloadHandlersEvent()));
	}

	@SuppressWarnings("unchecked")
	private static void subscribe(Class<?> type, IEventBus modBus) {
		for(var method : type.getDeclaredMethods()) {
			if(!method.isAnnotationPresent(SubscribeEvent.class)) continue;
			var event = (Class<Event>) method.getParameterTypes()[0];
			(IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS).addListener(event, posted -> {
				try {
					method.invoke(null, posted);
				} catch(ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			});
		}
	}
}
