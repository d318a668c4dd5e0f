/*
 * Holds the verification settings as static state shared by the command handlers and the packet
 * check, and persists them in an NBT file named CMV.dat, resolved by the server. read runs when
 * the server starts: it records the server's own mod ids, then loads the file or, if the file is
 * absent, creates it from the defaults. write serialises the current fields through save, and load
 * replaces the fields, using defaults for any missing key. check combines installed mods, the two
 * lists and their enforce flags into the allow or deny verdict.
 */
package cmv;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

@EventBusSubscriber
public class Settings {
	
	private static MinecraftServer server;
	private static Path path;
	
	public static String webhookURL = null;
	/**
	 * Ids of mods loaded on the server, refilled at each start. check allows all of these.
	 */
	public static Set<String> installed = new HashSet<>();
	public static ModsList whitelist = new ModsList(new HashSet<>());
	public static ModsList blacklist = new ModsList(new HashSet<>());
	
	public static boolean enforceWhitelist = false;
	public static boolean enforceBlacklist = false;
	
	@SubscribeEvent
	public static void read(ServerStartingEvent event) {
		installed.clear();
		for(var mod : ModList.get().getMods()) installed.add(mod.getModId());
		server = event.getServer();
		// write depends on this path, so it works only after this line has run.
		path = server.getFile("CMV.dat");
		
		if(Files.exists(path)) {
	        try {
				load(NbtIo.read(path));
			} catch (IOException e) {
				// A file that cannot be read ends this handler with an unchecked exception,
				// instead of falling back to defaults and writing them over the file.
				throw new RuntimeException(e);
			}
		} else write();
	}
	
	public static void write() {
		try {
			NbtIo.write(save(), path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void load(CompoundTag compound) {
		// Missing keys fall back to defaults. webhookURL comes back null when absent, matching
		// save, which omits it when null.
		webhookURL = compound.getStringOr("webhookURL", null);
		enforceWhitelist = compound.getBooleanOr("enforceWhitelist", false);
		enforceBlacklist = compound.getBooleanOr("enforceBlacklist", false);
		// Each list is decoded into a fresh ModsList that replaces the previous object.
		whitelist = compound.read("whitelist", ModsList.CODEC).orElse(new ModsList(new HashSet<>()));
		blacklist = compound.read("blacklist", ModsList.CODEC).orElse(new ModsList(new HashSet<>()));
	}
	
	private static CompoundTag save() {
		var compound = new CompoundTag();
		if(webhookURL != null)
			compound.putString("webhookURL", webhookURL);
		compound.putBoolean("enforceWhitelist", enforceWhitelist);
		compound.putBoolean("enforceBlacklist", enforceBlacklist);
		compound.store("whitelist", ModsList.CODEC, whitelist);
		compound.store("blacklist", ModsList.CODEC, blacklist);
		return compound;
	}

	public record ModsList(Set<String> mods) {
		
		/**
		 * Stored as a plain list of strings. Decoding puts the list into a HashSet, so duplicate
		 * entries in the file collapse to one.
		 */
		public static final Codec<ModsList> CODEC = Codec.STRING
	            .listOf()
	            .xmap(
	                    list -> new ModsList(new HashSet<>(list)),
	                    modsList -> new ArrayList<>(modsList.mods())
	            );
		
		public void clear() {
			mods.clear();
		}
		
		public void add(String modId) {
			mods.add(modId);
		}
		
		public void remove(String modId) {
			mods.remove(modId);
		}
		
		public boolean contains(String modId) {
			return mods.contains(modId);
		}
		
		public Set<String> get() {
			// Returns the backing set itself, so callers iterate the live contents.
			return mods;
		}
	}

	// Mods the server itself has installed are always allowed
	public static boolean check(String modId) {
		// Example: with the whitelist enforced and empty, an id not installed on the server is
		// rejected, while an id the server also has passes. The blacklist test runs before the
		// whitelist test.
		if(installed.contains(modId)) return true;
		if(enforceBlacklist && blacklist.contains(modId)) return false;
		if(enforceWhitelist && !whitelist.contains(modId)) return false;
		return true;
	}
}
