/*
 * Wraps a fixed list of registered sound events as Music choices and lets AmbientTrackOrder decide
 * which index is current. tick() compares whether the current choice was playing on the previous
 * call with whether it is playing now. A change from playing to stopped advances the order through
 * finished() and returns true. Each Music is built lazily per index and cached in choices, so the
 * same instance is checked on every tick and stopped by leave().
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.sanctuary.AmbientTrackOrder;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.RegistryObject;

/**
 * One playlist instance owns its own order/choices while the vanilla music scheduler remains the only audio player.
 */
public final class AmbientMusicPlaylist {
	private final List<RegistryObject<SoundEvent>> events;
	private final AmbientTrackOrder order;
	private final Music[] choices;
	private boolean observedPlaying;

	public AmbientMusicPlaylist(List<RegistryObject<SoundEvent>> events) {
		// The list is copied, so later changes to the caller's list cannot shift indices away from
		// the sizes given to order and choices.
		this.events = List.copyOf(events);
		order = new AmbientTrackOrder(events.size(), new Random());
		choices = new Music[events.size()];
	}

	public Music current() {
		var index = order.current();
		// A missing event yields null, which tick() treats as not playing.
		if (!this.events.get(index).isPresent()) {
			return null;
		}
		// Caching keeps one Music instance per index, so the playing check on each tick always
		// sees the same object.
		if (choices[index] == null) {
			choices[index] = new Music(Holder.m_205709_(this.events.get(index).get()), 900, 1800, false);
		}
		return choices[index];
	}

	public boolean tick() {
		Music selected = current();
		boolean playing = selected != null && Minecraft.m_91087_().m_91397_().m_120187_(selected);
		// Completion is reported once per transition. If a track played on the last call and has
		// stopped now, this is true; on the next call observedPlaying is false, so it is not
		// repeated.
		boolean completed = observedPlaying && !playing;
		if (completed) {
			order.finished();
		}
		observedPlaying = playing;
		return completed;
	}

	public void leave() {
		// Cleared first so that stopping tracks here is not later reported by tick() as a finished
		// track.
		observedPlaying = false;
		Minecraft minecraft = Minecraft.m_91087_();
		for (Music choice : choices) {
			if (choice == null) {
				continue;
			}
			// Stop it in the music scheduler and also any instance still playing in the sound manager.
			minecraft.m_91397_().m_278151_(choice);
			minecraft.m_91106_().m_120386_(choice.m_263193_().m_203334_().m_11660_(), SoundSource.MUSIC);
		}
	}
}
