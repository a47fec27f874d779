import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------------
// Lap Graph View Class
//-----------------------------------------------------------------------------
public final class LapGraph extends Canvas implements CommandListener {
	//-------------------------------------------------------------------------
	// Members
	//-------------------------------------------------------------------------

	private int axisY = getHeight() - 46;
    private Display display;            // Mobile device display object
    private Displayable previousScreen; // The previous screen shown
    private StopWatch stopWatch;        // Stop watch application
    
    private Form detailForm;            // Lap details form
    private Form deleteForm;			// Lap deletion form
    private Command backCommand;        // The back command for leaving this screen
    private Command deleteCommand;      // The delete lap command
    private Command yesCommand;         // The yes deletion lap command
    private Command noCommand;          // The no deletion lap command
    
    private BitmapFont font;            // Text font
    
    private Image pointImage;            // Point on graph
    private Image graphXImage;           // Label 'x'
    private Image graphYImage;           // Label 'y'
    private Image selectedPointImage;    // Selected point on graph
    private Image arrowLeftImage;        // Left scroller arrow
    private Image arrowRightImage;       // Right scroller arrow
    
    private Vector laps;			    // Vector of laps
    private long minTime;				// Minimal time of all laps
    private long maxTime;				// Maximum time of all laps
    /**
     * Width 240 gives (240 - 20) / 10 = 22. Paint draws one point more than this, because both
     * ends are included.
     */
    private int visibleCount;			// Number of points per screen
    private int scrollOffset = 0;	    // How many points from the beginning that are scrolled off the left
    private int selectedIndex = 0;      // Currently selected point on graph
   
    // The event of the timings shown, whose lap distance gives the average speeds
    public LapRecord currentEvent;
    
    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
	public LapGraph(Display display, StopWatch stopWatch) {    
		// Set the display and stop watch reference
        this.display = display;
        this.stopWatch = stopWatch;
        
        // Create the laps vector for storing the laps
        laps = new Vector();
  
        // Create the commands
        backCommand   = new Command("Back", Command.BACK, 0);
        deleteCommand = new Command("Delete", Command.SCREEN, 0);
        yesCommand    = new Command("Yes", Command.BACK, 0);
        noCommand     = new Command("No",  Command.SCREEN, 0);
        
        // Create the form
        deleteForm  = new Form("Delete Timing");
        // Placeholder so the form always has an item 0 for commandAction to replace.
        deleteForm.append("Message");        
        deleteForm.addCommand(noCommand);
        deleteForm.addCommand(yesCommand);
        deleteForm.setCommandListener(this);
        
        // Load images
        try {
            // A failure is only printed. Images after the failing one stay null, yet paint draws
            // all six.
            pointImage         = Image.createImage("/point.png");
            selectedPointImage = Image.createImage("/point_selected.png");
            graphXImage        = Image.createImage("/graph_x.png");
            graphYImage        = Image.createImage("/graph_y.png");
            arrowLeftImage     = Image.createImage("/arrow_left.png");
            arrowRightImage    = Image.createImage("/arrow_right.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Load the bitmap font
        font = new BitmapFont("normal_font");
        
        // Visible count is the number of data points which can be shown on the screen
        visibleCount = (getWidth() - 20) / 10;
        
        // Scroll offset is the extent of which the graph is scroll to the left, i.e. 0 means there is no scroll from the beginning
        scrollOffset = 0;
    }

	//-------------------------------------------------------------------------
	// Adds a lap - laps are recorded and added from all timings
	//-------------------------------------------------------------------------
    public final void addLap(Timing timing) {
    	long entry;
    	
    	// Get the timing's total time
    	entry = timing.totalTime();
    	
    	// If no laps exist then set minimum and maximum to be the same
    	if (laps.size() <= 0) {
    		// The first lap sets both bounds, so the zeros left by reset never count as a time.
    		// After that the bounds only widen until reset.
    		minTime = entry;
    		maxTime = entry;
    	}
    	else {
    		// See if the time is lower than the current known minimum
    		if (entry < minTime)
    			minTime = entry;
    		
    		// See if the time is higher than the current known maximum
    		if (entry > maxTime)
    			maxTime = entry;
    	}
    	
    	// Add the timing, which represents one lap, into the list of lap timings 
    	laps.addElement(timing);
    }
    
	//-------------------------------------------------------------------------
	// Returns the entire number of laps
	//-------------------------------------------------------------------------
    public final int getLapCount() {
    	return laps.size();
    }

	//-------------------------------------------------------------------------
	// Displays details for a selected data point
	//-------------------------------------------------------------------------
    public final void showLapDetails()
    {
    	// This shows the lap at selectedIndex, so the list must not be empty. previousScreen is
    	// kept while the delete prompt is current, so Back does not lead to the prompt.
    	Timing timing;

    	// Save the current screen which is being displayed embedded in the graph (not the prompt of a timing just deleted)
        if (display.getCurrent() != deleteForm)
        	previousScreen = display.getCurrent();

        // Get the timing
        timing = (Timing) laps.elementAt(selectedIndex);
        
        // Create the form for display
        detailForm = new Form("Time Details");
        detailForm.append(timing.formatSpeedReport(currentEvent));
        
        // Add commands to the screen
        detailForm.setCommandListener(this);
        detailForm.addCommand(backCommand);
        detailForm.addCommand(deleteCommand);
        display.setCurrent(detailForm);
    }
    
	//-------------------------------------------------------------------------
    // Handles commands
	//-------------------------------------------------------------------------
	public final void commandAction(Command c, Displayable d) {
		// The selected timing is read before any command is handled. Every command therefore needs
		// a non-empty list and a selectedIndex in range, or elementAt throws
		// ArrayIndexOutOfBoundsException.
		Timing timing;

		// Get the selected timing
		timing = (Timing) laps.elementAt(selectedIndex);
		
		// If the back command has been pressed then return to the previous screen
		if (c == backCommand) {
			display.setCurrent(previousScreen);
		}
		else
		// If the delete timing command has been issued, then ask the user if they want to delete it
		if (c == deleteCommand) {
			// Removes item 0, which is either the constructor's placeholder or the previous
			// prompt, so the form always holds a single message.
			deleteForm.delete(0);
	        deleteForm.append("Are you sure you want to delete the timing '" + timing.formatSummary() + "'?");        
		    display.setCurrent(deleteForm);
		}
		else
		// If no has been responded for the delete prompt display the lap graph details canvas
		if (c == noCommand) {
			display.setCurrent(this);
		}
		else
		// If yes has been responded to the delete prompt, delete the timing
		if (c == yesCommand) {
			// Only stopWatch is told, by the timing's id; nothing here changes the screen or the
			// laps list.
			stopWatch.deleteTiming(timing.id);
		}
		
	}

	public final void reset() {
		// Reset key variables
		selectedIndex = 0;
		scrollOffset  = 0;
		minTime       = 0;
		maxTime       = 0;
		
		// Clear lap vector
		laps = new Vector();
	}

	//-------------------------------------------------------------------------
    // Draw the main canvas.
	//-------------------------------------------------------------------------
	public final void paint(Graphics g) {
	long previousX, previousY, x, y, graphYScale, graphXStep, count;
		
		// Clear the screen
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

	    // Set color to black
   		g.setColor(0x000000);
   		
   		// Draw y-axis
   		g.drawLine(8, 2, 8, axisY - 8);
   		
   		// Draw x-axis
   		g.drawLine(8, axisY - 8, getWidth() - 2, axisY - 8);

   		// Draw 'x' axis label
   		g.drawImage(graphXImage, 1, 2, Graphics.TOP | Graphics.LEFT);
   		
   		// Draw 'y' axis label
   		g.drawImage(graphYImage, getWidth() - 2 - graphYImage.getWidth(), axisY - 6, Graphics.TOP | Graphics.LEFT);
   		
   		// If only one lap then do not do graph drawing
   		if (laps.size() <= 1)
   			return;
			
   		// Compute the graph scale
   		graphYScale = maxTime > minTime ? ((axisY - 12) * 1000000) / (maxTime - minTime) : 0;
   		
   		// Compute the gap
   		graphXStep = (getWidth() - 20) / visibleCount; // One point every 10 pixels
   		
   		// Variable to keep track of how far we are going and ensure we do not go past the previously computed 'visibleCount'
   		count = visibleCount;
   		
   		// If there are not enough laps to fill the screen, adjust accordingly
   		if (laps.size() - 1 <= visibleCount) {
   			// With fewer laps than fit, they are spread across the full width instead. The early
   			// return leaves at least two laps, so the divisor is at least 1. With a width of 240
   			// and 5 laps the step is 220 / 4 = 55.
   			graphXStep = (getWidth() - 20) / (laps.size() - 1);
   			count = laps.size() - 1;
   		}

   		// Draw graph
   		previousX = previousY = -1;
   		x = 8; // x start
   		g.setColor(0x0000cc);
   		// The bound is inclusive, so count + 1 points are drawn, for laps scrollOffset to
   		// scrollOffset + count.
   		for (int i = 0; i <= count; i++) {  
   			// Convert the total time value into a visible point on the graph screen
			long lapTime = ((Timing) laps.elementAt(i + scrollOffset)).totalTime();
			long lapRange = lapTime - minTime;
   			// Times are mapped to pixels in fixed point: graphYScale holds pixels per time unit
   			// times 1,000,000. With axisY 254 and a spread of 12100, the scale is 242 * 1000000 /
   			// 12100 = 20000. The slowest lap lands at y 0 and the fastest at axisY - 12, four
   			// pixels above the x-axis. Equal times give a scale of 0 and a flat line.
   			y = axisY - 6 - (6 + ((lapRange * graphYScale) / 1000000));
   			
   			// Draw the line between the current point and previous point if exists
   			if (previousX != -1 || previousY != -1)
                g.drawLine((int) previousX, (int) previousY, (int) x, (int) y);
           
   			// Update previous x and y values, right before next iteration occurs
   			previousX = x;
   			previousY = y;
   			x += graphXStep;
   		}

   		// Draw points
   		x = 8; // x start
   		
   		for (int i = 0; i <= count; i++)
   		{   			
   			// Convert the total time value into a visible point on the graph screen
			long lapTime = ((Timing) laps.elementAt(i + scrollOffset)).totalTime();
			long lapRange = lapTime - minTime;
   			// This must match the line pass above so that each point sits on its line.
   			y = axisY - 6 - (6 + ((lapRange * graphYScale) / 1000000));
   			
   			// Draw the left scroller arrow if points are scrolled off the left
   			if (scrollOffset > 0 && i == 0)
   				g.drawImage(arrowLeftImage, (int) x - 2 - arrowLeftImage.getWidth() - 2, (int) y - 2, Graphics.TOP | Graphics.LEFT);
   			
   			// Draw the right scroller arrow if points are beyond the right edge
   			if (scrollOffset + count < laps.size() - 1 && i == count)
   				g.drawImage(arrowRightImage, (int) x + 1 + pointImage.getWidth(), (int) y - 2, Graphics.TOP | Graphics.LEFT);
   			
   			// Draw the point
   			if (i + scrollOffset == selectedIndex) {
   			    // Draw selected point
   				g.drawImage(selectedPointImage, (int) x - 4, (int) y - 4, Graphics.TOP | Graphics.LEFT);
   			}
   			else {
   			    // Draw unselected point
           		g.drawImage(pointImage, (int) x - 2, (int) y - 2, Graphics.TOP | Graphics.LEFT);
   			}
           
   			x += graphXStep;
   		}

   		// Draw shaddow
   		g.setColor(0xcccccc);
   		// The grey box is offset 2 pixels right and down from the white box drawn over it, which
   		// leaves a shadow on those two sides.
   		g.fillRect(3, axisY + 2, getWidth() - 4, getHeight() - axisY - 3);
   		
   		// Fill with white
   		g.setColor(0xffffff);
   		g.fillRect(1, axisY, getWidth() - 4, getHeight() - axisY - 3);
   		
   		// Draw outline
   		g.setColor(0x000000);
   		g.drawRect(1, axisY, getWidth() - 4, getHeight() - axisY - 3);
   		
   		// Get the selected timing
   		Timing selectedTiming = (Timing) laps.elementAt(selectedIndex);

   		// Write lap information
   		font.drawText(g, "Date: "     + selectedTiming.formatDate(),  7, axisY + 4);
   		// Text rows are stacked one glyphHeight apart.
   		font.drawText(g, "Total: "    + selectedTiming.formatTotal(), 7, axisY + 4 + font.glyphHeight);  
   		font.drawText(g, "No. Laps: " + selectedTiming.lapCount(), 7, axisY + 4 + font.glyphHeight * 2);
	}

	public final void keyPressed(int keyCode) {
		// Right key moves the currently selected point accordingly of the bounds of the laps container
		if (getGameAction(keyCode) == Canvas.RIGHT) {
			// Scrolling keeps selectedIndex between scrollOffset and scrollOffset + visibleCount,
			// the range paint draws. A step past either end of the list wraps to the other end.
			selectedIndex++;
			
            // If the bounds of the number of laps is exceeded, jump to the beginning, this will always be at scrollOffset 0
			if (selectedIndex >= laps.size()) {
				selectedIndex = 0;
				scrollOffset = 0;
			}
			
			// If the bounds of the visibleCount is exceeded then increase scrollOffset, this will also mean selected index
			// could be out of bounds of the visible lap element until it gets redrawn
			if (selectedIndex - scrollOffset > visibleCount)
				scrollOffset++;
		}
        else
		// Left key moves the currently selected point accordingly of the bounds of the laps container
		if (getGameAction(keyCode) == Canvas.LEFT) {
			selectedIndex--;
			
			// If the selected index goes past the first visibleCount, the scroll offset must be set to the end of the container
			// and the selected index always goes to the last element, unless there is only one screen worth of data
			if (selectedIndex < 0) {
				selectedIndex = laps.size() - 1;
				// Scroll so the last lap sits at the right edge. With 30 laps and visibleCount 22
				// the offset is 29 - 22 = 7, showing laps 7 to 29.
				scrollOffset = (visibleCount < laps.size() - 1) ? laps.size() - 1 - visibleCount : 0;
			}
			
			// If the selected left value goes out of the visibleCount bounds, then decrement the scrollOffset
			if (selectedIndex - scrollOffset < 0)
				scrollOffset--;
		}
		else
		// Fire key shows laps details for selected data point
		if (getGameAction(keyCode) == Canvas.FIRE) {
			showLapDetails();			
		}

		// Redraw the canvas
		repaint();
		// Paint before returning, so the new selection shows at once.
		serviceRepaints();
	}
};
