/*
 * Drives the game from tests. launch writes a temporary descriptor and starts the headless
 * emulator with it. start waits until the new MIDlet's canvas shows a scene, then stops the canvas
 * timer, so from then on time moves only when a test calls GameCanvas.tick through tick, press,
 * choose or tickUntil. The helpers read static game state (Scene.canvas, GameCanvas.menuScreen and
 * raceScene), so start must run before any of them. waitUntil sleeps without ticking and is for
 * conditions that other threads bring about.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless emulator and plays it through the game's own
 * key handlers. The canvas timer is stopped so each frame is one GameCanvas.tick().
 */
public class GameDriver {
    /**
     * These are the default descriptor lines. launch drops any line whose key an extra line
     * repeats, so a test can replace, for example, MIDlet-Version.
     */
    public static final String[] BASE_JAD = {
        "MIDlet-Name: SwimRace", "MIDlet-Vendor: Example Studio", "MIDlet-Version: 1.0.0",
        "MIDlet-1: SwimRace, /icon.png, GameAppBase", "MicroEdition-Profile: MIDP-2.0",
        "MicroEdition-Configuration: CLDC-1.1"};

    /** Set to keep record stores in files under user.home, so they outlive a restart. */
    public static boolean fileStore = false;

    /** Launches GameAppBase with the base descriptor plus the given "Name: value" lines. */
    public static void launch(String... extraLines) throws IOException {
        File jad = File.createTempFile("swimrace", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : BASE_JAD) {
            // The key runs up to and including the colon, so "MIDlet-Version: 1.0.0" gives
            // "MIDlet-Version:". Because the colon is included, "MIDlet-1:" cannot match a line
            // for a longer key such as "MIDlet-10".
            String key = line.substring(0, line.indexOf(':') + 1);
            boolean given = false;
            for (String extra : extraLines) {
                // An override anywhere in extraLines suppresses the base line. All extra lines are
                // written after the kept base lines.
                given |= extra.startsWith(key);
            }
            if (!given) {
                out.write(line + "\n");
            }
        }
        for (String line : extraLines) {
            out.write(line + "\n");
        }
        out.close();
        // Record stores live in memory unless fileStore is set, so by default each launch starts
        // empty. The game runs on the system class loader, which is what lets tests read its
        // static fields directly.
        Headless.main(new String[] {"--rms", fileStore ? "file" : "memory", "--appclassloader", "system", "GameAppBase",
            "--propertiesjad", jad.getPath()});
    }

    /** Launches and waits for the game canvas, then takes over its timer. */
    public static GameCanvas start(String... extraLines) throws IOException {
        launch(extraLines);
        // Scene.canvas is static and can still hold the previous launch's canvas. The condition
        // therefore also requires that canvas to belong to the MIDlet now current and to have a
        // scene.
        waitUntil("game canvas shown", () -> Scene.canvas != null && Scene.canvas.midlet == midlet() && Scene.canvas.currentScene != null);
        // With the timer stopped, frames advance only through tick, so a test's steps count in
        // exact frames.
        Scene.canvas.stopTimer();
        return Scene.canvas;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Presses the soft key that holds the current screen's first command, as the emulator does. */
    public static void pressCommand() throws Exception {
        Displayable shown = current();
        // The command list is read through a non-public Displayable method by reflection. Element
        // 0 is taken, so a screen without commands fails here.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command command = (Command) ((Vector) commands.invoke(shown)).elementAt(0);
        // The command goes through the emulator's display access, the same path a soft key takes,
        // so the MIDlet's own command handling runs.
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().commandAction(command, shown);
    }

    public static OlympicsScreen screen() {
        return GameCanvas.menuScreen;
    }

    public static SwimRaceScene race() {
        return GameCanvas.raceScene;
    }

    public static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            // Each call runs one whole frame on the calling thread.
            Scene.canvas.tick();
        }
    }

    public static void down(int key) {
        Scene.canvas.keyPressed(key);
    }

    public static void up(int key) {
        Scene.canvas.keyReleased(key);
    }

    /** One press and release, then one frame. */
    public static void press(int key) {
        down(key);
        up(key);
        tick(1);
    }

    /** Moves the list cursor from the top to entry index and selects it with -5. */
    public static void choose(int index) {
        for (int i = 0; i < index; i++) {
            // The cursor must start on the top entry. Each -2 press moves it one entry down, so
            // choose(4) is four -2 presses followed by -5.
            press(-2);
        }
        press(-5);
    }

    /** Frames until the condition holds, failing after 20 s. */
    public static void tickUntil(String what, BooleanSupplier condition) {
        // The limit is wall time, not frames, so a slower machine gets fewer frames before the
        // wait fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Scene.canvas.tick();
            // Yielding gives request and emulator threads a chance to run between frames.
            Thread.yield();
        }
    }

    /**
     * Unlike tickUntil, this advances no frames. It checks every 5 ms for something another thread
     * changes, such as a MIDlet ending.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Frames until the scene is the one on the canvas, after its loading scene. */
    public static void awaitScene(Scene scene) {
        tickUntil("scene " + scene, () -> Scene.canvas.currentScene == scene);
    }

    /** Plays the intro through to the main menu. */
    public static void toMainMenu() {
        // The menu screen object is also the intro's screen, so the state 27 check is what marks
        // the end of the intro.
        tickUntil("main menu", () -> Scene.canvas.currentScene == screen() && screen().state == 27);
    }

    /**
     * Plays a race from the ready screen: the dive charged without a false start, then left and
     * right strokes in turn until the race scene reaches the finish (state 4).
     */
    public static void swimRace() {
        press(-7);
        // Holding -5 for 7 frames from frame 22 gives the charged dive. RaceTest shows that
        // holding it with no release ends in a false start.
        tickUntil("dive charge window", () -> race().frame >= 22);
        down(-5);
        tick(7);
        up(-5);
        long end = System.currentTimeMillis() + 60000;
        // Strokes alternate -3 and -4, each held 4 frames and then released for 1. The loop runs
        // until state 4 or 60 s of wall time, and the check below turns a timeout into a failure.
        while (race().state != 4 && System.currentTimeMillis() < end) {
            stroke(-3);
            stroke(-4);
        }
        if (race().state != 4) {
            throw new AssertionError("race did not finish");
        }
    }

    private static void stroke(int key) {
        down(key);
        tick(4);
        up(key);
        tick(1);
    }

    /** The request threads (OlympicsScreen.run) still running, cancelled ones included. */
    public static int requestThreads() {
        int count = 0;
        // Every live thread's stack is scanned for an OlympicsScreen.run frame. A cancelled
        // request still blocked on the network keeps counting until its thread returns.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("OlympicsScreen") && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Waits for the running server request, painting frames meanwhile. */
    public static void awaitReply() {
        // loading turns false once the reply has been handled. One more frame then runs, so
        // assertions see the screen after a frame has used the reply.
        tickUntil("server reply", () -> !screen().loading);
        tick(1);
    }
}
