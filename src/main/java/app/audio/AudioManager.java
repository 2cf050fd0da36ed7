package app.audio;

import app.core.ScenarioHost;
import app.war.WarManager;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;

import game.country.GameManager;
import game.country.GameSettings;

import java.util.ArrayList;

/**
 * Background music: the menu tracks, and in a game the peaceful or the war tracks. A new track
 * fades in; a track that replaces another waits until the old one has faded out. The volume is
 * the music volume of {@link GameSettings} times the current fade. In a game the music follows
 * the player's wars: {@link #inCombat} while the player's country fights, {@link #tension} rising
 * towards 1 at war and falling back to 0 in peace, and the war music gives way to peaceful music
 * once the tension is gone. A finished track is followed by the next one of its mode.
 */
public final class AudioManager {

    /** What the music is for. NONE until a screen asks for music. */
    public enum MusicMode {
        NONE, MENU, GAME_PEACEFUL, GAME_WAR
    }

    /** IDLE: nothing is fading (a track plays or none is loaded). */
    public enum State {
        IDLE, FADING_IN, FADING_OUT
    }

    public static final String[] menuTracks = {"music/menu1.ogg", "music/menu2.ogg"};
    public static final String[] peacefulTracks = {
        "music/peaceful1.ogg", "music/peaceful2.ogg", "music/peaceful3.ogg", "music/peaceful4.ogg",
        "music/peaceful5.ogg", "music/peaceful6.ogg", "music/peaceful7.ogg", "music/peaceful8.ogg",
        "music/peaceful9.ogg"
    };
    public static final String[] warTracks = {
        "music/war1.ogg", "music/war2.ogg", "music/war3.ogg", "music/war4.ogg", "music/war5.ogg"
    };

    /** Seconds a fade in or out takes. */
    public static final float FADE_TIME = 1.5f;
    /** Tension gained per second at war and lost per second in peace. */
    public static final float TENSION_RISE = 0.5f, TENSION_FALL = 0.05f;
    /** Seconds between two looks at the player's wars. */
    public static final float COMBAT_CHECK_INTERVAL = 1.0f;

    public static AudioManager instance;

    public MusicMode mode = MusicMode.NONE;
    public State state = State.IDLE;
    /** The playing track and its path; null when none is loaded. */
    public Music current;
    public String currentTrack;
    /** The track to start once the current one has faded out. */
    public String pendingTrack;

    public boolean fadingOut;
    public float fadeTimer;
    /** 0..1 factor on the music volume, driven by the fades. */
    public float fadeVolume;

    public int menuTrackIndex, peacefulTrackIndex, warTrackIndex;

    public boolean inCombat;
    public float tension;
    public float combatCheckTimer;

    public static AudioManager getInstance() {
        if (instance == null) instance = new AudioManager();
        return instance;
    }

    /** Sets the playing track's volume from the settings and the current fade. */
    public final void applyVolume() {
        if (current == null) return;
        float volume = GameSettings.getInstance().musicVolume * Math.max(0f, Math.min(1f, fadeVolume));
        try {
            current.setVolume(volume);
        } catch (RuntimeException e) {
            ScenarioHost.log.error("AudioManager", "Could not set music volume", e);
        }
    }

    /**
     * Plays {@code track} (a path under the assets, e.g. "music/war1.ogg"). With a track playing,
     * that one fades out first and this one follows; otherwise it starts at once, fading in.
     */
    public final void playTrack(String track) {
        if (track == null) return;
        if (current != null && !fadingOut) {
            pendingTrack = track;
            fadingOut = true;
            state = State.FADING_OUT;
            fadeTimer = 0f;
            return;
        }
        if (current != null) {
            // Already fading out: the newest request is the one played next.
            pendingTrack = track;
            return;
        }
        start(track);
    }

    /** Loads and starts a track from silence; a file that is missing or fails to load plays nothing. */
    private void start(String track) {
        stopCurrent();
        pendingTrack = null;
        fadingOut = false;
        fadeTimer = 0f;
        fadeVolume = 0f;
        if (track == null || ScenarioHost.audio == null || ScenarioHost.files == null) {
            state = State.IDLE;
            return;
        }
        try {
            FileHandle file = ScenarioHost.files.getFileHandle(track, Files.FileType.Internal);
            if (!file.exists()) {
                ScenarioHost.log.error("AudioManager", "Music file not found: " + track);
                state = State.IDLE;
                return;
            }
            Music music = ScenarioHost.audio.newMusic(file);
            music.setLooping(false);
            current = music;
            currentTrack = track;
            state = State.FADING_IN;
            applyVolume();
            music.play();
        } catch (RuntimeException e) {
            ScenarioHost.log.error("AudioManager", "Could not play music " + track, e);
            stopCurrent();
            state = State.IDLE;
        }
    }

    private void stopCurrent() {
        if (current != null) {
            try {
                current.stop();
                current.dispose();
            } catch (RuntimeException ignored) {
            }
        }
        current = null;
        currentTrack = null;
    }

    /** Stops the music at once and forgets any track waiting to play. */
    public final void stop() {
        stopCurrent();
        pendingTrack = null;
        fadingOut = false;
        fadeTimer = 0f;
        fadeVolume = 0f;
        state = State.IDLE;
    }

    /** Called every frame: runs the fades, follows the player's wars and queues the next track. */
    public final void update(float delta) {
        if (mode == MusicMode.GAME_PEACEFUL || mode == MusicMode.GAME_WAR) {
            updateCombat(delta);
        }
        if (fadingOut) {
            fadeTimer += delta;
            fadeVolume = Math.max(0f, 1f - fadeTimer / FADE_TIME);
            applyVolume();
            if (fadeTimer >= FADE_TIME) {
                String next = pendingTrack;
                stopCurrent();
                fadingOut = false;
                fadeTimer = 0f;
                state = State.IDLE;
                if (next != null) start(next);
            }
            return;
        }
        if (current == null) return;
        if (state == State.FADING_IN) {
            fadeTimer += delta;
            fadeVolume = Math.min(1f, fadeTimer / FADE_TIME);
            applyVolume();
            if (fadeTimer >= FADE_TIME) {
                fadeTimer = 0f;
                state = State.IDLE;
            }
        }
        boolean finished;
        try {
            finished = !current.isPlaying();
        } catch (RuntimeException e) {
            finished = true;
        }
        if (finished) {
            stopCurrent();
            start(nextTrack(mode));
        }
    }

    /**
     * Looks at the player's wars once a second. Entering a war switches peaceful music to war
     * music at once; war music ends only when the tension has fallen back to zero.
     */
    private void updateCombat(float delta) {
        combatCheckTimer += delta;
        if (combatCheckTimer >= COMBAT_CHECK_INTERVAL) {
            combatCheckTimer = 0f;
            inCombat = isPlayerAtWar();
        }
        if (inCombat) tension = Math.min(1f, tension + TENSION_RISE * delta);
        else tension = Math.max(0f, tension - TENSION_FALL * delta);
        if (mode == MusicMode.GAME_PEACEFUL && inCombat) {
            mode = MusicMode.GAME_WAR;
            playTrack(nextTrack(mode));
        } else if (mode == MusicMode.GAME_WAR && !inCombat && tension <= 0f) {
            mode = MusicMode.GAME_PEACEFUL;
            playTrack(nextTrack(mode));
        }
    }

    /** True while the player's country (the world's selected colour) is in a war not yet ended. */
    private static boolean isPlayerAtWar() {
        GameManager gm = GameManager.getInstance();
        WarManager world = gm != null ? gm.world : null;
        if (world == null || world.selected == -1) return false;
        int player = world.selected;
        ArrayList<WarManager.War> wars = world.wars;
        for (int i = 0; i < wars.size(); i++) {
            WarManager.War war = wars.get(i);
            if (war.enabled || war.from == null || war.to == null) continue;
            if (war.from.id == player || war.to.id == player) return true;
        }
        return false;
    }

    /** The next track of a mode, advancing that mode's index; null for NONE. */
    public final String nextTrack(MusicMode m) {
        switch (m) {
            case MENU:
                return menuTracks[menuTrackIndex++ % menuTracks.length];
            case GAME_PEACEFUL:
                return peacefulTracks[peacefulTrackIndex++ % peacefulTracks.length];
            case GAME_WAR:
                return warTracks[warTrackIndex++ % warTracks.length];
            default:
                return null;
        }
    }

    /** Frees the playing track; the next request loads a new one. */
    public final void dispose() {
        stop();
        mode = MusicMode.NONE;
    }
}
