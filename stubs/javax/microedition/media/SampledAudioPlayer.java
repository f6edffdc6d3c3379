package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.microemu.MIDletBridge;

/**
 * STAND-IN for the phone's sampled-audio player (wav, au, mp3), which MicroEmulator 2.0.4's Manager creates
 * under this name: MicroEmulator's own has no VolumeControl. It replaces that class only by coming before
 * MicroEmulator's jar on the class path. It plays through Java Sound: the data decoded to PCM into a Clip
 * (mp3 through a Java Sound mp3 provider on the class path), with one VolumeControl that sets its gain.
 */
class SampledAudioPlayer implements Player {
    private InputStream stream;
    private String type;
    private Clip clip;
    private int state = UNREALIZED;
    private int loops = 1;
    private final Volume volume = new Volume();

    boolean open(InputStream stream, String type) {
        this.stream = stream.markSupported() ? stream : new BufferedInputStream(stream);
        this.type = type;
        return true;
    }

    public void realize() throws MediaException {
        if (state != UNREALIZED) {
            return;
        }
        try {
            AudioInputStream data = AudioSystem.getAudioInputStream(stream);
            AudioFormat format = data.getFormat();
            if (!format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                && !format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
                data = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16,
                    format.getChannels(), true, false), data);
            }
            clip = AudioSystem.getClip();
            clip.open(data);
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        state = REALIZED;
        volume.apply();
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (getState() == PREFETCHED) {
            // from the start again once the end was reached
            if (atEnd()) {
                clip.setFramePosition(0);
            }
            if (loops == 1) {
                clip.start();
            } else {
                clip.loop(loops < 0 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
            }
            state = STARTED;
        }
    }

    public void stop() {
        if (state == STARTED) {
            clip.stop();
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
    }

    public void close() {
        MIDletBridge.removeMediaPlayer(this);
        if (clip != null) {
            clip.close();
        }
        state = CLOSED;
    }

    public int getState() {
        // a clip that played to its end has stopped
        if (state == STARTED && !clip.isRunning() && atEnd()) {
            state = PREFETCHED;
        }
        return state;
    }

    private boolean atEnd() {
        return clip.getFramePosition() >= clip.getFrameLength();
    }

    public void setLoopCount(int count) {
        loops = count;
    }

    public long setMediaTime(long now) {
        clip.setMicrosecondPosition(now);
        return getMediaTime();
    }

    public long getMediaTime() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
    }

    public long getDuration() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
    }

    public String getContentType() {
        return type;
    }

    public Control getControl(String name) {
        return "VolumeControl".equals(name) ? volume : null;
    }

    public Control[] getControls() {
        return new Control[] {volume};
    }

    // no caller in this program listens to a player
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    /** The player's volume, 0 to 100, and mute: the clip's master gain where its line has one. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        void apply() {
            if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float decibels = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
            }
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            apply();
            return this.level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            muted = mute;
            apply();
        }

        public boolean isMuted() {
            return muted;
        }
    }
}
