package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** First start, the trial and registration gate, the main menu, the options and a restart. */
@Timeout(60) // a screen whose stop() waits for ever fails the test instead of hanging the run
class StartupTest {
	/** Main menu entries as DOWN presses from "Single" (the spacer is skipped). */
	static final int SINGLE = 0, POLY = 1, SEQUENCE = 2, REGISTRATION = 3, OPTIONS = 5, EXIT = 6;

	@Test
	void firstStartWizardStoresTheKeysThatThenWorkTheSoftLabels() {
		App.start();
		assertTrue(App.texts(App.screen()).startsWith("Button Setup 1/3|"));
		// A phone whose soft keys send -21 and -22 and whose clear key sends -12.
		App.press(-21);
		assertTrue(App.texts(App.screen()).startsWith("Button Setup 2/3|"));
		App.press(-22);
		assertTrue(App.texts(App.screen()).contains("No clear key"));
		App.press(-12);
		Controller store = App.midlet.store;
		assertEquals(-21, store.getLeftSoftKey());
		assertEquals(-22, store.getRightSoftKey());
		assertEquals(-12, store.getClearKey());
		assertFalse(store.isNoClearKey());
		assertEquals(-21, Utils.leftSoftKey);
		assertEquals(-22, Utils.rightSoftKey);
		assertEquals(-12, Utils.clearKey);
		assertFalse(Utils.noClearKey);
		assertTrue(App.texts(App.screen()).contains("Try now..."));

		App.press(App.FIRE);
		assertEquals("Single Metro", title());
		assertEquals("Start/Menu", App.softLabels());
		App.press(App.LEFT_SOFT); // the emulator's own soft key is not this phone's
		assertFalse(App.midlet.running);
		App.press(-21);
		assertEquals("Stop/Menu", App.softLabels());
		assertNotNull(App.midlet.tempoScreen.player);
		App.press(-21);
		assertEquals("Start/Menu", App.softLabels());
		assertNull(App.midlet.tempoScreen.player);
		// the clear key deletes in the group editor
		App.press(App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.FIRE);
		App.type("34");
		App.press(-12);
		assertEquals("3", App.midlet.tempoScreen.group.getText());
		App.press(App.FIRE, -22);
		assertNotNull(App.popup());
		assertEquals("/", App.softLabels());
	}

	@Test
	void noClearKeyGivesADeleteLabelWhileTheSequenceBarIsEdited() {
		App.start();
		App.press(App.LEFT_SOFT, App.RIGHT_SOFT, App.DOWN, App.FIRE);
		assertTrue(Utils.noClearKey);
		assertEquals(-8, Utils.clearKey);
		assertTrue(App.midlet.store.isNoClearKey());
		assertEquals(-8, App.midlet.store.getClearKey());
		App.press(App.FIRE);
		menu(SEQUENCE);
		assertEquals("Start/Menu", App.softLabels());
		App.type("1");
		Bar bar = App.midlet.playbackScreen.sequenceCanvas;
		assertTrue(bar.active);
		assertEquals("Start/Delete", App.softLabels());
		App.type("12");
		assertEquals("12/x*x ", bar.text.toString());
		App.press(App.RIGHT_SOFT);
		assertEquals("1/x*x ", bar.text.toString());
		assertNull(App.popup());
		App.press(App.FIRE);
		assertFalse(bar.active);
		assertEquals("Start/Menu", App.softLabels());
	}

	@Test
	void trialGateCountsFiveTriesOverRestarts() {
		freshFileStart();
		for (int tries = 1; tries <= 5; tries++) {
			if (tries > 1) {
				App.start("--rms", "file");
			} else {
				App.press(App.LEFT_SOFT, App.RIGHT_SOFT, App.CLEAR);
			}
			assertEquals("Acmesoft Metronome|Try now...|Register...|" + tries + "/5| |Exit|", App.texts(App.screen()));
			App.press(App.FIRE);
			assertEquals(tries, App.midlet.store.getLevel());
			assertEquals("Single Metro", title());
			exit();
		}
		App.start("--rms", "file");
		assertEquals("Acmesoft Metronome|Register...|No more tries| |Exit|", App.texts(App.screen()));
		// Register... then OK with no key leads back to the gate
		App.press(App.FIRE);
		assertEquals("Registration", title());
		App.press(App.DOWN, App.DOWN, App.FIRE);
		assertEquals(41, App.midlet.menuState);
		assertTrue(App.texts(App.screen()).contains("No more tries"));
	}

	@Test
	void registrationShowsThePhoneCodeAndRefusesWrongKeys() {
		App.startTrial();
		menu(REGISTRATION);
		assertEquals("Registration", title());
		String code = ((LabelItem) App.items(App.screen()).elementAt(7)).text;
		assertEquals(Utils.computeUnlockCode(), code);
		assertTrue(code.matches("[0-9a-f]{9}"), code);
		assertEquals("/", App.softLabels());

		App.press(App.DOWN, App.DOWN, App.FIRE); // OK with an empty key: back where we were
		assertEquals(10, App.midlet.menuState);
		assertEquals("Single Metro", title());

		menu(REGISTRATION);
		enterKey("4112"); // 0x1010 fails the checksum: nothing changes
		assertEquals(10, App.midlet.menuState);
		assertEquals("Single Metro", title());
		assertEquals(0, App.midlet.store.getBeatCount());

		menu(REGISTRATION);
		enterKey("305399816"); // 0x12340808 passes the checksum but is not this phone's key
		assertEquals(41, App.midlet.menuState);
		assertTrue(App.texts(App.screen()).contains("Try now..."));
		assertNotEquals(12, App.midlet.store.getBeatCount());
	}

	@Test
	void mainMenuEntriesOpenTheirScreensAndExitSavesTheSettings() throws Exception {
		App.startTrial();
		menu(POLY);
		assertEquals("Polyrhythms", title());
		assertEquals(20, App.midlet.menuState);
		assertEquals(20, App.midlet.store.getLastMenu());
		menu(SINGLE);
		assertEquals("Single Metro", title());
		assertEquals(10, App.midlet.store.getLastMenu());
		menu(OPTIONS);
		assertEquals("Options", title());
		assertEquals(50, App.midlet.menuState);
		App.press(App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.FIRE); // Ok: back to the last screen
		assertEquals("Single Metro", title());
		menu(REGISTRATION);
		assertEquals("Registration", title());
		assertEquals(40, App.midlet.menuState);
		App.press(App.DOWN, App.DOWN, App.FIRE);
		assertEquals("Single Metro", title());
		menu(SEQUENCE);
		assertEquals("Sequence", title());
		assertEquals(30, App.midlet.menuState);

		exit();
		assertNotSame(App.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(App.midlet.store);
		Controller saved = new Controller();
		saved.open();
		assertEquals(30, saved.getLastMenu()); // the record still held 10 unless the exit saved it
	}

	@Test
	void optionsSetVolumeTempoStepsAndEffects() throws Exception {
		App.startTrial();
		Controller store = App.midlet.store;
		menu(OPTIONS);
		MetronomeMidlet m = App.midlet.menuScreens;
		App.press(App.RIGHT);
		assertEquals(100, store.getVolume());
		App.press(App.LEFT, App.LEFT, App.LEFT);
		assertEquals(97, m.volumeGauge.value);
		assertEquals(97, store.getVolume());

		App.press(App.DOWN);
		assertEquals(0, store.getBpmSteps());
		App.press(App.RIGHT);
		assertEquals(1, store.getBpmSteps());
		App.press(App.RIGHT);
		assertEquals(0, store.getBpmSteps());
		App.press(App.LEFT);
		assertEquals(1, store.getBpmSteps());

		App.press(App.DOWN, App.RIGHT);
		assertEquals(1, store.getEffects());
		assertEquals(1, Utils.getEffects());
		App.press(App.RIGHT);
		assertEquals(0, store.getEffects());
		App.press(App.LEFT);
		assertEquals(1, store.getEffects());
		assertEquals(1, Utils.getEffects());

		App.press(App.DOWN, App.DOWN, App.FIRE); // Ok
		assertEquals("Single Metro", title());
		App.press(App.RIGHT); // Linear: 120 -> 121 (Exponential would give 126)
		assertEquals(121, App.midlet.tempoScreen.tempo.value);
		assertEquals(121, store.getTempo());

		menu(OPTIONS);
		App.press(App.DOWN, App.DOWN, App.DOWN, App.FIRE);
		assertEquals("Button Setup 1/3| |Press the left soft key|", App.texts(App.screen()));
	}

	@Test
	void exitAndRestartRestoreTheSettingsAndTheLastMenu() {
		freshFileStart();
		App.press(App.LEFT_SOFT, App.RIGHT_SOFT, App.CLEAR, App.FIRE);
		TempoView single = App.midlet.tempoScreen;
		App.press(App.RIGHT, App.RIGHT, App.RIGHT, App.LEFT, App.RIGHT, App.RIGHT, App.RIGHT);
		assertEquals(200, single.tempo.value);
		App.press(App.DOWN, App.RIGHT, App.DOWN, App.RIGHT, App.DOWN, App.RIGHT, App.DOWN, App.FIRE);
		App.type("3#2");
		App.press(App.FIRE);
		menu(OPTIONS);
		App.press(App.LEFT, App.DOWN, App.DOWN, App.RIGHT, App.DOWN, App.DOWN, App.FIRE);
		menu(POLY);
		exit();

		App.start("--rms", "file");
		assertTrue(App.texts(App.screen()).contains("Try now..."));
		App.press(App.FIRE);
		assertEquals("Polyrhythms", title());
		menu(SINGLE);
		single = App.midlet.tempoScreen;
		assertEquals(200, single.tempo.value);
		assertEquals(5, single.beatsPerBar.value);
		assertEquals(8, single.beatUnit.value);
		assertEquals(2, single.subdivision.value);
		assertEquals("3+2", single.group.getText());
		assertEquals(99, App.midlet.store.getVolume());
		assertEquals(1, App.midlet.store.getEffects());
		assertEquals(1, Utils.getEffects());
	}

	@Test
	void softLabelsFollowPlayingAndHideUnderThePopup() {
		App.startTrial();
		menu(POLY);
		assertEquals("Start/Menu", App.softLabels());
		App.press(App.LEFT_SOFT);
		assertEquals("Stop/Menu", App.softLabels());
		assertTrue(App.midlet.beatScreen.playing);
		App.press(App.RIGHT_SOFT); // the menu stops the player and hides the labels
		assertEquals("/", App.softLabels());
		assertFalse(App.midlet.beatScreen.playing);
		assertFalse(App.midlet.running);
		App.press(App.DOWN, App.FIRE);
		assertEquals("Polyrhythms", title());
		assertEquals("Start/Menu", App.softLabels());
	}

	@Test
	void controllerSettingsRecordRoundTripAndClamps() throws Exception {
		App.startTrial();
		Controller c = new Controller();
		c.open();
		assertEquals(10, c.getLastMenu());
		assertEquals(120, c.getTempo());
		assertEquals(100, c.getVolume());
		assertEquals(0, c.getLevel());
		assertEquals(0, c.getClearKey());
		c.setTempo(29);
		assertEquals(120, c.getTempo());
		c.setTempo(256);
		assertEquals(120, c.getTempo());
		c.setTempo(30);
		assertEquals(30, c.getTempo());
		c.setVolume(101);
		assertEquals(100, c.getVolume());
		c.setVolume(-1);
		assertEquals(100, c.getVolume());
		c.setBeatsPerBar((byte) 33);
		assertEquals(4, c.getBeatsPerBar());
		c.setSignature((byte) 0, (byte) 3, (byte) 33, (byte) 2);
		assertArrayEquals(new byte[] { 4, 3, 0, 2 }, c.getSignature());

		c.setTempo(255);
		c.setLastMenu(30);
		c.setVolume(0);
		c.setLeftSoftKey(-21);
		c.setRightSoftKey(0x12345678);
		c.setClearKey(-8);
		c.setNoClearKey(true);
		c.setFresh(true);
		for (int i = 0; i < 7; i++) {
			c.incrementLevel();
		}
		c.save();
		Controller d = new Controller();
		d.open();
		assertEquals(255, d.getTempo());
		assertEquals(30, d.getLastMenu());
		assertEquals(0, d.getVolume());
		assertEquals(-21, d.getLeftSoftKey());
		assertEquals(0x12345678, d.getRightSoftKey());
		assertEquals(-8, d.getClearKey());
		assertTrue(d.isNoClearKey());
		assertTrue(d.isFresh());
		assertEquals(5, d.getLevel());
	}

	@Test
	void controllerTextRecordRoundTrip() throws Exception {
		App.startTrial();
		Controller c = new Controller();
		c.open();
		assertEquals("", c.loadText()); // creates the record
		assertEquals("", c.loadText());
		c.composer = "Bach";
		c.title = "";
		c.movement = null;
		c.excerpt = "m. 1-8";
		c.recordId = 7;
		c.webId = -300;
		c.saveText(new StringBuffer("4/4*2 1/4=200 "));
		c.save();

		Controller d = new Controller();
		d.open();
		assertEquals("4/4*2 1/4=200 ", d.loadText());
		assertEquals("Bach", d.composer);
		assertNull(d.title);
		assertNull(d.movement);
		assertEquals("m. 1-8", d.excerpt);
		assertEquals(7, d.recordId);
		assertEquals(-300, d.webId);

		d.composer = null;
		d.excerpt = null;
		d.recordId = 0;
		d.saveText(new StringBuffer());
		assertEquals("", d.loadText());
		assertNull(d.composer);
		assertNull(d.excerpt);
		assertEquals(0, d.recordId);
		assertEquals(-300, d.webId);

		// a record without the header marker is all text
		RecordStore rs = RecordStore.openRecordStore("vmetronome", false);
		rs.setRecord(2, "3/4*4 ".getBytes(), 0, 6);
		assertEquals("3/4*4 ", d.loadText());
	}

	/** Opens the main menu and chooses the entry that many DOWN presses below "Single". */
	private static void menu(int downs) {
		App.press(App.RIGHT_SOFT);
		for (int i = 0; i < downs; i++) {
			App.press(App.DOWN);
		}
		App.press(App.FIRE);
	}

	/** Chooses Exit in the main menu and waits until the emulator has ended the MIDlet. */
	private static void exit() {
		App.press(App.RIGHT_SOFT);
		for (int i = 0; i < EXIT; i++) {
			App.press(App.DOWN);
		}
		App.display.keyPressed(App.FIRE); // no settle: the destroyed MIDlet's display serves no more events
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == App.midlet; i++) {
			pause(50);
		}
	}

	/** Presses and releases a phone key through the emulator's input method, as a text box reads it. */
	private static void tap(int keyCode) {
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			J2SEButton b = (J2SEButton) o;
			if (b.getKeyCode() == keyCode) {
				im.buttonPressed(b, '\0');
				im.buttonReleased(b, '\0');
			}
		}
		pause(80); // a key pressed again within 50 ms of its release would count as held down
		App.settle();
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static String title() {
		return ((LabelItem) App.items(App.screen()).elementAt(0)).text;
	}

	/**
	 * On the registration screen: opens the key field's text box, types the digits on the phone's
	 * keys, chooses its Ok command and then the OK button.
	 */
	private static void enterKey(String digits) {
		App.press(App.DOWN, App.FIRE);
		Displayable box = App.current();
		assertTrue(box instanceof TextBox);
		for (char ch : digits.toCharArray()) {
			tap(ch);
			tap(App.RIGHT); // moves the caret on, or the same key pressed again would retype this digit
		}
		assertEquals(digits, ((TextBox) box).getString());
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			App.display.commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		App.settle();
		App.press(App.DOWN, App.FIRE);
	}

	/**
	 * A first start with file record stores. The MIDlet still running is ended first, since it
	 * saves its own store file when it is destroyed.
	 */
	private static void freshFileStart() {
		App.start();
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		App.start("--rms", "file");
	}

	/** Leaves no MIDlet on file record stores running and no store files for the next test class. */
	@AfterAll
	static void endFileStores() {
		App.start();
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
