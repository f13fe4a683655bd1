// Stand-in for the host class net.minecraft.world.level.storage.loot.providers.number.NumberProvider: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.util.RandomSource;

public interface NumberProvider {
    float m_142688_(RandomSource random);

    default int m_142683_(RandomSource random) {
        return Math.round(m_142688_(random));
    }

    /** Reads a number, {"min","max"} (uniform) or {"type":"minecraft:constant","value"}. */
    static NumberProvider fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return ConstantValue.m_165692_(json.getAsFloat());
        }
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "minecraft:uniform";
        if (type.endsWith("constant")) {
            return ConstantValue.m_165692_(object.get("value").getAsFloat());
        }
        // Any other object type, such as Minecraft's binomial, is read here as uniform with min
        // and max.
        return UniformGenerator.m_165780_(object.get("min").getAsFloat(), object.get("max").getAsFloat());
    }
}
