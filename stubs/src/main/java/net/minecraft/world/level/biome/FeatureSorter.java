// Stand-in for the host class net.minecraft.world.level.biome.FeatureSorter: holds only what this mod calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Orders placed features per step so every biome's own order is kept; a contradiction is an error. */
public class FeatureSorter {
    private FeatureSorter() {
    }

    /**
     * The retry flag is ignored in this stub, so a cycle always ends in the bare exception from
     * visit; in Minecraft, with retry set, the biome list is first narrowed to name the biomes
     * whose feature orders conflict.
     */
    public static <T> List<StepFeatureData> m_220603_(List<T> biomes, Function<T, List<HolderSet<PlacedFeature>>> features,
                                                     boolean retry) {
        record Node(int step, PlacedFeature feature) {
        }
        Map<Node, Set<Node>> edges = new LinkedHashMap<>();
        int steps = 0;
        for (T biome : biomes) {
            List<HolderSet<PlacedFeature>> perStep = features.apply(biome);
            steps = Math.max(steps, perStep.size());
            List<Node> order = new ArrayList<>();
            for (int step = 0; step < perStep.size(); step++) {
                for (Holder<PlacedFeature> holder : perStep.get(step)) {
                    order.add(new Node(step, holder.m_203334_()));
                }
            }
            for (int i = 0; i < order.size(); i++) {
                edges.computeIfAbsent(order.get(i), n -> new LinkedHashSet<>());
                if (i + 1 < order.size()) {
                    edges.get(order.get(i)).add(order.get(i + 1));
                }
            }
        }
        // Depth-first topological sort; meeting a node on the current path is a cycle.
        List<Node> sorted = new ArrayList<>();
        Set<Node> done = new HashSet<>();
        Set<Node> onPath = new HashSet<>();
        for (Node start : edges.keySet()) {
            visit(start, edges, done, onPath, sorted);
        }
        java.util.Collections.reverse(sorted);
        List<StepFeatureData> result = new ArrayList<>();
        for (int step = 0; step < steps; step++) {
            List<PlacedFeature> list = new ArrayList<>();
            for (Node node : sorted) {
                if (node.step() == step) {
                    list.add(node.feature());
                }
            }
            Map<PlacedFeature, Integer> index = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                index.put(list.get(i), i);
            }
            result.add(new StepFeatureData(list, feature -> index.getOrDefault(feature, -1)));
        }
        return result;
    }

    private static <N> void visit(N node, Map<N, Set<N>> edges, Set<N> done, Set<N> onPath, List<N> sorted) {
        if (done.contains(node)) {
            return;
        }
        if (!onPath.add(node)) {
            throw new IllegalStateException("Feature order cycle found");
        }
        for (N next : edges.getOrDefault(node, Set.of())) {
            visit(next, edges, done, onPath, sorted);
        }
        onPath.remove(node);
        done.add(node);
        sorted.add(node);
    }

    public record StepFeatureData(List<PlacedFeature> f_220625_, ToIntFunction<PlacedFeature> f_220626_) {
    }
}
