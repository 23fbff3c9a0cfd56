package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.SequenceTest.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import web.WebStandIn;

/** The project menu of the sequence screen (grid "0. Project"): files on the phone and on the web; and the update check. */
class SequenceStorageTest {
	WebStandIn web;

	@BeforeEach
	void openSequenceScreen() throws Exception {
		web = WebStandIn.start(0, "VMetronome.jad");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.port()));
		App.startTrial();
		App.press(App.RIGHT_SOFT, App.DOWN, App.DOWN, App.FIRE);
		assertEquals(30, App.midlet.menuState);
	}

	@AfterEach
	void stopWeb() {
		web.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void project(String entry) {
		App.type("0");
		choose(entry);
	}

	/** Opens the text box of the field with FIRE, puts the text in and confirms with the box's Ok command. */
	static void fill(NumericEditor field, String value) throws Exception {
		focus(() -> focused() == field, field);
		App.press(App.FIRE);
		TextBox box = (TextBox) App.current();
		box.setString(value);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Command ok = (Command) ((Vector) commands.invoke(box)).elementAt(0);
		App.display.getDisplay().callSerially(() -> App.display.commandAction(ok, box));
		App.settle();
	}

	@Test
	void saveAsksDetailsOnceThenOpen() throws Exception {
		// every kind of command, values over 127 and a composer with a letter over 127
		add("1", "4#4#200#");
		add("3", "32#");
		add("4", "3#3#2##");
		add("5", "3#2#1#");
		add("2", "4#255#");
		add("6", "0");
		add("1", "16#32#1000#");
		add("2", "4#60#");
		add("7", "0");
		add("8", "400#");
		String seq = "4/4*200 sub=1/32 3+3+2+0 3:2:1 1/4=255 Accel 16/32*1000 1/4=60 P barno=400 ";
		assertEquals(seq, text());
		SequenceEditor editor = App.midlet.storageScreen;
		Controller store = App.midlet.store;

		project("Save");
		fill(editor.composerField, "ab");
		fill(editor.titleField, "Peer Gynt");
		choose("Save");
		assertEquals("Error|Please enter the composer and the title| |Ok|", popupText());
		choose("Ok");
		fill(editor.composerField, "Sæther");
		choose("Save");
		assertSame(App.midlet.playbackScreen.mainForm, App.current());
		assertEquals("Sæther", store.composer);

		// an edit left through the main menu is still asked about
		App.type("14#4#1#");
		App.press(App.RIGHT_SOFT, App.DOWN, App.DOWN, App.FIRE);
		project("New sequence");
		assertEquals("Are you sure you want to erase your sequence?| |Cancel|Ok|", popupText());
		choose("Cancel");

		// an edited sequence is erased only after a confirm
		add("1", "4#4#1#");
		project("New sequence");
		assertEquals("Are you sure you want to erase your sequence?| |Cancel|Ok|", popupText());
		choose("Ok");
		assertEquals("", text());
		assertNull(store.composer);

		project("Open");
		assertEquals("Load Sequence|Cancel| |Sæther,Peer Gynt|", App.texts(App.screen()));
		choose("Sæther,Peer Gynt");
		assertEquals(seq, text());
		assertEquals("Sæther", store.composer);

		// the second Save writes over the same record without asking
		add("1", "4#4#1#");
		project("Save");
		assertSame(App.midlet.playbackScreen.mainForm, App.current());
		project("Open");
		assertEquals("Load Sequence|Cancel| |Sæther,Peer Gynt|", App.texts(App.screen()));
		choose("Sæther,Peer Gynt");
		// a loaded sequence is edited from its start
		assertEquals("4/4*1 " + seq, text());
	}

	@Test
	void saveAsAndDelete() throws Exception {
		SequenceEditor editor = App.midlet.storageScreen;
		add("1", "4#4#1#");
		project("Save");
		fill(editor.composerField, "Grieg");
		fill(editor.titleField, "First");
		choose("Save");
		project("Save as");
		fill(editor.titleField, "Second");
		choose("Save");
		// a sequence with an error is not saved over "Second"
		add("3", "4#");
		project("Save");
		assertNull(App.popup());
		assertEquals("sub=1/4 4/4*1 ", text());

		project("Delete");
		String list = App.texts(App.screen());
		assertTrue(list.contains("|Grieg,First|") && list.contains("|Grieg,Second|"), list);
		choose("Grieg,First");
		assertEquals("Are you sure you want to delete Grieg,First from the storage?| |Cancel|Ok|", popupText());
		choose("Ok");
		project("Open");
		assertEquals("Load Sequence|Cancel| |Grieg,Second|", App.texts(App.screen()));
		choose("Grieg,Second");
		assertEquals("4/4*1 ", text());

		// saving a sequence whose record was deleted stores it anew
		project("Delete");
		choose("Grieg,Second");
		choose("Ok");
		add("1", "4#4#2#");
		project("Save");
		project("Open");
		assertEquals("Load Sequence|Cancel| |Grieg,Second|", App.texts(App.screen()));
	}

	@Test
	void saveToWebAndOpenFromWeb() throws Exception {
		Controller store = App.midlet.store;
		add("1", "4#4#200#");
		add("2", "4#200#");
		saveToWeb("Sæther", "Peer Gynt");
		assertEquals("Your sequence was saved as ID=1. You can share this ID with your friends| |Ok|", popupText());
		// "VSeq", version 1, composer (id 1, length 6, the letters) ... the sequence and its end
		assertTrue(web.sequence(1).startsWith("5653657100000001" + "0000000100000006" + "53e674686572"));
		assertTrue(web.sequence(1).endsWith("040400c8" + "5404c8" + "ff"));
		choose("Ok");

		project("New sequence");
		assertEquals("", text());
		add("1", "3#4#2#");
		saveToWeb("Grieg", "Peer Gynt");
		assertTrue(popupText().startsWith("Your sequence was saved as ID=2."));
		String second = web.sequence(2);
		choose("Ok");
		openFromWeb("1");
		// the reply thread rebuilds the sequence screen
		App.waitFor(() -> App.midlet.currentScreen == App.midlet.playbackScreen.mainForm
				&& App.current() == App.midlet.currentScreen, 5000);
		assertEquals("4/4*200 1/4=200 ", text());
		assertEquals("Sæther", store.composer);

		// saved again under its ID without asking
		add("1", "4#4#1#");
		project("Save to web");
		App.waitFor(() -> popupText().startsWith("Your"), 5000);
		assertTrue(popupText().startsWith("Your sequence was saved as ID=1."));
		assertTrue(web.sequence(1).endsWith("04040001" + "040400c8" + "5404c8" + "ff"));
		assertEquals(second, web.sequence(2));
		choose("Ok");

		openFromWeb("99");
		App.waitFor(() -> popupText().startsWith("Error") && App.softLabels().equals("Start/Menu"), 5000);
		assertEquals("Error|Maybe you entered a wrong sequence ID number or server is down| |Ok|", popupText());
	}

	/** Save to web with a new entry: the form's composer and title, then Save and its reply. */
	static void saveToWeb(String composer, String title) throws Exception {
		project("Save to web");
		fill(App.midlet.storageScreen.webComposerField, composer);
		fill(App.midlet.storageScreen.webTitleField, title);
		choose("Save");
		App.waitFor(() -> popupText().startsWith("Your"), 5000);
	}

	static void openFromWeb(String id) {
		project("Open from web");
		focus(() -> focused() == App.midlet.storageScreen.idField, "ID");
		App.press(App.FIRE);
		App.type(id);
		App.press(App.FIRE);
		choose("Open");
	}

	/** A check chosen before the last one has cleared updateRunning starts no new check. */
	static void checkForUpdates() {
		App.waitFor(() -> !App.midlet.menuScreens.updateRunning, 5000);
		choose("Check for updates");
		App.waitFor(() -> popupText().endsWith("Close|"), 5000);
	}

	@Test
	void updateCheck() throws Exception {
		App.press(App.RIGHT_SOFT);
		checkForUpdates();
		assertEquals("You already have the newest version of the Acmesoft Metronome| |Close|", popupText());
		choose("Close");

		// the installed version in other lines must not hide the newer one
		Path jad = Files.createTempFile("newer", ".jad");
		Files.write(jad, ("MIDlet-Name: VMetronome\nMIDlet-Description: after 1.0.0\nMIDlet-Version: 1.0.1\n"
				+ "MIDlet-Jar-URL: vmetronome-1.0.0.jar\nMicroEdition-Profile: MIDP-2.0\n").getBytes("ISO-8859-1"));
		web.setDescriptor(jad.toString());
		checkForUpdates();
		assertEquals("The newer version 1.0.1 is ready for download at wap.acmesoft.example.| |Update now!|"
				+ "(Say yes to 'Keep existing data')| |Close|", popupText());
		choose("Close");

		web.setDescriptor(jad + ".missing");
		checkForUpdates();
		assertEquals("An error occured!| |Close|", popupText());
		Files.delete(jad);
	}
}
