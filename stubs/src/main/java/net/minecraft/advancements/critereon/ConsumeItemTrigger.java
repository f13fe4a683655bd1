// Stand-in for the host class net.minecraft.advancements.critereon.ConsumeItemTrigger: holds only what this mod calls.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger {
    public void m_23682_(ServerPlayer player, ItemStack stack) {
        // No advancements are loaded by the stand-in, so no criterion listens for this trigger.
    }
}
