// Stand-in for Minecraft's CompoundTag.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag {

	/**
	 * Values are plain Java objects here, not Minecraft Tag instances.
	 */
	final Map<String, Object> tags = new LinkedHashMap<>();

	public void putString(String key, String value) {
		tags.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		tags.put(key, value);
	}

	public String getStringOr(String key, String fallback) {
		return tags.get(key) instanceof String value ? value : fallback;
	}

	public boolean getBooleanOr(String key, boolean fallback) {
		return tags.get(key) instanceof Boolean value ? value : fallback;
	}

	public <T> void store(String key, Codec<T> codec, T value) {
		tags.put(key, codec.encode().apply(value));
	}

	public <T> Optional<T> read(String key, Codec<T> codec) {
		return Optional.ofNullable(tags.get(key)).map(codec.decode());
	}
}
