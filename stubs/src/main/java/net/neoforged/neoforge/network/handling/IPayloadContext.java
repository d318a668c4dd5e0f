// Stand-in for NeoForge's IPayloadContext.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * NeoForge's version also has listener, connection and more.
 */
public interface IPayloadContext {

	PacketFlow flow();

	Player player();

	CompletableFuture<Void> enqueueWork(Runnable task);

	void reply(CustomPacketPayload payload);

	void disconnect(Component reason);
}
