package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** */
public final class SpriteSet extends ImageBank {
	private byte theme;
	private Image[] images;
	private Image purp;
	private Image msg;
	private Image warn;
	private Image callback;
	private Random gen;



	public SpriteSet(byte theme, int size) {

		images = new Image[7];
		gen = new Random();
		
		this.theme = theme;
		
		// Piece images are stored at index type - 1, for types 1 to 7.
		images[0] = createPieceImage((byte) 1, theme, size);
		images[1] = createPieceImage((byte) 2, theme, size);
		images[2] = createPieceImage((byte) 3, theme, size);
		images[3] = createPieceImage((byte) 4, theme, size);
		images[4] = createPieceImage((byte) 5, theme, size);
		images[5] = createPieceImage((byte) 6, theme, size);
		images[6] = createPieceImage((byte) 7, theme, size);

		// cache the UI images
		try {
			purp = loadImage((byte) 124, this.theme);
			warn = loadImage((byte) 126, this.theme);
			msg  = loadImage((byte) 125, this.theme);
			callback = loadImage((byte) 127, this.theme);
		} catch (IOException e) {
		}
	} // constructor



	/**
	 * Creates a manufactured image of pices. If theme is not recognized or file was not loaded, then
	 * it generates this image.
	 */
	private Image createPieceImage(byte type, int width, int size) {

		Image pic = null;
		try {
			// Files are looked up by the stored theme.
			pic = Image.createImage("/res/" + this.theme + "_" + type + ".png");
		} catch (IOException e) {
		}

		if (pic != null)
			return pic;
			
		pic = Image.createImage(width, size);
		Graphics g = pic.getGraphics();

		// draw the ball
		g.setColor(0xDDFFCC);
		g.fillRect(0, 0, width, size);

		int borderColor = 0xFFFFFF;
		int color = 0x000000;
		
		switch (type) {
			case 1:
				color = 0xAA00AA;
				break;
			case 2:
				color = 0xFF0033;
				break;
			case 3:
				color = 0x00BBFF;
				break;
			case 4:
				color = 0x00EE00;
				break;
			case 5:
				color = 0xFFCC00;
				break;
			case 6:
				color = 0xFF33FF;
				break;
			case 7:
				color = 0x000000;
				break;
		}
		
		g.setColor(color);
		// Width and height here are passed as size and width, the reverse of createImage; the
		// result is only a true circle when both are equal.
		g.fillArc(1, 1, size - 2, width - 2, 0, 360);
		
		g.setColor(borderColor);
		g.drawArc(0, 0, size - 1, width - 1, 0, 360);
		
		return pic;
	} // createPieceImage



	/**
	 * Returns the image from the filesystem, identified by the byte constant and theme. Will not
	 * fail for an unknown constant , only null is returned. Not all constants are themed.
	 *
	 * @param  constant  the constant identifying the UI image.
	 * @param  theme     the theme used for themed images
	 * @return an Image from the filesystem
	 */
	private static Image loadImage(byte constant, byte theme) throws IOException {

		Image pic = null;
		// Constants other than 124 to 127 return null without error.
		switch (constant) {

			case 124:
				pic = Image.createImage("/res/purple.png");
				break;
			
			case 126:
				pic = Image.createImage("/res/WARN.png");
				break;

			case 125:
				pic = Image.createImage("/res/MSG.png");
				break;

			case 127:
				pic = Image.createImage("/res/" + theme + "_cb.png");
				break;
		}

		return pic;
	} // loadImage



	/**
	 * Returns a raw object that can be used for drawning with the Graphics object, using as reference
	 * that supplied byte. Only the low four bits of the reference select the piece.
	 * 
	 * @param  ref  reference to the piece
	 * @return an Image of the piece, suitable for Grahics canvas.
	 */
	public final Object getImage(int ref) {
		// The cast applies before the mask, so only the low four bits select; 14 gives a random
		// piece and other values return null.
		switch ((byte) ref & 0xf) {
			case 1: return images[0];
			case 2: return images[1];
			case 3: return images[2];
			case 4: return images[3];
			case 5: return images[4];
			case 6: return images[5];
			case 7: return images[6];
				
			case 14: return randomPiece();
		}
		return null;
	}



	private Image randomPiece() {
		// Math.abs of the remainder keeps the index in 0 to 6 even when nextInt is negative.
		return images[Math.abs(gen.nextInt() % 7)];
	}



	/**
	 * The Image returned may return null for a valid constant, if the image has not been found.
	 */
	public final Image getUiImage(int constant) {
		
		switch(constant) {
			case 124: return purp;
			case 125: return msg;
			case 126: return warn;
			case 127: return callback;
		}

		return null;
	} // getUiImage



	/**
	 * Drops the references to all images.
	 */
	public final void releaseImages() {
		purp = null;
		// After this call getImage throws for types 1 to 7 because the array is null.
		images = null;
		callback = null;
		msg = null;
		warn = null;
	}
} // class
