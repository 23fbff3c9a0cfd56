/*
 * Builds the metronome's menu, options, trial and registration screens, turns item selections on
 * them into numeric menu requests, and checks online for a newer release on a background thread.
 * Each create method stores the Controller it is given in recordStore and registers this object as
 * the listener, so handleAction and saveSettings use whichever store was passed last. handleAction
 * compares the chosen item by identity against the fields the builders filled and forwards a menu
 * code through showMenu. The bpm field remembers a code so the OK buttons can return to it.
 */
package unnamed;

import com.fenvefen.vmetronome.VMetronome;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class MetronomeMidlet implements ActionHandler, Runnable {
	public Controller recordStore;

	public VMetronome metronome;

	/**
	 * Holds the last menu code chosen, not a tempo: 10, 20 or 30 from the mode items, 41 from
	 * Register, or 41 or 45 from checkUnlockKey; the OK handlers pass it back to showMenu.
	 */
	public int bpm = 10;

	public MetronomeCanvas registrationScreen;

	public LabelItem okButton;

	public LabelItem idLabel;

	public LabelItem urlLabel;

	public LabelItem phoneCodeLabel;

	public LabelItem unlockKeyLabel;

	public NumericEditor unlockKeyField;

	public StringItem buyText;

	public LabelItem titleItem;

	public LabelItem versionLabel;

	/**
	 * This one instance is added to several screens, and more than once to the same screen.
	 */
	public LabelItem spacer = new LabelItem(" ", 0, 1);

	public Alert mainMenu;

	public LabelItem singleItem;

	public LabelItem polyItem;

	public LabelItem sequenceItem;

	public LabelItem registrationItem;

	public LabelItem updatesItem;

	public LabelItem optionsItem;

	public LabelItem exitItem;

	public Alert updateMenu;

	public StringItem updateText;

	public LabelItem closeItem;

	public LabelItem updateNowItem;

	public MetronomeCanvas optionsScreen;

	public LabelItem bpmLabel;

	public WrappingChoice bpmCurveChoice;

	public LabelItem optionsOkItem;

	public NumberEditor volumeGauge;

	public LabelItem volumeLabel;

	public WrappingChoice effectsChoice;

	public LabelItem effectsLabel;

	public LabelItem buttonSetupItem;

	public LabelItem tryNowItem;

	public LabelItem registerItem;

	public LabelItem exitTrialItem;

	/**
	 * Set before the worker starts and cleared at the end of run, so createUpdateScreen does not
	 * start a second check while one is under way.
	 */
	public boolean updateRunning = false;

	public String updateStatus = "";

	public Thread worker;

	/**
	 * run replaces this with a fresh zeroed array of the same 512-byte length, so only the first
	 * 512 bytes of the response are ever searched.
	 */
	public byte[] jadBuffer = new byte[512];

	public final MetronomeCanvas createRegistrationScreen(Controller store) {
		recordStore = store;

		registrationScreen = new MetronomeCanvas();
		titleItem = new LabelItem("Registration", 9, 1);
		okButton = new LabelItem("OK", 3, 1);
		// This label's text is the phone code that checkUnlockKey joins with the key's low digits
		// before hashing.
		idLabel = new LabelItem(Utils.computeUnlockCode(), 1, 1);
		urlLabel = new LabelItem("www.acmesoft.example", 3, 1);
		phoneCodeLabel = new LabelItem("Phone Code:", 0, 0);
		unlockKeyLabel = new LabelItem("Enter Unlock Key:", 0, 0);
		unlockKeyField = new NumericEditor("", 131, 1, 10);
		unlockKeyField.setSeparator(' ', 0, 10);
		versionLabel = new LabelItem("Metronome v" + Utils.getVersion(), 1, 1);

		titleItem.color = 0x7777ff;
		buyText = new StringItem(
				"Buy unlock key at acmesoft.example and find more information about the Acmesoft Metronome",
				0, 0);
		buyText.color = 0x7777ff;

		registrationScreen.addItem(titleItem);
		registrationScreen.addItem(versionLabel);
		registrationScreen.addItem(spacer);
		registrationScreen.addItem(urlLabel);
		registrationScreen.addItem(buyText);
		registrationScreen.addItem(spacer);
		registrationScreen.addItem(phoneCodeLabel);
		registrationScreen.addItem(idLabel);
		registrationScreen.addItem(unlockKeyLabel);
		registrationScreen.addItem(unlockKeyField);
		registrationScreen.addItem(okButton);
		registrationScreen.attachListener(this);

		return registrationScreen;
	}

	/**
	 * Builds the main menu.
	 */
	public final Alert createMainMenu(Controller store) {
		recordStore = store;

		mainMenu = new Alert();

		singleItem = new LabelItem("Single", 3, 1);
		polyItem = new LabelItem("Polyrhythm", 3, 1);
		sequenceItem = new LabelItem("Sequence", 3, 1);
		registrationItem = new LabelItem("Registration", 3, 1);
		updatesItem = new LabelItem("Check for updates", 3, 1);
		optionsItem = new LabelItem("Options", 3, 1);
		exitItem = new LabelItem("Exit", 3, 1);

		mainMenu.addItem(singleItem);
		mainMenu.addItem(polyItem);
		mainMenu.addItem(sequenceItem);
		mainMenu.addItem(registrationItem);
		mainMenu.addItem(updatesItem);
		mainMenu.addItem(optionsItem);
		mainMenu.addItem(spacer);
		mainMenu.addItem(exitItem);
		mainMenu.attachListener(this);

		return mainMenu;
	}

	/**
	 * Starts the update check in the background; the returned menu is
	 * filled in when the check is done.
	 */
	public final Alert createUpdateScreen(Controller store) {
		// While a check is running, the Alert that is still being filled is returned and no new
		// thread is started.
		if (updateRunning == true)
			return updateMenu;
		recordStore = store;

		// The Alert is returned empty; the worker adds its items later and then requests menu 44.
		updateMenu = new Alert();

		updateRunning = true;
		worker = new Thread(this);
		worker.start();

		return updateMenu;
	}

	public final void run() {
		InputStream input = null;

		boolean error = false;
		boolean newReleaseAvailable = false;
		try {
			input = Connector
					.openInputStream("http://wap.acmesoft.example/VMetronome.jad");
			jadBuffer = new byte[jadBuffer.length];
			// A single read may fill less than the buffer, so the version line is found only if
			// this one call delivered it.
			input.read(jadBuffer);
			input.close();
		} catch (IOException e) {
			error = true;
		}

		if (error == false) {
			int startIndex;
			int endIndex = -1;
			// Finds the key, then the colon after it, then skips two bytes. For "MIDlet-Version:
			// 1.2\r" at offset 0, the colon is at 14, start is 16 and the carriage return is at
			// 19, which gives "1.2".
			startIndex = Utils.indexOf("MIDlet-Version", jadBuffer, 0);
			if (startIndex != -1)
				startIndex = Utils.indexOf(":", jadBuffer, startIndex);
			if (startIndex != -1) {
				startIndex += 2;

				endIndex = Utils.indexOf("\r", jadBuffer, startIndex);
			}

			// endIndex stays -1 if any of the three searches fails, including a line with no
			// carriage return, so all of those cases give the same error text.
			if (endIndex == -1) {
				updateStatus = "An error occured!";
			} else {
				char[] chars = new char[endIndex - startIndex];

				// Each byte is cast straight to a char, so only single-byte characters come out as
				// written.
				for (int i = 0; i < chars.length; ++i)
					chars[i] = (char) jadBuffer[startIndex + i];

				String onlineVersion = new String(chars);

				String currentVersion = Utils.getVersion();

				// Any difference from the local version string, not only a higher number, is
				// reported as a newer release.
				if (onlineVersion.equals(currentVersion)) {
					updateStatus = "You already have the newest version of the Acmesoft Metronome";
				} else {
					updateStatus = "The newer version " + onlineVersion
							+ " is ready " + "for download at wap.acmesoft.example.";
					newReleaseAvailable = true;
				}
			}
		} else {
			updateStatus = "An error occured!";
		}

		updateText = new StringItem(updateStatus, 0, 0);
		StringItem hint = new StringItem("(Say yes to 'Keep existing data')", 0, 0);
		closeItem = new LabelItem("Close", 3, 2);

		updateMenu.addItem(updateText);
		updateMenu.addItem(spacer);

		if (newReleaseAvailable == true) {
			updateNowItem = new LabelItem("Update now!", 3, 1);
			updateMenu.addItem(updateNowItem);
			updateMenu.addItem(hint);
			updateMenu.addItem(spacer);
		}

		updateMenu.addItem(closeItem);
		updateMenu.attachListener(this);
		showMenu(44);
		// Cleared only after menu 44 has been requested, so a new check cannot begin while this
		// one is still adding items.
		updateRunning = false;
	}

	/**
	 * Builds the options screen.
	 */
	public final MetronomeCanvas createOptionsScreen(Controller store) {
		recordStore = store;

		optionsScreen = new MetronomeCanvas();
		LabelItem title = new LabelItem("Options", 9, 1);
		title.color = 0x7777ff;
		bpmLabel = new LabelItem("Bpm steps:", 0, 0);
		volumeLabel = new LabelItem("Volume:", 0, 0);
		String[] curves = new String[]{"Exponential", "Linear"};
		// The stored index sets each choice's first selection, and saveSettings writes the
		// selected index back.
		bpmCurveChoice = new WrappingChoice(curves, store.getBpmSteps(), 17, 1);
		optionsOkItem = new LabelItem("Ok ", 3, 2);
		volumeGauge = new NumberEditor(0, 100, store.getVolume(), 5, 1);
		String[] yesNo = new String[]{"Yes", "No"};
		effectsChoice = new WrappingChoice(yesNo, store.getEffects(), 17, 1);
		effectsLabel = new LabelItem("Effects:", 0, 0);
		buttonSetupItem = new LabelItem("Button Setup...", 3, 1);

		optionsScreen.addItem(title);
		optionsScreen.addItem(volumeLabel);
		optionsScreen.addItem(volumeGauge);
		optionsScreen.addItem(bpmLabel);
		optionsScreen.addItem(bpmCurveChoice);
		optionsScreen.addItem(effectsLabel);
		optionsScreen.addItem(effectsChoice);
		optionsScreen.addItem(buttonSetupItem);
		optionsScreen.addItem(spacer);
		optionsScreen.addItem(optionsOkItem);
		optionsScreen.attachListener(this);

		return optionsScreen;
	}

	/**
	 * Builds the trial screen; "Try now..." is only offered while fewer
	 * than 5 tries have been used.
	 */
	public final MetronomeCanvas createTrialScreen(Controller store) {
		recordStore = store;

		MetronomeCanvas trialScreen = new MetronomeCanvas();
		LabelItem titleItem = new LabelItem("Acmesoft Metronome", 9, 1);
		registerItem = new LabelItem("Register...", 3, 1);
		String trialcounter = "";

		// The right-hand side is evaluated first, so the level plus one is added as a number
		// before "/5" is appended: level 2 gives "3/5", and level 5 or more gives the no-tries
		// text and hides Try now.
		if (store.getLevel() < 5)
			trialcounter += (int) store.getLevel() + 1 + "/5";
		else
			trialcounter += "No more tries";

		LabelItem trialLabel = new LabelItem(trialcounter, 1, 1);
		exitTrialItem = new LabelItem("Exit", 3, 1);

		trialScreen.addItem(titleItem);

		if (store.getLevel() < 5) {
			tryNowItem = new LabelItem("Try now...", 3, 1);
			trialScreen.addItem(tryNowItem);
		}
		trialScreen.addItem(registerItem);
		trialScreen.addItem(trialLabel);
		trialScreen.addItem(spacer);
		trialScreen.addItem(exitTrialItem);
		trialScreen.attachListener(this);

		return trialScreen;
	}

	/**
	 * Reads the options screen's fields, so createOptionsScreen must have run first; it also
	 * copies the effects choice into the static setting in Utils.
	 */
	private void saveSettings() {
		recordStore.setBpmSteps(bpmCurveChoice.selected);
		recordStore.setEffects(effectsChoice.selected);
		Utils.setEffects(effectsChoice.selected);
		recordStore.setVolume(volumeGauge.value);
	}

	public final void handleAction(int event, Item item) {
		// On event 2 the settings are saved for any item except the unlock key field, before the
		// item checks below, so OK on the options screen saves twice.
		if (event == 2 && item != unlockKeyField)
			saveSettings();

		if (item == optionsOkItem) {
			saveSettings();
			showMenu(bpm);
		}

		// checkUnlockKey must run first because it may set bpm to 41 or 45; an empty key, or one
		// that fails the checksum, returns early and the previous bpm code is shown again.
		if (item == okButton) {
			checkUnlockKey();
			showMenu(bpm);
		}

		if (item == singleItem) {
			showMenu(10);
			bpm = 10;
		}

		if (item == polyItem) {
			showMenu(20);
			bpm = 20;
		}

		if (item == sequenceItem) {
			showMenu(30);
			bpm = 30;
		}

		if (item == registrationItem)
			showMenu(40);

		if (item == updatesItem)
			showMenu(42);

		if (item == closeItem)
			showMenu(43);

		if (item == updateNowItem)
			showMenu(80);

		if (item == optionsItem)
			showMenu(50);

		if (item == exitItem)
			showMenu(100);

		if (item == buttonSetupItem)
			showMenu(70);

		if (item == tryNowItem) {
			// The level is raised before the trial menu opens, so each press uses up one of the
			// five tries.
			recordStore.incrementLevel();
			showMenu(60);
		}

		if (item == registerItem) {
			showMenu(40);
			// With bpm at 41, OK on the registration screen goes back to the trial gate unless the
			// key is accepted.
			bpm = 41;
		}

		if (item == exitTrialItem)
			showMenu(100);
	}

	/**
	 * The low 16 bits of the key carry a checksum; the high 16 bits must match
	 * the MD5 of the phone code followed by the low bits in hex.
	 */
	private void checkUnlockKey() {
		String unlockKey = unlockKeyField.getText();

		if (unlockKey.length() == 0)
			return;

		long k = Long.parseLong(unlockKey);
		// Only the low 32 bits of the entered number are kept. For key 65537 (0x10001) the low
		// half is 0x0001 and the high half is 0x00010000.
		int ki = (int) (k & 0xFFFFFFFF);
		int takethislow = ki & 0xFFFF;
		int takethishigh = ki & 0xFFFF0000;

		if ((Utils.luhnCheck(takethislow)) == false)
			return;

		// The low half is padded to four hex digits, so 0x1 becomes "0001" before being appended
		// to the phone code.
		String zeros = Integer.toHexString(takethislow);

		String add = "";
		for (int i = 0; i < 4 - zeros.length(); ++i)
			add += "0";

		String newstr = idLabel.text + add + zeros;

		// Only the top 16 bits of the second MD5 word take part in the comparison.
		if (takethishigh == (Utils.md5(newstr)[1] & 0xFFFF0000)) {
			recordStore.setDefaultBeats();
			// On success, the showMenu(bpm) call right after this one requests 45.
			bpm = 45;
		} else {
			recordStore.clearBeats();
			// On failure it requests 41, the trial and registration gate.
			bpm = 41;
		}
	}

	private void showMenu(int m) {
		// Requests made before a metronome is attached are dropped.
		if (metronome != null)
			metronome.newMenuRequest(m);
	}
}
