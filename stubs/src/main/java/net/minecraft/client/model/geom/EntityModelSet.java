// Stand-in for the host class net.minecraft.client.model.geom.EntityModelSet: holds only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.Map;

// Vanilla model definitions are game assets not loaded here: every layer bakes to an empty part.
public class EntityModelSet {
    public ModelPart m_171103_(ModelLayerLocation layer) {
        return new ModelPart(Map.of());
    }
}
