/*
 * Empty server-to-client payload that asks the client for its mod list. It carries no fields, so
 * the codec writes nothing and decoding just creates a new instance. When a client receives it,
 * handleData replies on the same connection with a ModListPacket built from Events.getMods.
 */
package cmv;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber
public record RequestModsPacket () implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<RequestModsPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mod_verify", "request_mods"));
    
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestModsPacket> STREAM_CODEC = 
            StreamCodec.of((buffer, message) -> {}, buffer -> new RequestModsPacket());

    @Override
    public CustomPacketPayload.Type<RequestModsPacket> type() {
        return TYPE;
    }
    
	public static void handleData(final RequestModsPacket message, final IPayloadContext context) {
        // Only handled on the receiving client. The reply is queued onto the main thread before
        // the mod list is read.
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            context.enqueueWork(() -> {
                context.reply(new ModListPacket(Events.getMods()));
            }).exceptionally(e -> {
                // Failures in building or sending the reply are absorbed, so in that case the
                // server gets no mod list.
                return null;
            });
        }
    }
    
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
        ModVerifyMod.addNetworkMessage(TYPE, STREAM_CODEC, RequestModsPacket::handleData);
    }
}
