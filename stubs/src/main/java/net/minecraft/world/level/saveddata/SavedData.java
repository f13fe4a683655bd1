// Stand-in for the host class net.minecraft.world.level.saveddata.SavedData: holds only what this mod calls.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedData.class);
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        m_77760_(true);
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return dirty;
    }

    /** Writes {"data": save(...), "DataVersion"} as compressed NBT when dirty, then clears the flag. */
    public void m_77757_(File file) {
        if (!m_77764_()) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        // A fixed number in this stub; the game stamps the running build's current data version
        // into each saved file.
        root.m_128405_("DataVersion", 3465);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            LOGGER.error("Could not save data {}", this, e);
        }
        m_77760_(false);
    }
}
