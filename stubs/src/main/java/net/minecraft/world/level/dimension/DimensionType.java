// Stand-in for the host class net.minecraft.world.level.dimension.DimensionType: holds only what this mod calls.
package net.minecraft.world.level.dimension;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

/** Height range, ceiling, scale and sky of a dimension, as in its dimension_type json. */
public record DimensionType(boolean f_63855_, boolean f_63856_, double f_63859_, int f_156647_, int f_156648_,
                            int f_63865_, ResourceLocation f_63837_) {
    public static final ResourceLocation f_63840_ = new ResourceLocation("overworld");
    public static final ResourceLocation f_63841_ = new ResourceLocation("the_nether");
    public static final ResourceLocation f_63842_ = new ResourceLocation("the_end");

    public static double m_63908_(DimensionType from, DimensionType to) {
        return from.f_63859_() / to.f_63859_();
    }

    /** Reads the fields this stand-in keeps from a dimension_type json object. */
    public static DimensionType fromJson(JsonObject json) {
        boolean skyLight = !json.has("has_skylight") || json.get("has_skylight").getAsBoolean();
        boolean ceiling = json.has("has_ceiling") && json.get("has_ceiling").getAsBoolean();
        double scale = json.has("coordinate_scale") ? json.get("coordinate_scale").getAsDouble() : 1.0;
        int minY = json.has("min_y") ? json.get("min_y").getAsInt() : -64;
        int height = json.has("height") ? json.get("height").getAsInt() : 384;
        int logical = json.has("logical_height") ? json.get("logical_height").getAsInt() : height;
        ResourceLocation effects = json.has("effects") ? new ResourceLocation(json.get("effects").getAsString()) : f_63840_;
        return new DimensionType(skyLight, ceiling, scale, minY, height, logical, effects);
    }
}
