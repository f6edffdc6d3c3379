package harness;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.Clip;

import audio.SilentLine;
import audio.SilentMixer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the real game.GameMIDlet inside MicroEmulator (Headless) with a test's own scripts before the
 * shipped ones, and reads what the scripts print, the screen's pixels and what reaches the stand-in sound
 * card (stubs/audio, on the game's class path). MicroEmulator runs one MIDlet
 * well per JVM, so each game runs in a JVM of its own (main below), driven through its standard input.
 */
public final class Phone {
    /**
     * Appended by the reader thread and read by the test thread, so it must stay a StringBuffer.
     */
    private static final StringBuffer printed = new StringBuffer();
    /**
     * Replies to send(), told apart from printed lines by their "ANSWER " prefix.
     */
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private static Process game;
    private static PrintWriter commands;

    /** Where the next games keep their saves (RMS in files, so that they outlive a game); null: in memory. */
    public static String home;

    /**
     * Starts the game; resources maps a resource name ("start.cs") to a script's readable form,
     * or to the bytes of any other file.
     */
    public static void start(Map<String, ?> resources) throws Exception {
        // Only one game runs at a time; the previous JVM is killed and awaited first.
        stop();
        File dir = Files.createTempDirectory("scripts").toFile();
        for (Map.Entry<String, ?> resource : resources.entrySet()) {
            Object value = resource.getValue();
            // Strings are assembled as scripts. Any other value must be a byte[], or the cast
            // fails.
            Files.write(new File(dir, resource.getKey()).toPath(),
                value instanceof String ? ScriptAssembler.assemble((String) value) : (byte[]) value);
        }
        printed.setLength(0);
        answers.clear();
        // Saves go under home, or under the temp folder when home is null. stubs joins the class
        // path. main gets the scripts folder and the RMS mode. stderr is merged so stack traces
        // reach printed.
        game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + (home != null ? home : dir.getPath()),
            "-cp", System.getProperty("java.class.path") + File.pathSeparator + new File("stubs").getAbsolutePath(),
            Phone.class.getName(), dir.getPath(), home != null ? "file" : "memory").redirectErrorStream(true).start();
        commands = new PrintWriter(game.getOutputStream(), true);
        final BufferedReader output = new BufferedReader(new InputStreamReader(game.getInputStream(),
            StandardCharsets.UTF_8));
        // The 7-character prefix is stripped from answers; every other line is kept and echoed.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null;) {
                    if (line.startsWith("ANSWER ")) {
                        answers.add(line.substring(7));
                    } else {
                        printed.append(line).append('\n');
                        System.out.println(line);
                    }
                }
            } catch (Exception e) {
                // the game ended
            }
        });
        // A daemon, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the game with the given start scene and answers what it printed once it printed the text. */
    public static String run(String startScript, String until) throws Exception {
        return run(startScript, until, Collections.emptyMap());
    }

    /** The same, with more resources. */
    public static String run(String startScript, String until, Map<String, ?> resources) throws Exception {
        Map<String, Object> all = new java.util.HashMap<>(resources);
        // Replaces any start.cs found in resources.
        all.put("start.cs", startScript);
        start(all);
        return waitFor(until);
    }

    /** The shipped /config.cs in readable form with more lines at the end of its Main_0 (a later set wins). */
    public static String config(String lines) throws Exception {
        // Relative path, so tests must run from the project root, as with stubs, target/classes
        // and Program.jad.
        return new String(Files.readAllBytes(new File("src/main/scripts/config.txt").toPath()), StandardCharsets.UTF_8)
            + lines + "\n";
    }

    /** Ends the running game, if any. */
    public static void stop() throws Exception {
        if (game != null) {
            game.destroyForcibly().waitFor();
            game = null;
        }
    }

    /** What the scripts printed, without the log's numbers, up to a line "end". */
    public static String lines(String printed) {
        // Drops each line's leading digits and colon, and everything from a line "end" on.
        // Example: "1:a\n2:end\n3:b" gives "a".
        return printed.replaceAll("(?m)^\\d+:", "").replaceAll("(?s)\\nend\\n.*", "").trim();
    }

    public static String printed() {
        return printed.toString();
    }

    /** Waits until the scripts have printed the text, and answers all printed so far. */
    public static String waitFor(String text) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 s. On timeout it still returns, so
        // callers check for the text themselves.
        for (int i = 0; i < 200 && !printed().contains(text); i++) {
            Thread.sleep(50);
        }
        return printed();
    }

    /** Sends a command to the game's JVM (see main) and answers its reply. */
    public static String send(String command) throws InterruptedException {
        commands.println(command);
        // null after 10 s without a reply; pixel then fails to parse it.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    /** The screen's pixel at x, y as 0xRRGGBB. */
    public static int pixel(int x, int y) throws InterruptedException {
        return Integer.parseInt(send("pixel " + x + " " + y));
    }

    /**
     * The game's JVM: starts GameMIDlet with the scripts in the folder given, prints what the MIDlet prints
     * (not MicroEmulator's debug lines), and answers commands read from its standard input.
     */
    public static void main(String[] args) throws Exception {
        // Kept before the redirect so log lines and answers still reach the parent through
        // standard output.
        final PrintStream out = System.out;
        // a stack trace goes to the JVM's own System.err
        System.setErr(out);
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                // Only levels above DEBUG, without the class-loading notice, so printed holds what
                // the MIDlet says.
                if (event.getLevel() > LoggingEvent.DEBUG && !event.getMessage().startsWith("Loading MIDlet class")) {
                    out.println(event.getMessage());
                }
            }
        });
        // a test's own Program.jad comes first
        File jad = new File(args[0], "Program.jad");
        // The scripts folder comes before target/classes, so a test's resources shadow the shipped
        // ones.
        Headless.main(new String[] {"--appclasspath", args[0] + File.pathSeparator
            + new File("target/classes").getAbsolutePath(), "--propertiesjad",
            (jad.exists() ? jad : new File("Program.jad")).getAbsolutePath(), "--rms", args[1], "game.GameMIDlet"});
        // events reach the canvas once it is shown
        for (int i = 0; i < 500 && !shown(); i++) {
            Thread.sleep(20);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Every command, even an unknown one, gets exactly one ANSWER line, so send() stays in
        // step with the queue.
        for (String line; (line = in.readLine()) != null;) {
            String[] command = line.split(" ");
            String answer = "";
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            DisplayAccess display = midlet.getDisplayAccess();
            if (command[0].equals("key")) {
                // as MicroEmulator's window passes a key: pressed, released, or both at once ("tap")
                int code = Integer.parseInt(command[2]);
                // "key p CODE" presses, "key r CODE" releases, and any other letter does both.
                if (!command[1].equals("r")) {
                    display.keyPressed(code);
                }
                if (!command[1].equals("p")) {
                    display.keyReleased(code);
                }
            } else if (command[0].equals("pen")) {
                int x = Integer.parseInt(command[2]);
                int y = Integer.parseInt(command[3]);
                // "pen p X Y" presses and "pen d X Y" drags; any other letter releases.
                if (command[1].equals("p")) {
                    display.pointerPressed(x, y);
                } else if (command[1].equals("d")) {
                    display.pointerDragged(x, y);
                } else {
                    display.pointerReleased(x, y);
                }
            } else if (command[0].equals("pause")) {
                // as the phone does when a call comes in
                midlet.pauseApp();
            } else if (command[0].equals("resume")) {
                midlet.startApp();
            } else if (command[0].equals("paid")) {
                // the payment stand-in answers paid: only a test says so
                midlet.midlet.getClass().getClassLoader().loadClass("uc.payment.PayPlatform")
                    .getMethod("answerPaid", boolean.class).invoke(null, Boolean.TRUE);
            } else if (command[0].equals("sound")) {
                // milliseconds since the stand-in sound card last got a sample that was not silence, the clips
                // that play data, and the levels of the music's and the effect's VolumeControl (-1: no player)
                long last = 0;
                int clips = 0;
                // Iterated under the list's own lock.
                synchronized (SilentMixer.LINES) {
                    for (SilentLine sound : SilentMixer.LINES) {
                        last = Math.max(last, sound.lastSound);
                        clips += sound.getLineInfo().getLineClass() == Clip.class && sound.isRunning()
                            && sound.getFrameLength() > 0 ? 1 : 0;
                    }
                }
                // -1 means no line ever got a non-silent sample. The answer reads "ms clips music
                // sfx".
                answer = (last == 0 ? -1 : System.currentTimeMillis() - last) + " " + clips;
                for (String name : new String[] {"musicPlayer", "sfxPlayer"}) {
                    Player player = (Player) staticField(midlet, "unnamed.SoundPlayer", name);
                    answer += " " + (player == null ? -1 : ((VolumeControl) player.getControl("VolumeControl")).getLevel());
                }
            } else if (command[0].equals("pixel")) {
                // MutableImage.getData() grabs the pixels only once: read the image itself, between two frames
                BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                    .getDisplayImage()).getImage();
                synchronized (staticField(midlet, "unnamed.GameCanvas", "renderLock")) {
                    // Masking drops alpha, giving pixel()'s 0xRRGGBB.
                    answer = String.valueOf(screen.getRGB(Integer.parseInt(command[1]), Integer.parseInt(command[2]))
                        & 0xffffff);
                }
            }
            out.println("ANSWER " + answer);
        }
        // Ends the JVM once the test side closes standard input.
        System.exit(0);
    }

    /** A static field of one of the game's classes, as the MIDlet's class loader loaded it. */
    private static Object staticField(MIDletAccess midlet, String className, String name) throws Exception {
        // setAccessible lets private fields be read as well.
        Field field = midlet.midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A null anywhere on the way, such as no MIDlet, display or current screen yet, counts as not
     * shown.
     */
    private static boolean shown() {
        try {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().isShown();
        } catch (NullPointerException e) {
            return false;
        }
    }
}
