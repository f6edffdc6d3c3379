package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import harness.Phone;

public class SceneTest {
    @Test
    public void stagesAndSceneScripts() throws Exception {
        // G starts as null, so the in-place add (operator 11) makes it 1 on the first start and 2
        // after restartGame. That shows globals survive the restart, and it sends the second start
        // to again.
        Phone.start(Map.of("start.cs", """
            func Main_0
              str G; int 1; int 1; int 11; opsetx -2
              str "start "; global G; op +; call outMessage_1; pop
              global G; int 1; op ==; jf again
              str "/second.cs"; call enterScript_1; pop
              str back; call outMessage_1; pop
              str sceneScript; int 1; str "/s2.cs"; set -2
              str Scene_2; bool true; call enterStage_2; pop
              str resumed; call outMessage_1; pop
              str Scene_2; bool true; call enterStage_2; pop
              str "resumed again"; call outMessage_1; pop
              call restartGame_0; pop
            again:
              str sceneScript; int 1; str "/s3.cs"; set -2
              str Scene_3; bool false; call enterStage_2; pop
            """, "second.cs", """
            func Main_0
              str second; call outMessage_1; pop; call WaitFrame_0; pop
              str "/third.cs"; call enterScript_1; pop; str "second back"; call outMessage_1; pop; call exitScript_0; pop
            """, "third.cs", """
            func Main_0
              str third; call outMessage_1; pop; call WaitFrame_0; pop; call exitScript_0; pop
            """, "s2.cs", """
            func Main_0
              str s2; call outMessage_1; pop; call WaitFrame_0; pop; bool true; call exitStage_1; pop
              str "s2 reused"; call outMessage_1; pop; bool false; call exitStage_1; pop
            """, "s3.cs", """
            func Main_0
              str s3; call outMessage_1; pop; call clearStage_0; pop; call exitGame_0; pop
            func Destroy_0
              str "s3 destroyed"; call outMessage_1; pop
            """));
        Phone.waitFor(":s3");
        // Gives Destroy_0 and the end of the program time to print after s3.
        Thread.sleep(500);
        // Each exitScript returns to the line after the enterScript that started it.
        // exitStage(true) keeps s2 alive, so the second enterStage resumes it ("s2 reused")
        // instead of rerunning Main_0. The trailing wait thread lines are cut off before
        // comparing.
        assertEquals("""
            start 1
            second
            third
            second back
            back
            s2
            resumed
            s2 reused
            resumed again
            start 2
            s3
            s3 destroyed""", Phone.lines(Phone.printed()).replaceAll("\\nwait thread.*", ""));
        // the MIDlet ended
        assertTrue(Phone.printed().contains("wait thread"));
    }

    @Test
    public void loadingScreenIsDrawnWhileAScriptLoadsAndTheMusicStopsUnlessLoadingMusic() throws Exception {
        // Each pass restarts the program with LoadingMusic taken from the loop. The script fills
        // blue for 20 frames, then showLoading paints green while a 40000000-step loop keeps the
        // script busy.
        for (boolean loadingMusic : new boolean[] {false, true}) {
            Phone.start(Map.of("m.mid", harness.Art.midi(), "system.cs", """
                func initResource_0
                func showLoading_1
                  param 0; int 0; int 255; int 0; call setColor_3; pop; int 0; int 0; int 176; int 220; call fillRect_4; pop
                func showPause_1
                  param 0
                """, "start.cs", """
                func Main_0
                  str LoadingMusic; int 1; bool %s; set -2; str "/m.mid"; call playBGM_1; pop; int 0; store 0
                loop:
                  int 0; int 0; int 255; call setColor_3; pop; int 0; int 0; int 176; int 220; call fillRect_4; pop
                  call WaitFrame_0; pop; int 1; int 11; opset 0; load 0; int 20; op ==; jf loop
                  call showLoading_0; pop; str loading; call outMessage_1; pop
                  int 0; store 1
                busy:
                  int 1; int 11; opset 1; load 1; int 40000000; op >=; jf busy
                  call hideLoading_0; pop; str loaded; call outMessage_1; pop; jmp loop
                """.formatted(loadingMusic)));
            int sinceSound = UtilitiesTest.sinceSound(":loading");
            // The time since the last sound, taken at loading, is short only when LoadingMusic is
            // true. Otherwise the music has stopped and the gap is long.
            assertTrue(sinceSound + "", loadingMusic ? sinceSound < 300 : sinceSound > 600);
            // While the busy loop runs, the screen shows the green fill from showLoading_1 in
            // system.cs.
            assertEquals(0x00ff00, Phone.pixel(5, 5));
            Phone.waitFor(":loaded");
            Thread.sleep(300);
            // After hideLoading, the script's own blue frames return.
            assertEquals(0x0000ff, Phone.pixel(5, 5));
        }
    }

    /**
     * A 20x20 map of 16-pixel tiles from /tiles.spr (region 0 red, 1 green): columns 5 and 15 green and
     * blocking (type 1), row 0 red and blocking, cell 2,3 of type 7; an object of /o.png at 100,8; sprites 10 (at 40,40, ranges 30
     * and 50) and 11 (at 50,40, three links: tall) of /p.png, and 12 (at 150,150) playing /s.ae.
     */
    private static byte[] map() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int value : new int[] {100}) {
            out.writeInt(value);
        }
        for (int value : new int[] {16, 16, 20, 20, 1}) {
            out.writeShort(value);
        }
        out.writeUTF("/tiles.spr");
        for (int column = 0; column < 20; column++) {
            for (int row = 0; row < 20; row++) {
                // Cells are written column by column, one short each. 1 << 7 | 1 = 129 gives
                // region 1 (green) with block type 1 in columns 5 and 15. Row 0 is type 1 in
                // region 0 (red).
                out.writeShort(column % 10 == 5 ? 1 << 7 | 1 : row == 0 ? 1 : column == 2 && row == 3 ? 7 : 0);
            }
        }
        // a layer sheet with one object on it, at 100,8
        out.writeShort(1);
        out.writeUTF("/o.png");
        for (int value : new int[] {1, 0, 0, 0, 100, 8, 0, 1}) {
            out.writeShort(value);
        }
        out.writeUTF("/s.ae");
        out.writeShort(1);
        out.writeUTF("/p.png");
        out.writeShort(3);
        // Each actor's eighth value counts the values after it. Those values become the sprite's
        // script array, whose first two are its ranges, 30 and 50.
        for (int[] actor : new int[][] {{10, 0, 0, 0, 40, 40, 0, 2, 30, 50}, {11, 0, 0, 0, 50, 40, 0, 3, 30, 50, 1},
                {12, 1, 0, 0, 150, 150, 0, 0}}) {
            for (int value : actor) {
                out.writeShort(value);
            }
        }
        return bytes.toByteArray();
    }

    /** The map above, the files it names, /q.png, its script /m.cs and the start scene. */
    private static Map<String, Object> scene(String start) throws Exception {
        // The 32x16 sheet has a red left half and a green right half, cut into two 16x16 regions
        // at x 0 and 16.
        int[] pixels = new int[32 * 16];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 32 < 16 ? 0xffff0000 : 0xff00ff00;
        }
        byte[] tiles = harness.Art.sprite(harness.Art.png(32, 16, pixels), 32, 16, new short[] {0, 0, 16, 16, 16, 0, 16, 16},
            new short[0], new short[0]);
        // p.png is white, q.png green and o.png blue, so a pixel tells which image drew it.
        return Map.of("m.map", map(), "tiles.spr", tiles, "p.png", harness.Art.fill(8, 8, 0xffffffff),
            "s.ae", harness.Art.ae(new String[0], new String[] {"/p.png"}, new int[] {1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0},
                new int[] {1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0}), "q.png", harness.Art.fill(8, 8, 0xff00ff00),
            "o.png", harness.Art.fill(8, 8, 0xff0000ff),
            "m.cs", "func Hello_0\n str \"map script\"; call outMessage_1; pop; null; ret", "start.cs", start);
    }

    @Test
    public void tileMapSceneWithSprites() throws Exception {
        // checkBlock returns the part of the move that is allowed: 7 of 8 while column 5 blocks,
        // and all 8 once setSceneInfo clears that column's type.
        Phone.start(scene("""
            func Main_0
              str "/m.map"; call loadScene_1; pop; call Hello_0 4; pop
              call getSceneSize_0; store 1; int 0; int 1; get 1; int 1; int 1; get 1; op +; call outMessage_1; pop
              int 1000; int 1000; call computeScenePos_2; store 1; int 0; int 1; get 1; str ","; op +; int 1; int 1; get 1; op +; call outMessage_1; pop
              int 1; str "/p.png"; int 0; int 100; int 100; int 0; null; call appendSprite_7; store 2
              int 1; call getSprite_1; call getSpriteIndex_1; call outMessage_1; pop
              load 2; int 120; int 100; call setSpritePos_3; pop
              load 2; call getSpritePos_1; store 1; int 0; int 1; get 1; call outMessage_1; pop
              int 10; call getSprite_1; store 3
              load 3; int 60; int 40; call setSpritePos_3; pop; load 3; int 8; int 0; call checkBlock_3; store 1; int 0; int 1; get 1; call outMessage_1; pop
              int 5; int 0; int 1; int 20; int 0; call setSceneInfo_5; pop
              load 3; int 8; int 0; call checkBlock_3; store 1; int 0; int 1; get 1; call outMessage_1; pop
              load 3; int 272; int 40; call setSpritePos_3; pop; load 3; int -12; int 0; call checkBlock_3; store 1; int 0; int 1; get 1; call outMessage_1; pop
              load 3; int 60; int 30; call setSpritePos_3; pop; load 3; int 0; int -12; call checkBlock_3; store 1; int 1; int 1; get 1; call outMessage_1; pop
              load 3; int 34; int 51; call setSpritePos_3; pop; load 3; call checkMap_1; int 1; op +; call outMessage_1; pop
              load 3; int 40; int 40; call setSpritePos_3; pop
              load 3; call computeAround_1; pop; call getEnterList_0; store 1
              int 0; int 1; get 1; str ","; op +; int 1; int 1; get 1; op +; call outMessage_1; pop
              call getTarget_0; call getSpriteIndex_1; call outMessage_1; pop
              int 11; call getSprite_1; int 200; int 200; call setSpritePos_3; pop
              load 3; call computeAround_1; pop; call getExitList_0; int 0; int 1; get 1; call outMessage_1; pop
              int 2; str "/s.ae"; int 0; int 130; int 60; int 0; null; call appendSprite_7; store 4
              load 4; int 1; call setSpriteState_2; pop; load 4; call getSpriteState_1; load 4; call getSpriteMovie_1; op +
              load 4; call getSpritePlayer_1; call updatePlayer_1; op +; call outMessage_1; pop
              null; store 1; ref 1; str "/p.png"; call AppendLast_2; pop; ref 1; str "/q.png"; call AppendLast_2; pop
              load 4; load 1; call setSpriteReplace_2; pop
              null; store 1; ref 1; int 5; call AppendLast_2; pop; load 2; load 1; call setSpriteScript_2; pop
              load 2; call getSpriteScript_1; store 1; int 0; int 1; get 1; call outMessage_1; pop
              int 200; int 150; call applyScenePos_2; pop
              call getScenePos_0; store 1; int 0; int 1; get 1; str ","; op +; int 1; int 1; get 1; op +; str ","; op +
              load 2; call computeSpritePos_1; store 1; int 0; int 1; get 1; op +; call outMessage_1; pop
              int 0; int 0; call setScenePos_2; pop; call flashScene_0; pop
              int 10; call removeSprite_1; pop; int 10; call getSprite_1; call outMessage_1; pop
              int 0; store 0
            loop:
              load 0; int 20; op ==; jf shown; load 2; bool false; call setSpriteShow_2; pop; str hidden; call outMessage_1; pop
            shown:
              load 0; int 30; op ==; jf hidden; load 2; bool true; call setSpriteShow_2; pop
            hidden:
              str drawBackground; call customDraw_1; pop; str drawSprite; call customDraw_1; pop
              call WaitFrame_0; pop; int 1; int 11; opset 0
              load 0; int 5; op ==; jf moving; str ready; call outMessage_1; pop
            moving:
              load 0; int 40; op >; load 0; int 53; op <=; op &&; jf still
              call getScenePos_0; store 1; int 0; int 1; get 1; int 8; op -; int 0; call setScenePos_2; pop
            still:
              load 0; int 60; op ==; jf far; str scrolled; call outMessage_1; pop
            far:
              load 0; int 70; op ==; jf shake; int -144; int 0; call setScenePos_2; pop; int 4; int 0; call shakeScreen_2; pop
              str jumped; call outMessage_1; pop
            shake:
              jmp loop
            """));
        // Scene size counts tiles, 20 + 20. computeScenePos clamps 1000,1000 to the far corner:
        // 176 - 320 = -144 and 220 - 320 = -100. applyScenePos(200,150) centres the point: -(200 -
        // 88) = -112 and -(150 - 110) = -40. That puts sprite 2 at screen x 120 - 112 = 8. Enter
        // and exit lists hold the count first, then sprite ids.
        assertEquals("""
            map script
            40
            -144,-100
            1
            120
            7
            8
            -3
            -7
            2
            1,11
            11
            1
            1false
            5
            -112,-40,8
            jsnull""", Phone.lines(Phone.waitFor(":ready")).replaceAll("\\nready", ""));
        assertEquals(0xff0000, Phone.pixel(10, 5));
        // Clearing the type of column 5 still leaves its green tile drawn.
        assertEquals(0x00ff00, Phone.pixel(85, 5));
        // At scene position 0,0, screen and scene match. Sprite 2 is white at 120,100. q.png
        // replaces p.png in green on the s.ae sprite at 130,60. The object is blue at 100,8, and
        // sprite 12 is at 150,150.
        assertEquals(0xffffff, Phone.pixel(122, 102));
        assertEquals(0x00ff00, Phone.pixel(132, 62));
        assertEquals(0x0000ff, Phone.pixel(102, 10));
        assertEquals(0xffffff, Phone.pixel(151, 151));
        Phone.waitFor(":hidden");
        Thread.sleep(100);
        assertEquals(0xff0000, Phone.pixel(122, 102));
        Phone.waitFor(":scrolled");
        Thread.sleep(100);
        // Thirteen frames (41 to 53) of -8 leave the scene at -104. Screen 85 is scene 189, in
        // column 11 of red row 0. Screen 149 is scene 253, in green column 15. Sprite 2, shown
        // again from frame 30, sits at screen 16.
        assertEquals(0xff0000, Phone.pixel(85, 5));
        assertEquals(0x00ff00, Phone.pixel(149, 5));
        assertEquals(0xffffff, Phone.pixel(20, 102));
        Phone.waitFor(":jumped");
        Thread.sleep(100);
        // At -144, column 15 (scene x 240) would start at screen 96; the shake of 4 moves that
        // edge to 100.
        assertEquals(0xff0000, Phone.pixel(99, 5));
        assertEquals(0x00ff00, Phone.pixel(101, 5));
    }

    @Test
    public void enterAndExitListsHoldMoreThanEightSprites() throws Exception {
        // nine sprites with ranges 30 and 50 where sprite 12 stands, then sprite 12 moves away
        Phone.start(scene("""
            func Main_0
              str "/m.map"; call loadScene_1; pop; int 0; store 0
            add:
              int 20; load 0; op +; str "/p.png"; int 0; int 150; int 150; int 0; null; call appendSprite_7; store 1
              null; store 2; ref 2; int 30; call AppendLast_2; pop; ref 2; int 50; call AppendLast_2; pop
              load 1; load 2; call setSpriteScript_2; pop
              int 1; int 11; opset 0; load 0; int 9; op ==; jf add
              int 12; call getSprite_1; store 3
              load 3; call computeAround_1; pop; call getEnterList_0; store 1
              int 0; int 1; get 1; str ","; op +; int 9; int 1; get 1; op +; call outMessage_1; pop
              load 3; int 300; int 300; call setSpritePos_3; pop
              load 3; call computeAround_1; pop; call getExitList_0; store 1
              int 0; int 1; get 1; str ","; op +; int 9; int 1; get 1; op +; call outMessage_1; pop
              str end; call outMessage_1; pop
            """));
        // Element 0 is the count and element 9 the ninth id, so both lists hold all nine sprites,
        // 20 to 28.
        assertEquals("9,28\n9,28", Phone.lines(Phone.waitFor(":end")));
    }
}
