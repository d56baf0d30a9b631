package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that shows an image centred above an optional bottom text line; any key press
 * reports the stored command to the listener.
 */
public final class ResultsScreen extends GameCanvas {


    private String text;
    private Image image;
    private int width;   
    private int height;
    private Command command;
    private CommandListener listener;

    /**
     * If the image file cannot be loaded the failure is swallowed and the image stays null, so a
     * later paint will fail on it.
     */
    public ResultsScreen(CommandListener listener, String filename, final String text, Command command) {
        super(false);
        setFullScreenMode(true);
        this.listener = listener;
        this.text = text;
        height = getHeight();
        width = getWidth();
        try {
            this.image = javax.microedition.lcdui.Image.createImage(filename);
        } catch (Exception ex) {
        }
        this.command = command;
    }
    
    /**
     * Decodes the image from the whole byte array; a null or undecodable array throws here, before
     * any field is set.
     */
    public ResultsScreen(CommandListener listener, byte[] data, final String text, Command command) {
        this(listener,Image.createImage(data,0, data.length),text, command);
    }
    
    private ResultsScreen(CommandListener listener, Image image, final String text, Command command) {
        super(false);
        setFullScreenMode(true);
        this.listener = listener;
        height = getHeight();
        width = getWidth();
        this.image = image;
        this.text = text;
        this.command = command;
    }
    /**
     * Clears the whole screen to white first so nothing from the previous display shows through.
     */
    public final void paint(final Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Stays 0 when there is no text, so the image is then centred on the full screen height.
        int fontHeight = 0;
        if ( text != null && !text.equals("") ){
            g.setColor(5,5,5);
            final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fontHeight = font.getHeight();
            g.setFont(font);
            // Anchored at the bottom edge, one pixel above the last row, horizontally centred.
            g.drawString(text, width/2, height-1, Graphics.BOTTOM|Graphics.HCENTER);
        }
        // The image is centered in the area above the text line.
        int imageAreaHeight = height-fontHeight;
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        // Offsets go negative when the image is larger than its area, which crops it evenly on
        // both sides.
        g.drawImage(image, (width-imgWidth)/2, (imageAreaHeight-imgHeight)/2, Graphics.TOP|Graphics.LEFT);
    }
 /**
  * Word-wraps the message by moving trailing words onto later lines until the first line fits the
  * screen width, then draws it in a bordered box centred on the screen. Empty or null messages
  * draw nothing.
  */
 public static void drawMessageBox(Graphics g, String message, int boxBorderColor, int boxBgColor, int boxTextColor,
			int screenWidth, int screenHeight, int fontSize) {
		if ((message == null) || (message.equals("")))
			return;
		// Declare the standard font used for drawing text in small messageboxes.
		
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		// Create a new vector with initial size = 1, and increment size = 1
		Vector lines = new Vector(1, 1);
		// Initialize variables
		int textLength = font.stringWidth(message);
		int boxWidth = 0;
		// Overwritten by each lastIndexOf call in the loop condition; the loop stops once no space
		// is left, even if the text is still too wide.
		int lastSpace = message.length();

		try {
			// Add the message string itself.
			lines.addElement(message);

			// While we are still too wide for the screen.. find last space
			// and place that portion on the next line.
			while ((textLength > screenWidth) && ((lastSpace = message.lastIndexOf(' ')) != -1)) {
				// Cut out the last word of the message.
				String temp = message.substring(lastSpace, message.length());

				// Resize our message boundaries.
				message = message.substring(0, lastSpace);

				// Check to see if we can fit the last word of the message in
				// on the second line.
				if ((lines.size() > 1)
						&& (font.stringWidth(((String) lines.elementAt(1))
								+ " " + temp) < screenWidth)) {
					// Merges the cut word into the existing second line when the combined width
					// fits, so that line is rebuilt rather than a new line added for every word.
					temp = temp + " " + ((String) lines.elementAt(1));
					lines.removeElementAt(1);
				}

				// Calculate the new size of the largest string in the lines
				// vector.
				textLength = font.stringWidth(message);
				// Width of the widest line seen so far, which sets the box width.
				if (font.stringWidth(temp) > textLength)
					textLength = font.stringWidth(temp);

				// Now replace the previous place in the vector with up to the
				// last word.
				lines.setElementAt(message.trim(), 0);

				// Insert the last word on the next line.
				lines.insertElementAt(temp.trim(), 1);
			}
		} catch (Exception e) {
		}

		// Calculate the maximum width and height of the box which will be drawn
		boxWidth = textLength;
		// Example: three lines at a 12 pixel font give 36, then 36 + 3 + 3 = 42 after padding.
		int height = font.getHeight() * lines.size();

		// Set the appropriate width and height for framing room.
		// +4 for 2 pixels on each side
		boxWidth += 4;
		// +3 plus one pixel per line of vertical padding
		height += 3 + lines.size();

		// Finally calculate the center position of the box.
		int left = (screenWidth - boxWidth) / 2;
		int upperLeft = (screenHeight - height) / 2;

		// Set the color on our graphics object to the background color.
		g.setColor(boxBgColor);

		// Draw in the solid rectangular area for the background of the box.
		g.setStrokeStyle(Graphics.SOLID);
		g.fillRect(left, upperLeft, boxWidth, height);

		// Set the border color.
		g.setColor(boxBorderColor);

		// Outer border one pixel outside the filled area; with the inner border below it makes a
		// two-pixel frame.
		g.drawRect(left - 1, upperLeft - 1, boxWidth + 1, height + 1);

		// Draw the inner border.
		g.drawRect(left, upperLeft, boxWidth - 1, height - 1);

		// Set the text color
		g.setColor(boxTextColor);

		// Set the font
		g.setFont(font);

		// Print the message lines stored in the lines vector
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), left + 2,
                                upperLeft + (font.getHeight() * i) + 2,
                                Graphics.TOP | Graphics.LEFT);
	}
 /**
  * Drops the image and text references so they can be collected; painting afterwards fails on the
  * null image.
  */
 public final void clear(){
     image=null;
     text=null;
 }
 /**
  * Any key at all, not just a soft key, sends the stored command.
  */
 public final void keyPressed(int n) {
    if (listener!=null)
        listener.commandAction(command,this);
}
}
