/*
 * Imitates a Java Sound Clip and SourceDataLine with no output: while running, position grows from
 * System.nanoTime, and each opened line joins SilentMixer.LINES.
 */
package audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * STAND-IN for a sound card's line (see SilentMixerProvider): a clip keeps its data, a source data line
 * takes what is written at the pace a device would play it and records when it last received a sample
 * that is not near silence; both keep their state and time. Nothing is heard.
 */
public final class SilentLine extends SilentPart implements Clip, SourceDataLine {
    private final Line.Info info;
    private AudioFormat format;
    private byte[] data = new byte[0];
    private boolean open;
    private boolean running;
    private long startedAt;
    private long playedMicros;
    private long framesWritten;
    /** System.currentTimeMillis() of the last written sample that was not near silence, or 0. */
    public volatile long lastSound;

    SilentLine(Line.Info info) {
        this.info = info;
    }

    public String toString() {
        return (info.getLineClass() == Clip.class ? "clip" : "line") + (open ? " open" : " closed")
            + (running ? " running" : " stopped") + " " + getMicrosecondPosition() / 1000 + "ms";
    }

    private void opened(AudioFormat format) {
        this.format = format;
        open = true;
        synchronized (SilentMixer.LINES) {
            SilentMixer.LINES.add(this);
        }
    }

    // a sample louder than a fading tail: 16-bit little-endian, or 8-bit
    private void heard(byte[] bytes, int offset, int length) {
        boolean wide = format == null || format.getSampleSizeInBits() != 8;
        for (int i = offset; i + 1 < offset + length; i += wide ? 2 : 1) {
            int sample = wide ? bytes[i + 1] << 8 | bytes[i] & 0xff : bytes[i] << 8;
            if (Math.abs(sample) > 1000) {
                lastSound = System.currentTimeMillis();
                return;
            }
        }
    }

    public void open(AudioFormat format, byte[] bytes, int offset, int length) {
        data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);
        opened(format);
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        byte[] all = bytes.toByteArray();
        open(stream.getFormat(), all, 0, all.length);
    }

    public void open(AudioFormat format, int bufferSize) {
        opened(format);
    }

    public void open(AudioFormat format) {
        opened(format);
    }

    public void open() {
        opened(format);
    }

    public int write(byte[] bytes, int offset, int length) {
        heard(bytes, offset, length);
        framesWritten += length / Math.max(1, format.getFrameSize());
        // as a device plays it: at most a tenth of a second ahead
        long ahead = (long) (framesWritten * 1000 / format.getFrameRate()) - getMicrosecondPosition() / 1000 - 100;
        if (running && ahead > 0) {
            try {
                Thread.sleep(ahead);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return length;
    }

    public void close() {
        stop();
        open = false;
        synchronized (SilentMixer.LINES) {
            SilentMixer.LINES.remove(this);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            startedAt = System.nanoTime();
        }
    }

    public synchronized void stop() {
        if (running) {
            playedMicros += (System.nanoTime() - startedAt) / 1000;
            running = false;
        }
    }

    /**
     * The count is ignored and, unlike a real clip, playback never stops or loops back at the
     * data's end, so the position keeps growing.
     */
    public void loop(int count) {
        start();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public synchronized long getMicrosecondPosition() {
        return playedMicros + (running ? (System.nanoTime() - startedAt) / 1000 : 0);
    }

    public long getLongFramePosition() {
        return format == null ? 0 : (long) (getMicrosecondPosition() * format.getFrameRate() / 1000000);
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public synchronized void setMicrosecondPosition(long microseconds) {
        playedMicros = microseconds;
        startedAt = System.nanoTime();
    }

    public void setFramePosition(int frames) {
        setMicrosecondPosition((long) (frames * 1000000L / format.getFrameRate()));
    }

    public int getFrameLength() {
        return data.length / Math.max(1, format.getFrameSize());
    }

    public long getMicrosecondLength() {
        return (long) (getFrameLength() * 1000000L / format.getFrameRate());
    }

    /**
     * Ignored, unlike a real clip, so looping always covers the whole position range.
     */
    public void setLoopPoints(int start, int end) {
    }

    /**
     * Returns at once, where a real line blocks until the written data has played.
     */
    public void drain() {
    }

    public void flush() {
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return format == null ? 0 : (int) format.getFrameRate() * format.getFrameSize();
    }

    public int available() {
        // Always reports a full buffer free, unlike a real line, whose free space shrinks as data
        // is written.
        return getBufferSize();
    }

    public float getLevel() {
        return -1;
    }

    public Line.Info getLineInfo() {
        return info;
    }
}
