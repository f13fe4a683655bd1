/*
 * Decides which sounds are suppressed in the sanctuary. A fixed allow-list of this mod's music is
 * never blocked; other music, namespaces flagged by SanctuaryEntityPolicy.horrorNamespace,
 * heartbeat- or music-like paths and some ambience are blocked.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public final class SanctuarySoundPolicy {

    /**
     * These paths are exempt only under the greygooredux namespace, so the same path in another
     * namespace gets no exemption.
     */
    private static final Set<String> TRACKS = Set.of(
            "music.aetherial_sanctuary",
            "music.glorious_resolution",
            "music.heavenly.aetherial_sanctuary",
            "music.heavenly.bells_beyond_the_clouds",
            "music.heavenly.meadows_on_the_wind",
            "music.heavenly.the_golden_ascent",
            "music.heavenly.celestial_resonance",
            "music.heavenly.pastoral_drift",
            "music.heavenly.pastoral_drift_slower");

    private SanctuarySoundPolicy() {}

    public static boolean allowedTrack(ResourceLocation id) {
        return id.m_135827_().equals("greygooredux")
                && TRACKS.contains(id.m_135815_());
    }

    /**
     * The allow-list is tested first so the mod's own tracks pass even in the MUSIC source.
     * RECORDS sounds escape only the final ambience checks, not the music or heartbeat ones.
     */
    public static boolean blocked(ResourceLocation id, SoundSource source) {
        if (allowedTrack(id)) {
            return false;
        }
        if (source == SoundSource.MUSIC
                || SanctuaryEntityPolicy.horrorNamespace(id.m_135827_())) {
            return true;
        }
        String path = id.m_135815_();
        if (path.contains("heartbeat")
                || path.contains("heart_beat")
                || path.contains("heart.beat")
                || path.startsWith("music.")
                || path.startsWith("music/")
                || path.endsWith("_music")) {
            return true;
        }
        if (source == SoundSource.RECORDS) {
            return false;
        }
        // A non-minecraft path containing cave_mood or _ambience is blocked from any source, while
        // ambient, ambience or mood paths are blocked only in the AMBIENT source.
        return source == SoundSource.AMBIENT
                && (path.contains("ambient")
                || path.contains("ambience")
                || path.contains("mood"))
                || !id.m_135827_().equals("minecraft")
                && (path.contains("_ambience")
                || path.contains("cave_mood"));
    }
}
