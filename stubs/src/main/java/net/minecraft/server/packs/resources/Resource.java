// Stand-in for the host class net.minecraft.server.packs.resources.Resource: holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream m_215507_() throws IOException {
        return streamSupplier.m_247737_();
    }

}
