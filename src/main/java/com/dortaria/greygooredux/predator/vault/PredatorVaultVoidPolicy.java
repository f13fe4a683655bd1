package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The heights and destinations of the vault's void descent, kept apart from PredatorVoidDescent
 * so the rules are plain arithmetic. A player who falls below the vault's floor reaches the
 * trigger height, is held there (pulled back up whenever they sink more than 2 blocks below it)
 * while a safe spot in a configured dimension is prepared, and takes no void damage meanwhile.
 */
public final class PredatorVaultVoidPolicy {
    /**
     * How far below the minimum build height a falling player is held. Vanilla void damage only
     * starts 64 blocks below it, so the held range (trigger - 2 to trigger) stays well clear of
     * it, and no block can exist there for a player to stand on.
     */
    private static final int TRIGGER_DEPTH = 16;
    /**
     * PredatorVoidDescent pulls a player back to the trigger once they sink more than this many
     * blocks below it.
     */
    private static final int HOLD_RANGE = 2;

    private PredatorVaultVoidPolicy() {
    }

    /** The y a falling player is held at: 16 below the minimum build height (-16 for 0). */
    public static int trigger(int minBuildHeight) {
        return minBuildHeight - TRIGGER_DEPTH;
    }

    /**
     * True from the trigger height down. It must stay true at the trigger itself, because that is
     * where the hold puts the player back; otherwise the pending attempt would be dropped every
     * time the player is pulled up.
     */
    public static boolean shouldDescend(double y, int minBuildHeight) {
        return y <= trigger(minBuildHeight);
    }

    /**
     * Void damage is cancelled anywhere below the vault's floor: the fall down to the trigger and
     * the held range under it (down to trigger - 2, and lower while a pull-back is on its way).
     */
    public static boolean sheltersVoidDamage(double y, int minBuildHeight) {
        return y < minBuildHeight;
    }

    /**
     * True when another transfer would take a player out of the vault while they are below its
     * floor. From there the descent owns the player and picks the landing itself; its own
     * teleport is exempted by PredatorVoidDescent. Transfers within the same dimension, or from
     * any other dimension, are never delayed.
     */
    public static boolean delaysVoidTransfer(ResourceLocation current, ResourceLocation target, double y,
            int minBuildHeight) {
        return current.equals(PredatorVaultRegistry.DIMENSION.m_135782_())
                && !target.equals(current)
                && y < minBuildHeight;
    }

    /**
     * Parses the configured dimension ids in order. Ids that do not parse, repeats and the vault
     * itself (a descent must leave it) are skipped; a null list gives no destinations.
     */
    public static List<ResourceLocation> destinations(List<? extends String> configured) {
        List<ResourceLocation> out = new ArrayList<>();
        if (configured == null) return out;
        for (String text : configured) {
            ResourceLocation id = text == null ? null : ResourceLocation.m_135820_(text.trim());
            if (id == null || id.equals(PredatorVaultRegistry.DIMENSION.m_135782_()) || out.contains(id)) continue;
            out.add(id);
        }
        return out;
    }
}
