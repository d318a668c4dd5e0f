// Stand-in for Minecraft's ServerPlayer, linked to its client.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerPlayer implements Player {

	private final String name;
	private final ModList serverMods = ModList.get();
	private final ModList clientMods;
	private final Consumer<String> output;
	private boolean connected = true;

	public ServerPlayer(String name, ModList clientMods, Consumer<String> output) {
		this.name = name;
		this.clientMods = clientMods;
		this.output = output;
	}

	// To the side the flow names, with its ModList
	public void send(CustomPacketPayload payload, PacketFlow flow) {
		if(!connected) return;
		// ModList.get is global here, so the receiving side's list is swapped in only while the
		// handler runs.
		var previous = ModList.set(flow == PacketFlow.CLIENTBOUND ? clientMods : serverMods);
		try {
			PayloadRegistrar.deliver(payload, new Context(this, flow));
		} finally {
			ModList.set(previous);
		}
	}

	public Component getDisplayName() {
		return Component.literal(name);
	}

	public void disconnect(Component reason) {
		connected = false;
		output.accept(name + " was disconnected: " + reason.getString());
	}

	private record Context(ServerPlayer player, PacketFlow flow) implements IPayloadContext {

		public CompletableFuture<Void> enqueueWork(Runnable task) {
			return CompletableFuture.runAsync(task, Runnable::run);
		}

		public void reply(CustomPacketPayload payload) {
			player.send(payload, flow == PacketFlow.CLIENTBOUND ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND);
		}

		public void disconnect(Component reason) {
			player.disconnect(reason);
		}
	}
}
