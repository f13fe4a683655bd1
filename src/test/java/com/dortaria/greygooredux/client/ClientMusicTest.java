/*
 * Three client-side checks. The first moves a singleplayer player from the overworld to the vault
 * and then to the Sanctuary. It checks what each realm's music selector returns, and whether the
 * sound manager lets a cave ambient or outside music play. The second drives AmbientMusicPlaylist
 * directly through MusicManager, starting and stopping tracks by hand. The third plays sounds of
 * four sources and then reads the overlap log from the game directory. The AfterEach method stops
 * all sounds, so music from one test does not carry into the next.
 */
package com.dortaria.greygooredux.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.registry.PredatorVaultRegistry;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 35: realm music selection, the Sanctuary playlist, Sanctuary sound filtering and the music-overlap log. */
class ClientMusicTest {
    @AfterEach
    void silence() {
        // With both arguments null, the stop is not narrowed to any id or source.
        Minecraft.m_91087_().m_91106_().m_120386_(null, null);
    }

    @Test
    void realmMusicAndSoundFilteringFollowThePlayersDimension() {
        ServerPlayer player = Host.singleplayer("client2_music");
        MinecraftServer server = player.m_20194_();
        MusicManager music = Minecraft.m_91087_().m_91397_();
        try {
            // Sixty client ticks in the overworld before checking that neither realm has chosen
            // music.
            Host.clientTick(60);
            assertNull(SanctuaryMusic.current());
            assertNull(PredatorVaultMusic.current());
            SoundManager sounds = Minecraft.m_91087_().m_91106_();
            ResourceLocation caveId = new ResourceLocation("minecraft", "ambient.cave");
            Sound cave = new Sound(caveId, SoundSource.AMBIENT);
            sounds.m_120367_(cave);
            // Outside the realms the cave sound is allowed to play.
            assertTrue(sounds.m_120403_(cave));

            // A teleport into the vault dimension; the ticks after it let the client pick up the
            // change.
            player.m_8999_(server.m_129880_(PredatorVaultRegistry.DIMENSION), 0.5, 100.0, 0.5, 0.0F, 0.0F);
            Host.clientTick(60);
            Music vault = PredatorVaultMusic.current();
            assertEquals(PredatorVaultRegistry.MUSIC.get(), vault.m_263193_().m_203334_());
            assertTrue(vault.m_11642_());
            // The vault music is started by hand so that leaving can be shown to stop it.
            music.m_120183_(vault);

            // Leaving the vault stops its music; the Sanctuary picks an ambient track while no bridge is near.
            player.m_8999_(server.m_129880_(PocketRealmPolicy.SANCTUARY), 0.5, 200.0, 0.5, 0.0F, 0.0F);
            Host.clientTick(60);
            assertFalse(music.m_120187_(vault));
            assertNull(PredatorVaultMusic.current());
            Music sanctuary = SanctuaryMusic.current();
            assertTrue(SanctuaryRegistry.AMBIENT_TRACKS.stream()
                    .anyMatch(track -> track.get() == sanctuary.m_263193_().m_203334_()));
            // In the Sanctuary, ambient cave sounds are muted and other music is cut; its own tracks play.
            cave = new Sound(caveId, SoundSource.AMBIENT);
            sounds.m_120367_(cave);
            assertFalse(sounds.m_120403_(cave));
            Sound other = new Sound(new ResourceLocation("minecraft", "music.game"), SoundSource.MUSIC);
            sounds.m_120367_(other);
            // Music from outside the Sanctuary's own tracks is cut while there.
            assertFalse(sounds.m_120403_(other));
            music.m_120183_(sanctuary);
            // The Sanctuary's own chosen track does play.
            assertTrue(music.m_120187_(sanctuary));
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void ambientPlaylistAdvancesOnlyWhenAPlayingTrackEnds() {
        // Only the client is loaded; the playlist needs no player or server.
        Host.loadClient();
        MusicManager music = Minecraft.m_91087_().m_91397_();
        AmbientMusicPlaylist playlist = new AmbientMusicPlaylist(SanctuaryRegistry.AMBIENT_TRACKS);
        Music first = playlist.current();
        // Without ticks the playlist keeps returning the same track object.
        assertSame(first, playlist.current());
        // A track that never started never advances the order.
        assertFalse(playlist.tick());
        assertSame(first, playlist.current());

        music.m_120183_(first);
        // A track that is still playing does not advance the playlist.
        assertFalse(playlist.tick());
        music.m_120186_();
        // Stopping the started track counts as its end, so this tick advances and reports true.
        assertTrue(playlist.tick());
        Music second = playlist.current();
        assertNotSame(first.m_263193_().m_203334_(), second.m_263193_().m_203334_());
        // One end advances the order only once.
        assertFalse(playlist.tick());

        // Leaving stops the track without counting it as finished.
        music.m_120183_(second);
        assertFalse(playlist.tick());
        // leave stops the playing track, which the next line confirms.
        playlist.leave();
        assertFalse(music.m_120187_(second));
        assertFalse(playlist.tick());
        // After leaving, the order stays on the second track instead of moving past it.
        assertSame(second, playlist.current());
    }

    @Test
    void overlapLogReportsOnlyMusicStillPlayingOverOlderMusic() throws IOException {
        Host.loadClient();
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        // The ids do not need real sound files; only the log lines are checked.
        Sound first = new Sound(new ResourceLocation("client2", "overlap_first"), SoundSource.MUSIC);
        Sound brief = new Sound(new ResourceLocation("client2", "overlap_brief"), SoundSource.MUSIC);
        Sound block = new Sound(new ResourceLocation("client2", "overlap_block"), SoundSource.BLOCKS);
        Sound second = new Sound(new ResourceLocation("client2", "overlap_second"), SoundSource.RECORDS);
        sounds.m_120367_(first);
        Host.clientTick(60);
        // Two judging passes let the first sound be logged as started music before the others
        // begin.
        Host.clientTick(60);
        // Replaced before its judging tick, it is logged as stopped and never reported.
        sounds.m_120367_(brief);
        sounds.m_120399_(brief);
        // BLOCKS is not a music source, so the log never names this sound.
        sounds.m_120367_(block);
        // RECORDS counts as music here: the log reports this sound playing over the first.
        sounds.m_120367_(second);
        Host.clientTick(60);
        Host.clientTick(60);

        // The log sits under the game directory at logs/greygooredux/music-overlap.log.
        String log = Files.readString(FMLPaths.GAMEDIR.get().resolve("logs/greygooredux/music-overlap.log"));
        assertTrue(log.contains(" START MUSIC client2:overlap_first  owner=client2  trigger="), log);
        assertTrue(log.contains(" STOP  client2:overlap_brief  after 0.0s  (never became active"), log);
        assertFalse(log.contains("client2:overlap_block"), log);
        // The overlap line names the new sound first, then the older music it plays over.
        assertTrue(log.contains(" client2:overlap_second is playing over:\n    client2:overlap_first  (started "), log);
        // Only the newer sound is reported; the older one never appears as playing over anything.
        assertFalse(log.contains("client2:overlap_first is playing over"), log);
        assertFalse(log.contains("client2:overlap_brief is playing over"), log);
    }

    /** A plain sound of the given id and source. */
    private static final class Sound extends AbstractSoundInstance {
        /**
         * Each sound gets a fresh random source, and the helper sets nothing but id and source.
         */
        Sound(ResourceLocation id, SoundSource source) {
            super(id, source, RandomSource.m_216327_());
        }
    }
}
