import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music: three MIDI players built from /sound.pak, one playing at a time, and the volume
 * (0, 33, 66 or 100; 0 is off). Every media call is guarded so a phone without audio plays on.
 */
public final class Sound {
    public static int level;
    private static Player[] players = new Player[3];
    // The track last asked for, and the one playing now (-1 none).
    private static int track = -1;
    private static int playing = -1;

    /**
     * Builds player slot from entry slot of the open pak; loop -1 repeats forever.
     */
    public static void setTrack(int slot, int loop) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(GfxUtil.imageBytes[slot]), "audio/midi");
            player.realize();
            player.setLoopCount(loop);
            players[slot] = player;
        } catch (Exception e) {
        }
    }

    /**
     * Starts track unless the sound is off or it already plays; the track is remembered either way.
     */
    public static void play(int track) {
        Sound.track = track;
        if (level == 0 || track == playing) {
            return;
        }
        stop();
        try {
            Player player = players[track];
            applyVolume(player);
            player.start();
            playing = track;
            Progress.soundOnResume = true;
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the level in settings group 0 byte 0 as 8 + level / 33 and applies it.
     */
    public static void setVolume(int level) {
        Sound.level = level;
        Progress.setByte0(0, 8 + level / 33);
        if (playing >= 0) {
            applyVolume(players[playing]);
        }
    }

    private static void applyVolume(Player player) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called after the level moves to or from 0: silence when off, else the remembered track.
     */
    public static void refresh() {
        if (level == 0) {
            stop();
        } else {
            resume();
        }
    }

    /**
     * Stops the current player; the track stays remembered for resume.
     */
    public static void stop() {
        if (playing >= 0) {
            try {
                players[playing].stop();
            } catch (Exception e) {
            }
            playing = -1;
        }
    }

    public static void resume() {
        play(track);
    }

    public static void release() {
        for (int slot = 0; slot < 3; slot++) {
            try {
                players[slot].close();
            } catch (Exception e) {
            }
            players[slot] = null;
        }
        playing = -1;
        Progress.soundOnResume = false;
    }

    /**
     * A short click tone when the sound is on.
     */
    public static void click() {
        if (level > 0) {
            try {
                Manager.playTone(84, 40, level);
            } catch (Exception e) {
            }
        }
    }
}
