// Stand-in for the host class net.minecraft.advancements.CriteriaTriggers: holds only what this mod calls.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.ConsumeItemTrigger;

public final class CriteriaTriggers {
    public static final ConsumeItemTrigger f_10592_ = new ConsumeItemTrigger();

    private CriteriaTriggers() {
    }
}
