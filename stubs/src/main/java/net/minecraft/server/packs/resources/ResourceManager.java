// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager: holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Optional<Resource> m_213713_(ResourceLocation id);

    /** Server data on the classpath: id ns:path is the file data/ns/path. */
    final class ClasspathData implements ResourceManager {
        private final ClassLoader loader;

        public ClasspathData(ClassLoader loader) {
            this.loader = loader;
        }

        @Override
        public Optional<Resource> m_213713_(ResourceLocation id) {
            // Resources come from the class loader alone, one per id, not from the stacked data
            // packs Minecraft reads.
            String path = "data/" + id.m_135827_() + "/" + id.m_135815_();
            URL url = loader.getResource(path);
            if (url == null) {
                return Optional.empty();
            }
            return Optional.of(new Resource("classpath", () -> {
                InputStream in = loader.getResourceAsStream(path);
                if (in == null) {
                    throw new IOException("Missing resource " + path);
                }
                return in;
            }));
        }
    }
}
