// Stand-in for the host class net.minecraft.resources.ResourceLocation: holds only what this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import javax.annotation.Nullable;
import net.minecraft.ResourceLocationException;

/**
 * Checks the namespace and the path against their allowed character sets. Text with no colon, or
 * with nothing before the colon, gets the minecraft namespace, so "stone" and ":stone" both give
 * minecraft:stone. A null or empty namespace passed to the two-part constructor also becomes
 * minecraft.
 */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this(namespace, path, true);
    }

    public ResourceLocation(String location) {
        this(split(location), true);
    }

    private ResourceLocation(String[] parts, boolean check) {
        this(parts[0], parts[1], check);
    }

    private ResourceLocation(String namespace, String path, boolean check) {
        String ns = namespace == null || namespace.isEmpty() ? "minecraft" : namespace;
        if (check) {
            if (!m_135843_(ns)) {
                throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + ns + ":"
                        + path);
            }
            if (!m_135841_(path)) {
                throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + ns + ":"
                        + path);
            }
        }
        this.namespace = ns;
        this.path = path;
    }

    private static String[] split(String location) {
        String[] parts = {"minecraft", location};
        int colon = location.indexOf(':');
        if (colon >= 0) {
            parts[1] = location.substring(colon + 1);
            if (colon >= 1) {
                parts[0] = location.substring(0, colon);
            }
        }
        return parts;
    }

    @Nullable
    public static ResourceLocation m_135820_(String location) {
        try {
            return new ResourceLocation(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static DataResult<ResourceLocation> m_135837_(String location) {
        try {
            return DataResult.success(new ResourceLocation(location));
        } catch (ResourceLocationException e) {
            return DataResult.error(() -> "Not a valid resource location: " + location + " " + e.getMessage());
        }
    }

    public static boolean m_135841_(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    public static boolean m_135843_(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    public String m_135827_() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation other && namespace.equals(other.namespace)
                && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
