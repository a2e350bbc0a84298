/*
 * Scene shown while another scene's images load: each update loads one listed resource into the
 * canvas sprite pool, and once the list is exhausted it attaches the next scene and makes it
 * current. At first launch there is no previous scene, so nothing is drawn and the pool is not
 * reset. When switching from an earlier scene, the pool is cleared first and a header, cover and
 * progress bar are drawn. A next scene with no resources is entered at once, without this scene
 * ever becoming current.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScene extends Scene {
    public int canvasWidth;
    public int canvasHeight;

    public Scene previousScene;
    public Scene nextScene;
    public int itemCount;

    public int phase = 0;

    /**
     * Also records the screen size that drawProgress uses to center the bar.
     */
    public void attach(GameCanvas canvas) {
        Scene.canvas = canvas;
        canvasWidth = Scene.canvas.screenWidth;
        canvasHeight = Scene.canvas.screenHeight;
    }

    /**
     * Returns false and changes nothing when there is no next scene.
     */
    public boolean start(Scene previousScene, Scene nextScene) {
        if(nextScene == null) {
            return false;
        }

        phase = 0;
        this.previousScene = previousScene;
        this.nextScene = nextScene;

        if(this.previousScene != null) {
            Scene.resetCanvas();
        }

        itemCount = nextScene.resources.size();
        if(itemCount <= 0) {
            enterNextScene();
        } else {
            Scene.canvas.currentScene = this;
            frame = 0;
        }

        return true;
    }

    private boolean loadNextResource() {
        // frame doubles as the index into the resource list, so each update loads exactly one
        // image.
        if(frame < itemCount) {
            Scene.canvas.loadSprite((String)nextScene.resources.elementAt(frame));
            frame++;
            return true;
        }
        return false;
    }

    public void update() {
        Scene.graphics.setFont(Scene.smallFont);
        if(previousScene != null) {
            drawProgress(frame, itemCount);
        }

        // The update after the last load switches scenes, so a list of n resources takes n + 1
        // updates.
        if(!loadNextResource()) {
            enterNextScene();
        }
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }
	
    /**
     * Phase 0 draws the header, title and cover once; phase 1 drops those temporary sprites; later
     * phases only redraw the bar.
     */
    private void drawProgress(int frame, int items) {
        int barX = (canvasWidth - 114)/2;

        switch(phase++) {
            case 0:
                Sprite iconSprite = new Sprite();
                Sprite coverSprite = new Sprite();

                iconSprite.loadImage("/icon.png");
                coverSprite.loadImage("/coverBack.png");

                Scene.canvas.currentGraphics.setColor(0x999999);
                Scene.canvas.currentGraphics.fillRect(0, 0, canvasWidth, 16);
                Scene.canvas.drawSprite(0, 0, iconSprite.getWidth(), iconSprite.getHeight(), 0, 0, iconSprite);

                Scene.canvas.currentGraphics.setColor(0xFFFFFF);
                OlympicsScreen.drawWrappedText("掌上运动会-2004", '\n', iconSprite.getWidth(), 2, Graphics.TOP | Graphics.LEFT, Scene.canvas.currentGraphics);

                Scene.canvas.drawSprite(0, 16, canvasWidth, canvasHeight-16, 0, 0, coverSprite);

                Scene.canvas.currentGraphics.setColor(0xFFFFFF);
                Scene.canvas.currentGraphics.drawString("载入中...", barX, 68, Graphics.BOTTOM|Graphics.LEFT);
                break;
            case 1:
                iconSprite = coverSprite = null;

                System.gc();
                break;
            default:
                phase = 2;
        }

        Scene.canvas.currentGraphics.setColor(0xFFFFFF);
        Scene.canvas.currentGraphics.fillRect(barX, 70, 114, 14);

        Scene.canvas.currentGraphics.setColor(0x000000);
        Scene.canvas.currentGraphics.drawRect(barX, 70, 114, 14);

        // The clip width grows with the number of loaded items. For example, 3 of 6 gives 111 * 3
        // / 6 = 55 pixels of colored bands.
        Scene.canvas.currentGraphics.setClip(barX + 2, 72, (111 * frame) / items, 11);
        // The bar is split into equal bands, one per OlympicsScreen.barColors entry, and the clip
        // reveals them from the left.
        int barWidth = 114 / OlympicsScreen.barColors.length;
        for(int idx=OlympicsScreen.barColors.length-1; idx >= 0; idx--) {
            int color = OlympicsScreen.barColors[idx];
            Scene.canvas.currentGraphics.setColor(color);
            Scene.canvas.currentGraphics.fillRect(barX + 2 + barWidth * idx, 72, barWidth, 11);
        }

        Scene.canvas.currentGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * The scene is attached before it becomes current, so it is ready when the next paint calls
     * its update.
     */
    private void enterNextScene() {
        if(nextScene != null) {
            nextScene.attach(Scene.canvas);
            Scene.canvas.currentScene = nextScene;

            System.gc();
        }
    }
	
}
