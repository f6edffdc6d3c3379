package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import harness.Phone;

public class DrawingTest {
    /** Runs Draw_0 every frame; prints "end" after the third frame; answers what was printed by then. */
    private static String draw(String draw, Map<String, Object> resources) throws Exception {
        // Copies the resources because callers pass Map.of maps, which are immutable and would
        // throw on the put of start.cs.
        Map<String, Object> all = new HashMap<>(resources);
        // The draw text is appended right after "func Draw_0", so it becomes that function's body.
        // It must end in its own ret, and any Construct_0 it carries follows that body. Slot 0
        // counts frames and Main_0 keeps looping after "end", so the screen keeps being redrawn
        // while pixels are read.
        all.put("start.cs", """
            func Main_0
              int 0; store 0
            loop:
              call Draw_0 4; pop; call WaitFrame_0; pop
              int 1; int 11; opset 0
              load 0; int 3; op ==; jf loop
              str end; call outMessage_1; pop; jmp loop
            func Draw_0
            """ + draw);
        Phone.start(all);
        // Printed lines look like "<number>:<text>", so ":end" matches only the whole message.
        String printed = Phone.waitFor(":end");
        // Leaves time for the frames after the third to reach the screen before callers read
        // pixels.
        Thread.sleep(200);
        return printed;
    }

    private static String draw(String draw) throws Exception {
        return draw(draw, new HashMap<>());
    }

    @Test
    public void shapesAndColours() throws Exception {
        String printed = draw("""
              int 6; int 2105376; call setSysColor_2; pop; int 6; call clearScreen_1; pop
              int 255; int 0; int 0; call setColor_3; pop; int 0; int 0; int 20; int 20; call fillRect_4; pop
              int 5; int 65280; call setSysColor_2; pop; int 5; call setColor_1; pop
              int 20; int 0; int 20; int 20; call fillRect_4; pop
              int 0; int 0; int 255; call setColor_3; pop
              int 40; int 0; int 19; int 19; call drawRect_4; pop
              int 0; int 30; int 100; int 30; call drawLine_4; pop
              int 60; int 0; int 20; int 20; int 0; int 360; call fillArc_6; pop
              int 0; int 40; int 40; int 40; int 0; int 360; call drawArc_6; pop
              int 60; int 40; int 80; int 40; int 60; int 60; call fillTriangle_6; pop
              int 80; int 0; int 10; int 10; call setClip_4; pop
              int 80; int 0; int 20; int 20; call fillRect_4; pop
              call maxClip_0; pop
              # layers: 7 is drawn over 6 whatever the order, and a disabled layer is not drawn
              int 7; call setRenderLayer_1; pop; int 1; call setColor_1; pop
              int 100; int 0; int 20; int 20; call fillRect_4; pop
              int 6; call setRenderLayer_1; pop; int 5; call setColor_1; pop
              int 100; int 0; int 20; int 20; call fillRect_4; pop
              int 120; int 0; int 20; int 20; call fillRect_4; pop
              call getRenderLayer_0; call outMessage_1; pop
              int 8; bool false; call enableRenderLayer_2; pop
              int 8; call setRenderLayer_1; pop; int 1; call setColor_1; pop
              int 120; int 0; int 20; int 20; call fillRect_4; pop
              int 5; call setRenderLayer_1; pop
              # past the right or the bottom edge: nothing
              int 200; int 0; int 20; int 20; int 1; int 128; call maskRegion_6; pop
              int 0; int 230; int 20; int 20; int 1; int 128; call maskRegion_6; pop
              # white at half alpha (drawRGB)
              int 0; int 100; int 20; int 20; int 1; int 128; call maskRegion_6; pop
              null; ret
            """);
        // The last setRenderLayer before getRenderLayer_0 chose layer 6.
        assertTrue(printed, printed.contains(":6\n"));
        // Matches system colour 6 set above: 2105376 = 0x202020.
        int background = 0x202020;
        assertEquals(0xff0000, Phone.pixel(10, 10));
        assertEquals(0x00ff00, Phone.pixel(30, 10));
        assertEquals(0x0000ff, Phone.pixel(40, 10));
        // Point 40,10 lies on the left edge of the 19x19 outline, and 50,10 lies inside it, so
        // only the edge is blue.
        assertEquals(background, Phone.pixel(50, 10));
        assertEquals(0x0000ff, Phone.pixel(50, 30));
        assertEquals(0x0000ff, Phone.pixel(70, 10));
        // drawArc over 0,40,40,40 is the circle around 20,60 with radius 20. Its top point 20,40
        // is lit and its centre stays background.
        assertEquals(0x0000ff, Phone.pixel(20, 40));
        assertEquals(background, Phone.pixel(20, 60));
        assertEquals(0x0000ff, Phone.pixel(63, 45));
        // The clip 80,0,10,10 cuts the 20x20 fill down to x 80..89 and y 0..9.
        assertEquals(0x0000ff, Phone.pixel(85, 5));
        assertEquals(background, Phone.pixel(95, 5));
        assertEquals(background, Phone.pixel(85, 15));
        // The layer-7 rectangle stays on top although the green layer-6 one was drawn over it
        // later.
        assertEquals(0xffffff, Phone.pixel(110, 10));
        // The layer-8 fill at 120 is not drawn because that layer is disabled, so layer 6's green
        // shows.
        assertEquals(0x00ff00, Phone.pixel(130, 10));
        // MicroEmulator's drawRGB stores the pixels without blending: the alpha does not show here
        assertEquals(0xffffff, Phone.pixel(10, 110));
    }

    /** A /font for FontSize 12: every narrow glyph but the space solid, and one solid wide glyph, U+FF1F (for all). */
    static byte[] solidFont() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(1);
        // 2048 blocks of 32 cover all 65536 UTF-16 code units. 0xff1f >> 5 = 2040, so blocks
        // 0..2040 write 0 and blocks 2041..2047 write 1.
        for (int block = 0; block < 2048; block++) {
            out.writeShort(block <= 0xff1f >> 5 ? 0 : 1);
        }
        // 0xff1f & 31 = 31 is the glyph's place within its block.
        out.writeByte(0xff1f & 31);
        // 18 bytes = 144 bits, one 12x12 wide glyph, all set.
        for (int i = 0; i < 18; i++) {
            out.writeByte(0xff);
        }
        // 96 narrow glyphs of 9 bytes (72 bits, 6x12) each. Only the first, the space, is left
        // empty.
        for (int i = 0; i < 96 * 9; i++) {
            out.writeByte(i < 9 ? 0 : 0xff);
        }
        return bytes.toByteArray();
    }

    private static final String TEXT = """
          int 0; call clearScreen_1; pop
          int 7; int 16711935; call setSysColor_2; pop; int 5; int 65280; call setSysColor_2; pop
          int 1; int -1; int -1; call setFontState_3; pop
          str A; int 10; int 10; int 0; call drawString_4; pop
          int 7; int -1; int -1; call setFontState_3; pop
          str A; int 30; int 10; int 0; call drawString_4; pop
          int 5; int -1; int -1; call pushFontState_3; pop
          str A; int 50; int 10; int 0; call drawString_4; pop
          call popFontState_0; pop
          str A; int 70; int 10; int 0; call drawString_4; pop
          str "A中"; int 100; int 40; int 8; call drawString_4; pop
          int -42; bool true; int 120; int 10; int 0; call drawNumber_5; pop
          int 42; bool false; int 175; int 30; int 2; call drawNumber_5; pop
          str "￥"; int 150; int 60; int 0; call drawString_4; pop
          null; ret
        """;

    @Test
    public void textWithBitmapFont() throws Exception {
        draw(TEXT, Map.of("font", solidFont()));
        // Font state 1 draws white.
        assertEquals(0xffffff, Phone.pixel(12, 15));
        // System colour 7 was set to 16711935 = 0xff00ff.
        assertEquals(0xff00ff, Phone.pixel(32, 15));
        assertEquals(0x00ff00, Phone.pixel(52, 15));
        // popFontState_0 brought back state 7 after the pushed state 5.
        assertEquals(0xff00ff, Phone.pixel(72, 15));
        // "A中" is 18 wide and 12 high, centred on 100, 40
        assertEquals(0xff00ff, Phone.pixel(91, 34));
        assertEquals(0xff00ff, Phone.pixel(108, 45));
        // 18 = 6 + 12 wide and 12 high around 100,40 gives x 91..108 and y 34..45; the pixels just
        // outside stay black.
        assertEquals(0, Phone.pixel(90, 40));
        assertEquals(0, Phone.pixel(109, 40));
        assertEquals(0, Phone.pixel(100, 46));
        // "-42" from 120, "42" ending at 175
        assertEquals(0xff00ff, Phone.pixel(137, 15));
        assertEquals(0, Phone.pixel(138, 15));
        assertEquals(0xff00ff, Phone.pixel(163, 35));
        assertEquals(0, Phone.pixel(162, 35));
        // a wide character of the last block that the font lacks: its default glyph
        assertEquals(0xff00ff, Phone.pixel(155, 65));
    }

    @Test
    public void textWithSystemFontWhenThereIsNoBitmapFont() throws Exception {
        draw(TEXT);
        int lit = 0;
        for (int x = 70; x < 82; x++) {
            for (int y = 10; y < 24; y++) {
                int pixel = Phone.pixel(x, y);
                // the system font is smoothed: shades of the text colour
                assertTrue(Integer.toHexString(pixel), (pixel & 0xff00) == 0 && pixel >> 16 == (pixel & 0xff));
                lit += pixel == 0 ? 0 : 1;
            }
        }
        assertTrue(lit > 10);
    }

    @Test
    public void textAreas() throws Exception {
        String printed = draw("""
              int 0; call clearScreen_1; pop
              var t; int 0; int -1; int 2; int 10; int 60; int 0; call drawText_7; pop
              var m; int 0; int -1; int 0; int 100; int 150; int 0; call drawText_7; pop
              var v; int 0; int -1; int 0; int 10; int 180; int 0; call drawText_7; pop
              var m; call getTextMovie_1; jt running; str revealed; call outMessage_1; pop
            running:
              null; ret
            func Construct_0
              int 5; int 65280; call setSysColor_2; pop
              str t; int 1; str "AB$NCD$C05EF$N$A01GH$N$A00$I00X"; str "/icon.png"; int 10; int 1
              call createTextArea_4; set -1
              var t; call getTextLine_1; call outMessage_1; pop
              str u; int 1; str ABCD; null; int 10; int 1; call createTextArea_4; set -1
              var u; str XYZ; null; int 10; int 1; call setTextContent_5; pop
              var u; call getTextCount_1; call outMessage_1; pop
              str m; int 1; str ABCDEF; null; int 20; int 1; call createTextArea_4; set -1
              var m; int 2; int 1; call setTextMovie_3; pop
              var m; call getTextMovie_1; call outMessage_1; pop
              # an icon inside a run of one colour, and a word longer than the line
              str v; int 1; str "AB$I00X"; str "/icon.png"; int 10; int 0; call createTextArea_4; set -1
              str w; int 1; str ABCDEFGHIJKLMNO; null; int 10; int 1; call createTextArea_4; set -1
              var w; call getTextLine_1; call outMessage_1; pop
            """, Map.of("font", solidFont(), "icon.png", harness.Art.fill(12, 12, 0xffff0000)));
        // These are the four values Construct_0 prints, in its order: t gives 4, u gives 3 once
        // its text is XYZ, m gives true, and w gives 2.
        assertTrue(printed, printed.matches("(?s)\\d+:4\n\\d+:3\n\\d+:true\n\\d+:2\n.*"));
        // Draw_0 prints "revealed" only once getTextMovie_1 for m turns false.
        printed = Phone.waitFor(":revealed");
        assertEquals(0xffffff, Phone.pixel(12, 65));
        assertEquals(0xffffff, Phone.pixel(20, 80));
        assertEquals(0x00ff00, Phone.pixel(30, 80));
        assertEquals(0, Phone.pixel(31, 93));
        assertEquals(0x00ff00, Phone.pixel(36, 93));
        assertEquals(0xff0000, Phone.pixel(15, 107));
        assertEquals(0x00ff00, Phone.pixel(25, 107));
        assertEquals(0xffffff, Phone.pixel(132, 155));
        // the icon stands in its own place, after "AB"
        assertEquals(0xff0000, Phone.pixel(27, 185));
        assertEquals(0, Phone.pixel(5, 185));
    }

    /**
     * Opaque ARGB; Phone.pixel answers RGB only, so the expectations are masked with 0xffffff.
     */
    private static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, W = 0xffffffff;

    /** Colour of region i of the packed sprites below. */
    private static int shade(int i) {
        // Each region gets its own grey, e.g. shade(11) = 0xffb8b8b8. The top is shade(15) =
        // 0xfff8f8f8 with no carry.
        return 0xff080808 + i * 0x101010;
    }

    /** A packed sprite of n regions 2x2 in a row, region i in shade(i), one frame per region. */
    private static byte[] strip(int n) throws Exception {
        int[] pixels = new int[n * 4];
        short[] regions = new short[n * 4];
        short[] frames = new short[n * 6];
        short[] entries = new short[n * 4];
        for (int i = 0; i < n; i++) {
            // The image is 2n wide and stored row by row, so region i is x 2i..2i+1 in both rows.
            pixels[2 * i] = pixels[2 * i + 1] = pixels[2 * n + 2 * i] = pixels[2 * n + 2 * i + 1] = shade(i);
            regions[4 * i] = (short) (2 * i);
            regions[4 * i + 2] = regions[4 * i + 3] = 2;
            // 4 * i is where entry i's four shorts begin, e.g. 12 for frame 3.
            frames[6 * i] = (short) (4 * i);
            frames[6 * i + 3] = frames[6 * i + 4] = frames[6 * i + 5] = 2;
            frames[6 * i + 5] = 1;
            entries[4 * i] = (short) i;
        }
        return harness.Art.sprite(harness.Art.png(2 * n, 2, pixels), 2 * n, 2, regions, frames, entries);
    }

    @Test
    public void images() throws Exception {
        // frame 1 of the packed sprite: region 1 at 0, and frame 0 (region 0) nested at 2
        byte[] packed = harness.Art.sprite(harness.Art.png(4, 2, R, R, G, G, R, R, G, G), 4, 2,
            new short[] {0, 0, 2, 2, 2, 0, 2, 2}, new short[] {0, 0, 0, 2, 2, 1, 4, 0, 0, 4, 2, 2},
            new short[] {0, 0, 0, 0, 1, 0, 0, 0, -1, 2, 0, 0});
        String printed = draw("""
              int 0; call clearScreen_1; pop
              var png; int 0; int 10; int 10; int 0; call drawImage_5; pop
              var png; int 0; int 30; int 10; int 4; call drawImage_5; pop
              var png; int 0; int 50; int 10; int 2; call drawImage_5; pop
              var png; int 0; int 70; int 10; int 6; call drawImage_5; pop
              var spr; int 1; int 10; int 30; int 0; call drawImage_5; pop
              var digits; int -42; bool true; int 1; int 100; int 60; int 0; call drawNumber_7; pop
              var digits; int 7; int 3; int 1; int 100; int 70; int 0; call drawNumber_7; pop
              str drawTiles; var png; int 2; int 3; int 120; int 100; call customDraw_6; pop
              str drawPanel; var panel; int 150; int 150; int 10; int 6; int 5; call customDraw_7; pop
              str drawPanel; var panel; int 150; int 180; int 10; int 6; int 0; call customDraw_7; pop
              null; ret
            func Construct_0
              int 5; int 65280; call setSysColor_2; pop
              str png; int 1; str "/a.png"; bool true; call createImage_2; set -1
              str spr; int 1; str "/a.spr"; bool false; call createImage_2; set -1
              str digits; int 1; str "/digits.spr"; bool true; call createImage_2; set -1
              str panel; int 1; str "/panel.spr"; bool true; call createImage_2; set -1
              var spr; int 1; call getImageW_2; str x; op +; var spr; int 1; call getImageH_2; op +
              call outMessage_1; pop
            """, Map.of("a.png", harness.Art.png(2, 2, R, G, B, W), "a.spr", packed, "digits.spr", strip(12),
            "panel.spr", strip(9)));
        // Frame 1 is 4 x 2: region 1 at x 0 and the nested 2-wide frame 0 at x 2.
        assertTrue(printed, printed.contains(":4x2\n"));
        int[][] expected = {
            {10, 10, R}, {11, 10, G}, {10, 11, B}, {11, 11, W},
            {28, 10, G}, {29, 10, R}, {48, 8, W}, {49, 9, R}, {70, 8, B}, {71, 9, G},
            {10, 30, G}, {11, 31, G}, {12, 30, R}, {13, 31, R},
            {100, 60, shade(11)}, {103, 60, shade(4)}, {106, 61, shade(2)},
            {100, 70, shade(0)}, {103, 70, shade(0)}, {106, 71, shade(7)},
            {120, 100, R}, {124, 102, R}, {125, 103, W},
            {156, 150, shade(5)}, {150, 154, shade(7)}, {156, 154, shade(8)}, {150, 150, G},
            {150, 180, shade(4)}, {144, 182, 0}};
        for (int[] pixel : expected) {
            assertEquals(pixel[0] + "," + pixel[1], pixel[2] & 0xffffff, Phone.pixel(pixel[0], pixel[1]));
        }
    }

    @Test
    public void animations() throws Exception {
        Map<String, Object> art = new HashMap<>();
        art.put("a.ae", harness.Art.ae(new String[] {"/b.ae"}, new String[] {"/red.png"},
            new int[] {1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, -1, 0, 10, 0, 0, 0, 0, 0},
            new int[] {0, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0}));
        art.put("b.ae", harness.Art.ae(new String[0], new String[] {"/blue.png"}, new int[] {0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0}));
        art.put("red.png", harness.Art.fill(4, 4, R));
        art.put("blue.png", harness.Art.fill(4, 4, B));
        art.put("green.png", harness.Art.fill(4, 4, G));
        String printed = draw("""
              int 0; call clearScreen_1; pop
              var p; int -1; int 20; int 20; int 0; call drawPlayer_5; pop
              var q; int -1; int 20; int 50; int 0; call drawPlayer_5; pop
              var q; call updatePlayer_1; pop
              str n; int 1; int 1; int 11; opsetx -1
              var n; int 40; op ==; jf same
              var p; call setPlayerReplace_1; pop; str unreplaced; call outMessage_1; pop
            same:
              null; ret
            func Construct_0
              str n; int 1; int 0; set -1
              str p; int 1; str "/a.ae"; bool true; call createPlayer_2; set -1
              var p; int 0; call setPlayerState_2; pop
              var p; call getPlayerScript_1; call outMessage_1; pop
              var p; call getPlayerArea_1; call outMessage_1; pop
              var p; call getPlayerClip_1; call outMessage_1; pop
              var p; call updatePlayer_1; var p; call updatePlayer_1; op +; var p; call updatePlayer_1; op +
              call outMessage_1; pop
              var p; int 1; call setPlayerState_2; pop
              var p; call updatePlayer_1; var p; call updatePlayer_1; op +; var p; call updatePlayer_1; op +
              call outMessage_1; pop
              var p; int 0; call setPlayerState_2; pop; var p; int 1; call setPlayerFrame_2; pop
              var p; str "/blue.png"; str "/green.png"; call setPlayerReplace_3; pop; var p; call setPlayerState_1; pop
              str q; int 1; str "/a.ae"; bool false; call createPlayer_2; set -1
              var q; int 0; call setPlayerState_2; pop
            """, art);
        // p's area has four values and its clip covers one 4x4 part.
        assertTrue(printed, printed.contains(":[7,8]\n1001:[9,0,0,40,20]\n1002:[0,0,4,4]\n"));
        // State 0 does not report true within three updates, while state 1 reports true on its
        // third.
        assertTrue(printed, printed.contains(":falsefalsefalse\n"));
        assertTrue(printed, printed.contains(":falsefalsetrue\n"));
        assertEquals(0, Phone.pixel(21, 21));
        // The blue part of b.ae is replaced by green.png here.
        assertEquals(0x00ff00, Phone.pixel(31, 21));
        // Frame 40 cleared the replacement, so blue is back.
        Phone.waitFor(":unreplaced");
        Thread.sleep(200);
        assertEquals(0x0000ff, Phone.pixel(31, 21));
        // the looping player q shows red and blue in turn
        int red = 0;
        int blue = 0;
        for (int i = 0; i < 20; i++) {
            red += Phone.pixel(21, 51) == 0xff0000 ? 1 : 0;
            blue += Phone.pixel(31, 51) == 0x0000ff ? 1 : 0;
            Thread.sleep(25);
        }
        // There are 20 samples 25 ms apart; each should catch red or blue, and up to 2 may miss.
        assertTrue(red + " " + blue, red > 0 && blue > 0 && red + blue >= 18);
    }

    @Test
    public void drawQueueIsResetEachFrame() throws Exception {
        draw("""
              int 0; call clearScreen_1; pop
              str f; int 1; int 1; int 11; opsetx -1
              var f; int 1; op ==; jf later
              int 1; call setColor_1; pop; int 0; int 0; int 20; int 20; call fillRect_4; pop
            later:
              null; ret
            """);
        // The rectangle drawn in frame 1 only must be gone from the later frames.
        assertEquals(0, Phone.pixel(10, 10));
    }

    @Test
    public void anchorsPlaceTextAroundItsPoint() throws Exception {
        StringBuilder script = new StringBuilder("int 0; call clearScreen_1; pop\n");
        for (int anchor = 0; anchor <= 8; anchor++) {
            script.append("str A; int " + (10 + 18 * anchor) + "; int 150; int " + anchor + "; call drawString_4; pop\n");
        }
        draw(script + "null; ret\n", Map.of("font", solidFont()));
        // For the 6x12 "A", anchor 2 gives -6 across and -12 down, and anchor 1 gives -3.
        int[] offsetX = {0, -3, -6, -6, -6, -3, 0, 0, -3};
        int[] offsetY = {0, 0, 0, -6, -12, -12, -12, -6, -6};
        for (int anchor = 0; anchor <= 8; anchor++) {
            int x = 10 + 18 * anchor + offsetX[anchor];
            int y = 150 + offsetY[anchor];
            assertEquals("anchor " + anchor, 0xffffff, Phone.pixel(x, y));
            // The pixels left of and above the expected corner are black, so that corner is
            // exactly the glyph's top-left.
            assertEquals("anchor " + anchor, 0, Phone.pixel(x - 1, y) | Phone.pixel(x, y - 1));
        }
    }

    @Test
    public void imageCacheReleasesImagesNotDrawnThisFrameWhenImageMemoryIsShort() throws Exception {
        // 160 KB of image memory: four 100x100 images (40000 bytes each) fit, a fifth needs one released
        Map<String, Object> art = new HashMap<>();
        // 160 KB = 163840 bytes, and each 100x100 image takes 100 * 100 * 4 = 40000.
        art.put("config.cs", Phone.config("str ImageMemory; int 1; int 160; set -2"));
        for (int i = 1; i <= 5; i++) {
            // Gives 1.png the colour 0x202020 and 5.png the colour 0xa0a0a0.
            art.put(i + ".png", harness.Art.fill(100, 100, 0xff000000 | i * 0x202020));
        }
        // Frames 1..5 each load and draw image f. Loading 5.png must release 1.png, which was not
        // drawn that frame, and frame 6 loads 1.png again. At frame 30, 1.png plus 2..5 are drawn
        // in the same frame.
        String printed = draw("""
              str f; int 1; int 1; int 11; opsetx -1
              var f; int 6; op <; jf first
              str "/"; var f; op +; str ".png"; op +; bool false; call createImage_2
              int 0; int 0; int 0; int 0; call drawImage_5; pop; null; ret
            first:
              str "/1.png"; bool false; call createImage_2; int 0; int 0; int 0; int 0; call drawImage_5; pop
              var f; int 6; op ==; jf later; str reloaded; call outMessage_1; pop
            later:
              var f; int 30; op ==; jf done
              str "/2.png"; bool false; call createImage_2; int 0; int 20; int 20; int 0; call drawImage_5; pop
              str "/3.png"; bool false; call createImage_2; int 0; int 40; int 40; int 0; call drawImage_5; pop
              str "/4.png"; bool false; call createImage_2; int 0; int 60; int 60; int 0; call drawImage_5; pop
              str "/5.png"; bool false; call createImage_2; int 0; int 70; int 70; int 0; call drawImage_5; pop
            done:
              null; ret
            """, art);
        Phone.waitFor(":reloaded");
        Thread.sleep(100);
        assertEquals(0x202020, Phone.pixel(5, 5));
        // all five in one frame: nothing can be released
        printed = Phone.waitFor("ScriptException");
        // 163840 - 4 * 40000 = 3840 bytes remain, too few for a fifth image.
        assertTrue(printed, printed.contains("ScriptException: Memory remain 3840 need 40000"));
    }
}
