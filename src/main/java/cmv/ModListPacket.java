/*
 * Carries the client's list of mod ids to the server and decides there whether the player may
 * stay. The codec writes the list as a counted collection of UTF-8 strings and rebuilds it as an
 * ArrayList. On receipt, handleData runs on the main thread and passes each id through
 * Settings.check. It then either reports a clean join to the webhook, or disconnects the player
 * with the rejected ids and reports those instead. The packet is registered with the network layer
 * during common setup through ModVerifyMod.addNetworkMessage.
 */
package cmv;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber
public record ModListPacket (List<String> mods) implements CustomPacketPayload {

	/**
	 * Client and server must use the same channel id for this payload to be routed to handleData.
	 */
	public static final CustomPacketPayload.Type<ModListPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mod_verify", "modlist"));
    
	public static final StreamCodec<RegistryFriendlyByteBuf, List<String>> STRING_LIST =
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);
	
    public static final StreamCodec<RegistryFriendlyByteBuf, ModListPacket> STREAM_CODEC =
            StreamCodec.composite(
	    STRING_LIST, ModListPacket::mods,
	    ModListPacket::new);

    @Override
    public CustomPacketPayload.Type<ModListPacket> type() {
        return TYPE;
    }
    
	public static void handleData(final ModListPacket message, final IPayloadContext context) {
        // Only packets arriving at the server are acted on; a copy reaching a client is ignored.
        if (context.flow() == PacketFlow.SERVERBOUND) {
            context.enqueueWork(() -> {
            	var invalid = new ArrayList<String>();
            	// Every id is checked, so the disconnect message lists all rejected mods rather
            	// than stopping at the first.
            	for(var mod : message.mods) {
            		if(!Settings.check(mod))
            			invalid.add(mod);
            	}
            	if(invalid.isEmpty()) {
            		Events.sendWebhook(context.player().getDisplayName().getString(), message.mods(), true);
            		return;
            	}
            	// Example: rejected ids x and y give the disconnect reason "Restricted Mods: x,
            	// y".
            	var builder = new StringBuilder();
            	builder.append("Restricted Mods: ");
            	boolean first = true;
            	for(var item : invalid) {
            		if(first) first = false;
            		else builder.append(", ");
            		builder.append(item);
            	}
            	context.disconnect(Component.literal(builder.toString()));
                Events.sendWebhook(context.player().getDisplayName().getString(), invalid, false);
            }).exceptionally(e -> {
                // Exceptions thrown by the queued task are absorbed here by returning null.
                return null;
            });
        }
    }
    
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
        ModVerifyMod.addNetworkMessage(TYPE, STREAM_CODEC, ModListPacket::handleData);
    }
}
