// Stand-in for the Minecraft server: loads the mods, starts and runs the console.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public class MinecraftServer {

	private final Path folder;
	private final Consumer<String> output;
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public MinecraftServer(Path folder, Consumer<String> output) {
		this.folder = folder;
		this.output = output;
	}

	public Path getFile(String name) {
		return folder.resolve(name);
	}

	public void start() throws Exception {
		ModLoader.load();
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
		NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
	}

	// false once the server stops
	public boolean console(String line) {
		var words = line.trim().split("\\s+");
		if(words[0].equals("stop")) return false;
		// A join line logs in a client whose mod ids are the words after its name.
		if(words[0].equals("join") && words.length > 1) {
			var player = new ServerPlayer(words[1], new ModList(List.of(words).subList(2, words.length)), output);
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		} else runCommand(line.trim().replaceFirst("^/", ""), new CommandSourceStack(4, output));
		return true;
	}

	/**
	 * Any IllegalArgumentException, even one thrown inside a command, is printed as one line;
	 * other exceptions propagate.
	 */
	public void runCommand(String command, CommandSourceStack source) {
		try {
			dispatcher.execute(command, source);
		} catch(IllegalArgumentException e) {
			output.accept(e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		var server = new MinecraftServer(Path.of(""), System.out::println);
		server.start();
		var input = new BufferedReader(new InputStreamReader(System.in));
		for(String line = input.readLine(); line != null && server.console(line); line = input.readLine());
	}
}
