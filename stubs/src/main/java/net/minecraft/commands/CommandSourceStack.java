// Stand-in for Minecraft's CommandSourceStack: replies go to an output.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public record CommandSourceStack(int level, Consumer<String> output) {

	/**
	 * The broadcast flag is ignored here; Minecraft also informs operators when it is true.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcast) {
		output.accept(message.get().getString());
	}

	public void sendFailure(Component message) {
		output.accept(message.getString());
	}
}
