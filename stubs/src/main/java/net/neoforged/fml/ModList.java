// Stand-in for FML's ModList: this side's mods.
package net.neoforged.fml;

import java.util.List;

public class ModList {

	private static ModList current;
	private final List<IModInfo> mods;

	public ModList(List<String> modIds) {
		mods = modIds.stream().map(id -> (IModInfo) () -> id).toList();
	}

	public static ModList get() {
		return current;
	}

	/**
	 * Swaps the global list; FML's ModList has no such setter.
	 */
	public static ModList set(ModList list) {
		var previous = current;
		current = list;
		return previous;
	}

	public List<IModInfo> getMods() {
		return mods;
	}

	public interface IModInfo {
		String getModId();
	}
}
