package harness;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the real game.GameMIDlet inside MicroEmulator (Headless, in this JVM) with a test's own
 * scripts before the shipped ones, and reads what the scripts print and the screen's pixels.
 */
public final class Phone {
    private static final StringBuffer printed = new StringBuffer();
    private static MIDletAccess running;
    static {
        // the MIDlet's System.out and System.err reach MicroEmulator's log: keep what it prints, not the debug lines;
        // a stack trace goes to the JVM's own System.err
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.append((char) b);
                err.write(b);
            }
        }, true));
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (System.getProperty("phoneDebug") != null || event.getLevel() > LoggingEvent.DEBUG && !event.getMessage().startsWith("Loading MIDlet class")) {
                    printed.append(event.getMessage()).append('\n');
                    System.out.println(event.getMessage());
                }
            }
        });
    }

    /** Starts the game; scripts maps a resource name ("/start.cs") to its readable form. */
    public static void start(Map<String, String> scripts) throws Exception {
        stop();
        File dir = Files.createTempDirectory("scripts").toFile();
        for (Map.Entry<String, String> script : scripts.entrySet()) {
            Files.write(new File(dir, script.getKey()).toPath(), ScriptAssembler.assemble(script.getValue()));
        }
        printed.setLength(0);
        String classpath = dir.getPath() + File.pathSeparator + new File("target/classes").getAbsolutePath();
        Headless.main(new String[] {"--appclasspath", classpath, "--propertiesjad",
            new File("Program.jad").getAbsolutePath(), "game.GameMIDlet"});
        running = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game with the given start scene and answers what it printed once it printed the text. */
    public static String run(String startScript, String until) throws Exception {
        start(Collections.singletonMap("start.cs", startScript));
        return waitFor(until);
    }

    /** Ends the running game, if any, and waits for its threads: its end must not reach the next one. */
    public static void stop() throws Exception {
        if (running != null) {
            running.destroyApp(true);
            running = null;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("MIDletThread")) {
                thread.join(2000);
            }
        }
    }

    public static String printed() {
        return printed.toString();
    }

    /** Waits until the scripts have printed the text, and answers all printed so far. */
    public static String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !printed().contains(text); i++) {
            Thread.sleep(50);
        }
        return printed();
    }

    /** The screen's pixel at x, y as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return display.getDisplayImage().getData()[y * display.getFullWidth() + x] & 0xffffff;
    }
}
