/*
 * Acts as the MIDlet that builds every metronome screen and serves as their shared controller. The
 * constructor opens the persistent store, copies key codes and effects into Utils' static fields,
 * and points each screen's back-reference at this object. It then picks the first screen, which
 * startApp shows. Screens call newMenuRequest with numeric ids to switch screens or open popups,
 * and call metroSoftAction or metroAction for soft keys and playback events. menuState records the
 * active section (10s tempo, 20s beat, 30s playback) and decides which engine start and stop
 * reach. The running and deleteMode flags decide which labels addCommands puts on a canvas.
 */
package com.fenvefen.vmetronome;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Alert;
import unnamed.BeatView;
import unnamed.Controller;
import unnamed.KeyBinding;
import unnamed.KeySetupWizard;
import unnamed.MetronomeCanvas;
import unnamed.MetronomeMidlet;
import unnamed.SequenceEditor;
import unnamed.SequenceMenuController;
import unnamed.TempoView;
import unnamed.Utils;

public class VMetronome extends MIDlet {

	/**
	 * Opened in the constructor, then saved and set to null in destroyApp, so nothing may use it
	 * after exit.
	 */
	public Controller store = new Controller();
	/**
	 * 10/11, 20/21 and 30/31 select the tempo, beat or playback engine in metroSoftAction and
	 * pauseApp. Popup cases in newMenuRequest set it back to 30 (or 40) after opening.
	 */
	public int menuState;
	/**
	 * Next step index passed to keySetupWizard.start; it is post-incremented on each use and reset
	 * to 0 by menu 60.
	 */
	public int keySetupStep = 0;

	public MetronomeCanvas currentScreen = new MetronomeCanvas();
	public TempoView tempoScreen = new TempoView();
	public BeatView beatScreen = new BeatView();
	public SequenceMenuController playbackScreen = new SequenceMenuController();
	public MetronomeMidlet menuScreens = new MetronomeMidlet();
	public KeySetupWizard keySetupWizard = new KeySetupWizard();
	public SequenceEditor storageScreen = new SequenceEditor();
	/**
	 * metroSoftAction compares commands by reference against these fields, so each label must stay
	 * this single instance.
	 */
	public KeyBinding menuCommand = new KeyBinding("Menu", 1);
	public KeyBinding stopCommand = new KeyBinding("Stop", 2);
	public KeyBinding startCommand = new KeyBinding("Start", 2);
	public KeyBinding continueCommand = new KeyBinding("Continue", 2);
	public KeyBinding deleteCommand = new KeyBinding("Delete", 1);
	public Display display;
	/**
	 * Whatever Display showed before this MIDlet; menu 100 restores it on exit.
	 */
	public Displayable previousScreen;
    public boolean running = false;
	public boolean deleteMode = false;
	public boolean menuShown = false;
	/**
	 * Set only by metroAction for flag 0x10; the stop handler reads it and then clears it.
	 */
	public boolean stopRequested = false;

	public VMetronome() {
		new Utils();
		try {
			// A failed open is only printed; the constructor goes on reading settings from the
			// store anyway.
			store.open();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// A clearKey of 0 marks key setup as not done yet, which the branch below checks.
		Utils.noClearKey = store.isNoClearKey();
		Utils.clearKey = store.getClearKey();
		Utils.leftSoftKey = store.getLeftSoftKey();
		Utils.rightSoftKey = store.getRightSoftKey();

		tempoScreen.metronome = this;
		beatScreen.metronome = this;
		playbackScreen.menuListener = this;
		menuScreens.metronome = this;
		keySetupWizard.metronome = this;
		storageScreen.metronome = this;
		playbackScreen.metronomeListener = this;

		display = Display.getDisplay(this);
		Utils.display = display;

		previousScreen = display.getCurrent();
		Utils.setEffects(store.getEffects());

		// With key setup done, the last saved menu is restored. Otherwise the wizard starts at
		// step 0 and keySetupStep becomes 1, so the next menu 70 shows step 1.
		if ( Utils.clearKey != 0 ) {
			loadScreen(store.getLastMenu());
		} else {
			currentScreen = keySetupWizard.start(store,keySetupStep++);
		}

		storageScreen.sequenceMenu = playbackScreen;

	}
    public void startApp() {
		// Sets the screen chosen by the constructor: the saved menu's screen, the registration
		// screen, or the first key-setup step when clearKey is zero.
		display.setCurrent(currentScreen);
		Utils.setVersion( getAppProperty("MIDlet-Version") );
	}
	/**
	 * Stops all three engines whatever menuState is, then clears running and swaps labels, so the
	 * canvas shows Start rather than Stop on resume.
	 */
	public void pauseApp() {
		tempoScreen.stop();
		beatScreen.stop();
		playbackScreen.stop();

		if ( (menuState == 30) || (menuState == 31) ) {
			playbackScreen.close();
		}

		running = false;
	    removeCommands(currentScreen);
		addCommands(currentScreen);
	}
	/**
	 * Closes playback if it is active, then saves; a failing save is only printed.
	 */
	public void destroyApp(boolean unconditional) {
		if ( (menuState == 30) || (menuState == 31) ) {
			playbackScreen.close();
		}

		try {
			store.save();
		} catch(Exception e) {
			e.printStackTrace();
		}
		store = null;
		currentScreen.stop();
	}
	/**
	 * The blocks are independent ifs, so one call can change delete mode through action and also
	 * handle command. Action 3 swaps Menu for Delete; action 4 swaps back, showing Menu only while
	 * menuShown is true.
	 */
	public void metroSoftAction(int action, KeyBinding command) {
		if ( action == 3 ) {
			currentScreen.hideLabel(menuCommand);
			currentScreen.showLabel(deleteCommand);
			deleteMode = true;
		}

		if ( action == 4 ) {
			currentScreen.hideLabel(deleteCommand);
			if ( menuShown == true ) {
				currentScreen.showLabel(menuCommand);
			}
			deleteMode = false;
		}

		if ( command == stopCommand ) {
			running = false;

			if ( (menuState == 11) || (menuState == 10) ) {
				tempoScreen.stop();
			}
			if ( (menuState == 21) || (menuState == 20) ) {
				beatScreen.stop();
			}
			// Playback is rewound by reset unless stopRequested is set, so a stop coming from flag
			// 0x10 keeps the position for Continue.
			if ( (menuState == 31) || (menuState == 30) ) {
				playbackScreen.stop();
				if ( stopRequested == false ) playbackScreen.reset();
			}

			currentScreen.hideLabel(stopCommand);
			// Continue is offered only for a held playback stop in a part that ends at a pause; in
			// every other case the label goes back to Start.
			if ( (stopRequested == true) && (playbackScreen.playsToEnd == false) && ( (menuState == 31) || (menuState == 30) ) ) {
				currentScreen.showLabel(continueCommand);
			} else {
				currentScreen.showLabel(startCommand);
			}

			stopRequested = false;

			currentScreen.repaint();
		}

		// Start and Continue both start the current section's engine; Continue resumes only
		// because the earlier stop skipped reset.
		if ( (command == startCommand) || (command == continueCommand) ) {
			running = true;

			currentScreen.hideLabel(startCommand);
			currentScreen.showLabel(stopCommand);

			if ( (menuState == 11) || (menuState == 10) ) {
				tempoScreen.start();
			}
			if ( (menuState == 21) || (menuState == 20) ) {
				beatScreen.start();
			}
			if ( (menuState == 31) || (menuState == 30) ) {
				playbackScreen.start();
			}
		}

		// Opening the main menu stops every engine and removes the labels, which also clears
		// menuShown.
		if ( command == menuCommand ) {
			if ( (menuState == 31) || (menuState == 30) ) {
				playbackScreen.close();
			}

			tempoScreen.stop();
			beatScreen.stop();
			playbackScreen.stop();
			running = false;
			currentScreen.openPopup(menuScreens.createMainMenu(store));
			currentScreen.repaint();
		    removeCommands(currentScreen);
		}

		if ( command == deleteCommand ) {
			currentScreen.handleBack();
		}
	}

	/**
	 * With both bits set (flags 0x30), the first stop keeps the position and shows Continue, then
	 * clears stopRequested. The second stop then resets playback and shows Start.
	 */
	public void metroAction(int flags) {
		// 0x10 stops without rewinding, so that playback can be continued
		if ( (flags & 0x10) == 0x10 ) {
			stopRequested = true;
			metroSoftAction(2, stopCommand);
		}
		if ( (flags & 0x20) == 0x20 ) {
			metroSoftAction(2, stopCommand);
		}
	}

	/**
	 * Used only by the constructor. It assigns currentScreen without showScreen, because startApp
	 * displays it later. A beat count other than 12 gives the trial screen. An unknown menu id
	 * falls back to tempo.
	 */
	private void loadScreen(int menu) {
		if ( store.getBeatCount() == 12 ) {
			switch ( menu ) {
				case 10:
					currentScreen = tempoScreen.createScreen(store);
					addCommands(currentScreen);
					menuState = 10;
					menuScreens.bpm = 10;
				break;
				case 20:
					currentScreen = beatScreen.createScreen(store);
					addCommands(currentScreen);
					menuState = 20;
					menuScreens.bpm = 20;
				break;
				case 30:
					currentScreen = playbackScreen.createScreen(store);
					addCommands(currentScreen);
					menuState = 30;
					menuScreens.bpm = 30;
				break;
				default:
					currentScreen = tempoScreen.createScreen(store);
					addCommands(currentScreen);
					menuState = 10;
					menuScreens.bpm = 10;
				break;
			}
		} else {
			currentScreen = menuScreens.createTrialScreen(store);
			menuScreens.bpm = 41;
		}
	}

	/**
	 * menuState is assigned first, so popup cases overwrite it afterwards, and ids without a case
	 * only change menuState. Only 10, 20 and 30 are saved as the last menu; the sub-screens 11, 21
	 * and 31 are not.
	 */
	public void newMenuRequest(int menuid) {
		menuState = menuid;
		switch ( menuState ) {
			case 10:
				MetronomeCanvas c = tempoScreen.createScreen(store);
				addCommands(c);
				showScreen(c);
				store.setLastMenu(menuState);
				menuScreens.bpm = 10;
			break;
			case 20:
				MetronomeCanvas c2 = beatScreen.createScreen(store);
				addCommands(c2);
				showScreen(c2);
				store.setLastMenu(menuState);
				menuScreens.bpm = 20;
			break;
			case 30:
				MetronomeCanvas c3 = playbackScreen.createScreen(store);
				addCommands(c3);
				showScreen(c3);
				store.setLastMenu(menuState);
				menuScreens.bpm = 30;
			break;
			case 11:
				MetronomeCanvas c4 = tempoScreen.createSubScreen(store);
				addCommands(c4);
				showScreen(c4);
			break;
			case 21:
				MetronomeCanvas c5 = beatScreen.createSubScreen(store);
				addCommands(c5);
				showScreen(c5);
			break;
			case 31:
				MetronomeCanvas c6 = playbackScreen.createSubScreen(store);
				addCommands(c6);
				showScreen(c6);
			break;
			case 32:
				currentScreen.openPopup(playbackScreen.createConfirmMenu(store));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 33:
				currentScreen.closePopup();
				menuState = 30;
			break;
			case 34:
				playbackScreen.close();
				tempoScreen.stop();
				beatScreen.stop();
				playbackScreen.stop();
				running = false;
				removeCommands(currentScreen);
				currentScreen.openPopup(playbackScreen.createFileMenu(store));
				currentScreen.repaint();
			break;
			case 35:
				addCommands(currentScreen);
				currentScreen.closePopup();
				menuState = 30;
			break;
			case 36:
				currentScreen.openPopup(storageScreen.createMessageAlert(store,"Error","Couldn't save because of an error in the sequence. Press 'start' to see details about the error!",30));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 40:
				MetronomeCanvas c7 = menuScreens.createRegistrationScreen(store);
				addDeleteCommand(c7);
				showScreen(c7);
			break;
			case 41:
				// With a beat count of 12 the trial screen is skipped and menu 60 reopens the last
				// menu.
				if ( store.getBeatCount() != 12 ) {
					showScreen(menuScreens.createTrialScreen(store));
				} else {
					newMenuRequest(60);
				}
			break;
			case 42:
				menuScreens.createUpdateScreen(store);
			break;
			case 43:
				currentScreen.openPopup(menuScreens.createMainMenu(store));
				currentScreen.repaint();
			break;
			case 44:
				// The check's own thread asks for 44, possibly before 42 has returned.
				currentScreen.openPopup(menuScreens.updateMenu);
				currentScreen.repaint();
			break;
			case 45:
				currentScreen.openPopup(storageScreen.createMessageAlert(store,"Full By Kestrel!..","Thank you for buying the Unlock Key. Select OK in order to save registration. The Metronome will quit. You can hereafter restart!",100));
				currentScreen.repaint();
				menuState = 40;
			break;
			case 50:
				showScreen(menuScreens.createOptionsScreen(store));
			break;
			case 100:
				// The earlier screen is restored before the store is saved and the MIDlet ends.
				display.setCurrent(previousScreen);
				destroyApp(true);
				notifyDestroyed();
			break;
			// Every value this method stores as the last menu is 10, 20 or 30. The wizard counter
			// is reset afterwards so setup starts over next time.
			case 60:
				newMenuRequest( store.getLastMenu() );
				keySetupStep = 0;
			break;
			case 70:
				// keySetupStep moves on one step for each request and is reset by case 60.
				showScreen(keySetupWizard.start(store,keySetupStep++));
			break;
			case 110:
				currentScreen.openPopup(playbackScreen.createEraseMenu(store));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 120:
				addCommands(currentScreen);
				currentScreen.openPopup(playbackScreen.createBarMenu(store));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 121:
				// Labels come back and the popup closes before playback starts through the normal
				// Start path.
				addCommands(currentScreen);
				currentScreen.closePopup();
				menuState = 30;
				metroSoftAction(2, startCommand);
			break;
			case 130:
				// A null result leaves the current screen in place.
				MetronomeCanvas c8 = storageScreen.saveSequence(store);
				if ( c8 != null ) showScreen(c8);
			break;
			case 131:
				showScreen(storageScreen.createSaveForm(store));
			break;
			case 132:
				showScreen(storageScreen.createLoadForm(store));
			break;
			case 133:
				MetronomeCanvas c9 = storageScreen.saveToWeb(store);
				if ( c9 != null ) showScreen(c9);
			break;
			case 134:
				showScreen(storageScreen.createWebSaveForm(store));
			break;
			case 135:
				showScreen(storageScreen.createWebOpenForm(store));
			break;
			case 136:
				showScreen(storageScreen.createDeleteForm(store));
			break;
			case 137:
				currentScreen.openPopup(storageScreen.createDeleteAlert(store));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 138:
				// The web reply is applied before the popup is closed and clearWaiting runs last.
				storageScreen.applyWebResponse();

				addCommands(currentScreen);
				currentScreen.closePopup();
				menuState = 30;
				storageScreen.clearWaiting();
			break;
			case 200:
				currentScreen.openPopup(storageScreen.createMessageAlert(store,"Error","Storage is full. Try to delete some sequences and try again",30));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 201:
				currentScreen.openPopup(storageScreen.createMessageAlert(store,"Error","Please enter the composer and the title",33));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 202:
				// The waiting flag is set before the message is shown; menus 138 and 203 clear it.
				storageScreen.setWaiting();
				currentScreen.openPopup(storageScreen.createMessageAlert(store,"Wait","Contacting webserver. Please wait!",30));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 203:
				storageScreen.clearWaiting();
				currentScreen.openPopup(storageScreen.createMessageAlert(store,"Error","Maybe you entered a wrong sequence ID number or server is down",30));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 204:
				currentScreen.openPopup(storageScreen.createWebSavedAlert(store));
				currentScreen.repaint();
				menuState = 30;
			break;
			case 80:
				try {
					platformRequest("http://www.metronome-vendor.example/wap/VMetronome.jar");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			break;
		}
	}

	/**
	 * Reads the old screen's highlight before replacing it. The scroll offset is folded into y,
	 * e.g. highlightY 40 with scrollY 20 passes 60. The old canvas is stopped after the display
	 * has already switched.
	 */
	private void showScreen(MetronomeCanvas nextScreen) {
		display.setCurrent(nextScreen);
		currentScreen.stop();
		nextScreen.setCurrent(currentScreen.highlightX,currentScreen.highlightY+currentScreen.scrollY,currentScreen.highlightWidth,currentScreen.highlightHeight);
		currentScreen = nextScreen;
	}

	/**
	 * Shows Menu or Delete by deleteMode and Start or Stop by running, then sets the
	 * back-reference and marks the menu shown.
	 */
	private void addCommands(MetronomeCanvas c) {
		if ( deleteMode == false ) {
			c.showLabel(menuCommand);
		} else {
			c.showLabel(deleteCommand);
		}
		if ( running == false ) {
			c.showLabel(startCommand);
		} else {
			c.showLabel(stopCommand);
		}
		c.metronome = this;
		menuShown = true;
	}

	/**
	 * Gives the registration screen only the Delete label, and only in delete mode; menuShown is
	 * left as it is.
	 */
	private void addDeleteCommand(MetronomeCanvas c) {
		if ( deleteMode == true ) {
			c.showLabel(deleteCommand);
		}
		c.metronome = this;
	}

	/**
	 * Continue is not hidden here; metroSoftAction swaps it only through the stop path.
	 */
	private void removeCommands(MetronomeCanvas c) {
		c.hideLabel(menuCommand);
		c.hideLabel(deleteCommand);
		c.hideLabel(startCommand);
		c.hideLabel(stopCommand);

		menuShown = false;
	}
}
