/*
 * Full-screen canvas that drives the game: a 100 ms timer asks for a repaint, and paint passes the
 * graphics context to the current scene's update, so each timer-driven repaint runs one frame of
 * that scene. The canvas owns a pool of 20 sprites that scenes fill in order through loadSprite
 * and that reset clears. It creates the race, menu and loading scenes once as statics, and at
 * start it loads the menu's resources. Key codes are translated to negative direction codes before
 * reaching the current scene. Hiding the canvas stops the timer, showing it restarts it, and an
 * exit request is acted on after a painted frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    public GameAppBase midlet;

    public static boolean demoMode;
    public static String version;

    public static  int screenHeight, screenWidth;

    public Image offscreenImage;
    public Graphics currentGraphics;

    public Sprite sprites[];
    public short spriteCount;
    public short spriteCursor;

    public Scene currentScene;

    public static SwimRaceScene raceScene = null;
    public static OlympicsScreen menuScreen = null;
    public static LoadingScene loadingScene = null;

    public boolean needsRepaint;
    public boolean paused;
    public boolean exitRequested;

    public Timer timer;
    private static Random random = new Random();

    private Sound sound;
    public static long soundDuration = 128L;
    public static int soundGain = 100;

    static {
        demoMode = false;
        version = "Ver 1.0";
    }

    /**
     * Returns a value from min to max inclusive, as the absolute value modulo the range size plus
     * min; for example, (0, 9) takes the value modulo 10.
     */
    public static int randomInt(int min, int max) {
        int value = random.nextInt();
        if(value < 0) {
            value = -value;
        }

        return (value %(max+1-min) + min);
    }

    /**
     * Reuses one Sound object, reinitialising it for each id with the shared duration and gain,
     * and plays it once.
     */
    public void playSound(int soundId) {
        if(sound == null) {
            sound = new Sound(soundId, soundDuration);
        } else {
            sound.init(soundId, soundDuration);
        }

        sound.setGain(soundGain);
        sound.play(1);
    }

    /**
     * The demo flag turns on only for the exact string "1". A missing property makes equals throw,
     * and the catch leaves the flag false. The version keeps the first three characters of the
     * MIDlet version.
     */
    public GameCanvas(GameAppBase midlet) {
        this.offscreenImage = null;
        this.currentGraphics = null;

        this.spriteCount = 0;
        this.spriteCursor = 0;

        this.currentScene = null;

        this.paused = false;
        this.exitRequested = false;

        this.midlet = midlet;

        try {
            String demoModeStr = this.midlet.getAppProperty("DigitalRed-Define-1");
            if(demoModeStr.equals("1")) {
                demoMode = true;
            }
        } catch(Exception ignored) {
            demoMode = false;
        }

        try {
            String versionStr = this.midlet.getAppProperty("MIDlet-Version");
            if(versionStr != null) {
                version = "Ver " + versionStr.substring(0, 3);
            }
        } catch(Exception ignored) {
            version = "Ver 1.0";
        }

        screenHeight = this.getHeight();
        screenWidth = this.getWidth();

        needsRepaint = true;

        // Preallocated slots are reused across scenes; loadSprite fills them in order and reset
        // empties them.
        sprites = new Sprite[20];
        for(int i=19; i>=0; i--) {
            sprites[i] = new Sprite();
        }

        raceScene = new SwimRaceScene();
        menuScreen = new OlympicsScreen();
        loadingScene = new LoadingScene();

        // attach runs first so Scene.canvas is set before start uses it. Because the previous
        // scene is null, start skips the pool reset and the progress drawing.
        loadingScene.attach(this);
        menuScreen.startIntro();
        loadingScene.start(null, menuScreen);
    }

    public void reset() {
        for(int i=sprites.length-1; i>=0; i--) {
            sprites[i].clear();
        }

        spriteCount = 0;
        spriteCursor = 0;
    }

    /**
     * Fills the next free slot and returns it, so the load order decides each sprite's index in
     * the pool.
     */
    public Sprite loadSprite(String filename) {
        sprites[spriteCount].loadImage(filename);
        spriteCount++;
        return sprites[spriteCount-1];
    }

    /**
     * Hands out pool slots one after another, starting from slot 0 and cycling back to it.
     */
    public Sprite nextSprite() {
        spriteCursor++;
        if(spriteCursor > spriteCount + 1) {
            spriteCursor = 1;
        }
        return sprites[spriteCursor - 1];
    }

    /**
     * Clearing needsRepaint lets the next tick request a frame. The timer restarts only if
     * hideNotify paused it.
     */
    public void showNotify() {
        needsRepaint = false;

        if(paused) {
            paused = false;
            startTimer();
        }
    }

    /**
     * Hiding the canvas during race state 1 moves it to state 2. The timer stops so no frames run
     * while hidden.
     */
    public void hideNotify() {
        if((currentScene == raceScene) && (raceScene.state == 1)) {
            raceScene.state = 2;
        }
        paused = true;
        stopTimer();
    }

    /**
     * Only repaints requested by tick, which sets needsRepaint, run a scene update; other paints
     * return at once. The graphics reference is cleared afterwards, so drawing only happens inside
     * paint.
     */
    public void paint(Graphics g) {
        if(!needsRepaint) {
            return;
        }

        currentGraphics = g;
        currentScene.graphics = g;

        currentScene.update();
        currentGraphics = null;
        currentScene.graphics = null;
        needsRepaint = false;
    }

    /**
     * A new Timer is created each time, because a cancelled java.util.Timer cannot schedule again.
     */
    public void startTimer() {
        TimerTask timerTask = new TimerTask() {
            public void run() {
                tick();
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 100L);
    }

    public void stopTimer() {
        if(timer == null) {
            return;
        }

        timer.cancel();
        timer = null;
    }

    /**
     * Skips the tick while the previous frame is still pending. serviceRepaints blocks until paint
     * has finished, so frames never overlap.
     */
    public void tick() {
        if((!needsRepaint) && (currentScene != null)) {
            needsRepaint = true;
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            if(exitRequested) {
                stopTimer();
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * Draws part of a sprite: the image is placed so that the offset point lands at the clip
     * origin. For example, clip (10, 20, 16, 16) with offset (32, 0) shows image columns 32 to 47
     * at x = 10. The full-screen clip is restored afterwards.
     */
    public void drawSprite(int clipX, int clipY, int clipWidth, int clipHeight,
                           int offsetX, int offsetY, Sprite sprite) {
        if((sprite.image == null) || (currentGraphics == null)) {
            return;
        }

        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        currentGraphics.drawImage(sprite.image, clipX - offsetX, clipY - offsetY, Graphics.TOP | Graphics.LEFT);

        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void keyPressed(int keyCode) {
        currentScene.keyPressed(mapKeyCode(keyCode));
    }

    public void keyReleased(int keyCode) {
        currentScene.keyReleased(mapKeyCode(keyCode));
    }

    // Maps number keys and the raw direction codes 1, 2, 5, 6 onto the scenes' direction codes
    private int mapKeyCode(int keyCode) {
        int mapped = keyCode;
        switch(keyCode) {
            case 1:
            case Canvas.KEY_NUM2:
                mapped = -1;
                break;
            case 6:
            case Canvas.KEY_NUM8:
                mapped = -2;
                break;
            case 2:
            case Canvas.KEY_NUM4:
                mapped = -3;
                break;
            case 5:
            case Canvas.KEY_NUM6:
                mapped = -4;
                break;
            case Canvas.KEY_NUM5:
                mapped = -5;
                break;
        }

        return mapped;
    }

}
