// Stand-in for Brigadier's StringArgumentType: a word or a quoted string.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType {

	public static ArgumentType<String> string() {
		// Any backslash escape is accepted here; Brigadier accepts only escaped quotes and
		// backslashes.
		return token -> token.length() > 1 && token.startsWith("\"") && token.endsWith("\"")
				? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1")
				: token.matches("[\\w.+-]+") ? token : null;
	}

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}
}
