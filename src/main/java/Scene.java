/*
 * Base for the screens the canvas runs. The canvas, the graphics context and the screen size are
 * static and shared by every scene. Each scene keeps its own state code, frame counter and list of
 * resource paths, which LoadingScene loads into the sprite pool before the scene becomes current.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public static GameCanvas canvas;
    public static Graphics graphics;
    public byte state;
    public int frame;
    public Vector resources;
    public static int canvasWidth = GameCanvas.screenWidth;
    public static int canvasHeight = GameCanvas.screenHeight;
    public static int centerX = canvasWidth / 2;
    public static int centerY = canvasHeight / 2;

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static void resetCanvas() {
        if(canvas != null) {
            canvas.reset();
        }
    }

    public abstract void attach(GameCanvas canvas);

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public abstract void update();
}
