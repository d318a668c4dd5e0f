// Stand-in for Brigadier's BoolArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class BoolArgumentType {

	public static ArgumentType<Boolean> bool() {
		// Other tokens give null here; Brigadier throws a syntax exception.
		return token -> token.equals("true") || token.equals("false") ? Boolean.valueOf(token) : null;
	}

	public static boolean getBool(CommandContext<?> context, String name) {
		return context.getArgument(name, Boolean.class);
	}
}
