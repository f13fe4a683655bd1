// Stand-in for the host class net.minecraft.world.level.block.state.properties.DirectionProperty: holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty m_61546_(String name, Predicate<Direction> filter) {
        List<Direction> kept = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            if (filter.test(direction)) kept.add(direction);
        }
        return new DirectionProperty(name, kept);
    }

}
