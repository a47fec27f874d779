import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/*
 * Stand-in for VservManager of the Vserv ad SDK (an ad service that is not
 * part of this application). It shows no ad: showAtStart() hands straight on
 * to the application's own start, showAtEnd() ends the MIDlet.
 */

public class VservManager {
	public static boolean startMainApp = false;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((StopWatch)midlet).constructorMainApp();
		((StopWatch)midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
