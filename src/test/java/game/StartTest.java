package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import harness.Phone;

public class StartTest {
    @Test
    public void shippedStartSceneIsOnScreen() throws Exception {
        // With no resources the shipped start scene runs, and after 1.5 s its colour must show at
        // 10,10.
        Phone.start(Collections.<String, String>emptyMap());
        Thread.sleep(1500);
        assertEquals(0x0060a0, Phone.pixel(10, 10));
    }

    @Test
    public void startSceneGivenByTestRuns() throws Exception {
        // A String value is assembled as a script; this one prints "hello " joined with 42.
        Phone.start(Collections.singletonMap("start.cs",
            "func Main_0\n str \"hello \"\n int 42\n op +\n call outMessage_1\n pop\n"));
        assertTrue(Phone.waitFor("hello 42").contains("hello 42"));
    }

    @Test
    public void unknownFunctionStopsFrameLoopWithCallStackLogged() throws Exception {
        // An unknown function must log the whole call stack and stop frame stepping. After that,
        // the daemon Ticker prints no more ticks.
        Phone.start(Collections.singletonMap("start.cs", "func Main_0\n str Ticker\n call DaemonThread_1\n pop\n"
            + " call WaitFrame_0\n pop\n call Step_0\n pop\n"
            + "func Step_0\n call Unknown_0\n pop\n"
            + "func Ticker_0\nloop:\n str tick\n call outMessage_1\n pop\n call WaitFrame_0\n pop\n jmp loop\n"));
        String printed = Phone.waitFor("Unknown_0");
        assertTrue(printed, printed.matches("(?s).*Call function stack :\\n\\d+:Script /start.cs\\n\\d+:Main_0\\n"
            + "\\d+:Step_0\\n\\d+:Unknown_0\\n.*"));
        // The split count is ticks plus one; it must not change within the next half second.
        int ticks = printed.split(":tick").length;
        Thread.sleep(500);
        assertEquals(ticks, Phone.printed().split(":tick").length);
    }
}
