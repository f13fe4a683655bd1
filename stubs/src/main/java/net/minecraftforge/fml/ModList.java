// Stand-in for the host class net.minecraftforge.fml.ModList: holds only what this mod calls.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in internal: the loader records each mod id it loads. */
    public void addLoaded(String modId) {
        loaded.add(modId);
    }
}
