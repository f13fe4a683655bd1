// Stand-in for the host class net.minecraft.client.model.geom.ModelLayers: holds only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171223_ = main("zombie");
    public static final ModelLayerLocation f_171285_ = main("creeper");
    public static final ModelLayerLocation f_171142_ = main("enderman");
    public static final ModelLayerLocation f_171206_ = main("skeleton");

    /**
     * Layers are only built here, not added to a set of all layers with a duplicate check as in
     * the game.
     */
    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), "main");
    }
}
