package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** A canvas holding one game's board, handling drawing and input. */
public final class GameScreen extends BoardCanvas implements Runnable {

    /** The menu id of the in-game options menu. */
    public byte inGameMenuId = 120;

    /** The x center of the side panel, in landscape layouts. */
    private short sidePanelX;

    /** The height, in cells, of the area below the board. */
    private byte spacing = 2;

    /** The amount subtracted from the longer screen dimension. */
    private byte borderSize = 20;

    /** Whether the screen is wider than it is tall. */
    private boolean landscape;

    /** The y value at which the panel below the board is drawn. */
    private short bottomPanelY;

    /** Whether the game loop keeps running. */
    public boolean running;

    /** The tiles on screen, which can be a slightly different array from the
     *  board model's cells in order to highlight removed cells. */
    private byte[][] cells;

    /** The in-memory game model. */
    public Board game;

    /** The anchor used when drawing cell images. */
    private int cellAnchor;

    /** The aiming cursor. */
    public Pointer cursor;

    /** The upper-left-most x pixel of the game panel. */
    public short panelLeft;

    /** The right-most x pixel of the game panel. */
    public short panelRight;

    /** The top y pixel of the game panel. */
    public short panelTop;

    /** The upper-left-most x pixel of the game board. */
    public short boardLeft;

    /** The y pixel of the game board. */
    public short boardTop;

    /** The width in pixels of the game board. */
    public short boardWidth;

    /** The height in pixels of the game board. */
    public short boardHeight;

    /** The left x pixel of rows that are offset by half a cell. */
    private short rowOffsetX;

    /** The y pixel of the bottom edge of the board. */
    public short bottomY;

    /** The x value from which to begin drawing the panel, side wise. */
    public short sideX;

    /** The height in pixels of the area below the board. */
    public short gapHeight;

    /** The width in pixels of the panel. */
    public short sideWidth;

    /** The width of the screen, reduced by {@link #borderSize} when the
     *  screen is wider than it is tall. */
    public short screenWidth2;

    /** The height of the screen, reduced by {@link #borderSize} when the
     *  screen is not wider than it is tall. */
    public short screenHeight2;

    /** The size in pixels of one cell, height and width. */
    public byte cellSize;

    /** An overlay drawn over the board, if any. */
    public Ball overlay;

    /** The time in ms of the cursor's last automatic launch. */
    private long lastLaunchTime;

    /** The interval, in ms, after which the board advances. */
    private long timeoutMs;

    /** The time in ms of the last board advance. */
    private long lastAdvanceTime;

    /** Whether this is a multiplayer game; if not, the board advances on a
     *  timer. */
    private boolean multiplayer;

    /** The time in ms at which the game ended, or 0. */
    private long gameOverTime;

    /** Whether the next board advance is less than five seconds away. */
    private boolean advanceSoon;

    /** Whether manual controls are enabled. */
    private boolean manualControls;

    /** The time in ms at which removed cells started being highlighted,
     *  or 0. */
    private long flashStart;

    /** An off-screen image which this canvas draws to if supported. */
    private Image backBuffer;

    /** A pending message, shown on request. */
    private ChatMessage pendingMessage;

    /** The counter passed to the board when filling rows. */
    private byte moveCount = 0;

    /**
     * Prepares to load and initialize for a match or menu navigation.
     * @param view the display
     * @param model the in-memory model
     * @param multiplayer whether the game is played against an opponent
     * @param millis the interval between board advances, in ms
     */
    public GameScreen(final Board model, final Display view,
                      final boolean multiplayer, final int millis) {
        super(view, false);
        // Without platform double buffering, frames are drawn off screen first and copied over in
        // one step. The image covers the full canvas, not the reduced screenWidth2/screenHeight2.
        if (!isDoubleBuffered()) {
            this.backBuffer = Image.createImage(getWidth(), getHeight());
        }
        this.timeoutMs = millis;
        this.multiplayer = multiplayer;
        game = model;
        this.cellAnchor = Graphics.TOP | Graphics.LEFT;
        if (!this.multiplayer) {
            // When multiplayer is false, the board starts with one row fill. moveCount is
            // pre-incremented, so the first value passed is 1.
            game.fillRows(++moveCount);
        }
        screenWidth2 = (short) getWidth();
        screenHeight2 = (short) getHeight();
        if (screenWidth2 > screenHeight2) {
            screenWidth2 -= borderSize;
            this.landscape = true;
        } else {
            screenHeight2 -= borderSize;
        }
        cellSize = 12;

        // Make it an even number.
        cellSize = (byte) (cellSize % 2 != 0 ? cellSize - 1 : cellSize);
        // With the fixed 12 px cells the board is 10 cells (120 px) wide and 8 + spacing cells
        // (120 px) tall. On a 240x320 portrait screen, screenHeight2 is 300, so boardLeft is
        // (240-120)/2 = 60 and boardTop is (300-120)/2 = 90.
        boardLeft = (short) ((screenWidth2 - (cellSize * 10)) / 2);
        boardTop = (short) ((screenHeight2 - (cellSize * (8 + spacing))) / 2);
        // Rows of fewer than ten cells start half a cell to the right, so on that screen they
        // start at 60 + 6 = 66.
        rowOffsetX = (short) (boardLeft + (cellSize / 2));
        boardHeight = (short) (cellSize * 8);
        boardWidth = (short) (cellSize * 10);
        bottomY = (short) (boardTop + (cellSize * 8));
        sideX = boardLeft;
        gapHeight = (short) (cellSize * spacing);
        sideWidth = boardWidth;

        // The panel adjacent to the board.
        panelLeft = boardLeft;
        panelRight = (short) (boardLeft + boardWidth);
        panelTop = boardTop;
        // This is the y of the panel below the board, one pixel under the gap. On that screen it
        // is 90 + 96 + 24 + 1 = 211.
        bottomPanelY = (short) (bottomY + gapHeight + 1);
        // Centers the side panel in the strip right of the board; with a width of 320 and a
        // panelRight of 160 this gives 240.
        sidePanelX = (short) (panelRight + ((getWidth() - panelRight) / 2));
        view.isColor();
        engine = new SpriteSet(cellSize, cellSize);
        cursor = new Pointer(this, cellSize);
        running = true;
        // This must come after the cursor is created, because it writes to the cursor's paused
        // flag. Starting in automatic mode leaves the cursor paused.
        setManualControls(false);
    }

    /**
     * Runs the game loop: repaints about every 40 ms, launches the cursor
     * periodically and, in single-player games, advances the board on a timer.
     */
    public void run() {
        long now, sleepSome;
        lastAdvanceTime = lastLaunchTime = System.currentTimeMillis();
        while (running) {
            now = System.currentTimeMillis();

            // Leave the game four seconds after it ended.
            if (gameOverTime != 0 &&
                    System.currentTimeMillis() - gameOverTime >= 4000) {
                running = false;
                if (multiplayer) {
                    ((OnlineGameModel) handler).loseGame();
                } else {
                    handler.games.exitGameToMainMenu();
                    handler.cleanReferences();
                    break;
                }
            }
            // While a highlight is active, cells keeps the marked copy made in playAt. Otherwise
            // it follows the model every frame.
            if (flashStart == 0) {
                cells = game.cells;
            } else if (flashStart + 1000 < now) {

                // Stop highlighting the removed cells.
                cells = game.cells;
                flashStart = 0;
                // In manual mode the cursor stays paused during the highlight and resumes when it
                // ends.
                if (manualControls) {
                    cursor.paused = false;
                }
            }
            repaint();
            serviceRepaints();
            try {
                // The sleep is measured from the start of this pass, so drawing time counts toward
                // the 40 ms frame. If drawing took longer, there is no sleep.
                sleepSome = now + 40 - System.currentTimeMillis();
                if (sleepSome > 0) {
                    Thread.sleep(sleepSome);
                }
            } catch (final InterruptedException weIgnore) {
            }
            now = System.currentTimeMillis();
            // Any FIRE launch resets this timer too, so the automatic launch happens ten seconds
            // after the latest launch of either kind.
            if (10000 < now - lastLaunchTime) {

                // Launch the cursor automatically every ten seconds.
                cursor.launch();
                lastLaunchTime = now;
            }
            // When multiplayer is true the board never advances on its own. Only shots change it.
            if (multiplayer) {
                continue;
            }
            // A due advance clears the warning and skips the warning check for this pass.
            if (timeoutMs < now - lastAdvanceTime) {
                advanceSoon = false;
                byte state = game.advanceRows();
                lastAdvanceTime = now;
                if (state == 4) {
                    gameOverTime = System.currentTimeMillis();
                    overlay = null;
                    cursor.paused = true;
                }
                continue;
            }

            // Warn the player when less than five seconds are left before
            // the next advance.
            if (timeoutMs - 5000 < now - lastAdvanceTime) {
                advanceSoon = true;
            }
        }
    }

    /** Draws the UI, which is mostly the game board. */
    public void paint(Graphics graphics) {
        Graphics screen = graphics;
        // When a back buffer exists, all drawing goes to it. It is copied to the real graphics at
        // the end.
        if (backBuffer != null) {
            graphics = backBuffer.getGraphics();
        }
        drawBackground(graphics);

        // Fill the board area.
        graphics.setClip(boardLeft, boardTop, boardWidth, boardHeight);
        graphics.setColor(0x00DDFFCC);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setClip(0, 0, getWidth(), getHeight());

        // Highlight the board's last row, under the balls that are drawn next.
        graphics.setColor(0x00DEAAE2);
        // The highlighted band is row 7, the lowest of the eight rows, starting at boardTop + 84
        // with 12 px cells.
        graphics.fillRect(boardLeft + 1, boardTop + (cellSize * 7),
                          boardWidth - 1, cellSize);
        drawBoard(graphics);
        cursor.draw(graphics);
        if (landscape) {
            drawSidePanel(graphics);
        } else {
            drawBottomPanel(graphics);
        }
        if (overlay != null) {
            overlay.draw(graphics);
        }

        // Copy the back buffer to the screen, if one is used.
        if (graphics != screen) {
            screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the numbers and indicators to the right of the board. It is used
     * in landscape orientations, in which there is ample width on the side
     * ({@link #sideWidth}), but not so height.
     * @param graphics the graphics object on which to paint
     */
    private void drawSidePanel(final Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        graphics.setColor(0x00FFFFFF);
        // The board plus gap height is split into five equal slots. With 120 px, each slot is 24
        // px. The indicator, next ball, popped total and shot column are stacked down from
        // boardTop.
        short dataOffset = (short) ((boardHeight + gapHeight) / 5);
        short drawAt = boardTop;
        short messageAt = drawAt;
        if (game.shooting || advanceSoon) {
            graphics.drawImage(((SpriteSet) engine).getUiImage(126),
                    sidePanelX, messageAt, Graphics.TOP | Graphics.HCENTER);
        } else if (pendingMessage != null) {
            graphics.drawImage(((SpriteSet) engine).getUiImage(125),
                    sidePanelX, drawAt, Graphics.TOP | Graphics.HCENTER);
        }
        messageAt += dataOffset;
        drawAt = messageAt;
        messageAt += dataOffset;
        graphics.drawImage((Image) engine.getImage(game.nextBall),
                sidePanelX, messageAt, Graphics.TOP | Graphics.HCENTER);
        String data = Integer.toString(game.poppedTotal);
        messageAt += dataOffset;
        drawAt = messageAt;
        graphics.setColor(0x0000AA00);
        graphics.drawString(data, sidePanelX, drawAt, Graphics.TOP | Graphics.HCENTER);
        messageAt += dataOffset;
        drawAt = messageAt;
        graphics.setColor(0x00AA0000);
        graphics.drawString(Integer.toString(game.shotColumn),
                            sidePanelX, drawAt, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Like {@link #drawSidePanel(Graphics)}, but draws the row below the
     * board, in portrait orientations.
     * @param graphics the graphics object on which to paint
     */
    private void drawBottomPanel(final Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        graphics.setColor(0x00FFFFFF);
        // The board width is split into five slots of 24 px. Each item is centered in its slot, so
        // the first center is boardLeft + 12.
        final short dataOffset = (short) (boardWidth / 5);
        short drawAt = (short) (boardLeft + (dataOffset / 2));
        if (game.shooting || advanceSoon) {
            graphics.drawImage(((SpriteSet) engine).getUiImage(126),
                    drawAt, bottomPanelY, Graphics.TOP | Graphics.HCENTER);
        }
        drawAt += dataOffset;
        graphics.setColor(0x00AA0000);
        graphics.drawString(Integer.toString(game.shotColumn),
                drawAt, bottomPanelY, Graphics.TOP | Graphics.HCENTER);
        drawAt += dataOffset;
        graphics.drawImage((Image) engine.getImage(game.nextBall),
                drawAt, bottomPanelY, Graphics.TOP | Graphics.HCENTER);
        drawAt += dataOffset;
        graphics.setColor(0x0000AA00);
        graphics.drawString(Integer.toString(game.poppedTotal),
                drawAt, bottomPanelY, Graphics.TOP | Graphics.HCENTER);
        drawAt += dataOffset;
        if (pendingMessage != null) {
            graphics.drawImage(((SpriteSet) engine).getUiImage(125),
                    drawAt, bottomPanelY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Tiles the background image over the canvas.
     * If no such image is available, just fills the canvas with white.
     * @param graphics the graphics to draw with
     */
    private void drawBackground(final Graphics graphics) {
        Image image = ((SpriteSet) engine).getUiImage(124);
        if (image == null) {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, screenWidth2, screenHeight2);
        } else {

            // Number of 20 px tiles needed to fill the whole screen area.
            byte fillRows = (byte) (getHeight() / 20),
            fillCols = (byte) (getWidth() / 20);
            // The loops use <= so one extra partial tile covers any remainder. A 240 px width
            // gives 12 and draws 13 tiles across.
            for (int line = 0; line <= fillRows; line++) {
                for (int x = 0; x <= fillCols; x++) {
                    graphics.drawImage(image, x * 20, line * 20, Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the board outline and the non-empty cells; rows shorter than
     * ten cells are shifted right by half a cell.
     * @param graphics the graphics to draw with
     */
    private void drawBoard(final Graphics graphics) {
        short drawY = boardTop;
        graphics.setColor(0);
        graphics.drawRect(boardLeft, drawY, boardWidth, boardHeight);
        for (byte rowCount = 0; rowCount < cells.length; rowCount++) {
            final int drawAt = boardTop + (rowCount * cellSize);
            // Any row shorter than ten cells is drawn from the half-cell-shifted origin. Empty
            // cells (0) are not drawn.
            if (cells[rowCount].length < 10) {
                for (byte col = 0; col < cells[rowCount].length; col++) {
                    if (cells[rowCount][col] != 0) {
                        graphics.drawImage(
                                (Image) engine.getImage(
                                        cells[rowCount][col]),
                                rowOffsetX + (col * cellSize),
                                drawAt, cellAnchor);
                    }
                }
            } else {
                for (byte col = 0; col < cells[rowCount].length; col++) {
                    if (cells[rowCount][col] != 0) {
                        graphics.drawImage(
                                (Image) engine.getImage(
                                        cells[rowCount][col]),
                                boardLeft + (col * cellSize),
                                drawAt, cellAnchor);
                    }
                }
            }
        }
    }

    /**
     * Places a shot at the board cell under the given pixel coordinates.
     * Removed cells are highlighted for a second and, in multiplayer games,
     * their count is passed on to the handler.
     * @param x the x pixel coordinate
     * @param y the y pixel coordinate
     * @param color the color of the ball that is shot
     */
    public final void playAt(final byte color, final int x, final int y) {
        // If handleInput throws, state stays 0 and the else branch below runs. That branch only
        // clears the overlay and may resume the cursor.
        byte state = 0;
        byte[] coord = screenToCell(x, y);
        try {
            state = game.handleInput((byte) 1, color,
                    coord[0], coord[1]);
        } catch (final IllegalMoveException weIgnore) {

            // An invalid position is ignored.
        }
        // Only a successful shot that removed cells starts the one second highlight. The removed
        // positions come from the outbox, whose entries hold the row at index 2 and the column at
        // index 3.
        if (state == 1 && ((Play) game.outbox).moves.size() > 0) {

            // Mark the removed cells on a copy of the board.
            flashStart = System.currentTimeMillis();
            // This is a fresh copy, so marking removed cells with 14 leaves the model's cells
            // untouched. The game loop restores game.cells after 1000 ms.
            cells = new byte[8][];
            for (byte row = 0; row < cells.length; row++) {
                cells[row] = new byte[game.cells[row].length];
                for (byte col = 0; col < cells[row].length; col++) {
                    cells[row][col] = game.cells[row][col];
                }
            }
            final Enumeration newSet = ((Play) game.outbox).moves.elements();
            byte[] entry;
            while (newSet.hasMoreElements()) {
                entry = (byte[]) newSet.nextElement();
                cells[entry[2]][entry[3]] = 14;
            }
            if (multiplayer) {
                ((OnlineGameModel) handler).sendPlay((byte) 0,
                                (byte)
                                ((Play) game.outbox).moves.size());
            }
            ((Play) game.outbox).clearMoves();
            overlay = null;
        } else if (state == 4) {
            running = false;
            if (multiplayer) {
                ((OnlineGameModel) handler).loseGame();
            } else {
                try {

                    // The user can see the final state of the board.
                    Thread.sleep(2000);
                } catch (InterruptedException weIgnore) {
                }
                handler.games.exitGameToMainMenu();
                handler.cleanReferences();
            }
        } else {
            overlay = null;
            if (manualControls) {
                cursor.paused = false;
            }
        }
    }

    /**
     * Tells whether the board cell under the given pixel coordinates is
     * occupied.
     * @param gameX the x pixel coordinate
     * @param gameY the y pixel coordinate
     * @return true if the cell is not empty
     */
    public final boolean isValidMove(final int gameX, final int gameY) {
        // An out-of-range position leaves cell at 0, so it counts as unoccupied.
        byte[] coord = screenToCell(gameX, gameY);
        byte cell = 0;
        try {
            cell = game.getCell(coord[0], coord[1]);
        } catch (final IllegalMoveException weIgnore) {
        }
        if (cell != 0) {
            return true;
        }
        return false;
    }

    /**
     * Converts a pair of pixel coordinates to logical coordinates on the game
     * board, clamped to the board.
     * @param gameX the x pixel coordinate
     * @param gameY the y pixel coordinate
     * @return a pair of row and column coordinates
     */
    private byte[] screenToCell(final int gameX, final int gameY) {
        // Integer division truncates toward zero, so up to one cell above the board still maps to
        // row 0. Rows are then clamped to 0..7. For example, y = 100 with boardTop 90 gives 10/12
        // = 0.
        byte row = (byte) ((gameY - boardTop) / cellSize);
        row = row < 0 ? 0 : row;
        row = row >= 8 ? (byte) 7 : row;
        byte column;
        // A row of 9 cells is measured from the shifted origin and clamped to column 8. A full row
        // is clamped to column 9. The negative clamp below applies to both.
        if (game.cells[row].length == 9) {

            // Short rows are shifted right by half a cell.
            column = (byte) ((gameX - rowOffsetX) / cellSize);
            column = column >= 8 ? (byte) 8 : column;
        } else {
            column = (byte) ((gameX - boardLeft) / cellSize);
            column = column >= 9 ? (byte) 9 : column;
        }
        column = column < 0 ? 0 : column;
        return new byte[]{row, column};
    }

    /** Pauses the cursor when a key is released, unless controls are manual. */
    public final void keyReleased(final int keyCode) {
        // In automatic mode, releasing a key pauses the cursor again. A left or right press in
        // handleAutoKey unpauses it.
        if (!manualControls) {
            cursor.paused = true;
        }
    }

    /**
     * Handles a key press when manual controls are enabled.
     * @param keyCode the pressed key
     */
    private void handleManualKey(final int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                cursor.moveBackward();
                break;
            case Canvas.UP:
                cursor.slowDown();
                break;
            case Canvas.RIGHT:

                cursor.moveForward();
                break;
            case Canvas.DOWN:

                cursor.speedUp();
                break;
            default:
                handleCommonKey(keyCode);
        }
    }

    /**
     * Handles a key press when automatic controls are enabled; horizontal
     * moves also resume the cursor.
     * @param keyCode the pressed key
     */
    private void handleAutoKey(final int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                cursor.moveBackward();
                cursor.paused = false;
                break;
            case Canvas.UP:
                cursor.slowDown();
                break;
            case Canvas.RIGHT:
                cursor.moveForward();
                cursor.paused = false;
                break;
            case Canvas.DOWN:
                cursor.speedUp();
                break;
            default:
                handleCommonKey(keyCode);

        }
    }

    /**
     * Handles the keys that work the same regardless of the control type.
     * @param keyCode the pressed key
     */
    private void handleCommonKey(final int keyCode) {
        switch (getGameAction(keyCode)) {
            case FIRE:
                // No launch is possible once the game has ended.
                if (gameOverTime == 0) {
                    cursor.launch();
                    lastLaunchTime = System.currentTimeMillis();
                }
                break;
            case Canvas.GAME_C:
            case Canvas.GAME_D:
                // When multiplayer is true, a pending message is shown first and consumed. Only
                // without one does the key open the options.
                if (multiplayer) {
                    if (pendingMessage != null) {
                        super.showMessage(pendingMessage);
                        pendingMessage = null;
                    } else {
                        showOptions();
                    }
                } else {
                    showInGameMenu();
                }
                break;
            default:
                break;
        }
    }

    /** Dispatches a key press according to the control mode. */
    public final void keyPressed(final int keyCode) {
        if (manualControls) {
            handleManualKey(keyCode);
        } else {
            handleAutoKey(keyCode);
        }
    }

    /**
     * Keeps an incoming message as the pending message, shown by the letter icon until '*' or '#'
     * is pressed; null shows the chat form at once.
     */
    public final void showChat(final ChatMessage message) {
        if (message == null) {
            showMessage(null);
        } else {
            pendingMessage = message;
        }
    }

    /** Shows the in-game options menu. */
    private void showInGameMenu() {
        // screenId is set before the early return. This routes commandAction to the in-game
        // branch even if no list is shown.
        screenId = inGameMenuId;
        String[] entries = GameModel.inGameMenuLabels();
        if (entries == null || entries.length == 0) {
            return;
        }
        final List inGameMenu = new List("Choose option:",
                List.IMPLICIT, new String[]{
                "Back",
                manualControls ? "Set automatic controls" : "Set manual controls",
                "Quit game"
        }, null);
        inGameMenu.setCommandListener(this);
        display.setCurrent(inGameMenu);
    }

    /**
     * Handles a choice made from the in-game menu, or otherwise the parent
     * follows the default procedure.
     * @param command the command instance
     * @param d the UI widget which receives an action
     */
    public final void commandAction(final Command command,
                                    final Displayable d) {
        // List indices match the three labels built in showInGameMenu: 0 is Back, 1 toggles
        // controls and any other index quits.
        if (screenId != inGameMenuId) {
            super.commandAction(command, d);
        } else {
            final int index = ((List) d).getSelectedIndex();
            if (index == 0) {

                // Resume the game.
                showBoard();
            } else if (index == 1) {
                setManualControls(!manualControls);
                showBoard();

            } else {
                running = false;
                handler.games.exitGameToMainMenu();
                handler.cleanReferences();
            }
        }
    }

    /** Shows the alternative options menu, with images. */
    public final void showAltOptions() {
        screenId = 102;
        final String[] entries = GameModel.postGameMenuLabels();
        if (entries == null || entries.length == 0) {
            return;
        }
        final List inGameMenu = new List("Choose option:",
                List.IMPLICIT, entries, (Image[]) GameModel.postGameMenuData());
        inGameMenu.setCommandListener(this);
        display.setCurrent(inGameMenu);
    }

    /**
     * Turns the manual controls on if true, and off otherwise.
     * @param setOn true to enable manual controls
     */
    private void setManualControls(final boolean setOn) {
        // Manual mode runs the cursor. Automatic mode starts it paused until a left or right key
        // is pressed.
        cursor.paused = !setOn;
        manualControls = setOn;
    }
}
