package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import harness.Art;
import harness.Phone;

public class InputTest {
    /**
     * Starts a scene that runs setup, then each frame computes a state line and prints it when it changed
     * (after "each", run every frame); more script functions may follow "each" after a "func" line.
     */
    private static void watch(String setup, String state, String each, Map<String, Object> resources)
            throws Exception {
        // Everything from the first "func " on is placed after the loop, outside Main_0.
        String functions = each.contains("func ") ? each.substring(each.indexOf("func ")) : "";
        each = each.substring(0, each.length() - functions.length());
        Map<String, Object> all = new HashMap<>(resources);
        // last starts out empty, so the first state line is printed, and watch waits for it.
        all.put("start.cs", "func Main_0\n" + setup + "\n str last; int 1; str \"\"; set -1\nloop:\n" + state
            + "\n store 0; load 0; var last; op !=; jf same; load 0; call outMessage_1; pop; str last; int 1; load 0; set -1\n"
            + "same:\n" + each + "\n call WaitFrame_0; pop; jmp loop\n" + functions);
        Phone.start(all);
        Phone.waitFor(":");
    }

    /** Sends the command to the game and answers the next line the scene prints. */
    private static String after(String command) throws Exception {
        // split drops trailing empty strings, so this counts the printed lines.
        int before = Phone.printed().split("\n").length;
        Phone.send(command);
        // Polls for at most 100 * 20 ms = 2 s.
        for (int i = 0; i < 100 && Phone.printed().split("\n").length <= before; i++) {
            Thread.sleep(20);
        }
        String[] lines = Phone.printed().split("\n");
        // Drops the "<number>:" prefix.
        return lines.length > before ? lines[before].replaceFirst("^\\d+:", "") : "(nothing)";
    }

    private static final String KEYS = """
          call getKeyState_0; call ToString_1; str " "; op +; str Act_Up; call getKeyState_1; op +; str " "; op +
          str Key_Num5; call getKeyState_1; op +; str " "; op +; str Act_Left; call getKeyState_1; op +
        """;

    @Test
    public void keys() throws Exception {
        watch("str r; int 1; int 0; set -1", KEYS, """
              str Key_Num5; call getKeyState_1; jf notheld
              str Key_Num5; int 4; int 3; call getKeyState_3; jf norep
              str "repeat "; var r; op +; call outMessage_1; pop
            norep:
              str r; int 1; int 1; int 11; opsetx -1; jmp done
            notheld:
              str r; int 1; int 0; set -1
            done:
            """, Map.of());
        assertEquals("Key_Up true false false", after("key p -1"));
        assertEquals("0 false false false", after("key r -1"));
        assertEquals("Key_Num2 true false false", after("key p 50"));
        assertEquals("0 false false false", after("key r 50"));
        assertEquals("Key_Left false false true", after("key p -3"));
        assertEquals("0 false false false", after("key r -3"));
        assertEquals("Key_Num1 false false false", after("key p 114"));
        assertEquals("0 false false false", after("key r 114"));
        // In the default layout 101 changes no key; under W958C below it reads as Key_Num1.
        assertEquals("(nothing)", after("key p 101"));
        Phone.send("key r 101");
        assertEquals("Key_Num5 false true false", after("key p 53"));
        // While Num5 is held, repeats come with r at 0, 5 and 8.
        Phone.waitFor(":repeat 8");
        Phone.send("key r 53");
        assertTrue(Phone.printed(), Phone.printed().matches("(?s).*:Key_Num5 false true false\n\\d+:repeat 0\n"
            + "\\d+:repeat 5\n\\d+:repeat 8\n.*"));
        // the W958C letter layout
        watch("str W958C; int 1; bool true; set -2", KEYS, "", Map.of());
        assertEquals("Key_Num1 false false false", after("key p 101"));
        // a virtual press of a key and its action
        watch("str Key_Left; bool true; call setKeyState_2; pop", KEYS, "", Map.of());
        assertTrue(Phone.printed(), Phone.waitFor(":Key_Left").contains(":Key_Left false false true\n"));
        // a key that has no action, and a name that is no key
        watch("str Key_Star; bool true; call setKeyState_2; pop; str Key_Bogus; bool true; call setKeyState_2; pop",
            "call getKeyState_0; call ToString_1; str \" \"; op +; str Key_Bogus; call getKeyState_1; op +", "", Map.of());
        // A name that is no key reads false, and Key_Star raises no action.
        Phone.waitFor(":Key_Star false");
        assertEquals("Key_Right false", after("key p -4"));
    }

    @Test
    public void keysDisabledClearedOrFiltered() throws Exception {
        watch("bool false; call enableInput_1; pop", KEYS, "", Map.of());
        assertEquals("(nothing)", after("key p -1"));
        // clearInput_0 runs once Up reads true, so the next frame reads 0 although Up was never
        // released.
        watch("", KEYS, "str Key_Up; call getKeyState_1; jf up; call clearInput_0; pop\nup:", Map.of());
        assertEquals("Key_Up true false false", after("key p -1"));
        Thread.sleep(300);
        assertTrue(Phone.printed(), Phone.printed().matches("\\d+:0 false false false\n\\d+:Key_Up true false false\n"
            + "\\d+:0 false false false\n"));
        // With a filter of Key_Down only, Up is ignored and Down gets through.
        watch("null; store 1; ref 1; str Key_Down; call AppendLast_2; pop; load 1; call setKeyFilter_1; pop", KEYS, "",
            Map.of());
        assertEquals("(nothing)", after("key p -1"));
        Phone.send("key r -1");
        assertEquals("Key_Down false false false", after("key p -2"));
    }

    @Test
    public void keyPressedAndReleasedWithinOneFrameCountsOnce() throws Exception {
        watch("", KEYS, "", Map.of());
        // A press and release within one frame shows for one frame, then goes back to 0: exactly
        // three lines.
        assertEquals("Key_Up true false false", after("key t -1"));
        Thread.sleep(300);
        assertTrue(Phone.printed(), Phone.printed().matches("\\d+:0 false false false\n\\d+:Key_Up true false false\n"
            + "\\d+:0 false false false\n"));
    }

    private static final String PEN = "call getPenState_0; str \" \"; op +; call getPenX_0; op +; str \",\"; op +; "
        + "call getPenY_0; op +";

    @Test
    public void touch() throws Exception {
        watch("", PEN, "", Map.of());
        assertEquals("1 10,20", after("pen p 10 20"));
        // A move of 2,1 from the press still reads 1, while a move of 10 reads 2. A release reads
        // 0 and keeps the last point.
        assertEquals("1 12,21", after("pen d 12 21"));
        assertEquals("2 20,21", after("pen d 20 21"));
        assertEquals("0 20,21", after("pen r 20 21"));
        assertEquals("1 50,60", after("pen p 50 60"));
        Phone.send("pen r 50 60");
        // injected by the script
        watch("int 5; int 6; bool true; call setPenState_3; pop; int 15; int 6; call setPenState_2; pop", PEN, "",
            Map.of());
        assertTrue(Phone.printed(), Phone.waitFor(":2 15,6").contains(":2 15,6\n"));
        // the screen's offset, a doubled scale, a rotation
        watch("", PEN, "", Map.of("config.cs", Phone.config("str OffsetX; int 1; int 10; set -2\n"
            + "str OffsetY; int 1; int 20; set -2")));
        // 30 - 10 = 20 and 50 - 20 = 30.
        assertEquals("1 20,30", after("pen p 30 50"));
        watch("", PEN, "", Map.of("config.cs", Phone.config("str ScreenW; int 1; int 88; set -2\n"
            + "str ScreenH; int 1; int 110; set -2\nstr Scale; int 1; bool true; set -2")));
        // Doubled scale halves the point: 100 / 2 = 50 and 60 / 2 = 30.
        assertEquals("1 50,30", after("pen p 100 60"));
        watch("", PEN, "", Map.of("config.cs", Phone.config("str ScreenW; int 1; int 220; set -2\n"
            + "str ScreenH; int 1; int 176; set -2\nstr PrimalW; int 1; int 176; set -2\n"
            + "str Rotate; int 1; bool true; set -2")));
        // Rotated: x = 40 and y = PrimalW - 100 = 76.
        assertEquals("1 40,76", after("pen p 100 40"));
    }

    @Test
    public void onlyTheScriptHoldingControlReadsInput() throws Exception {
        watch("str Grab; call DaemonThread_1; pop", "str \"main \"; call getPenState_0; op +; str \" thread \"; op +; var ts; op +",
            """
            func Grab_0
              call GetControl_0; pop
            again:
              str ts; int 1; call getPenState_0; set -1; call WaitFrame_0; pop; jmp again
            """, Map.of());
        // Waits until the thread has stored its first reading.
        Phone.waitFor("thread 0");
        // Only Grab_0, which holds control, sees the press; the main loop still reads 0.
        assertEquals("main 0 thread 1", after("pen p 10 10"));
    }

    @Test
    public void touchButtons() throws Exception {
        Map<String, Object> art = new HashMap<>();
        String[] parts = {"/red.png", "/green.png", "/blue.png", "/white.png"};
        art.put("button.ae", Art.ae(new String[0], parts, new int[] {0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0},
            new int[] {0, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0}, new int[] {0, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0},
            new int[] {0, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0}));
        int[] colours = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff};
        for (int i = 0; i < 4; i++) {
            art.put(parts[i].substring(1), Art.fill(40, 20, colours[i]));
        }
        watch("""
              str b; int 1; bool true; str Key_Num5; str "/button.ae"; int 0; call createButton_4; set -1
              var b; int 50; int 100; call setButtonPlace_3; pop
              var b; call getButtonArea_1; call outMessage_1; pop
            """, "var b; call updateButton_1", """
              int 0; call clearScreen_1; pop; var b; call drawButton_1; pop
              str Key_Shap; call getKeyState_1; jf on; var b; bool false; call enableButton_2; pop
            on:
            """, art);
        assertTrue(Phone.printed(), Phone.printed().startsWith("1000:[50,100,40,20]\n"));
        Thread.sleep(200);
        // An idle button shows its first part, red.
        assertEquals(0xff0000, Phone.pixel(55, 105));
        // a tap inside: pressed, then fired on release, then idle
        assertEquals("1", after("pen p 60 110"));
        Phone.send("pen r 60 110");
        assertTrue(Phone.printed(), Phone.waitFor("3\n1").matches("(?s).*:1\n\\d+:3\n\\d+:0\n.*"));
        // dragged off and released outside: not fired
        assertEquals("1", after("pen p 60 110"));
        assertEquals("2", after("pen d 150 200"));
        assertEquals("0", after("pen r 150 200"));
        // the bound key fires it
        assertEquals("3", after("key p 53"));
        Phone.send("key r 53");
        Thread.sleep(200);
        // Key_Shap makes the script disable the button. It then reports 4 and shows its fourth
        // part, white.
        assertEquals("4", after("key p 35"));
        Thread.sleep(200);
        assertEquals(0xffffff, Phone.pixel(55, 105));
    }

    @Test
    public void pauseScreenShowsAfterTheCanvasWasHiddenUntilAKeyOrTap() throws Exception {
        watch("", "int 0; int 0; int 255; call setColor_3; pop; int 0; int 0; int 176; int 220; call fillRect_4; pop; "
            + "str s; int 1; int 1; int 11; opsetx -1; var s; int 20; op /", "", Map.of());
        Phone.send("pause");
        Phone.send("resume");
        Thread.sleep(500);
        // The script prints about every 20 frames, so an unchanged log over 1.2 s means the scene
        // is stopped.
        String printed = Phone.printed();
        assertEquals(0, Phone.pixel(5, 5));
        Thread.sleep(1200);
        assertEquals(printed, Phone.printed());
        // A key press ends the pause screen, and the tap further down does too.
        Phone.send("key t -5");
        Thread.sleep(300);
        assertEquals(0x0000ff, Phone.pixel(5, 5));
        Phone.send("pause");
        Phone.send("resume");
        Thread.sleep(300);
        assertEquals(0, Phone.pixel(5, 5));
        Phone.send("pen p 5 5");
        Phone.send("pen r 5 5");
        Thread.sleep(300);
        assertEquals(0x0000ff, Phone.pixel(5, 5));
    }
}
