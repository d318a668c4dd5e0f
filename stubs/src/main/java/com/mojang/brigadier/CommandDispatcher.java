// Stand-in for Brigadier's CommandDispatcher: parses a line and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class CommandDispatcher<S> {

	// A double-quoted string (backslash escapes) or a plain word
	private static final Pattern TOKEN = Pattern.compile("\"(\\\\.|[^\"\\\\])*\"|\\S+");
	private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

	public void register(LiteralArgumentBuilder<S> command) {
		root.then(command);
	}

	public int execute(String input, S source) {
		var tokens = TOKEN.matcher(input).results().map(MatchResult::group).toList();
		var arguments = new HashMap<String, Object>();
		Command<S> command = root.find(tokens, 0, source, arguments);
		if(command == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
		return command.run(new CommandContext<>(source, arguments));
	}
}
