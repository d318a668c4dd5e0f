// Stand-in for Brigadier's ArgumentBuilder: a command tree node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

	private final String name;
	// null when a token does not fit
	private final Function<String, ?> parser;
	private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
	private Predicate<S> requirement = source -> true;
	private Command<S> command;

	protected ArgumentBuilder(String name, Function<String, ?> parser) {
		this.name = name;
		this.parser = parser;
	}

	// A child whose name is already here merges into the one that is
	public T then(ArgumentBuilder<S, ?> child) {
		var existing = children.putIfAbsent(child.name, child);
		if(existing != null && existing != child) {
			if(child.command != null) existing.command = child.command;
			child.children.values().forEach(existing::then);
		}
		return getThis();
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	@SuppressWarnings("unchecked")
	private T getThis() {
		return (T) this;
	}

	// The command the tokens from i lead to, or null; literals are tried first
	public Command<S> find(List<String> tokens, int i, S source, Map<String, Object> arguments) {
		if(i == tokens.size()) return command;
		for(boolean literals : new boolean[] {true, false})
			for(var child : children.values()) {
				if(child instanceof LiteralArgumentBuilder != literals || !child.requirement.test(source)) continue;
				Object value = child.parser.apply(tokens.get(i));
				if(value == null) continue;
				arguments.put(child.name, value);
				Command<S> found = child.find(tokens, i + 1, source, arguments);
				if(found != null) return found;
			}
		return null;
	}
}
