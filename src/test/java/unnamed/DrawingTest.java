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
        Map<String, Object> all = new HashMap<>(resources);
        all.put("start.cs", """
            func Main_0
              int 0; store 0
            loop:
              call Draw_0 4; pop; call WaitFrame_0; pop
              load 0; int 1; int 11; opset 0
              load 0; int 3; op ==; jf loop
              str end; call outMessage_1; pop; jmp loop
            func Draw_0
            """ + draw);
        Phone.start(all);
        String printed = Phone.waitFor(":end");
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
              # white at half alpha (drawRGB)
              int 0; int 100; int 20; int 20; int 1; int 128; call maskRegion_6; pop
              null; ret
            """);
        assertTrue(printed, printed.contains(":6\n"));
        int background = 0x202020;
        assertEquals(0xff0000, Phone.pixel(10, 10));
        assertEquals(0x00ff00, Phone.pixel(30, 10));
        assertEquals(0x0000ff, Phone.pixel(40, 10));
        assertEquals(background, Phone.pixel(50, 10));
        assertEquals(0x0000ff, Phone.pixel(50, 30));
        assertEquals(0x0000ff, Phone.pixel(70, 10));
        assertEquals(0x0000ff, Phone.pixel(20, 40));
        assertEquals(background, Phone.pixel(20, 60));
        assertEquals(0x0000ff, Phone.pixel(63, 45));
        assertEquals(0x0000ff, Phone.pixel(85, 5));
        assertEquals(background, Phone.pixel(95, 5));
        assertEquals(background, Phone.pixel(85, 15));
        assertEquals(0xffffff, Phone.pixel(110, 10));
        assertEquals(0x00ff00, Phone.pixel(130, 10));
        // MicroEmulator's drawRGB stores the pixels without blending: the alpha does not show here
        assertEquals(0xffffff, Phone.pixel(10, 110));
    }

    /** A /font for FontSize 12: every narrow glyph but the space solid, and one solid wide glyph, U+4E2D. */
    private static byte[] solidFont() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(1);
        for (int block = 0; block < 2048; block++) {
            out.writeShort(block <= 0x4e2d >> 5 ? 0 : 1);
        }
        out.writeByte(0x4e2d & 31);
        for (int i = 0; i < 18; i++) {
            out.writeByte(0xff);
        }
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
          null; ret
        """;

    @Test
    public void textWithBitmapFont() throws Exception {
        draw(TEXT, Map.of("font", solidFont()));
        assertEquals(0xffffff, Phone.pixel(12, 15));
        assertEquals(0xff00ff, Phone.pixel(32, 15));
        assertEquals(0x00ff00, Phone.pixel(52, 15));
        assertEquals(0xff00ff, Phone.pixel(72, 15));
        // "A中" is 18 wide and 12 high, centred on 100, 40
        assertEquals(0xff00ff, Phone.pixel(91, 34));
        assertEquals(0xff00ff, Phone.pixel(108, 45));
        assertEquals(0, Phone.pixel(90, 40));
        assertEquals(0, Phone.pixel(109, 40));
        assertEquals(0, Phone.pixel(100, 46));
        // "-42" from 120, "42" ending at 175
        assertEquals(0xff00ff, Phone.pixel(137, 15));
        assertEquals(0, Phone.pixel(138, 15));
        assertEquals(0xff00ff, Phone.pixel(163, 35));
        assertEquals(0, Phone.pixel(162, 35));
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
}
