package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The sequence screen (menu 30): the editor bar, its playback and the sequence settings (31). */
class SequenceTest {

	@BeforeEach
	void openSequenceScreen() throws Exception {
		App.startTrial();
		App.press(App.RIGHT_SOFT, App.DOWN, App.DOWN, App.FIRE);
		assertEquals(30, App.midlet.menuState);
	}

	static Bar bar() {
		return App.midlet.playbackScreen.sequenceCanvas;
	}

	static String text() {
		return bar().text.toString();
	}

	/** Chooses a grid entry by its digit, types the keys into the bar and leaves the bar with FIRE. */
	static void add(String entry, String keys) {
		App.type(entry + keys);
		App.press(App.FIRE);
	}

	/** The file that the sequence's MidiPlayer built for the playback just started. */
	static byte[] playedFile() {
		MidiPlayer player = (MidiPlayer) App.field(App.midlet.playbackScreen, "playback");
		return player.midiBuffer.clone();
	}

	/**
	 * Tempo events ("tempo", microseconds per quarter), program changes ("program<channel>") and
	 * note-on keys ("notes<channel>") of a MIDI file, and its length in ticks ("ticks").
	 */
	static Map<String, List<Integer>> midi(byte[] file) throws Exception {
		Map<String, List<Integer>> m = new TreeMap<>();
		Sequence s = MidiSystem.getSequence(new ByteArrayInputStream(file));
		m.computeIfAbsent("ticks", k -> new ArrayList<>()).add((int) s.getTickLength());
		for (Track t : s.getTracks()) {
			for (int i = 0; i < t.size(); i++) {
				MidiMessage msg = t.get(i).getMessage();
				String key = null;
				int value = 0;
				if (msg instanceof MetaMessage && ((MetaMessage) msg).getType() == 0x51) {
					byte[] d = ((MetaMessage) msg).getData();
					key = "tempo";
					value = (d[0] & 0xFF) << 16 | (d[1] & 0xFF) << 8 | d[2] & 0xFF;
				} else if (msg instanceof ShortMessage) {
					ShortMessage sm = (ShortMessage) msg;
					value = sm.getData1();
					if (sm.getCommand() == ShortMessage.PROGRAM_CHANGE) key = "program" + sm.getChannel();
					if (sm.getCommand() == ShortMessage.NOTE_ON) key = "notes" + sm.getChannel();
				}
				if (key != null) m.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		}
		return m;
	}

	/** Moves the focus of the popup (or else the screen) to the label and chooses it. */
	static void choose(String label) {
		focus(() -> label.equals(focused() instanceof LabelItem ? ((LabelItem) focused()).text.trim() : null), label);
		App.press(App.FIRE);
	}

	/** Moves the focus down, or else up, until the condition holds. */
	static void focus(BooleanSupplier on, Object what) {
		for (int i = 0; i < 15 && !on.getAsBoolean(); i++) {
			App.press(App.DOWN);
		}
		for (int i = 0; i < 15 && !on.getAsBoolean(); i++) {
			App.press(App.UP);
		}
		assertTrue(on.getAsBoolean(), "no focus on " + what);
	}

	static Item focused() {
		Alert popup = App.popup();
		return (Item) (popup != null ? popup.selected : App.field(App.screen(), "selectedItem"));
	}

	static String popupText() {
		return App.popup() == null ? "" : App.texts(App.popup());
	}

	@Test
	void editorTemplatesAndKeys() throws Exception {
		// digit key of the grid, then digits and '#' from slot to slot
		add("1", "4#4#2#");
		assertEquals("4/4*2 ", text());
		// RIGHT + FIRE chooses "2. Tempo"; '*' leaves the bar like FIRE
		App.press(App.RIGHT, App.FIRE);
		App.type("8#200#*");
		assertFalse(bar().active);
		add("1", "3#8#1#");
		add("3", "5#");
		add("4", "3#3#2##");
		add("5", "3#2##");
		// templates without slots take any digit
		add("6", "0");
		add("1", "4#4#1#");
		add("2", "4#60#");
		add("7", "0");
		add("8", "12#");
		assertEquals("4/4*2 1/8=200 3/8*1 sub=1/4 3+3+2+0 3:2:0 Accel 4/4*1 1/4=60 P barno=12 ", text());
		// LEFT moves the grid back: "7. Pause" from "8. Bar number"
		App.press(App.LEFT);
		assertEquals(6, App.midlet.playbackScreen.mainMenu.selected);

		// the clear key deletes backwards: a digit, then a slot, then the whole command
		App.type("14#4#12");
		App.press(App.CLEAR);
		assertTrue(text().endsWith(" barno=12 4/4*1 "), text());
		App.press(App.CLEAR);
		assertTrue(text().endsWith(" barno=12 4/4*x "), text());
		App.press(App.CLEAR, App.CLEAR, App.CLEAR, App.CLEAR, App.CLEAR);
		assertTrue(text().endsWith(" barno=12 "), text());

		// UP (DOWN) from the column where the line above (below) ends goes to the end of that line
		bar().text = new StringBuffer("4/4*1 1/4=60 3+3+2+0 4/4*12 sub=1/8 1/8=200 P P P 16/32*1 P barno=300 4/4*1 1/4=60 3:2:1 4/4*1 1/4=60 3+3+2+0 4/4*12 ");
		App.settle();
		int[] ls = (int[]) App.field(bar(), "lineStarts");
		assertEquals(ls[1] - 1, moveCursor(2 * ls[1] - ls[0], App.UP));
		assertEquals(ls[4] - 1, moveCursor(ls[2] + ls[4] - ls[3], App.DOWN));
	}

	static int moveCursor(int from, int key) throws Exception {
		java.lang.reflect.Field cursor = Bar.class.getDeclaredField("cursor");
		cursor.setAccessible(true);
		cursor.setInt(bar(), from);
		App.press(key);
		return cursor.getInt(bar());
	}

	@Test
	void playbackStopsAtPauseAndContinues() throws Exception {
		add("2", "4#240#");
		add("1", "4#4#1#");
		add("7", "0");
		add("1", "4#4#1#");
		assertEquals("1/4=240 4/4*1 P 4/4*1 ", text());

		App.press(App.LEFT_SOFT);
		assertEquals("Stop/Menu", App.softLabels());
		Map<String, List<Integer>> first = midi(playedFile());
		App.waitFor(() -> App.softLabels().startsWith("Continue"), 5000);
		assertEquals("Continue/Menu", App.softLabels());
		assertFalse(App.midlet.running);
		// a pause brings back Start in the one left slot, and Start plays on from the hold
		App.midlet.pauseApp();
		assertEquals("Start/Menu", App.softLabels());

		App.press(App.LEFT_SOFT);
		Map<String, List<Integer>> second = midi(playedFile());
		App.waitFor(() -> App.softLabels().startsWith("Start"), 5000);
		assertEquals("Start/Menu", App.softLabels());

		// each part is one 4/4 bar (4096 ticks) at 240 quarters a minute, 250000 us a quarter
		for (Map<String, List<Integer>> part : Arrays.asList(first, second)) {
			assertPlayed(part, 250000, 4096, 4);
		}

		// a new sequence after a held stop plays from its start
		App.press(App.LEFT_SOFT);
		App.waitFor(() -> App.softLabels().startsWith("Continue"), 5000);
		App.type("0");
		assertEquals("/", App.softLabels());
		choose("New sequence");
		choose("Ok");
		add("1", "4#4#2#");
		App.press(App.LEFT_SOFT);
		assertPlayed(midi(playedFile()), 500000, 8192, 8);
		App.press(App.LEFT_SOFT);
	}

	/** A stop that comes while the player is shutting down at the end of the file still returns. */
	@Test
	void stopAtTheEndOfPlaybackReturns() throws Exception {
		// one quarter note at 240 quarters a minute
		MidiPlayer p = new MidiPlayer(new byte[] { 'T', 4, (byte) 240, 1, 4, 0, 1, -1 }, App.midlet.store, 30);
		p.startPlayer();
		Player player = (Player) App.field(p, "player");
		for (int i = 0; i < 5000 && player.getState() != Player.CLOSED; i++) {
			Thread.sleep(1);
		}
		Thread stop = new Thread(p::stopAndWait);
		stop.start();
		stop.join(3000);
		assertFalse(stop.isAlive());
	}

	@Test
	void settingsReachTheVoices() throws Exception {
		add("1", "4#4#1#");
		add("5", "2#3#4#");
		App.type("9");
		assertEquals(31, App.midlet.menuState);
		// instruments 1-4, then the downbeat pitches of voices 1-4, then the upbeat pitch of voice 1
		App.press(App.RIGHT, App.DOWN, App.LEFT, App.DOWN, App.RIGHT, App.DOWN, App.LEFT, App.DOWN);
		App.press(App.RIGHT, App.DOWN, App.LEFT, App.DOWN, App.RIGHT, App.DOWN, App.LEFT, App.DOWN, App.LEFT);
		choose("Close");
		assertEquals(30, App.midlet.menuState);
		Controller store = App.midlet.store;
		assertArrayEquals(new byte[] { 72, 90, 100, 16 }, store.getSequenceInstruments());
		assertArrayEquals(new byte[] { 73, 66, 60 }, store.getInstrument1Pitches());
		assertArrayEquals(new byte[] { 49, 45, 38 }, store.getInstrument2Pitches());
		assertArrayEquals(new byte[] { 97, 91, 84 }, store.getInstrument3Pitches());
		assertArrayEquals(new byte[] { 95, 91, 84 }, store.getInstrument4Pitches());

		App.press(App.LEFT_SOFT);
		Map<String, List<Integer>> m = midi(playedFile());
		App.press(App.LEFT_SOFT);
		assertEquals(Arrays.asList(71), m.get("program0"));
		assertEquals(Arrays.asList(89), m.get("program1"));
		assertEquals(Arrays.asList(99), m.get("program2"));
		assertEquals(Arrays.asList(15), m.get("program3"));
		assertEquals(Arrays.asList(73, 66, 66, 66), m.get("notes0"));
		assertEquals(Arrays.asList(49, 45), m.get("notes1"));
		assertEquals(Arrays.asList(97, 91, 91), m.get("notes2"));
		assertEquals(Arrays.asList(95, 91, 91, 91), m.get("notes3"));
	}

	@Test
	void playbackFromBarAtTempoRate() throws Exception {
		add("1", "4#4#2#");
		add("7", "0");
		add("1", "4#4#3#");
		App.type("0");
		choose("Playback");
		NumberEditor barNo = (NumberEditor) App.field(App.midlet.playbackScreen, "barNumberSpinner");
		NumberEditor section = (NumberEditor) App.field(App.midlet.playbackScreen, "sectionNumberSpinner");
		NumberEditor rate = (NumberEditor) App.field(App.midlet.playbackScreen, "tempoRateSpinner");
		assertSame(barNo, focused());
		App.press(App.RIGHT);
		assertEquals(1, section.value);
		App.press(App.RIGHT);
		assertEquals(2, section.value);
		App.press(App.DOWN, App.LEFT);
		assertEquals(1, barNo.value);
		App.press(App.RIGHT);
		assertEquals(3, barNo.value);
		App.press(App.UP, App.RIGHT);
		assertEquals(4, barNo.value);
		assertEquals(2, section.value);
		App.press(App.DOWN, App.DOWN);
		for (int i = 0; i < 50; i++) {
			App.press(App.LEFT);
		}
		assertEquals(50, rate.value);
		choose("Start & close menu");
		assertNull(App.popup());
		assertEquals("Stop/Menu", App.softLabels());
		Map<String, List<Integer>> m = midi(playedFile());
		App.press(App.LEFT_SOFT);
		// bars 4 and 5 of "4/4*2 P 4/4*3": 8 beats from the start tempo 120 at 50 %
		assertPlayed(m, 1000000, 8192, 8);
	}

	/** One tempo throughout, the file's length in ticks and the notes of the first voice. */
	static void assertPlayed(Map<String, List<Integer>> m, int tempo, int ticks, int notes) {
		assertEquals(Collections.singleton(tempo), new HashSet<>(m.get("tempo")));
		assertEquals(Arrays.asList(ticks), m.get("ticks"));
		assertEquals(notes, m.get("notes0").size());
	}

	@Test
	void barMenuLeftWithBackKeepsPlaybackWhole() throws Exception {
		add("1", "4#4#4#");
		App.type("0");
		choose("Playback");
		App.press(App.RIGHT);
		choose("Back");
		App.press(App.LEFT_SOFT);
		Map<String, List<Integer>> m = midi(playedFile());
		App.press(App.LEFT_SOFT);
		assertEquals(16, m.get("notes0").size());
	}

	@Test
	void barClampsAndSnapsValues() {
		// a bar as createScreen builds it from a stored text; encoding normalizes every command
		Bar b = new Bar("barno=x 20/5*0 sub=1/5 3+120+2+0 3:100:1 1/6=300 1/3=10 4/64*5000 barno=20000 ", 3, 100);
		assertNotNull(b.encode(true));
		assertEquals("barno=1 16/4*1 sub=1/4 3+99+2+0 3:99:1 1/4=255 1/2=40 4/32*1000 barno=10000 ", b.text.toString());
		// a text of some thousand lines still paints
		b = new Bar(new String(new char[10000]).replace("\0", "4/4*1 "), 3, 100);
		b.addSymbol(Image.createImage(8, 8), new Bounds(), 'q');
		Bounds r = new Bounds();
		r.setBounds(0, 0, 176, 208);
		b.paint(Image.createImage(176, 208).getGraphics(), r);
	}

	@Test
	void barRejectsMisplacedCommands() {
		String[][] cases = { { "sub=1/4 4/4*1 ", "subdivide" }, { "4/4*1 1/4=90 3+1+0+0 ", "group" },
				{ "4/4*1 P 3:2:0 ", "polyrythm" }, { "barno=2 sub=1/4 ", "subdivide" }, { "Accel 4/4*1 ", "Accel" },
				{ "4/4*1 Accel 1/4=60 4/4*1 ", "Accel" }, { "Accel 4/4*1 P 1/4=60 ", "Accel" } };
		for (String[] c : cases) {
			Bar b = new Bar(c[0], 3, 100);
			assertNull(b.toBytes(), c[0]);
			assertTrue(b.errorMessage.contains(" " + c[1] + " "), b.errorMessage);
		}
		Bar ok = new Bar("4/4*1 sub=1/4 Accel 4/4*2 3:2:0 1/4=60 ", 3, 100);
		assertNotNull(ok.toBytes());
		assertTrue(ok.complete);
	}

	@Test
	void barEncodesWholeOrUpToPause() {
		String seq = "4/4*300 sub=1/8 3+3+2+0 3:2:0 1/8=200 Accel 16/32*1 1/4=100 1/4=60 P barno=300 ";
		byte[] middle = { 4, 4, 1, 44, 'U', 8, 'I', 3, 3, 2, 0, 'P', 3, 2, 0, 'T', 8, (byte) 200, 'A', 16, 32, 0, 1, 'T',
				4, 100, 'T', 4, 60 };
		Bar b = new Bar(seq, 3, 100);
		assertArrayEquals(concat(middle, 'S', 'N', 1, 44, 0xFF), b.encode(true));
		assertTrue(b.complete);
		// played: up to the P, led by the start tempo; then on from the P with the tempo in force there
		byte[] first = concat(concat(new byte[] { 'T', 4, 120 }, middle), 0xFF);
		assertArrayEquals(first, b.toBytes());
		assertFalse(b.complete);
		assertArrayEquals(new byte[] { 'T', 4, 60, 'N', 1, 44, (byte) 0xFF }, b.toBytes());
		assertTrue(b.complete);
		assertArrayEquals(first, b.toBytes());
	}

	static byte[] concat(byte[] a, int... tail) {
		byte[] r = Arrays.copyOf(a, a.length + tail.length);
		for (int i = 0; i < tail.length; i++) {
			r[a.length + i] = (byte) tail[i];
		}
		return r;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void badSequenceShowsErrorMessage() {
		add("3", "4#");
		add("1", "4#4#1#");
		assertEquals("sub=1/4 4/4*1 ", text());
		App.press(App.LEFT_SOFT);
		assertEquals("You need to insert a bar at the cursor or delete the underlined subdivide command. | |Ok|",
				App.texts(App.popup()));
		assertFalse(App.midlet.running);
		choose("Ok");
		assertNull(App.popup());
		assertEquals("Start/Menu", App.softLabels());
		// a popup with no items, then with none to choose, still paints
		Alert none = new Alert();
		Bounds r = new Bounds();
		none.paint(App.screen(), Image.createImage(176, 208).getGraphics(), r);
		none.addItem(new LabelItem("Nothing to choose", 0, 1));
		none.reset();
		none.paint(App.screen(), Image.createImage(176, 208).getGraphics(), r);
		assertNull(none.selected);
	}
}
