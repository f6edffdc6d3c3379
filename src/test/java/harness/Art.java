package harness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** Small files made by tests: PNG images, packed sprites, .ae animations, MIDI music. */
public final class Art {
    /** A PNG whose pixels are given row by row as 0xAARRGGBB. */
    public static byte[] png(int width, int height, int... argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // argb must hold at least width*height values, row by row.
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A PNG of one colour. */
    public static byte[] fill(int width, int height, int argb) throws IOException {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, argb);
        return png(width, height, pixels);
    }

    /**
     * The packed sprite format: regions {x, y, w, h}, frames {entryStart, boxX, boxY, w, h, entryCount},
     * entries {region (negative: -frame - 1), dx, dy, transform}, then the XOR-ed PNG.
     */
    public static byte[] sprite(byte[] png, int width, int height, short[] regions, short[] frames, short[] entries)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header's first value, 100, is written as is. The counts come from the array lengths,
        // so they must be multiples of 4, 6 and 4.
        out.writeInt(100);
        out.writeInt(width);
        out.writeInt(height);
        out.writeBoolean(true);
        out.writeShort(regions.length / 4);
        out.writeShort(frames.length / 6);
        out.writeShort(entries.length / 4);
        for (short[] list : new short[][] {regions, frames, entries}) {
            for (short value : list) {
                out.writeShort(value);
            }
        }
        out.writeInt(png.length);
        // The key is the decimal digits of the PNG's length, repeated. Example: length 345 XORs
        // with '3','4','5','3',...
        byte[] key = String.valueOf(png.length).getBytes("ISO-8859-1");
        for (int i = 0; i < png.length; i++) {
            out.writeByte(png[i] ^ key[i % key.length]);
        }
        return bytes.toByteArray();
    }

    /**
     * An .ae file: linked animations, parts (sprites), and sequences, each {looping, frameCount, rows...}
     * with one group of one table as long as frameCount; rows of 9 shorts (start frame, part or -linked,
     * sprite frame or sequence, x, y, effect, frame shift, x speed, y speed). Every sequence has bounds
     * 0,0,4,4, frame data 7,8 at frame 0, and extents 9,0,0,40,20 (x, y, w, h after the first) at frame 0.
     */
    public static byte[] ae(String[] linked, String[] parts, int[]... sequences) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(100);
        for (String[] names : new String[][] {linked, parts}) {
            out.writeShort(names.length);
            for (String name : names) {
                out.writeUTF(name);
            }
        }
        out.writeShort(sequences.length);
        for (int[] sequence : sequences) {
            // One group holding one table whose length is the frame count, then the row count at 9
            // shorts a row.
            out.writeShort(1);
            out.writeShort(1);
            out.writeShort(sequence[1]);
            out.writeShort((sequence.length - 2) / 9);
            for (int i = 2; i < sequence.length; i++) {
                out.writeShort(sequence[i]);
            }
            for (int value : new int[] {0, 0, 4, 4}) {
                out.writeShort(value);
            }
            out.writeBoolean(sequence[0] == 1);
            out.writeShort(sequence[1]);
            // Each list is written with its own length first.
            for (int[] list : new int[][] {{0 << 6 | 2, 7, 8}, {0 << 10 | 1, 9, 0, 0, 40, 20}}) {
                out.writeShort(list.length);
                for (int value : list) {
                    out.writeShort(value);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A MIDI file of a minute of short notes. */
    public static byte[] midi() throws Exception {
        // At 24 ticks a beat, 24*120 ticks are 120 beats. A note starts every 12 ticks and sounds
        // for 6, giving 240 notes.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        for (int tick = 0; tick < 24 * 120; tick += 12) {
            track.add(new MidiEvent(new ShortMessage(0x90, 0, 60, 100), tick));
            track.add(new MidiEvent(new ShortMessage(0x80, 0, 60, 0), tick + 6));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written as a type 0 (single-track) MIDI file.
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }
}
