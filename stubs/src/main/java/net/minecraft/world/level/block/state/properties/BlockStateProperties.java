// Stand-in for the host class net.minecraft.world.level.block.state.properties.BlockStateProperties: holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    public static final EnumProperty<Direction.Axis> f_61364_ =
            EnumProperty.m_61594_("axis", Direction.Axis.class, axis -> axis.m_122479_());
    public static final DirectionProperty f_61374_ =
            DirectionProperty.m_61546_("facing", direction -> direction.m_122434_().m_122479_());
    public static final EnumProperty<DoubleBlockHalf> f_61401_ =
            EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    public static final EnumProperty<DoorHingeSide> f_61394_ =
            EnumProperty.m_61587_("hinge", DoorHingeSide.class);
    public static final EnumProperty<Half> f_61402_ = EnumProperty.m_61587_("half", Half.class);
    public static final EnumProperty<StairsShape> f_61398_ = EnumProperty.m_61587_("shape", StairsShape.class);
    public static final IntegerProperty f_61422_ = IntegerProperty.m_61631_("level", 0, 15);
}
