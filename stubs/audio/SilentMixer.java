/*
 * Imitates a Java Sound mixer that offers only Clip and SourceDataLine sources; each getLine call
 * makes a new SilentLine.
 */
package audio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * STAND-IN for a sound card (see SilentMixerProvider): a mixer of clips and source data lines that take
 * the data, keep their state and time, and make no sound. The lines it opened are listed in LINES.
 */
public final class SilentMixer extends SilentPart implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "Program", "Stand-in sound card", "1.0") { };
    static final SilentMixer MIXER = new SilentMixer();
    public static final List<SilentLine> LINES = new ArrayList<SilentLine>();
    private static final AudioFormat[] FORMATS = {new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
        AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
        false)};
    private static final Line.Info[] SOURCES = {new DataLine.Info(Clip.class, FORMATS, 0, AudioSystem.NOT_SPECIFIED),
        new DataLine.Info(SourceDataLine.class, FORMATS, 0, AudioSystem.NOT_SPECIFIED)};

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return SOURCES;
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
    }

    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Not supported: " + info);
        }
        return new SilentLine(info);
    }

    public int getMaxLines(Line.Info info) {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line[] getSourceLines() {
        synchronized (LINES) {
            return LINES.toArray(new Line[0]);
        }
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("No synchronization");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * Does nothing, and isOpen stays true even after close, unlike a real mixer.
     */
    public void open() {
    }

    public void close() {
    }

    public boolean isOpen() {
        return true;
    }
}
