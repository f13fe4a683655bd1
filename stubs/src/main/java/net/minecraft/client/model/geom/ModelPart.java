// Stand-in for the host class net.minecraft.client.model.geom.ModelPart: holds only what this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.joml.Quaternionf;

// A model part tree with its pose; it holds no cubes (models are not loaded here), so rendering draws nothing.
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;
    // Parts built here start at the pivot with no rotation; that is the pose resetPose returns to.
    private final float[] initialPose = new float[6];

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new LinkedHashMap<>(children);
    }

    public void m_233569_() {
        this.f_104200_ = initialPose[0];
        this.f_104201_ = initialPose[1];
        this.f_104202_ = initialPose[2];
        this.f_104203_ = initialPose[3];
        this.f_104204_ = initialPose[4];
        this.f_104205_ = initialPose[5];
    }

    public void m_104315_(ModelPart other) {
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    public boolean m_233562_(String name) {
        return children.containsKey(name);
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    // Model units are sixteenths of a block; the pose moves and turns the stack as the part sits.
    public void m_104299_(PoseStack pose) {
        pose.m_85837_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }

    public void m_104306_(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        if (!f_104207_ || children.isEmpty()) {
            return;
        }
        pose.m_85836_();
        m_104299_(pose);
        for (ModelPart child : children.values()) {
            child.m_104306_(pose, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        pose.m_85849_();
    }
}
