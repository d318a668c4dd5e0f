// Stand-in for Minecraft's NbtIo: the tag's values are saved with Java serialization.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class NbtIo {

	public static void write(CompoundTag tag, Path path) throws IOException {
		try(var out = new ObjectOutputStream(Files.newOutputStream(path))) {
			// The output is not the binary NBT that Minecraft's NbtIo writes.
			out.writeObject(tag.tags);
		}
	}

	@SuppressWarnings("unchecked")
	public static CompoundTag read(Path path) throws IOException {
		try(var in = new ObjectInputStream(Files.newInputStream(path))) {
			var tag = new CompoundTag();
			tag.tags.putAll((Map<String, Object>) in.readObject());
			return tag;
		} catch(ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
