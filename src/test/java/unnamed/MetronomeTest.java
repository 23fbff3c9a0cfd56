package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.TreeSet;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;

import speaker.SpeakerMixerProvider;

/**
 * The single and the polyrhythm metronome as a user plays them, checked in the MIDI file that
 * MidiPlayer builds while it plays, plus the rules of MidiPlayer's MIDI writing.
 */
class MetronomeTest {
	static final int RIGHT = App.RIGHT, LEFT = App.LEFT, DOWN = App.DOWN, UP = App.UP, FIRE = App.FIRE;

	/** Single metronome: tempo, signature, subdivision and group become the played MIDI file. */
	@Test
	void singleMetronomePlaysItsPattern() throws Exception {
		App.startTrial();
		// tempo 120 -> 126 -> 138 -> 160 (the run of presses speeds up), 3 beats of unit 4,
		// subdivision 12 (triplets), group "2+1"
		App.press(RIGHT, RIGHT, RIGHT, DOWN, LEFT, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, FIRE);
		App.type("2#1");
		App.press(FIRE);
		long before = SpeakerMixerProvider.bytesPlayed();
		App.press(App.LEFT_SOFT);
		assertEquals("Stop/Menu", App.softLabels());
		MidiPlayer player = App.midlet.tempoScreen.player;
		assertTrue(player.midiBuffer.length > 10000, "the buffer grew for the long file");
		Sequence s = midi(player);
		assertEquals(Sequence.PPQ, s.getDivisionType());
		assertEquals(1024, s.getResolution());
		Track[] t = s.getTracks();
		assertEquals(5, t.length);
		// 4 * 15000000 / 160 microseconds per quarter
		assertEquals("0:375000", tempos(t[0]));
		assertEquals("0:70", program(t[1]));
		assertEquals("[0]", channels(t[1]));
		// three notes of 341 ticks a beat; the second beat is inside group 2 and takes the division
		// pitch, the third starts group 1 with the upbeat pitch; a bar is 3 quarters
		assertEquals("0:96 341:84 682:84 1023:84 1364:84 1705:84 2046:91 2387:84 2728:84 3072:96", notes(t[1], 10));
		assertEquals(128, firstNoteOff(t[1]), "a note lasts a whole note / 32");
		for (int i = 2; i < 5; i++) {
			assertEquals("", notes(t[i], 1));
		}
		// 4000 / 3 / (12 / 4) = 444 bars on every track
		assertTrackLengths(s, 444 * 3072);
		App.waitFor(() -> SpeakerMixerProvider.bytesPlayed() - before > 10000, 5000);
		assertTrue(SpeakerMixerProvider.bytesPlayed() - before > 10000, "the speaker plays");

		// subdivision 12 -> 3 while playing: no subdivision, so only the group leaders sound
		App.press(UP, LEFT, LEFT, LEFT, LEFT);
		assertEquals(3, App.midlet.tempoScreen.subdivision.value);
		App.waitFor(() -> "0:96 2048:91 3072:96".equals(notesOrNull(player, 3)), 5000);
		assertSame(player, App.midlet.tempoScreen.player);
		s = midi(player);
		assertEquals("0:96 2048:91 3072:96", notes(s.getTracks()[1], 3));
		assertEquals("0:375000", tempos(s.getTracks()[0]));
		assertTrackLengths(s, 1333 * 3072);

		App.press(App.LEFT_SOFT);
		assertNull(App.midlet.tempoScreen.player);
		assertEquals("Start/Menu", App.softLabels());

		// '#' inside a full group: the last two segments join and keep two digits
		App.press(DOWN, FIRE);
		App.type("2#34#56");
		App.press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
		App.type("#");
		assertEquals("2+1+2+34", App.midlet.tempoScreen.group.getText());
		App.press(FIRE);
	}

	/** Single settings (menu 11): the instrument and the three pitches reach the MIDI file. */
	@Test
	void singleSettingsReachTheMidi() throws Exception {
		App.startTrial();
		// beat unit 2 and subdivision 4 (two notes a beat), then "Settings"
		App.press(DOWN, DOWN, LEFT, DOWN, RIGHT, RIGHT, RIGHT, DOWN, DOWN, FIRE);
		assertEquals(11, App.midlet.menuState);
		assertTrue(App.texts(App.screen()).startsWith("Single Settings|"));
		// instrument 71 -> the largest, 127, downbeat 96 -> 95, upbeat 91 -> 92, division 84 -> 83
		for (int i = 0; i < 60; i++) {
			App.press(RIGHT);
		}
		App.press(DOWN, LEFT, DOWN, RIGHT, DOWN, LEFT);
		App.press(App.LEFT_SOFT);
		try {
			Sequence s = midi(App.midlet.tempoScreen.player);
			Track main = s.getTracks()[1];
			assertEquals("0:126", program(main));
			assertEquals("0:95 1024:83 2048:92 3072:83 4096:92 5120:83 6144:92 7168:83 8192:95", notes(main, 9));
			// 500 bars of 8192 ticks: the silent tracks end with a four-byte delta
			assertTrackLengths(s, 4096000);
		} finally {
			App.press(App.LEFT_SOFT);
		}
		assertNull(App.midlet.tempoScreen.player);
		// and the screen opened again shows it
		SequenceTest.choose("Close");
		SequenceTest.choose("Settings");
		assertEquals(127, ((NumberEditor) App.field(App.midlet.tempoScreen, "instrument")).value);
	}

	/** Polyrhythm (menu 20): the main beat and "3:2" as two evenly spaced voices. */
	@Test
	void polyrhythmPlaysMainBeatAndVoices() throws Exception {
		App.startTrial();
		App.press(App.RIGHT_SOFT, DOWN, FIRE);
		assertEquals(20, App.midlet.menuState);
		// tempo 120 -> 116, 5 beats of unit 8, poly "5" -> "3:2"
		App.press(LEFT, DOWN, RIGHT, DOWN, RIGHT, DOWN, FIRE, App.CLEAR);
		App.type("3#2");
		App.press(FIRE, App.LEFT_SOFT);
		MidiPlayer player = (MidiPlayer) App.field(App.midlet.beatScreen, "player");
		try {
			Sequence s = midi(player);
			Track[] t = s.getTracks();
			assertEquals("0:517241", tempos(t[0]));
			assertEquals("0:70", program(t[1]));
			assertEquals("0:72 512:72 1024:72 1536:72 2048:72 2560:72", notes(t[1], 6));
			// 2560 ticks a bar: 3 notes of 853 and one tick left over, 2 notes of 1280
			assertEquals("1:90", program(t[2]));
			assertEquals("[1]", channels(t[2]));
			assertEquals("0:84 853:84 1706:84 2560:84", notes(t[2], 4));
			assertEquals("2:98", program(t[3]));
			assertEquals("[2]", channels(t[3]));
			assertEquals("0:96 1280:96 2560:96", notes(t[3], 3));
			assertEquals("3:16", program(t[4]));
			assertEquals("", notes(t[4], 1));
			// 1000 / 5 bars
			assertTrackLengths(s, 200 * 2560);
		} finally {
			App.press(App.LEFT_SOFT);
		}
		assertNull(App.field(App.midlet.beatScreen, "player"));
	}

	/** Poly settings (menu 21): the four instruments and pitches reach tracks 2 to 5. */
	@Test
	void polySettingsReachTheMidi() throws Exception {
		App.startTrial();
		App.press(App.RIGHT_SOFT, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, App.CLEAR);
		App.type("2#3#4");
		App.press(FIRE, DOWN, FIRE);
		assertEquals(21, App.midlet.menuState);
		assertTrue(App.texts(App.screen()).startsWith("Poly Settings|"));
		// instruments 71 91 99 17 -> 72 90 100 16, pitches 72 84 96 91 -> 73 83 97 90
		App.press(RIGHT, DOWN, LEFT, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT, DOWN, LEFT);
		App.press(App.LEFT_SOFT);
		MidiPlayer player = (MidiPlayer) App.field(App.midlet.beatScreen, "player");
		try {
			Track[] t = midi(player).getTracks();
			assertEquals("0:71 0:73", program(t[1]) + " " + notes(t[1], 1));
			assertEquals("1:89 0:83 2048:83", program(t[2]) + " " + notes(t[2], 2));
			assertEquals("2:99 0:97 1365:97", program(t[3]) + " " + notes(t[3], 2));
			assertEquals("3:15 0:90 1024:90", program(t[4]) + " " + notes(t[4], 2));
		} finally {
			App.press(App.LEFT_SOFT);
		}
	}

	/**
	 * Command shapes the metronome screens do not make: an accelerando 'A' over groups with 'U',
	 * 'I' and a text event 'L' inside, text events 'N'/'L', and the tempo percent.
	 */
	@Test
	void accelerandoTextEventsAndTempoPercent() throws Exception {
		App.startTrial();
		byte[] stream = { 'T', 4, 60, 'N', 0, 1, 'A', 4, 4, 0, 1, 'U', 8, 'L', 0, 2, 4, 4, 0, 1, 'I', 2, 2, 0, 0,
				'T', 4, 120, 4, 4, 0, 1, -1 };
		MidiPlayer p = new MidiPlayer(stream, App.midlet.store, 10);
		p.tempoPercent = 200;
		p.startPlayer();
		try {
			Sequence s = midi(p);
			// from 1000000 to 500000 microseconds over two bars, a step every 512 ticks, halved
			StringBuilder expected = new StringBuilder("0:500000");
			for (int k = 1; k <= 15; k++) {
				expected.append(' ').append((k - 1) * 512).append(':').append((1000000 - 31250 * k) / 2);
			}
			expected.append(" 8192:250000");
			assertEquals(expected.toString(), tempos(s.getTracks()[0]));
			assertEquals("N01 L02", texts(s.getTracks()[0]));
			// bar 1 in eighths, bar 2 grouped 2+2, bar 3 plain
			assertEquals("0:96 512:84 1024:91 1536:84 2048:91 2560:84 3072:91 3584:84 4096:96 6144:91 8192:96 9216:91",
					notes(s.getTracks()[1], 12));
			assertTrackLengths(s, 3 * 4096);
		} finally {
			p.stopAndWait();
		}
		assertNull(p.midiBuffer);

		// a ramp over one eighth after a bar: one step, and the closing 'T' after the eighth
		p = new MidiPlayer(new byte[] { 'T', 4, 60, 4, 4, 0, 1, 'A', 1, 8, 0, 1, 'T', 4, 120, -1 }, App.midlet.store, 10);
		p.startPlayer();
		try {
			Sequence s = midi(p);
			assertEquals("0:1000000 4096:500000 4608:500000", tempos(s.getTracks()[0]));
			assertTrackLengths(s, 4608);
		} finally {
			p.stopAndWait();
		}
	}

	private static Sequence midi(MidiPlayer p) throws Exception {
		return MidiSystem.getSequence(new ByteArrayInputStream(p.midiBuffer.clone()));
	}

	/** The first n notes of the main track, or null while the file is being rebuilt. */
	private static String notesOrNull(MidiPlayer p, int n) {
		try {
			return notes(midi(p).getTracks()[1], n);
		} catch (Exception e) {
			return null;
		}
	}

	/** "tick:note" of the first n note-ons. */
	private static String notes(Track t, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.size() && n > 0; i++) {
			MidiEvent e = t.get(i);
			if (e.getMessage() instanceof ShortMessage && ((ShortMessage) e.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
				b.append(b.length() == 0 ? "" : " ").append(e.getTick()).append(':').append(((ShortMessage) e.getMessage()).getData1());
				n--;
			}
		}
		return b.toString();
	}

	private static long firstNoteOff(Track t) {
		for (int i = 0; i < t.size(); i++) {
			if (t.get(i).getMessage() instanceof ShortMessage && ((ShortMessage) t.get(i).getMessage()).getCommand() == ShortMessage.NOTE_OFF) {
				return t.get(i).getTick();
			}
		}
		return -1;
	}

	/** The channels of all note-ons and note-offs. */
	private static String channels(Track t) {
		TreeSet<Integer> c = new TreeSet<>();
		for (int i = 0; i < t.size(); i++) {
			if (t.get(i).getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) t.get(i).getMessage();
				if (m.getCommand() == ShortMessage.NOTE_ON || m.getCommand() == ShortMessage.NOTE_OFF) {
					c.add(m.getChannel());
				}
			}
		}
		return c.toString();
	}

	/** "channel:program" of the track's program change, which must come first at tick 0. */
	private static String program(Track t) {
		ShortMessage m = (ShortMessage) t.get(0).getMessage();
		assertEquals(ShortMessage.PROGRAM_CHANGE, m.getCommand());
		assertEquals(0, t.get(0).getTick());
		return m.getChannel() + ":" + m.getData1();
	}

	/** "tick:microseconds per quarter" of the tempo events. */
	private static String tempos(Track t) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.size(); i++) {
			if (t.get(i).getMessage() instanceof MetaMessage && ((MetaMessage) t.get(i).getMessage()).getType() == 0x51) {
				byte[] d = ((MetaMessage) t.get(i).getMessage()).getData();
				int v = (d[0] & 0xff) << 16 | (d[1] & 0xff) << 8 | d[2] & 0xff;
				b.append(b.length() == 0 ? "" : " ").append(t.get(i).getTick()).append(':').append(v);
			}
		}
		return b.toString();
	}

	/** The text events: the command letter and its two bytes. */
	private static String texts(Track t) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.size(); i++) {
			if (t.get(i).getMessage() instanceof MetaMessage && ((MetaMessage) t.get(i).getMessage()).getType() == 1) {
				byte[] d = ((MetaMessage) t.get(i).getMessage()).getData();
				b.append(b.length() == 0 ? "" : " ").append((char) d[0]).append(d[1]).append(d[2]);
			}
		}
		return b.toString();
	}

	private static void assertTrackLengths(Sequence s, long ticks) {
		for (Track t : s.getTracks()) {
			assertEquals(ticks, t.ticks(), "track length");
		}
	}
}
