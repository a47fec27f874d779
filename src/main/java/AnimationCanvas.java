import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------------
// AnimationCanvas class
//-----------------------------------------------------------------------------
public final class AnimationCanvas extends Canvas implements Runnable {
	//-------------------------------------------------------------------------
	// Custom user data
	//-------------------------------------------------------------------------
	
	// Animation images
	private Image image = null;
	
	// Background draw flag
	private boolean backgroundDrawn = false;
	
	// Reference to the stop watch application object
	public StopWatch stopWatch = null;
	
	// Background color
	private int backgroundColor = 0xffffff;
	
	// Frame delay
	private int frameDelay = 50;
	
	// Current frame being drawn
	private int frame = 0;

	// Frame width for drawing purposes
	private int frameWidth = 0;
	
    // Total number of frames, i.e. resource image strip / frame width
	private int frameCount = 0;

	//-------------------------------------------------------------------------
	// Others
	//-------------------------------------------------------------------------

	private Thread animThread;

	// Constructors
	public AnimationCanvas() {
		// Stub
	}

	public AnimationCanvas(String imageResource) {
		// Load the png
		loadImage(imageResource, 0, 0);
	}

	public AnimationCanvas(String imageResource, int spriteFrameWidth, int totalSpriteFrames) {
		// Load the png
		loadImage(imageResource, spriteFrameWidth, totalSpriteFrames);
	}

	private void loadImage(String f, int spriteFrameWidth, int totalSpriteFrames) {
		// Try to load complete image
		frameWidth = spriteFrameWidth;
		frameCount = totalSpriteFrames;

		try {
			image = Image.createImage(f);
		} catch (IOException ex) {
			System.out.println("Cannot load PNG: " + f);
		}
	}

	public final void startAnimation() {
		// Start the animation thread
		animThread = new Thread(this);
		animThread.start();
	}

	public final void run() {
		try {
			// Always loop while the animation thread is the same
			Thread thisThread = Thread.currentThread();
			while (thisThread == animThread) {
				synchronized (this) {
					try {
						frame = (frame >= frameCount - 1) ? 0 : frame + 1;

						repaint();
						serviceRepaints();
						// Pause between frames
						wait(frameDelay);
					} catch (InterruptedException ie) {
					}
				}
			}

		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		int xDraw, yDraw;
		
		// Draw background once
		if (!backgroundDrawn) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			backgroundDrawn = true;
		}
		
		// Draw image
		if (image != null) {
			// If frame count is positive then it means multiple frames are being drawn and the visible clip rectangle that will be used
			// will be one frame and centered for the screen
			if (frameCount > 0) {
				// Compute x and y over center of screen
				xDraw = (getWidth()  >> 1) - (frameWidth >> 1);
				yDraw = (getHeight() >> 1) - (image.getHeight() >> 1);
				
				// Set the clipped area
				g.setClip(xDraw, yDraw, frameWidth, image.getHeight());
				
				// Draw image
				g.drawImage(image, xDraw - (frame * frameWidth), yDraw, Graphics.TOP | Graphics.LEFT);
			}
			else {	
				// Compute x and y over center of screen
				xDraw = (getWidth()  >> 1) - (image.getWidth() >> 1);
				yDraw = (getHeight() >> 1) - (image.getHeight() >> 1);
				
				// Draw image
				g.drawImage(image, xDraw, yDraw, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void hideNotify() {
		backgroundDrawn = false;
	}
	
	public final void keyReleased(int keyCode) {
		if (stopWatch != null)
			stopWatch.goToMainMenu();
	}
	
	public final void pointerPressed(int x, int y) {
		if (stopWatch != null)
			stopWatch.goToMainMenu();
	}
}
