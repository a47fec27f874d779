/*
 * Runs a stopwatch MIDlet that keeps named events with lap distances and the timings recorded
 * against them, storing both as length-prefixed byte records through RecordStoreUtil. At startup a
 * loading screen is shown while run, on a background thread, builds the commands, icons, lists and
 * forms; run is also reused to rebuild the stopwatch screen when the skin option changes. A single
 * commandAction dispatches on which displayable and command fired. The shared fields mode,
 * timingAction, eventIndex and currentEvent carry the user's choice between screens, so the
 * select-event list leads to different actions depending on how it was reached. Every edit
 * rewrites the whole events or times store, and timings are sorted by date before each save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the command listener for every screen it builds and as the Runnable for the threads
 * started from constructorMainApp and the options form.
 */
public class StopWatch extends MIDlet
                       implements Runnable,CommandListener
{

        public Display display;

        /**
         * Shown during startup, skin reloads and email sending; its width and height also size the
         * splash ad.
         */
        private AnimationCanvas loadingScreen;
        private AnimationCanvas splashScreen;

        /**
         * Replaced with a new instance in run whenever the skin changes, rather than being
         * reconfigured.
         */
        private StopWatchScreen timer;
        /**
         * Filled with one event's timings by both the view-times path and deleteTiming, each
         * calling reset before adding laps.
         */
        private LapGraph eventTimesView;

        private Image exitIcon;
        private Image aboutIcon;
        private Image helpIcon;
        private Image optionsIcon;
        private Image emailIcon;
        private Image newEventIcon;
        private Image editEventIcon;
        private Image deleteEventIcon;
        private Image eventIcon;
        private Image newTimingIcon;
        private Image viewTimingIcon;
        private Image deleteTimingIcon;
        private Image timerIcon;

        private List eventsList;
        /**
         * Created anew on each showEventList call, so its indices match the current order of
         * events.
         */
        private List selectEventList;
        private List timingsList;
        /**
         * Created anew on each showTimingList call and holds only the timings of one event, in the
         * order they sit in timings.
         */
        private List selectTimingList;

        private Form eventForm;
        private Form deleteEventForm;
        private Form deleteTimingForm;
        private Form timerSettingsForm;
        private Form optionsForm;

        private TextField hoursField;
        private TextField minutesField;
        private TextField secondsField;
        private TextField eventNameField;
        private TextField lapKmField;
        private TextField lapMField;
        private TextField eventNotesField;
        private ChoiceGroup timingModeChoice;
        private ChoiceGroup skinChoice;

        private Alert aboutAlert;

        private Command exitCommand;
        private Command continueCommand;
        private Command backCommand;
        private Command selectCommand;
        private Command saveCommand;
        private Command yesCommand;
        private Command noCommand;
        private Command doneCommand;
        private Command detailsCommand;

        private List mainMenu;

        /**
         * LapRecord objects in creation order; selectEventList is built in this same order, which
         * lets a list index be used directly as an index here.
         */
        private Vector events;
        /**
         * Next event id. It is only ever incremented and is saved on every saveEvents, so ids of
         * deleted events are not handed out again after a restart.
         */
        private int eventUid;
        /**
         * Set before showing the select-event list: 0 new event, 1 edit event, 2 delete event, 3 a
         * timing action chosen by timingAction, 4 graph of an event's times.
         */
        private int mode;
        /**
         * Position of the chosen event in both selectEventList and events; set when an event is
         * selected and reused by the edit-save and delete paths.
         */
        private int eventIndex;
        private LapRecord currentEvent;

        /**
         * Timing objects for all events, reordered by date on each saveTimings.
         */
        private Vector timings;
        private int timingUid;
        /**
         * Only read when mode is 3 (and for the back decision): 0 record a new timing, 2 delete a
         * timing, 4 show timing details, -1 no timing action.
         */
        private int timingAction;
        private int selectedTimingIndex;
        /**
         * Resolved from the per-event list index so the delete form can later find it by id.
         */
        private Timing selectedTiming;
        private int skinIndex;

        /**
         * Chooses which branch run takes; true only between a skin change on the options form and
         * the end of the rebuild.
         */
        private boolean skinChanged;

        private HelpScreen instructionsHelper;

        private EmailSender emailSender;
        private String emailAddress;
        private Form emailForm;
        private TextField emailField;

        public SplashScreen splashAd;

        public boolean fullVersionFlag; //when set, Select commands are added to the lists and the help screen
        public boolean debugFlag; //debug flag adding exit commands to the screens
        public boolean emailEnabled; //flag indicating whether emailing of timing is enabled or not. When disabled "Email Times" option not added main menu.

        /**
         * Rebuilt on each ad request with the same two keys and handed to the ad manager.
         */
        static Hashtable configHashTable;
        /**
         * Static guard so that repeated startApp calls show the start ad only once per loaded
         * class.
         */
        static boolean isStartInstanceRunning = false;



        /**
         * Does all initialisation off the UI thread so the animated loading screen keeps running
         * while stores, icons and screens are prepared; any exception is swallowed and the loading
         * screen stays current.
         */
        public void run()
        {
        	try
        	{
        		// Skin path: rebuild only the stopwatch screen, keeping events, timings and all
        		// other screens as they are.
        		if(skinChanged)
        		{
        			//runs when the user changes the stopwatch skin (in a separate thread)
	        		RecordStoreUtil.saveInt(skinIndex,"skin_option");

	        		// The old screen's resources are released and the reference dropped before gc
	        		// so its images can be freed before the new skin's are loaded.
	        		timer.releaseResources();
	        		timer = null;
	        		System.gc();
        			timer = new StopWatchScreen(this,skinIndex);

	        		// Cleared before returning to the menu so the next run call from this flag is
	        		// again triggered only by a new skin choice.
	        		skinChanged = false;

        			display.setCurrent(mainMenu);
        		}
        		else
        		{
	        		//create commands
	            	continueCommand = new Command("Continue",Command.SCREEN,0);
	        		// Commands must exist before any screen adds them below; exitCommand was
	        		// already created in constructorMainApp before this thread started.
	        		backCommand = new Command("Back",Command.BACK,0);
	        		selectCommand = new Command("Select",Command.SCREEN,0);
	        		saveCommand = new Command("Save",Command.SCREEN,0);
	        		yesCommand = new Command("Yes",Command.SCREEN,0);
	        		noCommand = new Command("No",Command.SCREEN,0);
	        		doneCommand = new Command("Done",Command.SCREEN,0);
	        		detailsCommand = new Command("Details",Command.SCREEN,0);

	            	//initialise events/timings
	        		events = new Vector();
	        		// Replaced by loadEvents and loadTimings only when their stores exist, so a
	        		// first start keeps these empty vectors.
	        		timings = new Vector();

	        		//load user preferences
	        		if(RecordStoreUtil.storeExists("skin_option"))
	        		{
	        			// Loaded before the stopwatch screen is built so it opens with the saved
	        			// skin; defaults to 0 when no preference was stored.
	        			skinIndex = RecordStoreUtil.readInt(RecordStoreUtil.loadBytes("skin_option"));
	        		}

	        		//load events & timings + icons
	        		loadEvents();
	        		loadTimings();
	        		// Must run before the lists are built because their items take these Image
	        		// objects; if one image fails to load, the rest are skipped and those fields
	        		// stay null, so their items appear without an icon.
	        		loadIcons();

	        		//load email address
	        		emailAddress = loadEmailAddress();

	        		//initialise instructions helper
	        		instructionsHelper = new HelpScreen(display,this);
	        		// Select commands on the help screen follow the same flag used for the lists
	        		// below.
	        		instructionsHelper.setSelectEnabled(this.fullVersionFlag);
	        		instructionsHelper.setExitEnabled(this.debugFlag);

	        		//create splash screen
	        		splashScreen = new AnimationCanvas("/splash.png");
	        		splashScreen.addCommand(continueCommand);
	        		if(debugFlag) splashScreen.addCommand(exitCommand);
	        		splashScreen.setCommandListener(this);
	        		// Gives the splash canvas a back-reference to this MIDlet.
	        		splashScreen.stopWatch = this;

	        		//about screen
	        		aboutAlert = new Alert("About","This application is brought to you by Acme Mobile Ltd.\n\nFor more information visit www.acme-mobile.example or contact us on mobile@acme-mobile.example",null,AlertType.INFO);
	        		// FOREVER keeps the alert up until the user dismisses it, after which the
	        		// display returns to the screen that was current.
	        		aboutAlert.setTimeout(Alert.FOREVER);

	        		//event form
	        		eventForm = new Form("New Event");
	        		eventNameField = new TextField("Event Name:","",25,TextField.ANY);
	        		// Kilometres and metres are kept as separate numeric fields and combined by
	        		// LapRecord.setDistance on save.
	        		lapKmField = new TextField("Lap Distance KM:","0",5,TextField.NUMERIC);
	        		lapMField = new TextField("Lap Distance M:","0",5,TextField.NUMERIC);
	        		eventNotesField = new TextField("Event Notes:","",255,TextField.ANY);
	        		eventForm.append(eventNameField);
	        		eventForm.append(lapKmField);
	        		eventForm.append(lapMField);
	        		eventForm.append(eventNotesField);
	        		eventForm.addCommand(saveCommand);
	        		eventForm.addCommand(backCommand);
	        		if(debugFlag) eventForm.addCommand(exitCommand);
	        		eventForm.setCommandListener(this);

	        		//delete event form
	        		deleteEventForm = new Form("Delete Event");
	        		// Placeholder item so the delete form always has an item 0 to remove before
	        		// the real confirmation text is appended.
	        		deleteEventForm.append("Message");
	        		deleteEventForm.addCommand(noCommand);
	        		deleteEventForm.addCommand(yesCommand);
	        		if(debugFlag) deleteEventForm.addCommand(exitCommand);
	        		deleteEventForm.setCommandListener(this);

	        		//delete timing form
	        		deleteTimingForm = new Form("Delete Timing");
	        		// Same placeholder rule as the delete event form.
	        		deleteTimingForm.append("Message");
	        		deleteTimingForm.addCommand(noCommand);
	        		deleteTimingForm.addCommand(yesCommand);
	        		if(debugFlag) deleteTimingForm.addCommand(exitCommand);
	        		deleteTimingForm.setCommandListener(this);

	        		//timer settings form
	        		timerSettingsForm = new Form("Timer Settings");
	        		hoursField = new TextField("Hours:","0",2,TextField.NUMERIC);
	        		minutesField = new TextField("Minutes:","0",2,TextField.NUMERIC);
	        		secondsField = new TextField("Seconds:","0",2,TextField.NUMERIC);
	        		// Item order matters: index 0 maps to timer mode 1 and any other index to mode
	        		// 2 when the countdown starts.
	        		timingModeChoice = new ChoiceGroup("Timing Mode",Choice.EXCLUSIVE);
	        		timingModeChoice.append("Count down and stop",null);
	        		timingModeChoice.append("Count down then up",null);
	        		timerSettingsForm.append("Specify the countdown timer duration and timing mode below:");
	        		timerSettingsForm.append(hoursField);
	        		timerSettingsForm.append(minutesField);
	        		timerSettingsForm.append(secondsField);
	        		timerSettingsForm.append(timingModeChoice);
	        		timerSettingsForm.addCommand(backCommand);
	        		timerSettingsForm.addCommand(continueCommand);
	        		if(debugFlag) timerSettingsForm.addCommand(exitCommand);
	        		timerSettingsForm.setCommandListener(this);

	        		//main menu
	        		mainMenu = new List("Main Menu",Choice.IMPLICIT);
	        		// These labels are matched in commandAction by their trimmed lower-case text,
	        		// so a renamed label needs the matching string there changed too.
	        		mainMenu.append("New Timing",newTimingIcon);
	        		mainMenu.append("Events",eventIcon);
	        		mainMenu.append("View Times",viewTimingIcon);
	        		mainMenu.append("Manage Times",deleteTimingIcon);
	        		mainMenu.append("Countdown Timer",timerIcon);
	        		// Optional item; because the menu is dispatched by label text rather than
	        		// index, leaving it out does not shift the later options.
	        		if(emailEnabled) mainMenu.append("Email Times",emailIcon);
	        		mainMenu.append("Options",optionsIcon);
	        		mainMenu.append("Instructions",helpIcon);
	        		mainMenu.append("About",aboutIcon);
	        		mainMenu.append("Exit",exitIcon);
	        		// Exit on the main menu opens the splash ad instead of ending the MIDlet
	        		// directly.
	        		mainMenu.addCommand(exitCommand);
	        		if(fullVersionFlag) mainMenu.addCommand(selectCommand);
	        		if(debugFlag) mainMenu.addCommand(exitCommand);
	        		mainMenu.setCommandListener(this);

	        		//events menu
	        		eventsList = new List("Events",Choice.IMPLICIT);
	        		eventsList.append("New",newEventIcon);
	        		eventsList.append("Edit",editEventIcon);
	        		eventsList.append("Delete",deleteEventIcon);
	        		if(fullVersionFlag) eventsList.addCommand(selectCommand);
	        		if(debugFlag) eventsList.addCommand(exitCommand);
	        		eventsList.addCommand(backCommand);
	        		eventsList.setCommandListener(this);

	        		//times menu
	        		timingsList = new List("Times",Choice.IMPLICIT);
	        		timingsList.append("New",newTimingIcon);
	        		timingsList.append("View",viewTimingIcon);
	        		timingsList.append("Delete",deleteTimingIcon);
	        		if(fullVersionFlag) timingsList.addCommand(selectCommand);
	        		if(debugFlag) timingsList.addCommand(exitCommand);
	        		timingsList.addCommand(backCommand);
	        		timingsList.setCommandListener(this);

	        		//options form
	        		optionsForm = new Form("Options");
	        		optionsForm.addCommand(doneCommand);
	        		optionsForm.setCommandListener(this);
	        		skinChoice = new ChoiceGroup("Stopwatch Skin",Choice.EXCLUSIVE);
	        		skinChoice.append("Fresh",null);
	        		skinChoice.append("Metallic",null);
	        		skinChoice.append("Sports",null);
	        		optionsForm.append(skinChoice);

	        		//event times view
	        		eventTimesView = new LapGraph(display,this);
	        		eventTimesView.addCommand(backCommand);
	        		eventTimesView.addCommand(detailsCommand);
	        		if(debugFlag) eventTimesView.addCommand(exitCommand);
	        		eventTimesView.setCommandListener(this);

	        		//stopwatch screen
	        		timer = new StopWatchScreen(this,skinIndex);

	        		//email form
	        		if(emailEnabled)
	        		{
	        			// Only created when email is enabled; otherwise emailForm stays null and
	        			// its branch in commandAction never matches a shown screen.
	        			emailForm = new Form("Email Times");
	        			if(debugFlag) emailForm.addCommand(exitCommand);
	        			emailForm.addCommand(backCommand);
	        			emailForm.addCommand(continueCommand);
	        			emailForm.setCommandListener(this);
	        			emailForm.append("Enter your email address below and select 'Continue' to send your timing data to your email address.");
	        			// Prefilled with the address loaded above, which saveEmailAddress stores
	        			// in lower case.
	        			emailField = new TextField("Email Address",emailAddress,40,TextField.EMAILADDR);
	        			emailForm.append(emailField);
	        		}

	        		// The splash is shown only once every screen exists, so its Continue can
	        		// safely switch to the main menu.
	        		display.setCurrent(splashScreen);
        		}
        	}
        	catch(Exception ex) { }
        }
        private void loadIcons()
        {
        	//load icon images
        	try
        	{
        		newEventIcon = Image.createImage("/icons/event_new.png");
        		editEventIcon = Image.createImage("/icons/event_edit.png");
        		deleteEventIcon = Image.createImage("/icons/event_delete.png");
        		Image.createImage("/icons/event_view.png");
        		eventIcon = Image.createImage("/icons/event.png");
        		newTimingIcon = Image.createImage("/icons/timing_new.png");
        		viewTimingIcon = Image.createImage("/icons/timing_view.png");
        		Image.createImage("/icons/timing_edit.png");
        		deleteTimingIcon = Image.createImage("/icons/timing_delete.png");
        		Image.createImage("/icons/timing.png");
        		emailIcon = Image.createImage("/icons/timing_email.png");
        		timerIcon = Image.createImage("/icons/timer.png");
        		aboutIcon = Image.createImage("/icons/about.png");
        		helpIcon = Image.createImage("/icons/help.png");
        		exitIcon = Image.createImage("/icons/exit.png");
        		optionsIcon = Image.createImage("/icons/options.png");
        		Image.createImage("/icons/watch.png");
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }
        /**
         * Reached from any Exit command and the Exit menu item; the splash ad is sized to the
         * loading canvas so it covers the same area.
         */
        public final void showSplashAd()
        {
            //display splash screen
            splashAd = new SplashScreen(this,5000,loadingScreen.getWidth(),loadingScreen.getHeight()); //5 secs
            splashAd.setFullScreenMode(false);
            splashAd.loadImages();
            display.setCurrent(splashAd);
        }
        /**
         * Calls destroyApp(false), which here only reaches the empty destroyMainApp, then requests
         * the end ad with the same configuration keys used at start.
         */
        public final void showEndAd()
        {
        	destroyApp(false);
            configHashTable = new Hashtable ();
            configHashTable.put("appId", "VSERV_APP_ID");
            configHashTable.put("viewMandatory","true");
            new VservManager(this, configHashTable).showAtEnd();
        }

	    //general command handling
	    public void commandAction(Command c, Displayable d)
	    {
	    	//general shift to exit
	    	if(c == exitCommand)
	    	{
	    		// Checked first so Exit behaves the same on every screen, including those that
	    		// also carry other commands.
	    		showSplashAd();

	    		return;
	    	}

        	//splash screen (will be replaced anyway if debugging code is on and need to exit - via general exit logic)
	    	if((c == continueCommand)
	    		&&(d == splashScreen))
	    	{
	    		display.setCurrent(mainMenu);
	    	}

	    	//main menu
	    	else if(d == mainMenu)
	    	{
	    		// Only list selection and the Select command act on the menu; anything else on
	    		// this screen is ignored.
	    		if((c != List.SELECT_COMMAND)
	    			&&(c != selectCommand)) return;

	    		int index = ((List)d).getSelectedIndex();
	    		String optionName = ((List)d).getString(index);
	    		// Labels are compared trimmed and lower-cased, for example "New Timing" becomes
	    		// "new timing".
	    		optionName = optionName.trim().toLowerCase();

	    		if(optionName.equals("new timing"))
	    		{
	    			// New timing: pick an event, then the mode 3 and timingAction 0 branch of the
	    			// select-event handler opens the stopwatch.
	    			mode = 3;
	    			timingAction = 0;
	    			showEventList();
	    		}
	    		else if(optionName.equals("events"))
	    		{
	    			//events
	    			display.setCurrent(eventsList);
	    		}
	    		else if(optionName.equals("view times"))
	    		{
	    			//view times
	    			mode = 4;
	    			// View times uses mode 4, which shows the graph; timingAction -1 makes Back
	    			// from the event list go to the main menu because mode is 4.
	    			timingAction = -1;
	    			showEventList();
	    		}
	    		else if(optionName.equals("manage times"))
	    		{
	    			//manage times
    				display.setCurrent(timingsList);
	    		}
	    		else if(optionName.equals("countdown timer"))
	    		{
	    			//reset timer selections
	    			timingModeChoice.setSelectedIndex(0,true);
	    			// Fields are reset to zero on each entry, so the previous countdown values are
	    			// not kept.
	    			minutesField.setString("0");
	    			secondsField.setString("0");
	    			hoursField.setString("0");

	    			//show timer
	    			display.setCurrent(timerSettingsForm);
	    		}
	    		else if(optionName.equals("options"))
	    		{
	    			//show options screen
	    			skinChoice.setSelectedIndex(skinIndex,true);
	    			// Preselects the current skin so that Done without a change is recognised as
	    			// no change.
	    			display.setCurrent(optionsForm);
	    		}
	    		else if(optionName.equals("email times"))
	    		{
	    			//email times
	    			display.setCurrent(emailForm);
	    		}
	    		else if(optionName.equals("instructions"))
	    		{
	    			//show instructions
	    			instructionsHelper.show();
	    		}
	    		else if(optionName.equals("about"))
	    		{
	    			//about screen
	    			display.setCurrent(aboutAlert);
	    		}
	    		else if(optionName.equals("exit"))
	    		{
	    			//exit
	    			showSplashAd();
	    		}
	    	}

	    	//events menu
	    	else if(d == eventsList)
	    	{
	    		if(c == backCommand)
	    		{
    				// Back from the events menu returns straight to the main menu.
    				backToMainMenu();
	    		}
	    		else
	    		{
		    		// Other commands on the events list are ignored.
		    		if((c != List.SELECT_COMMAND)
		    			&&(c != selectCommand)) return;

		    		int index = ((List)d).getSelectedIndex();
		    		String option = ((List)d).getString(index).trim().toLowerCase();

		    		if(option.equals("new"))
		    		{
		    			//new event
		    			eventForm.setTitle("New Event");
		    			// New event: clears name and notes but leaves the previous lap distance
		    			// values in their fields.
		    			mode = 0;
		    			timingAction = -1;
		    			eventNameField.setString("");
		    			eventNotesField.setString("");
		    			display.setCurrent(eventForm);
		    		}
		    		else if(option.equals("edit"))
		    		{
		    			//edit event
		    			eventForm.setTitle("Edit Event");
		    			// Edit needs an event chosen first; the form is filled in the mode 1
		    			// branch of the select-event handler.
		    			mode = 1;
		    			timingAction = -1;
		    			showEventList();
		    		}
		    		else if(option.equals("delete"))
		    		{
		    			//delete event
		    			mode = 2;
		    			// Delete also goes through the select-event list; the confirmation text is
		    			// built there.
		    			timingAction = -1;
		    			showEventList();
		    		}
	    		}
	    	}

	    	//save event screen
	    	else if(d == eventForm)
	    	{
	    		if(c == backCommand)
	    		{
	    			display.setCurrent(eventsList);
	    		}
	    		else if(c == saveCommand)
	    		{
	    			// On failure validateEvent has already shown an alert, which returns to this
	    			// form when dismissed, so the user can correct it.
	    			if(!validateEvent()) return;

	    			if(mode == 0)
	    			{
		    			// Post-increment gives the new event the current counter value and
		    			// advances it; for example a counter of 3 yields id 3 and leaves 4. The
		    			// parses cannot fail here because validateEvent filled blank distances
		    			// with "0" and checked both.
		    			LapRecord newEvent = new LapRecord(eventUid++,eventNameField.getString(),eventNotesField.getString());
		    			newEvent.setDistance(Integer.parseInt(lapKmField.getString()),Integer.parseInt(lapMField.getString()));
		    			events.addElement(newEvent);
		    			saveEvents();

		    			display.setCurrent(eventsList);
	    			}
	    			else if(mode == 1)
	    			{
	    				// Edits update the chosen LapRecord in place, and setElementAt writes it
	    				// back at the index it was selected from.
	    				currentEvent.name = eventNameField.getString();
	    				currentEvent.notes = eventNotesField.getString();
	    				currentEvent.setDistance(Integer.parseInt(lapKmField.getString()),Integer.parseInt(lapMField.getString()));
	    				events.setElementAt(currentEvent,eventIndex);
	    				saveEvents();

	    				// Rebuilds the select list so the edited name appears.
	    				showEventList();

	    			}
	    		}
	    	}

	    	//delete event screen
	    	else if(d == deleteEventForm)
	    	{
	    		if(c == yesCommand)
	    		{
	    			//remove this event, and all associated timings
	    			int i = 0; //index into timings
	    			// Removing at i shifts the next element down into i, so i only advances when
	    			// nothing was removed. Example: event ids [5,7,5] with current event 5: remove
	    			// at 0 leaves [7,5]; 7 kept, i becomes 1; remove at 1 leaves [7].
	    			while(i < timings.size())
	    			{
	    				//vector changes as timings are removed, hence i won't change when timing removed.
	    				Timing currentTiming = (Timing)timings.elementAt(i);
	    				if(currentTiming.eventId == currentEvent.id) timings.removeElementAt(i);
	    				else i++;
	    			}

	    			// eventIndex still matches events because nothing has changed the list since
	    			// the event was selected.
	    			events.removeElementAt(eventIndex);

	    			saveEvents();
	    			// Both stores are rewritten because the event and its timings were removed
	    			// together.
	    			saveTimings();

	    			display.setCurrent(eventsList);
	    		}
	    		else
	    		{
	    			// No goes back to the existing select list without rebuilding it.
	    			display.setCurrent(selectEventList);
	    		}
	    	}

	    	//select event
	    	else if(d == selectEventList)
	    	{
	    		if(c == backCommand)
	    		{
	    			// timingAction -1 with a mode other than 4 means the list was opened from the
	    			// events menu, so Back returns there; every other route returns to the main
	    			// menu.
	    			if((timingAction == -1)
	    				&&(mode != 4))
	    			{
	    				display.setCurrent(eventsList);
	    			}
	    			else backToMainMenu();
	    		}
	    		else if((c == List.SELECT_COMMAND)
	    			||(c == selectCommand))
	    		{
	    			// Valid as an index into events because showEventList appends names in the
	    			// same order as the events vector.
	    			eventIndex = selectEventList.getSelectedIndex();
	    			currentEvent = (LapRecord)events.elementAt(eventIndex);
	    			if(mode == 1)
	    			{
	    				eventNameField.setString(currentEvent.name);
	    				eventNotesField.setString(currentEvent.notes);
	    				lapKmField.setString(Integer.toString(currentEvent.distanceKm));
	    				lapMField.setString(Integer.toString(currentEvent.distanceM));
	    				display.setCurrent(eventForm);
	    			}
	    			else if(mode == 2)
	    			{
	    				// Removes the previous message or the initial placeholder so exactly one
	    				// message is shown.
	    				deleteEventForm.delete(0); //remove old display item (message)
	    				deleteEventForm.append("Are you sure you want to delete the event '" + currentEvent.name +"'? This will also remove all times recorded for this event.");
	    				display.setCurrent(deleteEventForm);
	    			}
	    			else if(mode == 4)
	    			{
	    				// Cleared first so laps from a previously viewed event are not mixed in.
	    				eventTimesView.reset();
	    				eventTimesView.currentEvent = currentEvent;

	    				//retrieve times for this event
		    			for(Enumeration e = timings.elements(); e.hasMoreElements();)
		    			{
		    				Timing currentTiming = (Timing)e.nextElement();
		    				if(currentTiming.eventId == currentEvent.id)
		    				{
		    					eventTimesView.addLap(currentTiming);
		    				}
		    			}
		    			// No timings shows an alert; exactly one skips the graph and opens its
		    			// details; two or more open the graph.
		    			if(eventTimesView.getLapCount() <= 0)
		    			{
		    				showAlert("No Times","Sorry, you have not recorded any times the event '" + currentEvent.name + "'");
		    				return;
		    			}
		    			else if(eventTimesView.getLapCount() == 1)
		    			{
		    				eventTimesView.showLapDetails();
		    			}
		    			else
		    			{
		    				display.setCurrent(eventTimesView);
		    			}
	    			}
	    			else if(mode == 3)
	    			{
	    				if(timingAction == 0)
		    			{
		    				// Counts this event's existing timings and passes the count to the
		    				// stopwatch screen through setTitleOffset.
		    				int timingCount = 0;

		    				//record timing - determine number of timings defined for this event
		    				for(Enumeration e = timings.elements(); e.hasMoreElements();)
		    				{
		    					Timing currentTiming = (Timing)e.nextElement();
		    					if(currentTiming.eventId == currentEvent.id) timingCount++;
		    				}

		    				timer.setTitleOffset(timingCount);
		    				timer.title = currentEvent.name;
		    				timer.reset();
		    				// Mode 0 is the plain recording stopwatch, unlike modes 1 and 2 set by
		    				// the countdown settings.
		    				timer.mode = 0;
		    				display.setCurrent(timer);
		    			}
		    			else if(timingAction == 2)
		    			{
		    				//delete timing
		    				showTimingList(currentEvent.id);
		    			}
		    			else if(timingAction == 4)
		    			{
		    				//view times
		    				showTimingList(currentEvent.id);
		    			}

	    			}
	    		}
	    	}

	    	//manage times
	    	else if(d == timingsList)
	    	{
	    		if(c == backCommand)
	    		{
	    			backToMainMenu();
	    		}
	    		else if((c == List.SELECT_COMMAND)
	    			||(c == selectCommand))
	    		{
	    			int index = ((List)d).getSelectedIndex();
		    		String option = ((List)d).getString(index).trim().toLowerCase();

		    		if(option.equals("new"))
		    		{
		    			//new timing
		    			mode = 3;
		    			// Same route as New Timing on the main menu.
		    			timingAction = 0;
		    			showEventList();
		    		}
		    		else if(option.equals("delete"))
		    		{
		    			//delete timing
		    			mode = 3;
		    			// Delete and view both go through the per-event timing list built by
		    			// showTimingList.
		    			timingAction = 2;
		    			showEventList();
		    		}
		    		else if(option.equals("view"))
		    		{
		    			//view times
		    			mode = 3;
		    			timingAction = 4;
		    			showEventList();
		    		}
	    		}
	    	}

	    	//select timing
	    	else if(d == selectTimingList)
	    	{
	    		if(c == backCommand)
	    		{
	    			// Back from the timing list returns to the event list without rebuilding it.
	    			display.setCurrent(selectEventList);
	    		}
	    		else if((c == List.SELECT_COMMAND)
		    			||(c == selectCommand))
	    		{
	    			// The list shows only the current event's timings, so its index counts
	    			// matching timings, not positions in timings.
	    			selectedTimingIndex = ((List)d).getSelectedIndex();

	    			//the list only holds the timings of the current event
	    			int count = 0;
	    			// Walks timings in the same order showTimingList used and stops at the n-th
	    			// timing of this event. Example: eventIds [2,5,5,2,5], current event 5, list
	    			// index 1: matches are at positions 1, 2, 4, so position 2 is chosen. This
	    			// only holds if timings has not been reordered since the list was built.
	    			for(int i = 0; i < timings.size(); i++)
	    			{
	    				Timing currentTiming = (Timing)timings.elementAt(i);
	    				if(currentTiming.eventId == currentEvent.id)
	    				{
	    					if(count == selectedTimingIndex)
	    					{
	    						selectedTiming = currentTiming;
	    						break;
	    					}
	    					count++;
	    				}
	    			}

	    			if(timingAction == 4)
	    			{
		    			//show timing details
	    				Alert timingDetailsAlert = new Alert("Details",selectedTiming.toString(),null,AlertType.INFO);
	    				// Details stay up until dismissed, then the timing list returns.
	    				timingDetailsAlert.setTimeout(Alert.FOREVER);
	    				display.setCurrent(timingDetailsAlert);
	    			}
	    			else if(timingAction == 2)
	    			{
	    				//delete timing
	    				deleteTimingForm.delete(0); //remove old placeholder text
	    				// delete(0) first removes the placeholder or previous message so only this
	    				// question is shown.
	    				deleteTimingForm.append("Are you sure you want to delete the timing '" + selectedTiming.formatSummary() +"'?");
	    				display.setCurrent(deleteTimingForm);
	    			}
	    		}
	    	}

	    	//delete timing form
	    	else if(d == deleteTimingForm)
	    	{
	    		if(c == yesCommand)
	    		{
	    			//perform timing deletion
	    			for(int i = 0; i < timings.size(); i++)
	    			{
	    				Timing currentTiming = (Timing)timings.elementAt(i);
	    				// Matches by id rather than by list index so the right timing is removed
	    				// whatever its position.
	    				if(currentTiming.id == selectedTiming.id)
	    				{
	    					//delete this timing
	    					timings.removeElementAt(i);
	    					break;
	    				}
	    			}

	    			saveTimings();
	    			// After deleting, control goes to the manage-times menu instead of the
	    			// shortened list.
	    			display.setCurrent(timingsList);
	    		}
	    		else
	    		{
	    			display.setCurrent(selectTimingList);
	    		}
	    	}

	    	//timer settings form
	    	else if(d == timerSettingsForm)
	    	{
	    		if(c == continueCommand)
	    		{
	    			//run timer
	    			if(!validateTimerSettings()) return;

	    			// Duration is in hundredths of a second: 1 h 2 min 3 s gives 360000 + 12000 +
	    			// 300 = 372300.
	    			long duration =	Integer.parseInt(hoursField.getString()) * (60 * 60 * 100)//hours
	    						+	Integer.parseInt(minutesField.getString()) * (60 * 100)//minutes
	    						+	Integer.parseInt(secondsField.getString()) * 100;//seconds

	    			// "Count down and stop" (index 0) selects mode 1; "Count down then up" selects
	    			// mode 2.
	    			timer.mode = (timingModeChoice.getSelectedIndex() == 0 ? 1 : 2);
	    			// Duration is set before reset so the reset starts from the new value.
	    			timer.setTimerDuration(duration);
	    			timer.reset();
	    			display.setCurrent(timer);
	    		}
	    		else if(c == backCommand)
	    		{
	    			backToMainMenu();
	    		}
	    	}

	    	//event view screen
	    	else if(d == eventTimesView)
	    	{
	    		if(c == backCommand)
	    		{
	    			display.setCurrent(selectEventList);
	    		}
	    		else if(c == detailsCommand)
	    		{
	    			// Details opens lap details from the graph.
	    			eventTimesView.showLapDetails();
	    		}
	    	}

	    	//timing options
	    	else if(d == optionsForm)
	    	{
	    		if(c == doneCommand)
	    		{
	    			// A rebuild is started only when the choice differs from the current skin;
	    			// otherwise Done just returns to the menu.
	    			if(!(skinChoice.getSelectedIndex() == skinIndex))
	    			{
	    				skinChanged = true;
	    				skinIndex = skinChoice.getSelectedIndex();

	    				// The loading screen stays up until run finishes and switches to the main
	    				// menu.
	    				display.setCurrent(loadingScreen);

	    				//carry out changes/reload screen in separate thread
	    				Thread thread = new Thread(this);
	    				// Rebuilding runs on a new thread so the event thread is not blocked while
	    				// the old skin is released and the new one loads.
	    				thread.start();
	    			}
	    			else
	    			{
	    				//return to main menu
	    				display.setCurrent(mainMenu);
	    			}

	    		}
	    	}

	    	//email timing form
	    	else if(d == emailForm)
	    	{
	    		if(c == backCommand)
	    		{
	    			//return to main menu
	    			display.setCurrent(mainMenu);
	    		}
	    		else if(c == continueCommand)
	    		{
	    			//save current email address
	    			saveEmailAddress();
	    			//send email to specified address
	    			sendEmailTimes(emailField.getString());
	    		}
	    	}

	    	//any other screen (e.g. message forms)
	    	else if(c == continueCommand)
	    	{
	    		// Catches Continue on screens with no branch of their own, such as forms created
	    		// by showMessage.
	    		display.setCurrent(mainMenu);
	    	}
	    }
	    /**
	     * Stores the stopwatch's current data as a new timing of currentEvent, which was set when
	     * the event was selected before recording began.
	     */
	    public final void recordTiming()
	    {
	    	//retrieve timing data
	    	Timing recordedTiming = timer.getLapData();

	    	// An empty run with a total of zero or less is not stored.
	    	if(recordedTiming.totalTime() <= 0)
	    	{
	    		System.out.println("No timing performed.");
	    		return;
	    	}

	    	//assign uid
	    	recordedTiming.id = timingUid++;
	    	recordedTiming.eventId = currentEvent.id;

	    	timings.addElement(recordedTiming);

	    	saveTimings();
	    }
	    /**
	     * Removes a timing by id, saves, then refills the graph for currentEvent using the same
	     * three-way choice as the view-times path.
	     */
	    public final void deleteTiming(int timingId)
	    {
	    	//delete timing with this id
			for(int i = 0; i < timings.size(); i++)
			{
				Timing currentTiming = (Timing)timings.elementAt(i);
				if(currentTiming.id == timingId)
				{
					//delete this timing
					timings.removeElementAt(i);
					break;
				}
			}

			// Saving also re-sorts timings by date before the graph is refilled.
			saveTimings();

			//refresh timings data
			eventTimesView.reset();
			eventTimesView.currentEvent = currentEvent;
			//retrieve times for this event
			for(Enumeration e = timings.elements(); e.hasMoreElements();)
			{
				Timing currentTiming = (Timing)e.nextElement();
				if(currentTiming.eventId == currentEvent.id)
				{
					eventTimesView.addLap(currentTiming);
				}
			}
			if(eventTimesView.getLapCount() <= 0)
			{
				// No times left for the event returns to a freshly built event list.
				showEventList(); //go back to event list if no further times exist for this event
				return;
			}
			else if(eventTimesView.getLapCount() == 1)
			{
				eventTimesView.showLapDetails(); //show only remaining timing
			}
			else
			{
				display.setCurrent(eventTimesView); //otherwise show event times view
			}
	    }
	    public final void backToMainMenu()
	    {
	    	display.setCurrent(mainMenu);
	    }
	    /*
	     * Validate event settings
	     */
	    public final boolean validateEvent()
	    {
	    	// Blank distance fields are turned into "0" before parsing so leaving them empty is
	    	// allowed.
	    	if(lapKmField.getString().length() <= 0)
	    		lapKmField.setString("0");

	    	if(lapMField.getString().length() <= 0)
	    		lapMField.setString("0");

	    	if(eventNameField.getString().length() <= 0)
	    	{
	    		// showAlert returns false, so this both shows the message and fails validation.
	    		return showAlert("Enter Name","Sorry, you must enter a name for your event");
	    	}
	    	else
	    	{
	    		//check for duplicates
	    		for(Enumeration e = events.elements(); e.hasMoreElements();)
	    		{
	    			LapRecord existingEvent = (LapRecord)e.nextElement();

	    			String lowerCaseName = existingEvent.name.toLowerCase();

	    			// Names are compared ignoring case. In mode 0 any match is rejected; in mode 1
	    			// a match is rejected only when it belongs to another event. Example: an
	    			// existing "Track" blocks a new "TRACK", but editing "Track" itself and
	    			// keeping its name is allowed.
	    			if(lowerCaseName.equals(eventNameField.getString().toLowerCase())
	    				&&((mode == 0)
	    					||((mode == 1)
	    						&&(existingEvent.id != currentEvent.id))))
	    			{
	    				return showAlert("Duplicate Name","Sorry, you already have an event with the name '" + eventNameField.getString() + "'");
	    			}
	    		}

	    		// Catches values too long for an int or non-digit text such as a lone minus sign.
	    		try
	    		{
		    		//check for valid numeric fields
		    		Integer.parseInt(lapKmField.getString());
		    		Integer.parseInt(lapMField.getString());
	    		}
	    		catch(NumberFormatException ex)
	    		{
	    			return showAlert("Invalid Distance","Sorry, you must enter a valid lap distance.");
	    		}
	    	}

	    	return true;
	    }
	    /**
	     * Checks the countdown fields and reports the first problem by alert; true only when all
	     * three parse, are in range and are not all zero.
	     */
	    public final boolean validateTimerSettings()
	    {
	    	int hours = 0;
	    	int minutes = 0;
	    	int seconds = 0;

	    	try
	    	{
	    		// An empty field throws NumberFormatException and is reported as an invalid value.
	    		hours = Integer.parseInt(hoursField.getString());
	    		minutes = Integer.parseInt(minutesField.getString());
	    		seconds = Integer.parseInt(secondsField.getString());
	    	}
	    	catch(NumberFormatException ex)
	    	{
	    		return showAlert("Invalid Value","Sorry, you must enter valid time values.");
	    	}

	    	if((hours < 0)
	    		||(hours > 99))
	    	{
	    		return showAlert("Invalid Value","Sorry, you must enter a valid hour value (0 to 99)");
	    	}
	    	if((minutes < 0)
		    		||(minutes > 59))
		    {
		    	return showAlert("Invalid Value","Sorry, you must enter a valid minute value (0 to 59)");
		    }
	    	if((seconds < 0)
		    		||(seconds > 59))
		    {
		    	return showAlert("Invalid Value","Sorry, you must enter a valid second value (0 to 59)");
		    }
	    	// At least one part must be positive; 0 h 0 min 0 s is rejected.
	    	if((hours <= 0)
	    		&&(minutes <= 0)
	    		&&(seconds <= 0))
	    	{
	    		return showAlert("Invalid Value","Sorry, you must enter a positive duration.");
	    	}

	    	return true;
	    }
	    /**
	     * Always returns false so validators can fail with a single return showAlert call; the
	     * alert stays up until dismissed and then the previous screen returns.
	     */
	    public final boolean showAlert(String title,String message)
	    {
	    	Alert eventValidationAlert = new Alert(title,message,null,AlertType.INFO);
            eventValidationAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(eventValidationAlert);
            return false;
	    }
	    public final void showEventList()
	    {
	    	// With no events, an alert is shown instead of an empty list and mode is left as set
	    	// by the caller.
	    	if(events.size() <= 0)
            {
            	showAlert("No Events","Sorry, you do not have any events defined.");
            	return;
            }

	    	// Rebuilt on every call so items follow the current events vector; the icon depends on
	    	// mode (edit, delete or plain event).
	    	selectEventList = new List("Select Event",Choice.IMPLICIT);

        	selectEventList.addCommand(backCommand);
        	if(debugFlag) selectEventList.addCommand(exitCommand);
        	selectEventList.setCommandListener(this);

        	for(int i = 0; i < events.size(); i++)
        	{
        		LapRecord currentEvent = (LapRecord)events.elementAt(i);
        		if(mode == 1) selectEventList.append(currentEvent.name,editEventIcon);
        		else if(mode == 2) selectEventList.append(currentEvent.name,deleteEventIcon);
        		else selectEventList.append(currentEvent.name,eventIcon);
        	}

        	display.setCurrent(selectEventList);
	    }
	    public final void showTimingList(int eventId)
	    {
	    	// Replaces the field before knowing whether any timing matches; with none, the alert
	    	// is shown and the new list is never displayed.
	    	selectTimingList = new List("Select Timing",Choice.IMPLICIT);

        	selectTimingList.addCommand(backCommand);
        	if(debugFlag) selectTimingList.addCommand(exitCommand);
        	selectTimingList.setCommandListener(this);

            //create list of recorded timings
        	int count = 0;
        	for(int i = 0; i < timings.size(); i++)
        	{
        		Timing currentTiming = (Timing)timings.elementAt(i);
        		if(currentTiming.eventId == eventId)
        		{
        			// Items are added in timings order, which the select handler relies on to map
        			// a list index back to a Timing.
        			selectTimingList.append(currentTiming.formatSummary(),null);
        			count++;
        		}
        	}

        	if(count <= 0)
        	{
        		showAlert("No Timings","Sorry, you have not recorded any times for this event.");
		    	return;
        	}

        	display.setCurrent(selectTimingList);
	    }
	    /**
	     * Loads the event id counter and all events from storage; returns false only when the
	     * events store does not exist, leaving events unchanged.
	     */
	    public final boolean loadEvents()
	    {
	        //check for existance
	        if(RecordStoreUtil.storeExists("event_uid"))
	        {
	            //load event uid from store
	            eventUid = RecordStoreUtil.readInt(RecordStoreUtil.loadBytes("event_uid"));
	        }

	        if(RecordStoreUtil.storeExists("events"))
	        {
	            //open stream
	            events = new Vector();
	            byte[] storedEvents = RecordStoreUtil.loadBytes("events");

	            try
	            {
	                //load each event
	                DataInputStream indata = new DataInputStream(new ByteArrayInputStream(storedEvents));

	                // Each record is a 4-byte int length followed by that many bytes, as
	                // saveEvents writes it. Example: records of 10 and 12 bytes make 30 bytes;
	                // cumulative goes 0, 14, 30 and the loop stops.
	                int totalLen = storedEvents.length;
	                int cumulative = 0;

	                while(cumulative < totalLen)
	                {
	                    //read LapRecord chunks

	                    //read in length of next record
	                    int chunkSize = indata.readInt();
	                    cumulative += 4;
	                    byte[] event = new byte[chunkSize];

	                    // Advances by the bytes actually read so the loop ends when the whole
	                    // array has been consumed.
	                    cumulative += indata.read(event,0,chunkSize);

	                    // The placeholder id 0 is passed only to construct the object that
	                    // fromBytes then fills from the record bytes.
	                    LapRecord newEvent = new LapRecord(0);
	                    newEvent.fromBytes(event);
	                    System.out.println("Loading: " + newEvent.toString());
	                    events.addElement(newEvent);
	                }
	                return true;
	            }
	            catch(IOException ex)
	            {
	                ex.printStackTrace();
	                return true;
	            }
	        }
	        else
	        {
	            System.out.println("Events records do not exist");
	            return false;
	        }
	    }
	    /**
	     * Rewrites the whole events store from the vector using the length-prefixed format
	     * loadEvents reads.
	     */
	    public final void saveEvents()
	    {
	        //extract byte data from events
	        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        DataOutputStream outdata = new DataOutputStream(byteStream);
	        for(Enumeration e = events.elements(); e.hasMoreElements();)
	        {
	            LapRecord currentEvent = (LapRecord)e.nextElement();
	            byte[] data = currentEvent.toBytes();
	            try
	            {
	                // writeInt stores the length as 4 big-endian bytes, matching readInt in
	                // loadEvents.
	                outdata.writeInt(data.length);
	                outdata.write(data,0,data.length);
	            }
	            catch(IOException ex)
	            {
	                ex.printStackTrace();
	            }
	            System.out.println("Saving: " + currentEvent.toString());
	        }
	        // With no events the store is deleted instead of saved empty, so the next loadEvents
	        // finds no store and keeps an empty vector.
	        if(events.size() > 0)
	        {
	        	//save events
	        	RecordStoreUtil.saveBytes(byteStream.toByteArray(),"events");
	        }
	        else if(RecordStoreUtil.storeExists("events"))
	        {
				//no user events
				RecordStoreUtil.deleteStore("events");
	        }

	        //save event uid
	        RecordStoreUtil.saveInt(eventUid,"event_uid");
	    }
	    /**
	     * Sorts timings by date, then rewrites the whole times store in the same length-prefixed
	     * format, and saves the next timing id.
	     */
	    public final void saveTimings()
	    {
	    	//sort timings by date order
	    	sortTimings();

	        //extract byte data from timings
	        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        DataOutputStream outdata = new DataOutputStream(byteStream);
	        for(Enumeration e = timings.elements(); e.hasMoreElements();)
	        {
	            Timing currentTiming = (Timing)e.nextElement();
	            byte[] timeData = currentTiming.toBytes();
	            try
	            {
	                outdata.writeInt(timeData.length);
	                outdata.write(timeData,0,timeData.length);
	            }
	            catch(IOException ex)
	            {
	                ex.printStackTrace();
	            }
	            System.out.println("Saving: " + currentTiming.toString());
	        }
	        // An empty list deletes the store, as saveEvents does for events.
	        if(timings.size() > 0)
	        {
	        	//save timings
	        	RecordStoreUtil.saveBytes(byteStream.toByteArray(),"times");
	        }
	        else if(RecordStoreUtil.storeExists("times"))
	        {
				//no timings
				RecordStoreUtil.deleteStore("times");
	        }

	        //save next uid
	        RecordStoreUtil.saveInt(timingUid,"time_uid");
	    }
	    /**
	     * Mirrors loadEvents for the timing id counter and the times store, using the same
	     * length-prefix format.
	     */
	    public final boolean loadTimings()
	    {
	        //check for existance
	        if(RecordStoreUtil.storeExists("time_uid"))
	        {
	            //load timing uid from store
	            timingUid = RecordStoreUtil.readInt(RecordStoreUtil.loadBytes("time_uid"));
	        }
	        if(RecordStoreUtil.storeExists("times"))
	        {
	            //open stream
	            timings = new Vector();
	            byte[] storedTimings = RecordStoreUtil.loadBytes("times");

	            try
	            {
	                //load each timing
	                DataInputStream indata = new DataInputStream(new ByteArrayInputStream(storedTimings));

	                int totalLen = storedTimings.length;
	                int cumulative = 0;

	                while(cumulative < totalLen)
	                {
	                    //read Timing chunks

	                    //read in length of next record
	                    int chunkSize = indata.readInt();
	                    cumulative += 4;
	                    byte[] timing = new byte[chunkSize];

	                    cumulative += indata.read(timing,0,chunkSize);

	                    // Each record is decoded into a fresh Timing by fromBytes.
	                    Timing newTiming = new Timing();
	                    newTiming.fromBytes(timing);
	                    System.out.println("Loading: " + newTiming.toString());
	                    timings.addElement(newTiming);
	                }
	                return true;
	            }
	            catch(IOException ex)
	            {
	                ex.printStackTrace();
	                return true;
	            }
	        }
	        else
	        {
	            System.out.println("Timing records do not exist");
	            return false;
	        }
	    }
	    public final void saveEmailAddress()
	    {
	        // The address is stored lower-cased, so the prefilled field shows it in lower case
	        // next time.
	        RecordStoreUtil.saveString(emailField.getString().toLowerCase(),"email_address");
	    }
	    public static String loadEmailAddress()
	    {
	        // Static because it only reads the store; run uses the result as the initial text of
	        // the email field.
	        return RecordStoreUtil.readString(RecordStoreUtil.loadBytes("email_address"));
	    }
	    /**
	     * Builds a table of rows for the email, each row a Vector with three columns (event name,
	     * date, lap) under a heading row, then hands it to EmailSender while the loading screen is
	     * shown.
	     */
	    public final void sendEmailTimes(String emailAddress)
	    {
	        /*
	        * Create two-dimensional vector object containing lap splits (first row holds the headings)
	        * One vector is used for each lap stored
	        */
	        Vector lapTimes = new Vector();

	        //headings only on first row
	        Vector headingRow = new Vector();
	        headingRow.addElement("Event Name");
    		headingRow.addElement("Date");
	        headingRow.addElement("Lap Times");
	        lapTimes.addElement(headingRow);

	        int splitCount = 0;
	        for(int i = 0; i < events.size(); i++)
	        {
	            // Counts this event's timings so later ones get a blank first column instead of
	            // repeating the event name.
	            int timingCount = 0; //used to add a blank column before each further timing of the event

	            LapRecord currentEvent = (LapRecord)events.elementAt(i);

	            // The first row of an event carries its name; rows after it in the same event
	            // start empty.
	            Vector v = new Vector(); //start new row for each different event
	           	v.addElement(currentEvent.name);

	            for(int j = 0; j < timings.size(); j++)
	            {
	               Timing currentTiming = (Timing)timings.elementAt(j);
	               if(currentTiming.eventId == currentEvent.id)
	               {
	                   if(timingCount > 0)
	                   {
	                	   // A further timing starts on the fresh row left by the previous lap,
	                	   // with a blank under the name column.
	                	   v.addElement("");//blank field

	                   }

	                   //timings found - add timing date and index for each lap
	                   v.addElement(currentTiming.formatDate()); //timing date (time can be derived from splits)

	                   //for each lap - expand timing across vector rows in column-oriented manner
	                   for(int k = 0; k < currentTiming.lapCount(); k++)
	                   {
	                	   // Laps after the first get blank name and date columns. Example: one
	                	   // timing with two laps gives rows [name, date, lap0] and ["", "",
	                	   // lap1].
	                	   if(k > 0)
	                	   {
	                		   v.addElement("");//blank field
	                		   v.addElement("");//blank field
	                	   }

	                	   //add split details
	                	   v.addElement(currentTiming.formatLap(k));

	                	   //add row to array
	                	   lapTimes.addElement(v);

	                	   //start new event row
	                	   v = new Vector();
	                   }

	                   timingCount++;
	               }
	            }

	            //NB a final row without laps is not added
	        }

	        //dump string data to email screen
	        display.setCurrent(loadingScreen);
	        // EmailSender receives the table, the address and this MIDlet.
	        emailSender = new EmailSender(lapTimes,emailAddress,this);
	        emailSender.start();
	    }
	    /**
	     * Builds a throwaway message form whose Continue is handled by the last branch of
	     * commandAction, returning to the main menu.
	     */
	    public final void showMessage(String title,String message)
	    {
	    	Form form = new Form(title);
	    	form.append(message);
	    	if(debugFlag) form.addCommand(exitCommand);
	    	form.addCommand(continueCommand);
	    	form.setCommandListener(this);
	    	display.setCurrent(form);
	    }
	    /**
	     * Use selection sort to re-order vector in date ascending order.
	     */
	    public final void sortTimings()
	    {
	    	// Selection sort: each pass moves the earliest remaining timing from timings into
	    	// sortedTimings. Example: dates 30, 10, 20 are moved in the order 10, 20, 30.
	    	Vector sortedTimings = new Vector();

	        int lowestTimingIndex = 0;
	        long lowestTime = 0;
	        long currentTime = 0;

	        // Each pass removes one element from timings, so the loop ends after as many passes as
	        // there were timings.
	        while(timings.size() > 0)
	        {
	            lowestTimingIndex = -1; //reset lowest timing index each time - decrementing vector size ensures no endless loop

	            for(int j = 0; j < timings.size(); j++)
	            {
	                currentTime = ((Timing)timings.elementAt(j)).date.getTime();
	                // Strict less-than keeps the first of equal dates, so timings with the same
	                // date keep their relative order.
	                if((lowestTimingIndex == -1)
	                    ||(currentTime < lowestTime))
	                {
	                    lowestTime = currentTime;
	                    lowestTimingIndex = j;
	                }
	            }

	            //add lowest timing and remove from vector (if actually found)
	            if(lowestTimingIndex >= 0)
	            {
	                sortedTimings.addElement(timings.elementAt(lowestTimingIndex));
	                timings.removeElementAt(lowestTimingIndex);
	            }
          }

        //reset timings
        timings = sortedTimings;

	    }
	    public final void goToMainMenu()
	    {
	    	display.setCurrent(mainMenu);
	    }
	    /**
	     * Same steps as showEndAd: destroyApp(false), then the end ad with the same configuration
	     * keys.
	     */
	    public final void showExitAd()
	    {
	    	destroyApp(false);
	        configHashTable = new Hashtable ();
            configHashTable.put("appId", "VSERV_APP_ID");
            configHashTable.put("viewMandatory","true");
            new VservManager(this, configHashTable).showAtEnd();

	    }
	    public final void backToMainMenuFromEvents()
	    {
	    	display.setCurrent(mainMenu);
	    }
	    /**
	     * Empty hooks called from startApp, pauseApp and destroyApp.
	     */
	    public void startMainApp() {}
	    public void pauseMainApp() {}
	    public void destroyMainApp(boolean unconditional) {}

	    /**
	     * Forwards the pause only once the ad manager's startMainApp flag is set.
	     */
	    public void pauseApp()
	    {
	       if(VservManager.startMainApp == false)
	       {
	           return;
	       }
	       pauseMainApp();
	    }
	    /**
	     * Does nothing beyond calling the empty destroyMainApp; it does not call notifyDestroyed.
	     */
	    public void destroyApp(boolean unconditional)
	    {
	      destroyMainApp(unconditional);
	    }

	    /**
	     * Resets state to defaults, shows the animated loading screen, then starts run on a new
	     * thread with skinChanged false so run takes the full initialisation branch.
	     */
	    public void constructorMainApp()
	    {
	      eventUid = 0;
	      mode = 0;
	      eventIndex = 0;
	      currentEvent = null;
	      timingUid = 0;
	      timingAction = 0;
	      selectedTimingIndex = 0;
	      selectedTiming = null;
	      skinIndex = 0;
	      skinChanged = false;

	      fullVersionFlag = false; //when set, Select commands are added to the lists and the help screen
	      debugFlag = false; //debug flag adding exit commands to the screens
	      // These three flags must be set before the thread starts, because run reads them to
	      // decide which commands and menu items to add.
	      emailEnabled = true; //flag indicating whether emailing of timings is enabled or not. When disabled "Email Times" option not added main menu.

	      // Display.getDisplay needs this MIDlet instance, and display is used by every screen
	      // switch.
	      display = Display.getDisplay(this);

	      //create exit command
	      exitCommand = new Command("Exit",Command.EXIT,0);

	      //show loading screen
	      loadingScreen = new AnimationCanvas("/loading.png",15,8);
	      loadingScreen.addCommand(exitCommand);
	      loadingScreen.setCommandListener(this);
	      loadingScreen.startAnimation();
	      display.setCurrent(loadingScreen);

	      skinChanged = false;

	  	  //carry out bulk of initialisation in separate thread
	  	  Thread thread = new Thread(this);
	  	  // Started last, after the loading screen is current and every field run reads has been
	  	  // set.
	  	  thread.start();
	    }

	    /**
	     * When the ad manager's startMainApp flag is set, calls the empty startMainApp and
	     * returns; otherwise shows the start ad once, guarded by isStartInstanceRunning.
	     */
	    protected void startApp()
	    {
	      if(VservManager.startMainApp)
	      {
	          startMainApp();
	          return;
	      }

	      if ((isStartInstanceRunning==true))
	      {
	          return;
	      }
	      // Set before requesting the ad so a second startApp call while the ad is up returns
	      // early.
	      isStartInstanceRunning=true;
	      //show ad
	      configHashTable = new Hashtable ();
          configHashTable.put("appId", "VSERV_APP_ID");
          configHashTable.put("viewMandatory","true");
	      new VservManager(this, configHashTable).showAtStart();
	    }
}
