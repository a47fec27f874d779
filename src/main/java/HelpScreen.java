/*
 * Drives a two-level help browser built from one flat string array: a List menu of section titles,
 * and a Form that shows one section's body text. The constructor loads the entry icon and builds
 * the menu at once, and the two setters rebuild it whenever a flag changes so that its commands
 * match the flags. commandAction tells the two screens apart by object identity. Select on the
 * menu opens a section, Back on a section returns to the menu, and Back on the menu hands control
 * to StopWatch. Exit, from either screen, calls StopWatch.showExitAd.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * HelpScreen
 * a class to navigate the help dialogue
 */

public final class HelpScreen implements CommandListener {
    private Display display;
    /**
     * Receives the navigation calls that leave help: backToMainMenu from the menu's Back, and
     * showExitAd from Exit.
     */
    private StopWatch stopWatch;

    /**
     * Stays null if the image fails to load, and menu entries are then appended with no image.
     */
    private Image helpIcon;
    /**
     * Same layout as HELP_TEXT: index 0 is the menu title, followed by title and body pairs.
     */
    private String[] sections;

    private List menuList;
    private Form sectionForm;

    private Command backCommand;
    private Command selectCommand;
    private Command exitCommand;
    /**
     * Both flags start false, so the menu built by the constructor carries only Back.
     */
    private boolean selectEnabled = false;
    private boolean exitEnabled = false;

    /**
     * Section n has its title at index 1 + 2n and its body at index 2 + 2n. For example, menu
     * position 2 maps to index 5, "Making Timings", and index 6, its body.
     */
    private static final String[] HELP_TEXT = {
        // First string is the menu title
        "Instructions",
        // Then alternate between menu entries and form contents
        "Overview", "The Sports Companion is an advanced tool to allow you to record event times, and then review these in a variety of ways.\n\nThe Companion also allows you to email data you have collected to your computer as an Excel file. Please read the rest of the instruction sections below to get the most from this product.",
        "Events", "Each timing you make is associated with an event. You can create, edit and delete events from the 'Events' menu.\n\nSelect 'New' to create a new event, you will need to enter a unique name for the event, and optionally the lap distance and any notes. If the distance is specified the average speed will be calculated for each lap time.\n\nTo delete, select 'Delete' and choose the event you want to delete. Deleting an event will also delete all times associated with it.\n\nYou can edit any detail of an event by selecting 'Edit' and choosing the event to edit.",
        "Making Timings", "To make a new timing you must have first created an event to associate it with, see the Events section for details on how to do this.\n\nSelect 'New Timing' to create a new timing, the stopwatch will appear. The top line displays the event name and timing number in brackets.\n\nThe first line of digits displays the current lap and the previous lap time, the second line displays the current lap time and the third line shows the total elapsed time.\n\nTo start/stop the stopwatch either press the centre button on the direction pad or press 1. To reset the timer press 'Reset' or 3. To begin a new lap press 'New Lap' or press 3 when the timer is running.\n\nEvery time you begin a new timing the previous timing will always be saved to its associated event, see Deleting Times for instructions on erasing unwanted times.",
        "Viewing Times", "To view the timings you have made for an event select 'View Timings' from the main menu then select the event you want to view.\n\nThe graph shows the all the times you have registered for the selected event. Use the left and right buttons on the direction pad to change the selected timing, details of the selected timing are shown at the bottom of the screen.\n\nPress the centre button on the pad to view detailed information on the selected timing, from the detailed view you can also delete the timing.",
        "Deleting Times", "To delete a single timing, view the event associated with the timing and select the details on the timing you want to delete (see Viewing Times). Next select 'Delete' and confirm the prompt to delete the timing, the updated graph will then be displayed.\n\nTo delete an event and all timings associated with it, select 'Events' then select 'Delete' from the events menu. Next select the event you want to delete and confirm the prompt.",
        "Countdown Timer", "To start a new countdown timing select 'Countdown Timer' from the main menu, then specify the start time in hours, minutes and seconds. You can also set the countdown mode to either stop at the end of the duration or count back up.\n\nSelect 'Continue' to display the timer. To start/stop the countdown press the centre button on the direction pad or press 1, to reset the countdown stop the timer and press 'Reset' or press 3.",
        "Email Times", "To send your stopwatch data to your email address as a standard CSV spreadsheet file select 'Email Times' from the main menu. On the next form enter your email address and select 'Continue' to initiate the transfer.\n\nThe application will then try to connect to the Internet and send your data.\n\nYour handset must be correctly setup in order to use this function, please contact your network provider for support on setting up your phone.\n\nFor the email export you will only be charged for the cost of the data transfer.",
        "Options", "You can change the look of the stopwatch by selecting the 'Options' menu and selecting one of the three skins."
    };


    public HelpScreen(Display display, StopWatch stopWatch) {
        this.display = display;
        this.stopWatch = stopWatch;

        // All three commands share priority 0, so their relative placement is left to the device's
        // command types.
        backCommand = new Command("Back", Command.BACK, 0);
        selectCommand = new Command("Select", Command.OK, 0);
        exitCommand = new Command("Exit", Command.EXIT, 0);

        // A failure here is only logged, and construction carries on without an icon.
        try {
            helpIcon = Image.createImage("/icons/help.png");
        } catch (Exception e) {
            System.err.println("Unable to load /icons/help.png");
            e.printStackTrace();
        }

        // Ensures menuList is non-null once the constructor returns.
        setSections(HELP_TEXT);

    }

    public final void setSelectEnabled(boolean isEnabled) {
        // Rebuilding creates a fresh List, so it is done only when the flag actually changes
        // value.
        if (selectEnabled != isEnabled) {
            selectEnabled = isEnabled;
            buildMenu();
        }
    }


    public final void setExitEnabled(boolean isEnabled) {
        if (exitEnabled != isEnabled) {
            exitEnabled = isEnabled;
            buildMenu();
        }
    }

    private void setSections(String[] sections) {
        this.sections = sections;
        buildMenu();
    }

    public final void show() {
        // Rebuilds only if no menu exists yet, which keeps the current selection otherwise.
        if (menuList == null) {
            buildMenu();
        }
        display.setCurrent(menuList);
    }

    /**
     * section is the menu position; a fresh Form replaces the previous one on every call.
     */
    private void showSection(int section) {
        try {
            // An index beyond the array throws here, and the catch below logs it while the current
            // screen stays shown.
            sectionForm = new Form(sections[1 + (section * 2)]);
            sectionForm.append(sections[2 + (section * 2)]);
            sectionForm.addCommand(backCommand);
            // The Exit command is attached only if exitEnabled holds at the moment this form is
            // built.
            if (exitEnabled) {
                sectionForm.addCommand(exitCommand);
            }
            sectionForm.setCommandListener(this);
            display.setCurrent(sectionForm);
        } catch (Exception e) {
            System.err.println("Invalid help section " + section);
            e.printStackTrace();
        }
    }

    /**
     * buildMenu
     * builds the list of help sections from the sections array
     */

    private void buildMenu() {
        // Drops the old list's reference before asking for garbage collection, so the old List and
        // its entries can be reclaimed before the new one is allocated.
        menuList = null;
        System.gc();
        menuList = new List(sections[0], List.IMPLICIT);
        menuList.addCommand(backCommand);
        if (selectEnabled) {
            menuList.addCommand(selectCommand);
        }
        if (exitEnabled) {
            menuList.addCommand(exitCommand);
        }
        menuList.setCommandListener(this);
        // Visits only the odd indices, which hold titles. With the 17 strings of HELP_TEXT, i runs
        // 1, 3, …, 15 and yields 8 entries, each at position (i - 1) / 2.
        for (int i = 1; i < sections.length; i += 2) {
            menuList.append(sections[i], helpIcon);
        }
    }


    public final void commandAction(Command command, Displayable screen) {
        // Not exclusive with the checks below; Exit then matches neither Back nor Select, so
        // nothing further happens.
        if (command == exitCommand) {
            stopWatch.showExitAd();
        }
        if (screen == sectionForm) {
            if (command == backCommand) {
                display.setCurrent(menuList);
            }
        } else if (screen == menuList) {
            // List.SELECT_COMMAND is delivered when an entry of the IMPLICIT list is activated;
            // selectCommand is the extra softkey, present only when enabled.
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                showSection(menuList.getSelectedIndex());
            } else if (command == backCommand) {
                // Back on the menu leaves help altogether, rather than stepping back to a section.
                stopWatch.backToMainMenu();
            }
        }
    }

}
