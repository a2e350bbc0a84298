/*
 * Holder for one image and its size. It is filled from a resource path and cleared so the canvas
 * pool can reuse the slot.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Sprite {
    public Image image = null;
    public int width = 0;
    public int height = 0;

    /**
     * Returns 0 on success and -1 when the image cannot be read; on failure the previous image and
     * size are kept.
     */
    public int loadImage(String str) {
        try {
            this.image = Image.createImage(str);
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        } catch (IOException ignored) {
            return -1;
        }

        return 0;
    }

    public void clear() {
        this.image = null;
        this.width = (this.height = 0);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
