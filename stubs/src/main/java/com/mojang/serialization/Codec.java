// Stand-in for DataFixerUpper's Codec: values to plain tag values and back.
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;

public record Codec<A>(Function<A, Object> encode, Function<Object, A> decode) {

	/**
	 * A non-string tag throws ClassCastException here; DataFixerUpper reports an error result
	 * instead.
	 */
	public static final Codec<String> STRING = new Codec<>(value -> value, tag -> (String) tag);

	public Codec<List<A>> listOf() {
		return new Codec<>(list -> list.stream().map(encode).toList(), tag -> ((List<?>) tag).stream().map(decode).toList());
	}

	public <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return new Codec<>(value -> encode.apply(from.apply(value)), tag -> to.apply(decode.apply(tag)));
	}
}
