package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import harness.Phone;

public class UtilitiesTest {
    @Test
    public void utilities() throws Exception {
        // Seeding with setRandom must repeat the same sequence, so each pair of lines compares two
        // seeded runs, and the first output is true only if both the one- and two-argument forms
        // repeat. 5 is 101 in binary, so setting bit 1 gives 7 and clearing bit 0 gives 6, printed
        // as 6 truefalse.
        String printed = Phone.run("""
            func Main_0
              int 7; call setRandom_1; pop; int 1000; call getRandom_1; int 1000; call getRandom_1; op +; store 1
              int 7; call setRandom_1; pop; int 1000; call getRandom_1; int 1000; call getRandom_1; op +; load 1; op ==
              int 2; int 9; call setRandom_2; pop; int 2; int 50; call getRandom_2; store 1
              int 2; int 9; call setRandom_2; pop; int 2; int 50; call getRandom_2; load 1; op ==; op &&
              call outMessage_1; pop
              int 5; store 2; ref 2; int 1; bool true; call setBit_3; pop; ref 2; int 0; bool false; call setBit_3; pop
              load 2; str " "; op +; load 2; int 1; call getBit_2; op +; load 2; int 0; call getBit_2; op +
              call outMessage_1; pop
              int 3; call toFixPoint_1; str " "; op +; str "-1.5"; call toFixPoint_1; op +; str " "; op +
              int 6144; call toInt_1; op +; str " "; op +; int -6144; call toInt_1; op +; str " "; op +
              str "-2.25"; call toFixPoint_1; call toInt_1; op +; call outMessage_1; pop
              int 6144; int 6144; call fpMul_2; str " "; op +; int 9216; int 6144; call fpDiv_2; op +; call outMessage_1; pop
              call getRunTime_0; int 0; op >; str tariff; call getProperty_1; op +; str nothing; call getProperty_1; op +
              str "/start.cs"; call exist_1; op +; str "/none.cs"; call exist_1; op +; call outMessage_1; pop
              str "tel:123"; call platformRequest_1; call outMessage_1; pop
              call getGravityX_0; call getGravityY_0; op +; call getGravityZ_0; op +; call outMessage_1; pop
              str end; call outMessage_1; pop
            """, ":end");
        // One fixed-point unit is 4096. So 3 becomes 12288 and -1.5 becomes -6144, and toInt
        // rounds 1.5 to 2 and both -1.5 and -2.25 to -2. fpMul(1.5, 1.5) is 2.25, which is 9216,
        // and fpDiv(9216, 6144) gives 1.5 back. Info lines the phone logs are dropped before
        // comparing.
        assertEquals("""
            true
            6 truefalse
            12288 -6144 2 -2 -2
            9216 6144
            true2,4,6truefalse
            false
            0""", Phone.lines(printed).replaceAll("\nMessage: info: .*", ""));
        // platformRequest answers false, yet the phone still shows the URL.
        assertTrue(Phone.waitFor("tel:123").contains("MIDlet requests that the device handle the following URL: tel:123"));
    }

    @Test
    public void fixedPointKeepsLargeAndNegativeOperandsClose() throws Exception {
        // large operands are shifted down first: within 2%
        int[][] operands = {{-6144, 10240}, {500000, 700000}, {-3000000, 5000}, {50000000, -20000}, {-8000, -9000}};
        StringBuilder script = new StringBuilder("func Main_0\n");
        for (int[] pair : operands) {
            // Each pair prints one line, "product quotient", so results[i] belongs to operands[i].
            script.append("int " + pair[0] + "; int " + pair[1] + "; call fpMul_2; str \" \"; op +; int " + pair[0]
                + "; int " + pair[1] + "; call fpDiv_2; op +; call outMessage_1; pop\n");
        }
        String[] results = Phone.lines(Phone.run(script + "str end; call outMessage_1; pop\n", ":end")).split("\n");
        for (int i = 0; i < operands.length; i++) {
            double left = operands[i][0] / 4096.0;
            double right = operands[i][1] / 4096.0;
            String[] answer = results[i].split(" ");
            // The tolerance is 2% of the exact result plus 0.01. For example, -6144 × 10240 is
            // -1.5 × 2.5 = -3.75 and may be off by up to 0.085.
            assertEquals(results[i], left * right, Integer.parseInt(answer[0]) / 4096.0, Math.abs(left * right) / 50 + 0.01);
            assertEquals(results[i], left / right, Integer.parseInt(answer[1]) / 4096.0, Math.abs(left / right) / 50 + 0.01);
        }
    }

    @Test
    public void debugOverlayShowsLogAndFigures() throws Exception {
        String scene = """
            func Main_0
              str hello; call outMessage_1; pop
            loop:
              int 0; int 0; int 255; call setColor_3; pop; int 0; int 0; int 176; int 220; call fillRect_4; pop
              call WaitFrame_0; pop; str end; call outMessage_1; pop; jmp loop
            """;
        Phone.run(scene, ":end", Map.of("font", DrawingTest.solidFont()));
        // Gives the phone time to draw a frame before pixels are read.
        Thread.sleep(200);
        assertEquals(0x0000ff, Phone.pixel(4, 4));
        Phone.run(scene, ":end", Map.of("font", DrawingTest.solidFont(),
            "config.cs", Phone.config("str EnableDebug; int 1; bool true; set -2")));
        Thread.sleep(200);
        // the log's first line, black on a white shadow, and the frame time below
        assertEquals(0, Phone.pixel(4, 4));
        assertEquals(0xffffff, Phone.pixel(3 + 6 * 3, 12));
        assertEquals(0, Phone.pixel(4, 76));
        // Away from the overlay the blue scene still shows, so the overlay does not clear the
        // screen.
        assertEquals(0x0000ff, Phone.pixel(120, 200));
        // a scaled screen: the overlay is drawn over the scaled picture
        Phone.run(scene, ":end", Map.of("font", DrawingTest.solidFont(), "config.cs", Phone.config(
            "str EnableDebug; int 1; bool true; set -2; str Scale; int 1; bool true; set -2\n"
            + "str ScreenW; int 1; int 88; set -2; str ScreenH; int 1; int 110; set -2")));
        Thread.sleep(200);
        assertEquals(0, Phone.pixel(4, 4));
        // 88 × 110 is half of 176 × 220, so the scaled rectangle still covers (120, 200).
        assertEquals(0x0000ff, Phone.pixel(120, 200));
    }

    /** A module whose function pushes n distinct large numbers: about 8 bytes of memory each. */
    private static String module(String function, int n) {
        StringBuilder module = new StringBuilder("func " + function + "\n");
        for (int i = 0; i < n; i++) {
            module.append("int ").append(100000 + i).append("; pop\n");
        }
        return module.toString();
    }

    @Test
    public void memoryBudgetReclaimsUnusedScriptsAndFailsPlainlyWhenNothingCanBeFreed() throws Exception {
        // a.cs is excluded before b.cs is included, so its memory can be reclaimed for b. Each
        // module holds about 12000 × 8 = 96000 bytes. b stays included, so nothing can be freed
        // for c.
        String printed = Phone.run("""
            func Main_0
              str "/a.cs"; call IncludeScript_1; pop; str "/a.cs"; call ExcludeScript_1; pop
              str "/b.cs"; call IncludeScript_1; pop; str "b in"; call outMessage_1; pop
              str "/c.cs"; call IncludeScript_1; pop; str "c in"; call outMessage_1; pop
            """, "ScriptException:", Map.of("config.cs", Phone.config("str BasicMemory; int 1; int 400; set -2\n"
            + "str EffectBuffer; int 1; int 0; set -2"), "a.cs", module("A_0", 12000), "b.cs", module("B_0", 12000),
            "c.cs", module("C_0", 12000)));
        // (?s) lets .* cross newlines. "c in" must never appear, because the failed include stops
        // the script.
        assertTrue(printed, printed.matches("(?s).*:b in\n.*ScriptException: Don't load /c.cs\n.*")
            && !printed.contains("c in"));
    }

    /** Milliseconds since the stand-in sound card last got sound, a second after the text was printed. */
    static int sinceSound(String printed) throws Exception {
        Phone.waitFor(printed);
        Thread.sleep(1000);
        // The first field of the sound reply is the milliseconds since the last sound.
        return Integer.parseInt(Phone.send("sound").split(" ")[0]);
    }

    /** Half a second of a tone. */
    private static byte[] wav() throws Exception {
        // 8000 bytes are 4000 mono 16-bit frames, which is half a second at 8000 Hz.
        byte[] samples = new byte[8000];
        for (int i = 0; i < samples.length; i += 2) {
            // Only the high byte of each little-endian sample is set.
            samples[i + 1] = (byte) (Math.sin(i / 8.0) * 100);
        }
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);
        java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
            new java.io.ByteArrayInputStream(samples), format, samples.length / 2),
            javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    /** A few silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono). */
    private static byte[] mp3() {
        // An unpadded frame is 144 × 128000 / 44100 = 417 bytes, and everything after each header
        // stays zero.
        byte[] mp3 = new byte[417 * 8];
        for (int i = 0; i < mp3.length; i += 417) {
            // FF FB is the sync word with MPEG-1 layer III and no CRC. 90 selects 128 kbit/s at
            // 44.1 kHz without padding, and C0 selects mono.
            mp3[i] = (byte) 0xff;
            mp3[i + 1] = (byte) 0xfb;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0xc0;
        }
        return mp3;
    }

    /** Once the text was printed: the clips that play data and the music's and the effect's volume levels. */
    private static String clips(String printed) throws Exception {
        Phone.waitFor(printed);
        // Drops the first field, the milliseconds since the last sound.
        return Phone.send("sound").replaceFirst("^\\S+ ", "");
    }

    @Test
    public void musicAndEffectsPlayStopAndFollowTheVolume() throws Exception {
        Phone.run("""
            func Main_0
              str "/m.mid"; call playBGM_1; pop; str playing; call outMessage_1; pop; int 40; call WaitFrame_1; pop
              call stopBGM_0; pop; str stopped; call outMessage_1; pop; int 40; call WaitFrame_1; pop
              str "/m.mid"; int 1; call playBGM_2; pop; str again; call outMessage_1; pop; int 40; call WaitFrame_1; pop
              int 0; call setVolume_1; pop; call getVolume_0; str muted; op +; call outMessage_1; pop
              int 40; call WaitFrame_1; pop
              int 100; call setVolume_1; pop; str unmuted; call outMessage_1; pop
              int 100; call WaitFrame_1; pop; call stopBGM_0; pop
              str "/e.wav"; call playSE_1; pop; str effect; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              call stopSE_0; pop; str "no effect"; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              int 50; call setBGMVolume_1; pop; int 30; call setSEVolume_1; pop
              str "/m.wav"; call playBGM_1; pop; str wav; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              str "/e.wav"; call playSE_1; pop; str skipped; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              str MixSE; int 1; bool true; set -2; str "/e.wav"; call playSE_1; pop; str mixed; call outMessage_1; pop
              int 20; call WaitFrame_1; pop; call stopSE_0; pop
              str "/m.mp3"; call playBGM_1; pop; str mp3; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              int 80; call setVolume_1; pop; str louder; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              int 0; call setVolume_1; pop; str released; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              int 100; call setVolume_1; pop; str resumed; call outMessage_1; pop; int 20; call WaitFrame_1; pop
              str "/none.wav"; call playSE_1; pop; str missing; call outMessage_1; pop
            loop:
              call WaitFrame_0; pop; jmp loop
            """, ":playing", Map.of("m.mid", harness.Art.midi(), "e.wav", wav(), "m.wav", wav(), "m.mp3", mp3()));
        // Under 300 ms means sound is playing. Over 600 ms, measured a second after the text,
        // means it stopped.
        assertTrue(sinceSound(":playing") < 300);
        assertTrue(sinceSound(":stopped") > 600);
        assertTrue(sinceSound(":again") < 300);
        // getVolume returns 0 after muting, so the text printed is 0muted.
        assertTrue(sinceSound(":0muted") > 600);
        assertTrue(sinceSound(":unmuted") < 300);
        // hiding the canvas stops the music, leaving the pause screen starts it again
        Phone.send("pause");
        assertTrue(sinceSound("") > 600);
        Phone.send("resume");
        Phone.send("key t -5");
        assertTrue(sinceSound("") < 300);
        // wav and mp3 play in clips at the music's or the effect's volume; an effect is skipped while music
        // plays, unless the phone mixes them
        assertEquals("1 -1 100", clips(":effect"));
        assertEquals("0 -1 -1", clips(":no effect"));
        assertEquals("1 50 -1", clips(":wav"));
        // Here the effect is skipped because wav music plays. Once MixSE is set, a second clip
        // plays at effect volume 30.
        assertEquals("1 50 -1", clips(":skipped"));
        assertEquals("2 50 30", clips(":mixed"));
        assertEquals("1 50 -1", clips(":mp3"));
        // the master volume is scaled by the music's volume
        assertEquals("1 40 -1", clips(":louder"));
        // Volume 0 releases the clip, and volume 100 brings the music back at 50.
        assertEquals("0 -1 -1", clips(":released"));
        assertEquals("1 50 -1", clips(":resumed"));
        // A missing effect file leaves the music as it was.
        assertEquals("1 50 -1", clips(":missing"));
    }
}
