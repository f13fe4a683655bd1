// Stand-in for the host class net.minecraft.world.level.levelgen.SurfaceRules: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** Surface rules kept as data (the stand-in's terrain applies only the block-state rules of the top layer). */
public class SurfaceRules {
    /**
     * These conditions and the rules built below are inert records in this stub, tested by
     * nothing, unlike the game's, which are evaluated block by block during surface building.
     */
    public static final ConditionSource f_189375_ = new StoneDepthCheck(false);
    public static final ConditionSource f_189376_ = new StoneDepthCheck(true);
    public static final ConditionSource f_189377_ = new CeilingCheck();

    private SurfaceRules() {
    }

    public static RuleSource m_198272_(RuleSource... rules) {
        return new Sequence(List.of(rules));
    }

    public static RuleSource m_189394_(ConditionSource condition, RuleSource then) {
        return new TestRule(condition, then);
    }

    public static ConditionSource m_189416_(ResourceKey<Biome>... biomes) {
        return new BiomeCheck(List.of(biomes));
    }

    public static ConditionSource m_189425_() {
        return new AbovePreliminarySurface();
    }

    public static RuleSource m_189390_(BlockState state) {
        return new BlockRule(state);
    }

    public interface RuleSource {
    }

    public interface ConditionSource {
    }

    public record Sequence(List<RuleSource> rules) implements RuleSource {
    }

    public record TestRule(ConditionSource condition, RuleSource then) implements RuleSource {
    }

    public record BlockRule(BlockState state) implements RuleSource {
    }

    public record BiomeCheck(List<ResourceKey<Biome>> biomes) implements ConditionSource {
    }

    public record StoneDepthCheck(boolean under) implements ConditionSource {
    }

    public record CeilingCheck() implements ConditionSource {
    }

    public record AbovePreliminarySurface() implements ConditionSource {
    }
}
