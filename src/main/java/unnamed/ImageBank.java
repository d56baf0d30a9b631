/*
 * Loads the game's images and hands them out by integer code. Loading reads a sprite sheet and a
 * cursor sheet from resources, then cuts five 9x4 frames from the sprite sheet at y 26. getImage
 * maps 900, 901 and 1001 to 1005 to them, and any other code to null. releaseImages drops all the
 * images; loadImages is public and can load them again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageBank {

    private Image spriteSheet;

    private Image cursorSheet;

    private Image frame0;
    private Image frame3;
    private Image frame1;
    private Image frame2;
    private Image frame4;

    /**
     * An IOException is printed and swallowed. A failed sprite sheet stops loading there, leaving
     * every image null.
     */
    public ImageBank() {
        try {
            loadImages();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes do not follow x order: 1002 is the frame cut at x 55, 1003 the one at x 37, and 1005
     * the one at x 64.
     */
    public Object getImage(int code) {
        switch (code) {
            case 900:
                return spriteSheet;
            case 901:
                return cursorSheet;
            case 1001:
                return frame0;
            case 1002:
                return frame3;
            case 1003:
                return frame1;
            case 1004:
                return frame2;
            case 1005:
                return frame4;
            default:
                return null;
        }
    }

    public void releaseImages() {
        spriteSheet = null;
        cursorSheet = null;
        frame3 = null;
        frame4 = null;
        frame1 = null;
        frame2 = null;
        frame0 = null;
    }

    public final void loadImages() throws IOException {
        Image sprite = Image.createImage("/res/128x128.png");
        this.spriteSheet = sprite;
        try {
            // A missing cursor sheet is only printed, and the frames are still cut.
            this.cursorSheet = Image.createImage("/res/128x128_curs.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each frame is cut at x = 28 + 9k. Drawing at a negative offset with anchor TOP | LEFT
        // places that part of the sheet at the frame's origin.
        this.frame0 = Image.createImage(9, 4);
        Graphics g0 = this.frame0.getGraphics();
        g0.drawImage(sprite, -28, -26, Graphics.TOP | Graphics.LEFT);
        this.frame1 = Image.createImage(9, 4);
        Graphics g1 = this.frame1.getGraphics();
        g1.drawImage(sprite, -37, -26, Graphics.TOP | Graphics.LEFT);
        this.frame2 = Image.createImage(9, 4);
        Graphics g2 = this.frame2.getGraphics();
        g2.drawImage(sprite, -46, -26, Graphics.TOP | Graphics.LEFT);
        this.frame3 = Image.createImage(9, 4);
        Graphics g3 = this.frame3.getGraphics();
        g3.drawImage(sprite, -55, -26, Graphics.TOP | Graphics.LEFT);
        this.frame4 = Image.createImage(9, 4);
        Graphics g4 = this.frame4.getGraphics();
        g4.drawImage(sprite, -64, -26, Graphics.TOP | Graphics.LEFT);
    }
}
