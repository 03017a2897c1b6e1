/*
 * Turns newline-separated, pipe-delimited text commands into playback: MediaPlayer handles a
 * looping ambience track and a randomly chosen music track, and a SoundPool handles short effects.
 * Every path goes through withFile, which copies the Reader's bytes into a cache file on one
 * background thread and then hands the File back on the main looper. Music plays one track, waits
 * a random silence, then picks again. A serial number cancels scheduled picks whenever music is
 * restarted or stopped. Each level is master times channel volume times a per-command base,
 * clamped to 0..1.
 */
package org.brivatix.android;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Reproduce la música, sonidos ambientales y efectos pedidos por el juego. */
final class GameAudio {
    /**
     * Supplies raw bytes for a game path; a null or empty result makes withFile drop the request,
     * so its callback never runs.
     */
    interface Reader { byte[] read(String path); }
    private interface FileReady { void run(File file); }
    /**
     * A single thread serialises every read and cache write, so two requests never write the same
     * temp file at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final File cache;
    private final Reader reader;
    /**
     * Lowercased, backslash-separated path mapped to its cache file; entries are added only on the
     * main looper after the file exists.
     */
    private final Map<String, File> files = new HashMap<>();
    /**
     * Keyed by cache file name, which carries the path hash, so each effect is loaded into the
     * pool once.
     */
    private final Map<String, Integer> soundIds = new HashMap<>();
    /**
     * Volume for an effect still loading; the load listener removes it and plays the effect once
     * at that volume.
     */
    private final Map<Integer, Float> pendingVolumes = new HashMap<>();
    private MediaPlayer music;
    private MediaPlayer ambience;
    private String[] musicSet = new String[0];
    /**
     * Bumped by each music command and each stop; callbacks keep the value they began with and
     * give up when it no longer matches.
     */
    private int musicSerial;
    private int silenceMin;
    private int silenceMax;
    private float master = 1f;
    private float musicVolume = 0.4f;
    private float sfxVolume = 1f;
    private float ambienceVolume = 0.6f;
    private float musicBase = 1f;
    private float ambienceBase = 1f;
    private boolean enabled = true;
    private boolean paused;
    private SoundPool pool;

    /**
     * Creates the cache folder under root and a pool of up to 12 simultaneous effect streams. The
     * listener plays a just-loaded effect only when loading succeeded (status 0) and audio is
     * enabled and not paused; otherwise the effect just stays loaded for later requests.
     */
    GameAudio(File root, Reader reader) {
        cache = new File(root, "sound");
        this.reader = reader;
        cache.mkdirs();
        pool = new SoundPool.Builder().setMaxStreams(12).setAudioAttributes(new AudioAttributes
                .Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        pool.setOnLoadCompleteListener((sound, id, status) -> {
            if (status == 0 && enabled && !paused) {
                Float volume = pendingVolumes.remove(id);
                if (volume != null) sound.play(id, volume, volume, 1, 0, 1f);
            }
        });
    }

    /**
     * Formats: volume|master|music|sfx|ambience|enabled, music|base|a;b;c|silenceMin|silenceMax,
     * ambience|base|path, sound|base|path, stop|music and stop|ambience. The -1 limit keeps
     * trailing empty fields. Unknown commands and short lines are ignored, and a malformed float
     * abandons only the rest of its line.
     */
    void handle(String text) {
        if (text == null || text.isEmpty()) return;
        for (String line : text.split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length == 0) continue;
            try {
                switch (f[0]) {
                    case "volume":
                        if (f.length >= 6) {
                            master = Float.parseFloat(f[1]); musicVolume = Float.parseFloat(f[2]);
                            sfxVolume = Float.parseFloat(f[3]); ambienceVolume = Float.parseFloat(f[4]);
                            // Any value other than "0" enables audio; applyVolumes updates running
                            // players at once, while effects use the new levels on their next
                            // play.
                            enabled = !"0".equals(f[5]); applyVolumes();
                        }
                        break;
                    case "music":
                        if (f.length >= 3) {
                            musicBase = Float.parseFloat(f[1]); musicSet = f[2].split(";");
                            silenceMin = f.length > 3 ? parse(f[3]) : 0; silenceMax = f.length > 4 ? parse(f[4]) : 0;
                            // Incrementing first invalidates the running track and any delayed
                            // pick from the previous command before the new set starts with no
                            // delay.
                            startMusic(++musicSerial, 0);
                        }
                        break;
                    case "ambience":
                        if (f.length >= 3) { ambienceBase = Float.parseFloat(f[1]); startAmbience(f[2]); }
                        break;
                    case "sound":
                        if (f.length >= 3) playSound(Float.parseFloat(f[1]), f[2]);
                        break;
                    case "stop":
                        // Emptying musicSet also stops a pending delayed pick, which checks that
                        // the set is non-empty.
                        if (f.length >= 2 && "music".equals(f[1])) { musicSerial++; musicSet = new String[0]; release(true); }
                        if (f.length >= 2 && "ambience".equals(f[1])) release(false);
                        break;
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    private static int parse(String value) { try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return 0; } }

    /**
     * A cache hit calls ready synchronously on the caller's thread; a miss is resolved on the io
     * thread and ready runs later on the main looper. "Music/Theme.mp3" and "music\theme.mp3"
     * share one key.
     */
    private void withFile(String path, FileReady ready) {
        String key = path.toLowerCase().replace('/', '\\');
        File known = files.get(key);
        if (known != null) { ready.run(known); return; }
        io.execute(() -> {
            // The name is the key's hash in hex plus its last path segment, with characters
            // outside a-z, 0-9, '.', '_' and '-' turned into '_'.
            String name = Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('\\') + 1).replaceAll("[^a-z0-9._-]", "_");
            File output = new File(cache, name);
            // A cache file left by an earlier run is reused without reading the source again.
            if (!output.exists()) {
                byte[] data = reader.read(path);
                if (data == null || data.length == 0) return;
                // Writing to .tmp and then renaming keeps an interrupted write from appearing
                // under the final name; a failed write drops the request.
                File temp = new File(cache, name + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(temp)) { stream.write(data); } catch (Exception ignored) { return; }
                temp.renameTo(output);
            }
            main.post(() -> { files.put(key, output); ready.run(output); });
        });
    }

    /**
     * Example: master 0.8, music 0.4 and base 1.5 give 0.48; a product above 1 is clamped to 1.
     */
    private float level(float base, float volume) { return enabled ? Math.max(0f, Math.min(1f, master * volume * base)) : 0f; }

    private void applyVolumes() {
        if (music != null) { float value = level(musicBase, musicVolume); music.setVolume(value, value); }
        if (ambience != null) { float value = level(ambienceBase, ambienceVolume); ambience.setVolume(value, value); }
    }

    /**
     * Prepares synchronously; any failure returns null, which callers treat as nothing to play.
     */
    private MediaPlayer player(File file, boolean looping, float volume) {
        try {
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(file.getAbsolutePath()); player.setLooping(looping); player.setVolume(volume, volume); player.prepare(); return player;
        } catch (Exception ignored) { return null; }
    }

    /**
     * true selects the music player, false the ambience player; the field is cleared even if
     * release throws.
     */
    private void release(boolean primary) {
        MediaPlayer player = primary ? music : ambience;
        if (player != null) try { player.release(); } catch (Exception ignored) {}
        if (primary) music = null; else ambience = null;
    }

    /**
     * After the delay, plays one randomly chosen track once, and on completion schedules the next
     * pick under the same serial. A stale serial is checked both before loading and once the file
     * arrives.
     */
    private void startMusic(int serial, long delay) {
        if (musicSet.length == 0) return;
        main.postDelayed(() -> {
            if (serial != musicSerial || musicSet.length == 0) return;
            withFile(musicSet[random.nextInt(musicSet.length)], file -> {
                if (serial != musicSerial) return; release(true);
                music = player(file, false, level(musicBase, musicVolume));
                if (music == null) return;
                music.setOnCompletionListener(done -> {
                    // Released, so that a resume() during the gap does not play the ended track again.
                    release(true);
                    int gap = Math.max(0, silenceMax - silenceMin);
                    // Example: silenceMin 5000 and silenceMax 15000 give 5000 plus 0..9999 ms;
                    // with both at 0 the 2000 ms floor applies.
                    startMusic(serial, Math.max(2_000, silenceMin + (gap > 0 ? random.nextInt(gap) : 0)));
                });
                // While paused, the track stays prepared but stopped until resume() starts it.
                if (!paused) music.start();
            });
        }, delay);
    }

    private void startAmbience(String path) {
        // The old ambience keeps playing until the new file is ready and only then is replaced.
        withFile(path, file -> { release(false); ambience = player(file, true, level(ambienceBase, ambienceVolume));
            if (ambience != null && !paused) ambience.start(); });
    }

    /**
     * Returns early when muted, paused or at zero volume. The volume is computed once the file is
     * ready. A known file plays at once, and a new one is played by the load listener after
     * loading.
     */
    private void playSound(float base, String path) {
        if (!enabled || paused || sfxVolume <= 0 || master <= 0) return;
        withFile(path, file -> {
            float volume = Math.max(0f, Math.min(1f, master * sfxVolume * base));
            Integer id = soundIds.get(file.getName());
            if (id != null) { pool.play(id, volume, volume, 1, 0, 1f); return; }
            int loaded = pool.load(file.getAbsolutePath(), 1);
            soundIds.put(file.getName(), loaded); pendingVolumes.put(loaded, volume);
        });
    }

    void pause() { paused = true; if (music != null && music.isPlaying()) music.pause(); if (ambience != null && ambience.isPlaying()) ambience.pause(); }
    /**
     * Starts whichever players exist, including a track that was prepared while paused.
     */
    void resume() { paused = false; if (music != null) music.start(); if (ambience != null) ambience.start(); }
    void stopAll() { musicSerial++; musicSet = new String[0]; release(true); release(false); }
}
