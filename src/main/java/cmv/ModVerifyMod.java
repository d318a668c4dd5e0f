/*
 * Collects network message registrations and applies them when NeoForge asks for payload handlers.
 * addNetworkMessage only appends a deferred registration to a static list. The constructor
 * subscribes registerPayloads to the mod bus, and that handler replays every queued entry on one
 * registrar. Entries must be added before RegisterPayloadHandlersEvent is posted, because the list
 * is read only then.
 */
package cmv;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("mod_verify")
public class ModVerifyMod {

	private static final List<Consumer<PayloadRegistrar>> messages = new ArrayList<>();

	public ModVerifyMod(IEventBus modBus) {
		modBus.addListener(RegisterPayloadHandlersEvent.class, ModVerifyMod::registerPayloads);
	}

	public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		// Each entry registers the type as a play payload in both directions, with the given codec
		// and handler.
		messages.add(registrar -> registrar.playBidirectional(type, codec, handler));
	}

	// Both ways in play; each handler checks the flow
	private static void registerPayloads(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		for(var message : messages)
			message.accept(registrar);
	}
}
