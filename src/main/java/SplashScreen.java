import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------------
// Splash Screen class
//-----------------------------------------------------------------------------
public final class SplashScreen extends Canvas implements Runnable {
	//-------------------------------------------------------------------------
	// Custom user data
	//-------------------------------------------------------------------------
	// Images to paint
	private Image logoImage;         // Logo image
	private Image messageImage;      // Message text below the logo

    // Reference to stop watch object for transition purposes
	private StopWatch stopWatch = null;
	
	// Timeout value in milliseconds
	private long timeoutMillis = -1;

	// Stores the current start time, as time at which the splash screen was started
	private long startTime = 0;
	
	// Thread reference for run purposes
	private Thread animThread = null;
	
	// Width of the splash screen
	private int width;
	
	// Height of the splash screen
	private int height;
	
	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------
	public SplashScreen(final StopWatch stopWatchObject, int splashTimeout, final int splashWidth, final int splashHeight) {
	    // Remember the reference to the stop watch object, set the timeout and dimensions
	    stopWatch = stopWatchObject;
	    // A timeout of zero or less keeps the splash up until a key is pressed.
	    timeoutMillis = splashTimeout;
	    width = splashWidth;
	    // The given size is used for painting instead of the canvas's own size.
	    height = splashHeight;
	}

	//-------------------------------------------------------------------------
	// Load resources
	//-------------------------------------------------------------------------
	public void loadImages() {
		// Load the graphics in from the resources
		try {
			// Try to load the images from the application resources
			logoImage = Image.createImage("/handyx.png");
			// Both images must load before the screen is painted, since paint uses their sizes; a
			// failure here is ignored.
			messageImage = Image.createImage("/handyx_msg.png");
		}
		catch (Exception ex) {
			// Do nothing
		}
	}

	//-------------------------------------------------------------------------
	// Paint method
	//-------------------------------------------------------------------------
	public void paint(Graphics g) {
	// yBaseline centres the logo, a 20-pixel gap and the message as one block. Height 320, logo
	// 100 and message 40 give (320 - 160) / 2 = 80.
	int yBaseline;
	
		// Set the background colour to black
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		
		// Compute offset for graphics
		yBaseline = (height - (logoImage.getHeight() + messageImage.getHeight() + 20)) / 2;
		
		// Draw the the logo image
		g.drawImage(logoImage, (width - logoImage.getWidth()) / 2, yBaseline, Graphics.TOP | Graphics.LEFT);
		
		// Draw the message image centered and 20 pixels below the logo
		g.drawImage(messageImage, (width - messageImage.getWidth()) / 2, yBaseline + logoImage.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
	}

	//-------------------------------------------------------------------------
	// Start the animation thread
	//-------------------------------------------------------------------------
	private void startThread() {
		// Check if the animation thread has been created
		if(animThread == null) {
			// The thread has not been created, so create it with this instance as the run target
			startTime = System.currentTimeMillis();
			// startTime is set only when a new thread starts, so after hideNotify and showNotify
			// the full timeout runs again.
			animThread = new Thread(this);
			animThread.start();
		}
	}

	//-------------------------------------------------------------------------
	// Run the thread for LCDUI purposes
	//-------------------------------------------------------------------------
	public final void run() {
        try {
			// Always loop while the animation thread is the same
			Thread thisThread = Thread.currentThread();
			// hideNotify clears animThread, which ends this loop within one 100 ms sleep. A thread
			// replaced by a newer one also stops.
			while (animThread == thisThread) {
                // Update the screen
                repaint();
                
                // Keep waiting until the timeout is reached
                if (timeoutMillis <= 0 || System.currentTimeMillis() - startTime <= timeoutMillis)
                {
                    // Delay 100 milliseconds
                    try {
                        // The timeout is checked only between sleeps, so it can run up to about
                        // 100 ms long.
                        Thread.sleep(100);
                    }
                    catch (Exception ex) {
                        // Do nothing
                    }
                }
                else {// Show end image
                    // This runs on the splash thread rather than the event thread.
                    if (stopWatch != null)
                        stopWatch.showEndAd();
                    // Cleared so that a later showNotify starts a fresh thread.
                    animThread = null;
                    return;
                }
           }
       } catch (Exception e) {
           // Do nothing
       }
   }
	
    //-------------------------------------------------------------------------
    // Show Notify
    //-------------------------------------------------------------------------
    public void showNotify() {
        // Start the animation thread
        startThread();
    }

    //-------------------------------------------------------------------------
    // Handle pause behaviour
    //-------------------------------------------------------------------------
    public void hideNotify() {
        // Stop the animation thread
        animThread = null;
    }
    
    //-------------------------------------------------------------------------
    // Handle key press behaviour
    //-------------------------------------------------------------------------
    public void keyPressed(int keyCode) {
        // Skip to end if any key is pressed
        if (stopWatch != null)
            stopWatch.showEndAd();
    }
}
