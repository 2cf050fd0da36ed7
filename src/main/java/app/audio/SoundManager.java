/*
 * Loads the files of every SoundType once into lists of libGDX Sound objects, then plays them with
 * a per-type cooldown, rotation between variants and a random pitch. The constructor walks the
 * enum and keeps only files that exist and load, and it registers a type only if at least one of
 * its variants loaded. playWithVolume reads and updates the sounds, lastPlayedMillis and lastIndex
 * maps of the instance that getInstance shares. Final loudness multiplies the type's priority
 * modifier, soundVolume from GameSettings and the caller's factor, and each play is followed 20 ms
 * later by a quieter, lower echo of the same Sound.
 */
package app.audio;

import game.country.GameSettings;

import app.util.Disposable;
import com.badlogic.gdx.utils.Timer;

import app.util.MathUtil;

import app.core.ScenarioHost;

import com.badlogic.gdx.audio.Sound;

import com.badlogic.gdx.Files;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton class managing all sound effects in the game.
 * Centralizes sound loading, playback, and anti-spam logic.
 */
public final class SoundManager implements Disposable {

    /**
     * Each constant holds a priority that selects the volume modifier in playWithVolume (only 1 to
     * 4 are handled), a pitch range sampled on each play, a cooldown in milliseconds during which
     * repeat calls are dropped, and one or more asset paths; TAB_SWITCH and SELECT list the same
     * three files.
     */
    public enum SoundType {
        // 1. UI GENERAL
        BUTTON_CLICK(1, 0.98f, 1.02f, 50, "sfx/new/ui_click_button.wav"),
        BUTTON_RELEASE(1, 0.95f, 1.05f, 30, "sfx/switch13.ogg"),
        TAB_SWITCH(1, 0.98f, 1.05f, 80, "sfx/switch10.ogg", "sfx/switch11.ogg", "sfx/switch12.ogg"),
        SELECT(1, 0.95f, 1.05f, 60, "sfx/switch10.ogg", "sfx/switch11.ogg", "sfx/switch12.ogg"),
        DENIED(1, 0.90f, 1.10f, 200, "sfx/denied.wav"),
        SCREEN_TRANSITION(1, 0.98f, 1.02f, 150, "sfx/switch15.ogg"),
        /**
         * Priority 4 maps to a 0.70 volume modifier, and a pitch range entirely above 1.0 always
         * plays this sound higher than recorded.
         */
        NOTIFICATION(4, 1.05f, 1.20f, 300, "sfx/rollover1.ogg"),

        // 2. RESOURCES
        COINS(1, 0.90f, 1.10f, 40, "sfx/new/ui_resource_coin.wav"),
        DIPLOMACY_POINT(1, 0.92f, 1.08f, 40, "sfx/new/ui_diplomacy_points.wav"),

        // 3. CONTENT
        PURCHASE(1, 0.95f, 1.05f, 100, "sfx/switch20.ogg", "sfx/switch21.ogg", "sfx/switch22.ogg", "sfx/switch23.ogg", "sfx/switch24.ogg", "sfx/switch25.ogg"),
        UPGRADE_LEVELUP(1, 1.10f, 1.30f, 150, "sfx/switch16.ogg", "sfx/switch17.ogg"),
        UI_SLIDER(1, 0.95f, 1.05f, 100, "sfx/new/ui_slider.wav"),
        UI_SCENARIO_SCROLL(1, 0.98f, 1.02f, 50, "sfx/new/ui_scenario_scroll.wav"),
        /**
         * Uses the same file as BUTTON_CLICK, but the constructor loads it again for this type, so
         * the two types get separate Sound objects and separate cooldowns.
         */
        UI_MODIFIER_APPLY(1, 0.98f, 1.02f, 50, "sfx/new/ui_click_button.wav"),

        // 4. DRAMATIC EVENTS
        EVENT_NUKE_EXPLOSION(2, 0.90f, 1.10f, 1000, "sfx/new/event_nuke_explosion.wav"),
        /**
         * All event sounds share a 1000 ms cooldown, so two triggers of the same event within one
         * second produce one sound.
         */
        EVENT_LASER_BEAM(2, 0.95f, 1.05f, 1000, "sfx/new/event_laser_beam.wav"),
        EVENT_EPIDEMIC_START(4, 1.00f, 1.00f, 1000, "sfx/new/event_epidemic_start.wav"),
        EVENT_CIVIL_WAR(4, 0.95f, 1.05f, 1000, "sfx/new/event_civil_war.wav"),
        EVENT_IDEOLOGY_CHANGE(4, 1.00f, 1.00f, 1000, "sfx/new/event_ideology_change.wav"),
        EVENT_WAR_DECLARATION(2, 0.95f, 1.05f, 1000, "sfx/new/event_war_declaration.wav"),

        // 5. WAR & COMBAT
        WAR_DECLARE(2, 0.85f, 0.95f, 500, "sfx/switch30.ogg", "sfx/switch31.ogg", "sfx/switch32.ogg", "sfx/switch33.ogg", "sfx/switch34.ogg"),
        /**
         * The 30 ms cooldown lets rapid hits through, and with four variants the selection step
         * never repeats the file picked just before.
         */
        ATTACK_HIT(2, 0.90f, 1.10f, 30, "sfx/switch26.ogg", "sfx/switch27.ogg", "sfx/switch28.ogg", "sfx/switch29.ogg"),
        ATTACK_PERFECT(2, 1.05f, 1.15f, 30, "sfx/switch35.ogg"),
        ATTACK_MISS(2, 0.85f, 0.95f, 50, "sfx/switch36.ogg"),
        NAVAL_ATTACK(2, 0.90f, 1.00f, 40, "sfx/switch37.ogg", "sfx/switch38.ogg"),
        PEACE_SIGNED(4, 1.00f, 1.20f, 1000, "sfx/switch18.ogg"),

        // 6. SPY & SABOTAGE
        SABOTAGE(2, 0.80f, 0.95f, 100, "sfx/switch31.ogg"),
        /**
         * Priority 3 gives the lowest modifier, 0.60.
         */
        ESPIONAGE_TICK(3, 0.80f, 1.00f, 60, "sfx/switch12.ogg"),
        ESPIONAGE_SUCCESS(4, 1.10f, 1.25f, 300, "sfx/switch33.ogg"),
        ESPIONAGE_FAIL(4, 0.85f, 0.95f, 300, "sfx/switch34.ogg"),

        // 7. OTHER
        COUNTRY_SELECT_CONFIRM(1, 0.95f, 1.05f, 200, "sfx/switch19.ogg"),
        CLICK(1, 0.98f, 1.02f, 50, "sfx/switch10.ogg"),
        ZOOM(3, 0.90f, 1.10f, 100, "sfx/switch7.ogg");

        public final int priority;
        public final float minPitch;
        public final float maxPitch;
        public final long cooldownMillis;
        /**
         * Paths whose load fails are skipped, so an index stored in lastIndex refers to the loaded
         * list and can differ from the position in this array.
         */
        public final String[] files;

        SoundType(int priority, float minPitch, float maxPitch, long cooldownMillis, String... files) {
            this.priority = priority;
            this.minPitch = minPitch;
            this.maxPitch = maxPitch;
            this.cooldownMillis = cooldownMillis;
            this.files = files;
        }
    }

    public static SoundManager instance;

    /**
     * A type with no loaded file has no entry here, and playWithVolume treats that as silence.
     */
    public final java.util.HashMap<SoundType, List<Sound>> sounds = new java.util.HashMap<>();
    /**
     * System.currentTimeMillis of the last accepted play per type; no entry means the type has not
     * played yet.
     */
    public final java.util.HashMap<SoundType, Long> lastPlayedMillis = new java.util.HashMap<>();
    /**
     * Position in the loaded list of the variant chosen last; it is written only for types with
     * two or more loaded variants.
     */
    public final java.util.HashMap<SoundType, Integer> lastIndex = new java.util.HashMap<>();

    public SoundManager() {
        int loadedCount = 0;
        int failedCount = 0;

        for (SoundType type : SoundType.values()) {
            List<Sound> list = new ArrayList<>();
            for (String filePath : type.files) {
                try {
                    // The existence check logs and counts a missing asset instead of throwing, and
                    // the catch keeps one failing file from stopping the remaining files and
                    // types.
                    if (ScenarioHost.files.internal(filePath).exists()) {
                        Sound sound = ScenarioHost.audio.newSound(ScenarioHost.files.getFileHandle(filePath, Files.FileType.Internal));
                        list.add(sound);
                        loadedCount++;
                    } else {
                        ScenarioHost.log.log("SoundManager", "File not found: " + filePath + " (for " + type.name() + ")");
                        failedCount++;
                    }
                } catch (Exception e) {
                    ScenarioHost.log.error("SoundManager", "Failed to load: " + filePath, e);
                    failedCount++;
                }
            }
            if (!list.isEmpty()) {
                sounds.put(type, list);
            }
        }
        
        ScenarioHost.log.log("SoundManager", "Loaded " + loadedCount + " sounds, " + failedCount + " failed, " + sounds.size() + " SFX types active");
    }

    /**
     * The first call pays for loading every file; after the shared instance is disposed, the next
     * call builds and loads a new manager.
     */
    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    @Override
    public final void dispose() {
        for (List<Sound> soundList : sounds.values()) {
            for (Sound sound : soundList) {
                sound.dispose();
            }
        }
        sounds.clear();
        lastPlayedMillis.clear();
        lastIndex.clear();
        // A separately constructed manager can be disposed without clearing the shared instance.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Plays at the full caller factor of 1.0; cooldown, priority and GameSettings volume still
     * apply.
     */
    public final void play(SoundType type) {
        playWithVolume(type, 1.0f);
    }

    public final void playWithVolume(SoundType type, float volume) {
        if (type == null) return;
        
        List<Sound> soundList = sounds.get(type);
        // A null type and a type with no loaded files both return silently.
        if (soundList == null || soundList.isEmpty()) return;

        // Cooldown check
        long now = System.currentTimeMillis();
        Long lastTime = lastPlayedMillis.get(type);
        // Example with BUTTON_CLICK (50 ms): a play at t=1000 is accepted, a call at t=1030 is
        // dropped, and a call at t=1050 plays. Dropped calls leave the timestamp unchanged, so the
        // window always counts from the last accepted play.
        if (lastTime != null && (now - lastTime) < type.cooldownMillis) {
            return;
        }
        // The timestamp is stored before the volume check, so a call that ends up silent because
        // the volume is zero still starts the cooldown.
        lastPlayedMillis.put(type, now);

        // Selection (random, avoiding an immediate repeat)
        Sound sound;
        if (soundList.size() == 1) {
            sound = soundList.get(0);
        } else {
            Integer last = lastIndex.get(type);
            int idx;
            if (last == null) {
                idx = MathUtil.randomInt(soundList.size() - 1);
            } else {
                // With a previous index, one fewer slot is drawn and values at or above the
                // previous index shift up by one. For three variants with last = 1, a draw of 0
                // stays 0 and a draw of 1 becomes 2, so index 1 is skipped.
                idx = MathUtil.randomInt(soundList.size() - 2);
                if (idx >= last) idx++;
            }
            lastIndex.put(type, idx);
            sound = soundList.get(idx);
        }

        // Volume calculation
        float countryVolume = GameSettings.getInstance().soundVolume;
        float priorityMod;
        // Priorities 1, 2, 3 and 4 scale the volume by 1.0, 0.85, 0.60 and 0.70.
        switch (type.priority) {
            case 1: priorityMod = 1.0f; break;
            case 2: priorityMod = 0.85f; break;
            case 3: priorityMod = 0.60f; break;
            case 4: priorityMod = 0.70f; break;
            // A priority outside 1 to 4 throws here; every constant above uses 1 to 4.
            default: throw new NullPointerException();
        }

        // Example: ATTACK_HIT (priority 2) with soundVolume 0.8 and the caller's 1.0 gives 0.85 *
        // 0.8 * 1.0 = 0.68.
        float finalVolume = priorityMod * countryVolume * volume;
        
        // Specific reductions
        if (type == SoundType.UI_SCENARIO_SCROLL) {
            finalVolume *= 0.5f; // Реально тихие звуки при скролле пикера
        }
        
        // A zero soundVolume or a zero caller factor ends the call here, so neither the main sound
        // nor the echo plays.
        if (finalVolume <= 0.0f) return;

        // Pitch calculation
        float pitch = MathUtil.randomFloat(type.minPitch, type.maxPitch);

        // Final playback
        sound.play(finalVolume, pitch, 0f);

        // Quieter, slightly lower echo shortly after
        final float tailPitch = Math.max(0.5f, pitch * 0.95f);
        // The echo is a quarter as loud and 5% lower, with pitch floored at 0.5; for example
        // volume 0.68 and pitch 1.0 give an echo at 0.17 and 0.95.
        final float tailVolume = finalVolume * 0.25f;
        final Sound tailSound = sound;
        // libGDX Timer delays are in seconds, so 0.02f starts the echo 20 ms after the main play.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                tailSound.play(tailVolume, tailPitch, 0f);
            }
        }, 0.02f);
    }
}
