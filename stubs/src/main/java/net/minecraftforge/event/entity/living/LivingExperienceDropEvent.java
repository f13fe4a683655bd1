// Stand-in for the host class net.minecraftforge.event.entity.living.LivingExperienceDropEvent: holds only what this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired with the experience a dying entity drops; cancelled, none drops. */
@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        super(entity);
        this.droppedExperience = originalExperience;
    }

    public int getDroppedExperience() {
        return droppedExperience;
    }

}
