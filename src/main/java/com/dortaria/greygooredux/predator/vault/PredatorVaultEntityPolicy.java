package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Only players, item entities and experience orbs are permitted in the vault
 * dimension; other entities there are handled by the recovery manager.
 */
public final class PredatorVaultEntityPolicy {

	private PredatorVaultEntityPolicy() {}

	public static boolean isVault(Level level) {
		return level.m_46472_().equals(PredatorVaultRegistry.DIMENSION);
	}

	public static boolean permits(Entity entity) {
		// This uses the runtime class, so subclasses of the permitted types are permitted too.
		return permitsType(entity.getClass());
	}

	/**
	 * Class-based form of {@link #permits(Entity)} that needs no entity instance.
	 */
	public static boolean permitsType(Class<?> type) {
		// A null type is never permitted.
		return type != null && (Player.class.isAssignableFrom(type)
				|| ItemEntity.class.isAssignableFrom(type)
				|| ExperienceOrb.class.isAssignableFrom(type));
	}
}
