package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** */
public final class Pointer {

  /** */
  public short  ballX;

  /** */
  public short  ballY;

  /** Where the ball rests before being launched */
  public short originX;

  public short originY;

  /** The minimum X value - relative to screen 0 0 */
  private short    minX;

  /** The maximum X - relative to screen 0 0 */
  private short    maxX;
  
  /**
   * The delay between two movement steps of the pointer.
   */
	public short  delayMs;

  /** */
  public boolean paused;

	// reference to the panel
  private GameScreen panel;

  // reference to the model
  private Board game;

	private short velocity;
	
  /** */
  private long  lastTime;

  /** */
  public Pointer(GameScreen panel, byte cellSize) {

    this.panel = panel;
    this.game = panel.game;
    
    // The launch origin is centered in the side area just below the board.
    originX = (short) (panel.sideX + panel.sideWidth / 2);
    originY = (short) ((panel.bottomY + panel.gapHeight));
    
    ballX = originX;
    ballY = (short) (panel.boardHeight + panel.boardTop);
    
    // Limits keep the ball's center half a cell inside each board edge.
    minX = (short) (panel.boardLeft + panel.cellSize / 2);
    maxX = (short) (panel.boardLeft + panel.boardWidth - panel.cellSize / 2);
    
    delayMs = 120;

		// E.g. a 20-pixel cell moves 4 pixels per hop.
		velocity = (short) (panel.cellSize / 5);
  }


	/** Draws the pointer area, the aiming line and the current ball. */
  public final void draw(Graphics g) {

    // draw background
    if (panel.running) {
    g.setColor(0xFFFFFF);
    g.fillRect(panel.sideX, panel.bottomY, panel.sideWidth, panel.gapHeight );

		advance();
		g.setColor( 0xBB00FF );
		g.drawLine(originX - 2, originY, ballX - 2, ballY );
		g.setColor( 0xF85ECC );
		g.drawLine(originX - 1, originY, ballX - 1, ballY );
		g.setColor( 0xFF0000 );
		g.drawLine(originX, originY, ballX, ballY );
		g.setColor( 0xF85ECC );
		g.drawLine(originX + 1, originY, ballX + 1, ballY );
		g.setColor( 0xBB00FF );
		g.drawLine(originX + 2, originY, ballX + 2, ballY );
		g.setColor( 0x000000 );
		
    g.drawImage( (Image)
			panel.engine.getImage(game.currentBall),
			originX,	originY, Graphics.HCENTER | Graphics.BOTTOM
		);

    Image callback;
    if ((callback = ((SpriteSet) panel.engine)
        .getUiImage(127)) != null) {

			// (if not null) we have a callback and may draw it
      g.drawImage(callback, panel.sideX, panel.bottomY, Graphics.TOP | Graphics.LEFT);
    }
		
		g.drawRect(panel.sideX, panel.bottomY, panel.sideWidth, panel.gapHeight);
		
    }
	}



	/** Moves the pointer according to the elapsed time, bouncing at the ends. */
  private void advance() {

    long time = System.currentTimeMillis();

    if (paused) {

			// While paused the clock keeps moving so resuming causes no jump.
			lastTime = time;
			return;
    }
    // Hops are whole delays; a remainder is lost because lastTime jumps to now.
    short hops = (short) ((time - lastTime) / delayMs);

    if (hops == 0)
      return;

		lastTime = time;

    ballX += hops * velocity;
    
    // Clamped to the end and the direction reversed, so the pointer sweeps back and forth.
    if (ballX >= maxX) {
      ballX = maxX;
			velocity = (short) -velocity;
    } else if (ballX <= minX) {
      ballX = minX;
			velocity = (short) -velocity;
		}
  }




  /** */
  public final void launch() {

    // Only one ball in flight at a time.
    if (panel.overlay != null) return;

		// bring ballX up to date with the elapsed time
		advance();
    
    Ball ball = new Ball(game.advanceQueue(), panel, originX, originY, ballX, ballY);
    
    panel.overlay = ball;
  }
  



	/** */
  public final short slowDown() {

		// A shorter delay means faster sweeping; the floor is 30 ms.
		if ((delayMs -= 10) < 30) {
			delayMs = 30;
			return 30;
		}
		return delayMs;
  }


	/** */
  public final short speedUp() {

		// A longer delay means slower sweeping; the ceiling is 120 ms, the starting value.
		if ((delayMs += 10) > 120) {
			delayMs = 120;
			return 120;
		}
		return delayMs;
  }
	
	public final void moveForward() {
		// Sets the direction only; speed is unchanged.
		velocity = (short) Math.abs(velocity);
	}
	
	public final void moveBackward() {
		velocity = (short) -Math.abs(velocity);
	}
} // class
