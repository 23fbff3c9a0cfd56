/*
 * Builds the sequencer's screens and dialogs (main grid and sequence bar, settings editors, file
 * menu, erase and message dialogs, bar start menu) and registers itself as the listener of each,
 * so every item action returns to handleAction. handleAction routes on item identity and event id:
 * it sends menu codes to menuListener, writes editor values to the project through saveSettings,
 * or starts playback. The create methods share state: each one overwrites project, one spacer item
 * is added to several menus, and messageText is replaced by whichever dialog was built last.
 * handleAction reads sequenceCanvas on every call, and that field is set only by createScreen.
 * start reads the bar menu's spinners only while barSettingsActive is set.
 */
package unnamed;

import com.fenvefen.vmetronome.VMetronome;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Builds the sequencer menus for VMetronome and handles their item actions.
 */
public final class SequenceMenuController implements ActionHandler {
	
	/**
	 * Created by the first start, then reused for later starts through load, and set back to null
	 * by stop.
	 */
	private MidiPlayer playback;
	
	public MetronomeCanvas mainForm;
	
	public VMetronome menuListener;
	
	public VMetronome metronomeListener;
	
	public LabelItem sequenceLabel;
	
	public IconGrid mainMenu;
	
	public Bar sequenceCanvas;
	
	/**
	 * Each create method overwrites this, so every menu acts on the controller passed most
	 * recently.
	 */
	public Controller project;
	
	public MetronomeCanvas settingsForm;
	
	private LabelItem closeLabel, instrumentLabel;
	private NumberEditor instrument1, instrument2, instrument3, instrument4;
	private LabelItem downbeatLabel, upbeatLabel, divisionLabel;
	private NumberEditor downbeatPitch1, downbeatPitch2, downbeatPitch3, downbeatPitch4;
	private NumberEditor upbeatPitch1, upbeatPitch2, upbeatPitch3, upbeatPitch4;
	private NumberEditor divisionPitch1, divisionPitch2, divisionPitch3, divisionPitch4;
	/**
	 * One shared instance, added to several menus and twice to both the file menu and the bar
	 * menu.
	 */
	private LabelItem spacer;
	
	/**
	 * start sets this just before it creates or reloads a player, and stop clears it; handleAction
	 * uses it to replay after a settings edit.
	 */
	public boolean playing = false;
	/**
	 * Copied from sequenceCanvas.complete on each start, even when that start finds no data to
	 * play.
	 */
	public boolean playsToEnd = false;
	
	private Alert messageMenu;
	/**
	 * The erase and message dialogs both assign this, so it refers to the text of the dialog built
	 * last.
	 */
	private StringItem messageText;
	private LabelItem confirmOkLabel;
	
	private Alert fileMenu;
	private LabelItem newLabel, openLabel, openWebLabel, saveLabel, saveAsLabel, deleteLabel;
	private LabelItem saveWebLabel, saveAsWebLabel, playbackLabel, cancelLabel;
	
	private LabelItem eraseOkLabel, eraseCancelLabel;
	private Alert eraseMenu;
	
	private Alert barMenu;
	private NumberEditor barNumberSpinner, sectionNumberSpinner, tempoRateSpinner;
	private LabelItem barNumberLabel, sectionNumberLabel, tempoRateLabel, startLabel, backLabel;
	
	/**
	 * Set by createBarMenu and cleared when the bar menu is left through Back, Cancel or Start.
	 */
	public boolean barSettingsActive = false;
	
	public SequenceMenuController() {
		spacer = new LabelItem(" ", 0, 1);
	}
	
	/**
	 * Build the main sequencer screen with the command grid and the sequence bar.
	 */
	public final MetronomeCanvas createScreen(final Controller ctrl) {
		project = ctrl;
		mainForm = new MetronomeCanvas();
		sequenceLabel = new LabelItem("Sequence", 9, 1);
		// If loadText throws, the empty string is kept and the bar starts with no sequence.
		String sequence = new String();
        try {
        	sequence = ctrl.loadText();
	    } catch (Exception e) {}
		sequenceCanvas = new Bar(sequence, 3, 100);
		final String[] commands = { "1. Bar", "2. Tempo", "3. Subdivide",
				"4. Group", "5. Polyrhythm", "6. Accelerando", "7. Pause",
				"8. Bar number", "9. Settings", "0. Project" };
		final Image[] menuIcons = new Image[commands.length];
		String imagePath = "/img/buttonbank.png";
		int width, height;
		// Screens narrower than 175 pixels use the 22-pixel button strip; wider ones use 32-pixel
		// cells.
		if (mainForm.getWidth() < 175) {
			imagePath = "/img/buttonbank22.png";
			width = height = 22;
		} else {
			width = height = 32;
		}
		// If the strip fails to load, buttonBank stays null and that null is still placed in every
		// icon slot.
		Image buttonBank = null;
		try {
			buttonBank = Image.createImage(imagePath);
		} catch (IOException err) {
			err.printStackTrace();
		}
		Image notesImage = null;
		int noteWidth, noteHeight;
		// The default font's height picks the note strip; for example, a height of 24 fails the
		// first test, passes the second, and selects 15x24 cells.
		final int fontHeight = Font.getDefaultFont().getHeight();
		if (fontHeight > 28) {
			imagePath = "/img/notes32w.png";
			noteWidth = 20;
			noteHeight = 32;
		} else if (fontHeight > 20) {
			imagePath = "/img/notes24w.png";
			noteWidth = 15;
			noteHeight = 24;
		} else {
			imagePath = "/img/notes16w.png";
			noteWidth = 10;
			noteHeight = 16;
		}
		try {
			notesImage = Image.createImage(imagePath);
		} catch (IOException err) {
			err.printStackTrace();
		}
		final Bounds[] menuBounds = new Bounds[commands.length];
		int x = 0;
		// Every icon shares one strip image, and its bounds pick the cell; with 32-pixel cells
		// item i starts at 32*i, so the tenth entry, "0. Project", sits at x 288.
		for (int i = 0; i < menuIcons.length; i++) {
			menuIcons[i] = buttonBank;
			menuBounds[i] = new Bounds();
			menuBounds[i].setBounds(x, 0, width, height);
			x += width;
		}
		// The i-th cell of the note strip, at x = i*noteWidth, is bound to chars[i]; with 10-pixel
		// notes the sixth symbol is read from x 50.
		final char[] chars = { 'Æ', 'Ø', 'Å', 'æ', 'ø', 'å' };
		for (int i = 0; i < 6; i++) {
			final Bounds bounds = new Bounds();
			bounds.setBounds(i * noteWidth, 0, noteWidth, noteHeight);
			sequenceCanvas.addSymbol(notesImage, bounds, chars[i]);
		}
		mainMenu = new IconGrid(commands, menuIcons, menuBounds, 1, 1);
		mainMenu.linkedBar = sequenceCanvas;
		mainForm.addItem(sequenceLabel);
		mainForm.addItem(mainMenu);
		mainForm.addItem(sequenceCanvas);
		mainForm.attachListener(this);
		// The bar takes over the project's saved flag, and handleAction copies it back on every
		// action.
		sequenceCanvas.fresh = ctrl.isFresh();
		return mainForm;
	}
	
	/**
	 * Store the current sequence and whether it is saved in the project, ignoring failures.
	 */
	public final void close() {
		// project is null until one of the create methods has run, and then nothing is stored.
		if (project != null) {
			// The flag is stored before the text, so it is kept even when saveText throws and the
			// method returns.
			project.setFresh(sequenceCanvas.fresh);
			try {
				project.saveText(sequenceCanvas.text);
			} catch (Exception e) {
				return;
			}
		}
	}
	
	/**
	 * Build the sequence settings screen with instrument and pitch editors.
	 */
	public final MetronomeCanvas createSubScreen(final Controller ctrl) {
		project = ctrl;
		settingsForm = new MetronomeCanvas();
		sequenceLabel = new LabelItem("Seq. settings", 9, 1);
		instrumentLabel = new LabelItem("Instrument 1-4:", 0, 0);
		// The instrument array needs at least four entries and each pitch array at least three,
		// because all of those indexes are read below.
		final byte[] instruments = ctrl.getSequenceInstruments();
		// Instrument editors allow 1 to 127, the largest byte that saveSettings can store.
		instrument1 = new NumberEditor(1, 127, instruments[0], 5, 1);
		instrument2 = new NumberEditor(1, 127, instruments[1], 5, 1);
		instrument3 = new NumberEditor(1, 127, instruments[2], 5, 1);
		instrument4 = new NumberEditor(1, 127, instruments[3], 5, 1);
		closeLabel = new LabelItem("Close", 3, 2);
		
		downbeatLabel = new LabelItem("Downbeat pitch 1-4:", 0, 0);
		upbeatLabel = new LabelItem("Upbeat pitch 1-4:", 0, 0);
		divisionLabel = new LabelItem("Division pitch 1:", 0, 0);
		
		final byte[] instrument1Pitches = ctrl.getInstrument1Pitches();
		final byte[] instrument2Pitches = ctrl.getInstrument2Pitches();
		final byte[] instrument3Pitches = ctrl.getInstrument3Pitches();
		final byte[] instrument4Pitches = ctrl.getInstrument4Pitches();
		
		// Each row holds one entry of the four pitch arrays (downbeat 0, upbeat 1, division 2) and
		// each column one array; saveSettings writes the columns back as setInstrument1Pitches to
		// setInstrument4Pitches.
		downbeatPitch1 = new NumberEditor(1, 127, instrument1Pitches[0], 5, 1);
		downbeatPitch2 = new NumberEditor(1, 127, instrument2Pitches[0], 5, 1);
		downbeatPitch3 = new NumberEditor(1, 127, instrument3Pitches[0], 5, 1);
		downbeatPitch4 = new NumberEditor(1, 127, instrument4Pitches[0], 5, 1);
		
		upbeatPitch1 = new NumberEditor(1, 127, instrument1Pitches[1], 5, 1);
		upbeatPitch2 = new NumberEditor(1, 127, instrument2Pitches[1], 5, 1);
		upbeatPitch3 = new NumberEditor(1, 127, instrument3Pitches[1], 5, 1);
		upbeatPitch4 = new NumberEditor(1, 127, instrument4Pitches[1], 5, 1);
		
		divisionPitch1 = new NumberEditor(1, 127, instrument1Pitches[2], 5, 1);
		divisionPitch2 = new NumberEditor(1, 127, instrument2Pitches[2], 5, 1);
		divisionPitch3 = new NumberEditor(1, 127, instrument3Pitches[2], 5, 1);
		divisionPitch4 = new NumberEditor(1, 127, instrument4Pitches[2], 5, 1);
		
		settingsForm.addItem(sequenceLabel);
		
		settingsForm.addItem(instrumentLabel);
		settingsForm.addItem(instrument1);
		settingsForm.addItem(instrument2);
		settingsForm.addItem(instrument3);
		settingsForm.addItem(instrument4);
		
		settingsForm.addItem(downbeatLabel);
		settingsForm.addItem(downbeatPitch1);
		settingsForm.addItem(downbeatPitch2);
		settingsForm.addItem(downbeatPitch3);
		settingsForm.addItem(downbeatPitch4);
		
		settingsForm.addItem(upbeatLabel);
		settingsForm.addItem(upbeatPitch1);
		settingsForm.addItem(upbeatPitch2);
		settingsForm.addItem(upbeatPitch3);
		settingsForm.addItem(upbeatPitch4);
		
		// Only the first division editor is added to the form; the other three stay at their
		// initial values, and saveSettings writes those values back.
		settingsForm.addItem(divisionLabel);
		settingsForm.addItem(divisionPitch1);
		
		settingsForm.addItem(spacer);
		settingsForm.addItem(closeLabel);
		
		settingsForm.attachListener(this);
		return settingsForm;
	}
	
	/**
	 * Build the project file menu.
	 */
	public final Alert createFileMenu(final Controller ctrl) {
		project = ctrl;
		fileMenu = new Alert();
		newLabel = new LabelItem("  New sequence", 3, 0);
		openLabel = new LabelItem("  Open", 3, 0);
		openWebLabel = new LabelItem("  Open from web", 3, 0);
		saveLabel = new LabelItem("  Save", 3, 0);
		saveAsLabel = new LabelItem("  Save as", 3, 0);
		deleteLabel = new LabelItem("  Delete", 3, 0);
		saveWebLabel = new LabelItem("  Save to web", 3, 0);
		saveAsWebLabel = new LabelItem("  Save as to web", 3, 0);
		playbackLabel = new LabelItem("  Playback", 3, 0);
		cancelLabel = new LabelItem("  Cancel", 3, 0);
		// The order of addItem calls sets the order of the menu, with Playback first and Cancel
		// last.
		fileMenu.addItem(playbackLabel);
		fileMenu.addItem(spacer);
		fileMenu.addItem(newLabel);
		fileMenu.addItem(openLabel);
		fileMenu.addItem(saveLabel);
		fileMenu.addItem(saveAsLabel);
		fileMenu.addItem(deleteLabel);
		fileMenu.addItem(openWebLabel);
		fileMenu.addItem(saveWebLabel);
		fileMenu.addItem(saveAsWebLabel);
		fileMenu.addItem(spacer);
		fileMenu.addItem(cancelLabel);
		fileMenu.attachListener(this);
		return fileMenu;
	}
	
	/**
	 * Ask the menu listener to switch to another menu.
	 * 
	 * @param menuCode Id of the requested menu.
	 */
	private void sendMenuRequest(final int menuCode) {
		// With no menu listener set, the request is dropped without notice.
		if (menuListener != null) {
			menuListener.newMenuRequest(menuCode);
		}
	}
	
	/**
	 * Dispatch item actions from all menus built by this controller.
	 */
	public final void handleAction(final int event, final Item item) {
		// Runs before any dispatch, so every action from any menu copies the bar's saved flag to
		// the project.
		project.setFresh(sequenceCanvas.fresh);
		// Event 2 from any instrument or pitch editor saves all sixteen values, and if playback is
		// running, start reloads it with those values.
		if (event == 2
				&& (item == instrument1 || item == instrument2
						|| item == instrument3 || item == instrument4
						|| item == downbeatPitch1 || item == downbeatPitch2
						|| item == downbeatPitch3 || item == downbeatPitch4
						|| item == upbeatPitch1 || item == upbeatPitch2
						|| item == upbeatPitch3 || item == upbeatPitch4
						|| item == divisionPitch1 || item == divisionPitch2
						|| item == divisionPitch3 || item == divisionPitch4)) {
			saveSettings();
			if (playing && playback != null) {
				start();
			}
		}
		if (item == closeLabel) {
			saveSettings();
			sendMenuRequest(30);
		}
		// Event 2 from the grid makes the canvas target the grid's area and wakes its renderer;
		// event 4 acts on the selected command.
		if (item == mainMenu) {
			if (event == 2) {
				mainForm.setTarget(mainMenu.x, mainMenu.y, mainMenu.width, mainMenu.height);
				mainForm.wakeRenderer();
			}
			if (event == 4) {
				// Indexes follow the commands array: 8 is "9. Settings" and 9 is "0. Project".
				// Both store the sequence through close before the menu switches; any other
				// command moves focus to the bar.
				if (mainMenu.selected == 8) {
					close();
					sendMenuRequest(31);
				} else if (mainMenu.selected == 9) {
					close();
					sendMenuRequest(34);
				} else {
					mainForm.scrollToItem(sequenceCanvas);
					sequenceCanvas.activate();
				}
			}
		}
		// Event 4 from the bar marks its area as current and scrolls back to the command grid.
		if (item == sequenceCanvas && event == 4) {
			mainForm.setCurrent(sequenceCanvas.x, sequenceCanvas.y, sequenceCanvas.width, sequenceCanvas.height);
			mainForm.scrollToItem(mainMenu);
		}
		if (item == confirmOkLabel) {
			sendMenuRequest(33);
		}
		if (item == cancelLabel) {
			sendMenuRequest(35);
		}
		if (item == newLabel) {
			// An unchanged sequence is cleared right away; otherwise menu 110 is requested and
			// nothing is erased here.
			if (sequenceCanvas.fresh) {
				resetSequence();
				sendMenuRequest(35);
			} else {
				sendMenuRequest(110);
			}
		}
		if (item == eraseOkLabel) {
			resetSequence();
			sendMenuRequest(35);
		}
		// Leaving the bar menu clears barSettingsActive so start ignores its spinners.
		if (item == eraseCancelLabel || item == backLabel) {
			sendMenuRequest(35);
			barSettingsActive = false;
		}
		if (item == playbackLabel) {
			sendMenuRequest(120);
		}
		if (item == startLabel) {
			// The request is sent while the flag is still set, so a start run during handling of
			// code 121 still reads the bar menu's spinners.
			sendMenuRequest(121);
			barSettingsActive = false;
		}
		if (item == saveLabel) {
			sendMenuRequest(130);
		}
		if (item == saveAsLabel) {
			sendMenuRequest(131);
		}
		if (item == openLabel) {
			sendMenuRequest(132);
		}
		if (item == deleteLabel) {
			sendMenuRequest(136);
		}
		if (item == saveWebLabel) {
			sendMenuRequest(133);
		}
		if (item == saveAsWebLabel) {
			sendMenuRequest(134);
		}
		if (item == openWebLabel) {
			sendMenuRequest(135);
		}
		// keep bar and section numbers in step with each other
		if (event == 2 || event == 1) {
			if (item == barNumberSpinner) {
				final int n = sequenceCanvas.countPausesAt(barNumberSpinner.value - 1);
				sectionNumberSpinner.setValue(n + 1);
			}
			if (item == sectionNumberSpinner) {
				final int n = sequenceCanvas.barOfPause(sectionNumberSpinner.value - 1);
				barNumberSpinner.setValue(n + 1);
			}
		}
	}
	
	/**
	 * Clear the sequence and the project's stored references to it.
	 */
	private void resetSequence() {
		// Clears the bar and nulls the project's text fields, and zeroes both ids so none of them
		// carry over from the previous sequence.
		sequenceCanvas.clear();
		sequenceCanvas.reset();
		project.composer = null;
		project.title = null;
		project.movement = null;
		project.excerpt = null;
		project.recordId = 0;
		project.webId = 0;
	}
	
	/**
	 * Build the dialog confirming that the sequence is erased.
	 */
	public final Alert createEraseMenu(final Controller ctrl) {
		project = ctrl;
		eraseMenu = new Alert();
		messageText = new StringItem("Are you sure you want to erase your sequence?", 0, 0);
		messageText.color = 0xFF0000;
		eraseOkLabel = new LabelItem("Ok", 3, 2);
		eraseCancelLabel = new LabelItem("Cancel", 3, 2);
		eraseMenu.addItem(messageText);
		eraseMenu.addItem(spacer);
		eraseMenu.addItem(eraseCancelLabel);
		eraseMenu.addItem(eraseOkLabel);
		eraseMenu.attachListener(this);
		return eraseMenu;
	}
	
	/**
	 * Build a dialog showing the sequence's current message.
	 */
	public final Alert createConfirmMenu(final Controller ctrl) {
		project = ctrl;
		messageMenu = new Alert();
		// The message is read from the bar once, when the dialog is built, and later changes are
		// not shown.
		messageText = new StringItem(sequenceCanvas.errorMessage, 0, 0);
		messageText.color = 0xFF0000;
		confirmOkLabel = new LabelItem("Ok", 3, 2);
		messageMenu.addItem(messageText);
		messageMenu.addItem(spacer);
		messageMenu.addItem(confirmOkLabel);
		messageMenu.attachListener(this);
		return messageMenu;
	}
	
	/**
	 * Build the playback start menu with bar, section and tempo rate.
	 */
	public final Alert createBarMenu(final Controller ctrl) {
		project = ctrl;
		barMenu = new Alert();
		barNumberLabel = new LabelItem("Bar number:", 0, 0);
		sectionNumberLabel = new LabelItem("Section number:", 0, 0);
		tempoRateLabel = new LabelItem("Tempo rate in %:", 0, 0);
		// Ranges are bars 1 to 9999, sections 1 to 999, and tempo 20% to 200%; each call builds
		// new spinners at 1, 1 and 100.
		barNumberSpinner = new NumberEditor(1, 9999, 1, 5, 1);
		sectionNumberSpinner = new NumberEditor(1, 999, 1, 5, 1);
		tempoRateSpinner = new NumberEditor(20, 200, 100, 5, 1);
		startLabel = new LabelItem("Start & close menu", 3, 1);
		backLabel = new LabelItem("Back", 3, 2);
		barMenu.addItem(barNumberLabel);
		barMenu.addItem(barNumberSpinner);
		barMenu.addItem(sectionNumberLabel);
		barMenu.addItem(sectionNumberSpinner);
		barMenu.addItem(tempoRateLabel);
		barMenu.addItem(tempoRateSpinner);
		barMenu.addItem(spacer);
		barMenu.addItem(startLabel);
		barMenu.addItem(spacer);
		barMenu.addItem(backLabel);
		barMenu.attachListener(this);
		// From here on start reads the start position and tempo rate from this menu's
		// spinners.
		barSettingsActive = true;
		return barMenu;
	}
	
	/**
	 * Write the instrument and pitch editors back to the project.
	 */
	private void saveSettings() {
		// Reads editors created by createSubScreen, so that screen must be built before any save.
		project.setSequenceInstruments((byte) instrument1.value,
				(byte) instrument2.value,
				(byte) instrument3.value,
				(byte) instrument4.value);
		project.setInstrument1Pitches((byte) downbeatPitch1.value,
				(byte) upbeatPitch1.value,
				(byte) divisionPitch1.value);
		project.setInstrument2Pitches((byte) downbeatPitch2.value,
				(byte) upbeatPitch2.value,
				(byte) divisionPitch2.value);
		project.setInstrument3Pitches((byte) downbeatPitch3.value,
				(byte) upbeatPitch3.value,
				(byte) divisionPitch3.value);
		project.setInstrument4Pitches((byte) downbeatPitch4.value,
				(byte) upbeatPitch4.value,
				(byte) divisionPitch4.value);
		// Menu 30 is this sequencer screen; start passes the same 30 to MidiPlayer as its settings
		// mode.
		project.setLastMenu(30);
	}
	
	/**
	 * Start playback of the sequence, or update the running playback.
	 */
	public final void start() {
		// Playback runs at 100% unless the bar menu is active and a tempo spinner exists.
		int tempoPercent = 100;
		if (barSettingsActive) {
			// Converts the 1-based spinner values to the bar's 0-based bar and section indexes.
			sequenceCanvas.setTarget(barNumberSpinner.value - 1, sectionNumberSpinner.value - 1);
			if (tempoRateSpinner != null) {
				tempoPercent = tempoRateSpinner.value;
			}
		}
		final byte[] data = sequenceCanvas.toBytes();
		playsToEnd = sequenceCanvas.complete;
		// With no playable data, code 32 goes to both listeners and playing keeps its previous
		// value.
		if (data == null) {
			if (metronomeListener != null) {
				metronomeListener.metroAction(32);
			}
			sendMenuRequest(32);
			return;
		}
		final int settingsMode = 30;
		playing = true;
		// The first start creates and starts a player; later starts set the tempo first and reload
		// the same player, so, for example, a rate of 150 applies to the new data.
		if (playback == null) {
			playback = new MidiPlayer(data, project, settingsMode);
			playback.tempoPercent = tempoPercent;
			playback.setListener(metronomeListener);
			playback.startPlayer();
			return;
		}
		playback.tempoPercent = tempoPercent;
		playback.load(data, project, settingsMode);
	}
	
	/**
	 * Stop and release the playback.
	 */
	public final void stop() {
		playing = false;
		if (playback != null) {
			playback.stopAndWait();
		}
		// Cleared so the next start builds a new player.
		playback = null;
	}
	
	/**
	 * Resets only the bar and leaves the project's stored fields untouched, unlike resetSequence.
	 */
	public final void reset() {
		sequenceCanvas.reset();
	}
	
	public final byte[] getSequenceData() {
		return sequenceCanvas.encode(true);
	}
}
