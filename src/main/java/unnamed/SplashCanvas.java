/*
 * Shows a waiting screen: a text box drawn over balls that bounce inside the canvas. A thread
 * repaints every frameDelay ms while the screen is shown. showNotify rebuilds the balls and starts
 * a new thread, and hideNotify clears running so the loop ends and frees the balls. When built
 * stoppable, a Stop command stops the callback and returns to the home menu, but only if
 * game.cancelSearch() agrees. Without native double buffering, frames are drawn off-screen first.
 */
package unnamed;

import com.cotopia.games.midp.Games;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
        implements Runnable, CommandListener {

    private String text;
    private boolean running;
    private int frameDelay;
    private Games game;
    private MoveSender callback;
    private Image buffer;
    private Random random;
    /**
     * Rows are picked by direction + 2, and each holds three (dx, dy) pairs for a side wall, a top
     * or bottom wall, and a corner. Direction is 2 for (1,1), -2 for (-1,-1), -1 for (1,-1) and 1
     * for (-1,1). Row 2 is null because direction 0 never arises from ±1 speeds.
     */
    private int[][] velocityTable;
    private int minY;
    private int minX;
    private int ballSize;
    private int areaWidth;
    private int areaHeight;
    private int maxX;
    private int maxY;
    private int[][] balls;
    private int ballCount;
    private Image[] ballImages;

    public SplashCanvas(Games game, final String text, MoveSender callback, boolean stoppable) {
        this.running = true;
        this.frameDelay = 45;
        this.random = new Random();
        this.velocityTable = new int[][]{{1, -1, -1, 1,
            1, 1}, {-1, -1,
            1, 1,
            -1, 1}, null, {1, 1,
            -1, -1,
            1, -1}, {-1, 1,
            1, -1,
            -1, -1}};

        this.minY = 1;
        this.minX = 1;
        this.ballSize = 14;
        // Leaves room for the 14-px ball plus 2 px, so a ball bounces before it leaves the canvas.
        this.areaWidth = this.getWidth()
                - (this.ballSize + 2);
        this.areaHeight = this.getHeight()
                - (this.ballSize + 2);
        this.maxX = this.minX
                + this.areaWidth;
        this.maxY = this.minY
                + this.areaHeight;
        // One ball for every 11 px of canvas height.
        this.ballCount = this.getHeight()
                / 11;
        this.game = game;
        this.initialize();
        this.callback = callback;
        // Off-screen drawing is needed only when the platform does not double buffer.
        if (!this.isDoubleBuffered()) {
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        }
        if (stoppable) {
            this.addCommand(new Command("Stop", Command.STOP, 1));
            this.setCommandListener(this);
        }
    
        this.text = text;
    }

    private void initialize() {
        int i = 0;
        int j = 0;
        // Loads /res/i/b0.png and /res/i/b1.png; an IOException is swallowed and leaves the
        // remaining entries null.
        this.ballImages = new Image[2];

        try {
            for (j = 0; j < this.ballImages.length; ++j) {
                this.ballImages[j] = Image.createImage(
                        (new StringBuffer("/res/i/b")).append(j).append(".png").toString());
            }
        } catch (IOException e) {
        }

        // Each ball is [image index, x, y, dx, dy].
        this.balls = new int[this.ballCount][5];

        for (i = 0; i < this.balls.length; ++i) {
            this.balls[i][0] = Math.abs(this.random.nextInt()
                    % this.ballImages.length);
            // >>> 1 makes the random value non-negative, so x falls in 10..areaWidth-11. A
            // 36-px-wide canvas makes the divisor zero and throws ArithmeticException.
            this.balls[i][1] = (this.random.nextInt() >>> 1)
                    % (this.areaWidth - 20) + 10;
            this.balls[i][2] = (this.random.nextInt() >>> 1)
                    % (this.areaHeight - 20) + 10;
            // The low bit picks the sign: 0 becomes -1, so every speed is ±1.
            this.balls[i][3] = this.random.nextInt() & 1;
            this.balls[i][4] = this.random.nextInt() & 1;
            if (this.balls[i][3] == 0) {
                this.balls[i][3] = -1;
            }

            if (this.balls[i][4] == 0) {
                this.balls[i][4] = -1;
            }
        }
    }

    public final void paint(Graphics g) {
        Graphics g1 = g;
        if (this.buffer != null) {
            g1 = this.buffer.getGraphics();
        }
        g1.setColor(16777215);
        g1.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Balls move once per paint, so their speed follows the repaint rate.
        this.moveBalls();
        for (int i = 0; i < this.balls.length; ++i) {
            g1.drawImage(this.ballImages[this.balls[i][0]], this.balls[i][1], this.balls[i][2],
                    Graphics.TOP | Graphics.LEFT);
        }

        // The text box is drawn last so it sits above the balls.
        ResultsScreen.drawMessageBox(g1, this.text, 0, 16775680, 0, this.getWidth(), this.getHeight(),
                Font.SIZE_MEDIUM);
        if (g1 != g) {
            g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void moveBalls() {
        for (int i = 0; i < this.balls.length; ++i) {
            int x = this.balls[i][1];
            int y = this.balls[i][2];
            int dx = this.balls[i][3];
            int dy = this.balls[i][4];
            int direction;
            // dx + dy is zero for mixed signs, so dx + 2dy separates (1,-1) giving -1 from (-1,1)
            // giving 1.
            if ((direction = dx + dy) == 0) {
                direction = dx + 2 * dy;
            }
            int wall = 0;
            if (x <= this.minX || x >= this.maxX) {
                ++wall;
            }

            if (y <= this.minY || y >= this.maxY) {
                wall += 2;
            }

            // wall is 1 for a side, 2 for top or bottom and 3 for a corner, mapped to offsets 0, 2
            // and 4. Example: (1,-1) hitting the top gives direction -1 and wall 2, so row 1 at
            // offset 2 yields (1,1).
            if (wall != 0) {
                wall = (wall - 1) * 2;
                this.balls[i][3] = this.velocityTable[direction + 2][wall];
                this.balls[i][4] = this.velocityTable[direction + 2][wall + 1];
            }

            this.balls[i][1] = this.balls[i][1] + this.balls[i][3];
            this.balls[i][2] = this.balls[i][2] + this.balls[i][4];
        }

    }

    public final void run() {
        while (this.running) {
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException e) {
            }

            repaint();
            Thread.yield();
        }

        // The loop has ended, so the balls and images are dropped; showNotify rebuilds them
        // through initialize.
        this.balls = null;
        this.ballImages = null;
    }

    private void stopRunning() {
        this.running = false;
    }

    public final void commandAction(Command c, Displayable d) {
        // The stop is acted on only when the game's cancelSearch() returns true.
        if (this.game.cancelSearch()) {
            this.callback.stop();
            GameMenuController.getInstance().showHomeMenu(null);
        }
    }

    /**
     * A new thread starts on each show, and running is set before the thread can test it.
     */
    public final void showNotify() {
        super.showNotify();
        this.initialize();
        this.running = true;
        (new Thread(this)).start();
    }

    /**
     * Clearing running ends the current thread's loop after its next sleep.
     */
    public final void hideNotify() {
        super.hideNotify();
        this.stopRunning();
    }
}
