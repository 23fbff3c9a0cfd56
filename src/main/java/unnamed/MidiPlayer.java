/*
 * Turns a compact byte command stream into a five-track Standard MIDI File held in memory and
 * plays it with a javax.microedition.media Player on a background thread. writeTrack walks the
 * same stream once per track: track 1 gets tempo and text meta events, track 2 the main beat on
 * channel 0, and tracks 3 to 5 the polyrhythm voices on channels 1 to 3, with instruments and
 * pitches read from the Controller. startPlayer builds the file, then run realizes and starts the
 * Player and polls every 100 ms. load only marks a restart, which run performs after 500 ms
 * without further loads by rebuilding the Player, and stopAndWait ends the thread and blocks until
 * run has closed the Player.
 */
package unnamed;

import com.fenvefen.vmetronome.VMetronome;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable, PlayerListener {
    private Player player;
    private InputStream inputStream;
    private VMetronome metronome;
    /**
     * Command stream: 'A', 'L', 'N' and 'T' are commands with fixed argument sizes, any other byte
     * starts a note group, and -1 ends the stream.
     */
    private byte[] midiData;
    /**
     * The generated MIDI file; it starts at 10000 bytes, grows in steps of 10000 and is kept
     * across rebuilds until run finishes.
     */
    public byte[] midiBuffer;
    private Controller settings;
    private int settingsMode;
    private Thread thread;
    /**
     * stopAndWait waits on this lock and run notifies it after clearing thread, so a stop returns
     * only after the Player is closed.
     */
    private Object lock = new Object();
    /**
     * run waits on it while paused; startPlayer, restartPlayer and stopAndWait notify it.
     */
    private Object pauseLock = new Object();
    private boolean stopRequested;
    private boolean paused;
    /**
     * Ticks of silence owed before the next event of the track being written; each event writes it
     * as its delta time and then replaces it.
     */
    private int pendingDelta = 0;
    /**
     * Offsets of each track's first event, filled by readTrackOffsets.
     */
    private int trackOffset2;
    private int trackOffset3;
    private int trackOffset4;
    private int trackOffset5;
    private int trackOffset1;
    private boolean looping = false;
    /**
     * Time of the latest load; run waits until more than 500 ms after it before rebuilding.
     */
    private long lastUpdateTime;
    private boolean restartPending = false;
    /**
     * Scales every tempo event: 100 leaves it unchanged, 200 halves the microseconds per quarter
     * note and so doubles the speed.
     */
    public int tempoPercent = 100;

    public MidiPlayer(byte[] midiData, Controller settings, int settingsMode) {
        this.settings = settings;
        this.midiData = midiData;
        this.settingsMode = settingsMode;
    }

    /**
     * Only records the new stream and stops the current Player. The rebuild happens on the run
     * thread once 500 ms pass with no further load, so a burst of slider changes costs one
     * rebuild.
     */
    public final synchronized void load(byte[] midiData, Controller settings, int settingsMode) {
        this.settings = settings;
        this.midiData = midiData;
        this.settingsMode = settingsMode;
        this.lastUpdateTime = System.currentTimeMillis();
        this.restartPending = true;
        if (this.player != null) {
            try {
                this.player.stop();
                return;
            } catch (MediaException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Clears the flag first, so a load arriving during the rebuild sets it again and causes
     * another one.
     */
    private void resetPlayback() {
        this.restartPending = false;
        pausePlayer();
        restartPlayer();
    }

    /**
     * Reacts only to events from the current Player, so a replaced Player is ignored. At end of
     * media a non-looping player shuts down, and the listener gets code 16 whether or not it
     * loops.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (player == this.player) {
            if (event.equals("endOfMedia")) {
                if (!this.looping) {
                    stopAndWait();
                }
                notifyMetro(16);
            }
            if (event.equals("deviceUnavailable") || event.equals("error")) {
                stopAndWait();
            }
        }
    }

    private void applyVolume() {
        VolumeControl control;
        // run and restartPlayer reach the REALIZED state through realize(); the level comes from
        // the Controller's volume.
        if (this.player != null && this.player.getState() == Player.REALIZED && (control = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
            control.setLevel(this.settings.getVolume());
        }
    }

    /**
     * Thread body started by startPlayer. With no Player it clears thread, wakes any waiting
     * stopAndWait and exits at once.
     */
    public final void run() {
        if (this.player == null) {
            synchronized (this.lock) {
                this.lock.notifyAll();
                this.thread = null;
            }
            return;
        }
        try {
            this.player.realize();
            applyVolume();
            this.player.start();
        } catch (Exception e) {
        }
        // Runs after the file is built, when all five "MTrk" chunks are in the buffer.
        readTrackOffsets();
        while (!this.stopRequested) {
            // a new pattern was loaded: rebuild the player once the settings have been stable for a while
            if (this.restartPending && System.currentTimeMillis() - this.lastUpdateTime > 500L) {
                resetPlayback();
            }
            // Blocks here until startPlayer, restartPlayer or stopAndWait notifies pauseLock.
            if (this.paused) {
                synchronized (this.pauseLock) {
                    try {
                        this.pauseLock.wait();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // Cleanup happens on this thread; nulling midiBuffer makes the next createPlayer allocate
        // a fresh 10000-byte buffer.
        this.player.close();
        this.player = null;
        this.midiBuffer = null;
        // Clearing thread before notifyAll lets every waiting stopAndWait return, the user's and the
        // one that endOfMedia started.
        synchronized (this.lock) {
            this.thread = null;
            this.lock.notifyAll();
        }
    }

    /**
     * Sets the stop flag, wakes run if it is paused and waits on lock until run clears thread;
     * with no thread it returns without waiting. run checks the flag once per 100 ms poll, so the
     * call can block for about that long.
     */
    public final void stopAndWait() {
        synchronized (this.lock) {
            this.stopRequested = true;
            synchronized (this.pauseLock) {
                this.pauseLock.notify();
            }
            try {
                if (this.thread != null) {
                    this.lock.wait();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a Player it resumes: it clears paused and wakes run before starting playback. Otherwise
     * it builds the file and Player, calls stopAndWait so any earlier thread has ended, resets the
     * flags that call set and starts a new thread.
     */
    public final void startPlayer() {
        if (this.player != null) {
            synchronized (this.pauseLock) {
                this.paused = false;
                this.pauseLock.notify();
            }
            try {
                this.player.start();
            } catch (Exception e) {
            }
        } else {
            createPlayer();
            stopAndWait();
            this.stopRequested = false;
            this.paused = false;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    private void pausePlayer() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.paused = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the player thread: it discards the old Player, builds a new one from the current
     * midiData and Controller values, wakes the loop and starts playback.
     */
    private void restartPlayer() {
        this.paused = false;
        this.player.close();
        this.player = null;
        createPlayer();
        synchronized (this.pauseLock) {
            this.paused = false;
            this.pauseLock.notify();
        }
        try {
            this.player.realize();
            applyVolume();
            this.player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Each search starts after the previous track's length field, so the five calls find the five
     * tracks in order. skipVarLength then steps over each track's first delta time, leaving the
     * offsets on a status byte.
     */
    private void readTrackOffsets() {
        this.trackOffset1 = findTrackChunk(0);
        this.trackOffset2 = findTrackChunk(this.trackOffset1);
        this.trackOffset3 = findTrackChunk(this.trackOffset2);
        this.trackOffset4 = findTrackChunk(this.trackOffset3);
        this.trackOffset5 = findTrackChunk(this.trackOffset4);
        this.trackOffset1 = skipVarLength(this.trackOffset1);
        this.trackOffset2 = skipVarLength(this.trackOffset2);
        this.trackOffset3 = skipVarLength(this.trackOffset3);
        this.trackOffset4 = skipVarLength(this.trackOffset4);
        this.trackOffset5 = skipVarLength(this.trackOffset5);
    }

    /**
     * Returns the index just past the 4-byte length that follows the next "MTrk" at or after i,
     * which is that track's first delta time; with no match it returns the buffer length.
     */
    private int findTrackChunk(int i) {
        int length = this.midiBuffer.length;
        while (i < length) {
            // "MTrk" followed by the 4-byte chunk length
            if (this.midiBuffer[i] == 77 && this.midiBuffer[i + 1] == 84 && this.midiBuffer[i + 2] == 114 && this.midiBuffer[i + 3] == 107) {
                i += 8;
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Advances past one variable-length quantity, whose bytes continue while the high bit is set;
     * for 0x88 0x00 it returns i + 2.
     */
    private int skipVarLength(int i) {
        while ((this.midiBuffer[i++] & 128) == 128) {
        }
        return i;
    }

    /**
     * The buffer is reused between rebuilds, so earlier growth is kept. A loop count of -1 makes
     * the Player repeat indefinitely.
     */
    private synchronized void createPlayer() {
        if (this.midiBuffer == null) {
            this.midiBuffer = new byte[10000];
        }
        writeMidiFile();
        this.inputStream = new ByteArrayInputStream(this.midiBuffer);
        try {
            this.player = Manager.createPlayer(this.inputStream, "audio/midi");
        } catch (Exception e) {
        }
        this.player.addPlayerListener(this);
        if (this.looping) {
            this.player.setLoopCount(-1);
        }
    }

    /**
     * Writes the header, then tracks 1 to 5 back to back, each starting where the previous one
     * ended; the header's track count of 5 must match these calls.
     */
    private void writeMidiFile() {
        int cursor = writeHeader(this.midiBuffer);
        cursor = writeTrack(cursor, 1);
        cursor = writeTrack(cursor, 2);
        cursor = writeTrack(cursor, 3);
        cursor = writeTrack(cursor, 4);
        writeTrack(cursor, 5);
    }

    /**
     * Walks the whole command stream once for the given track and keeps only what belongs to it.
     * Tempo state starts at 4 and 120, so a ramp before any 'T' starts from 4 * 15000000 / 120 =
     * 500000 microseconds per quarter.
     */
    private int writeTrack(int cursor, int trackNumber) {
        int midiCursor = 0;
        this.pendingDelta = 0;
        int bpm = 120;
        int beatValue = 4;
        int skipTempoMapping = 0;
        this.midiBuffer[cursor++] = 77;
        this.midiBuffer[cursor++] = 84;
        this.midiBuffer[cursor++] = 114;
        this.midiBuffer[cursor++] = 107;
        // The length field is reserved here and filled at the end, once the track's size is known.
        int lengthOffset = cursor;
        cursor += 4;
        int trackStartCursor = cursor;
        // Sound tracks open with a program change at delta 0 on channel trackNumber - 2.
        if (trackNumber >= 2) {
            int deltaCursor = writeVarLength(this.pendingDelta, cursor);
            this.pendingDelta = 0;
            cursor = writeProgramChange(deltaCursor, trackNumber);
        }
        byte command;
        trackLoop:
        while ((command = this.midiData[midiCursor++]) != -1) {
            switch (command) {
                case 65: {
                    // 'A': ramp the tempo in steps until the next 'T' command
                    if (trackNumber == 1) {
                        int index = midiCursor;
                        int rampTicks = 0;
                        // Stops later note groups from adding to track 1's delta, since the ramp
                        // already covers their time; the next 'T' clears it.
                        skipTempoMapping = 1;
                        byte nextCommand;
                        // Sums the ticks of every note group up to the next 'T', skipping other
                        // commands by their argument sizes: 'A' none, 'I' four, 'L' and 'N' two,
                        // 'P' three, 'U' one.
                        while ((nextCommand = this.midiData[index++]) != 84) {
                            switch (nextCommand) {
                                case 65:
                                    continue;
                                case 73:
                                    index += 4;
                                    continue;
                                case 76:
                                case 78:
                                    index += 2;
                                    continue;
                                case 80:
                                    index += 3;
                                    continue;
                                case 85:
                                    index++;
                                    continue;
                                default: {
                                    byte denominator = this.midiData[index++];
                                    int count = (this.midiData[index++] << 8) | this.midiData[index++] & 0xff;
                                    rampTicks += 4096 * nextCommand * count / denominator;
                                    continue;
                                }
                            }
                        }
                        int targetBeatValue = 0xff & this.midiData[index++];
                        int targetBpm = 0xff & this.midiData[index];
                        int tempo = beatValue * 15000000 / bpm;
                        int targetTempo = targetBeatValue * 15000000 / targetBpm;
                        // The tempo changes by tempoStep every 512 ticks. With rampTicks 2048 the
                        // loop writes events at ticks 0, 512 and 1024, stops with elapsedTicks
                        // 1536 and sets pendingDelta to 1024, so the closing 'T' lands exactly at
                        // tick 2048. At least one step is written, so a ramp of 512 ticks or
                        // less also ends at its 'T'.
                        int tempoStep = (targetTempo - tempo) * 512 / rampTicks;
                        int elapsedTicks = 0;
                        do {
                            int deltaCursor = writeVarLength(this.pendingDelta, cursor);
                            tempo += tempoStep;
                            elapsedTicks += 512;
                            this.pendingDelta = 512;
                            cursor = writeTempo(tempo, deltaCursor);
                        } while (elapsedTicks < rampTicks - 512);
                        this.pendingDelta = rampTicks + 512 - elapsedTicks;
                    }
                    continue;
                }
                case 76:
                case 78: {
                    // written to the first track as a 3-byte text meta event
                    if (trackNumber == 1) {
                        cursor = writeVarLength(this.pendingDelta, cursor);
                        this.pendingDelta = 0;
                        this.midiBuffer[cursor++] = -1;
                        this.midiBuffer[cursor++] = 1;
                        this.midiBuffer[cursor++] = 3;
                        this.midiBuffer[cursor++] = command;
                        this.midiBuffer[cursor++] = this.midiData[midiCursor++];
                        this.midiBuffer[cursor++] = this.midiData[midiCursor++];
                        continue;
                    }
                    midiCursor += 2;
                    continue;
                }
                case 84: {
                    // 'T': set tempo
                    if (trackNumber == 1) {
                        int deltaCursor = writeVarLength(this.pendingDelta, cursor);
                        this.pendingDelta = 0;
                        // The two bytes give microseconds per quarter as first * 15000000 /
                        // second; BeatView sends 4 and the bpm, so 120 bpm gives 500000. The 0xff
                        // mask turns a bpm stored as a negative byte back into 128..255.
                        beatValue = 0xff & this.midiData[midiCursor++];
                        bpm = 0xff & this.midiData[midiCursor++];
                        cursor = writeTempo(beatValue * 15000000 / bpm, deltaCursor);
                    } else {
                        midiCursor += 2;
                    }
                    skipTempoMapping = 0;
                    continue;
                }
                default: {
                    // note group; may be followed by 'I', 'P' and 'U' modifiers
                    byte subdivisionMode = 0;
                    byte[] groupingPattern = {0, 0, 0, 0};
                    byte[] polyValues = {0, 0, 0};
                    // A group is the command byte, a denominator and a 16-bit count. With command
                    // 4, denominator 4 and count 250 it spans 4096 * 4 * 250 / 4 = 1024000 ticks,
                    // 4096 being a whole note at 1024 ticks per quarter.
                    byte timeSigDenominator = this.midiData[midiCursor++];
                    int repeatCount = (0xff & this.midiData[midiCursor++]) << 8 | 0xff & this.midiData[midiCursor++];
                    while (true) {
                        // Modifiers after the group bytes are consumed until a byte that is none
                        // of 'U', 'I' or 'P'; only then is the group written, so they apply to the
                        // group they follow.
                        if (this.midiData[midiCursor] != 85 && this.midiData[midiCursor] != 73 && this.midiData[midiCursor] != 80) {
                            // Track 1 writes no notes but adds the group's length, so its next
                            // tempo event keeps the right time.
                            if (trackNumber == 1 && skipTempoMapping == 0) {
                                this.pendingDelta += 4096 * command * repeatCount / timeSigDenominator;
                            }
                            if (trackNumber == 2) {
                                cursor = writeNotes(cursor, trackNumber, command, repeatCount, timeSigDenominator, command, subdivisionMode, groupingPattern);
                            }
                            // Tracks 3 to 5 take their notes per bar from the 'P' values in order
                            // and never use grouping; a zero value leaves the track silent for the
                            // group's length.
                            if (trackNumber >= 3) {
                                groupingPattern[0] = 0;
                                groupingPattern[1] = 0;
                                groupingPattern[2] = 0;
                                groupingPattern[3] = 0;
                                byte polyValue;
                                if ((polyValue = polyValues[trackNumber - 3]) != 0) {
                                    cursor = writeNotes(cursor, trackNumber, command, repeatCount, timeSigDenominator, polyValue, (byte) 0, groupingPattern);
                                } else {
                                    this.pendingDelta += 4096 * command * repeatCount / timeSigDenominator;
                                }
                            }
                            continue trackLoop;
                        }
                        switch (this.midiData[midiCursor]) {
                            case 73:
                                midiCursor++;
                                for (int i = 0; i < 4; i++) {
                                    groupingPattern[i] = this.midiData[midiCursor++];
                                }
                                continue;
                            case 80:
                                midiCursor++;
                                for (int i = 0; i < 3; i++) {
                                    polyValues[i] = this.midiData[midiCursor++];
                                }
                                continue;
                            case 85:
                                midiCursor++;
                                subdivisionMode = this.midiData[midiCursor++];
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            }
        }
        // The leftover silence becomes the end-of-track delta, so trailing silence still counts
        // toward the track's length.
        int endCursor = writeVarLength(this.pendingDelta, cursor);
        this.pendingDelta = 0;
        // end-of-track meta event
        this.midiBuffer[endCursor++] = -1;
        this.midiBuffer[endCursor++] = 47;
        this.midiBuffer[endCursor++] = 0;
        // The length counts from after the length field through the end-of-track event and is
        // stored big-endian.
        int trackLength = endCursor - trackStartCursor;
        this.midiBuffer[lengthOffset] = (byte) (trackLength >> 24 & 255);
        this.midiBuffer[lengthOffset + 1] = (byte) (trackLength >> 16 & 255);
        this.midiBuffer[lengthOffset + 2] = (byte) (trackLength >> 8 & 255);
        this.midiBuffer[lengthOffset + 3] = (byte) (trackLength & 255);
        return endCursor;
    }

    /**
     * Status 0xC0 plus the channel, followed by the instrument from settings minus 1.
     */
    private int writeProgramChange(int cursor, int trackNumber) {
        int statusByte = 192 + (trackNumber - 2);
        byte[] trackSettings = readSettingsBytes(trackNumber);
        this.midiBuffer[cursor++] = (byte) (statusByte & 255);
        this.midiBuffer[cursor++] = (byte) (trackSettings[4] - 1);
        return cursor;
    }

    /**
     * Writes repeatCount repetitions of one bar on channel trackNumber - 2, spreading
     * beatsPerBar beats over 4096 * timeSigNumerator / timeSigDenominator ticks.
     */
    private int writeNotes(int cursor, int trackNumber, byte timeSigNumerator, int repeatCount, byte timeSigDenominator, byte beatsPerBar, byte subdivisionMode, byte[] groupingPattern) {
        byte[] trackSettings = readSettingsBytes(trackNumber);
        int noteOnCommand = 144 + (trackNumber - 2);
        int noteOffCommand = 128 + (trackNumber - 2);
        int subdivisionTicks;
        int remainderTicks;
        int notesPerBeat;
        int subdivided;
        // When 'U' gives a subdivision that fits the beats evenly, each beat carries several notes
        // of 4096 / subdivisionMode ticks. With 8, command 4, denominator 4 and 4 beats, 32 % 16
        // == 0, so each beat has 2 notes of 512 ticks.
        if (subdivisionMode != 0 && subdivisionMode * timeSigNumerator % (timeSigDenominator * beatsPerBar) == 0) {
            subdivisionTicks = 4096 / subdivisionMode;
            remainderTicks = 4096 % subdivisionMode * timeSigNumerator / timeSigDenominator;
            notesPerBeat = subdivisionMode * timeSigNumerator / (timeSigDenominator * beatsPerBar);
            subdivided = 1;
        } else {
            // For the main track both counts equal the beats, so 4 beats over denominator 4 gives
            // 1024 ticks each with remainder 0. A poly value of 3 in the same bar gives 16384 / 12
            // = 1365 ticks and remainder 4096 % 3 = 1, so 3 * 1365 + 1 = 4096.
            subdivisionTicks = 4096 * timeSigNumerator / (timeSigDenominator * beatsPerBar);
            remainderTicks = 4096 * timeSigNumerator / timeSigDenominator % beatsPerBar;
            notesPerBeat = 1;
            subdivided = 0;
        }
        int noteOnTicks;
        // A note sounds for a whole note divided by settings byte 3, capped at its slot, and the
        // rest of the slot is silence; with byte 3 = 16 and 1024-tick slots it lasts 256 ticks and
        // 768 follow.
        if ((noteOnTicks = 4096 / trackSettings[3]) > subdivisionTicks) {
            noteOnTicks = subdivisionTicks;
        }
        int noteOffTicks = subdivisionTicks - noteOnTicks;
        for (int repeat = 0; repeat < repeatCount; repeat++) {
            byte groupLength = 0;
            int groupPosition = 0;
            int groupIndex = 0;
            for (int beat = 0; beat < beatsPerBar; beat++) {
                // 'I' lengths split the beats into up to four groups. Outside the subdivision
                // branch only each group's first beat sounds and the others add silence, so {3, 3,
                // 3, 3} plays beats 0, 3, 6 and so on; inside it every beat plays. After a zero or
                // the fourth length, each beat is its own group.
                if (groupingPattern[0] != 0 && groupLength == 0) {
                    if (groupIndex <= 3) {
                        groupLength = groupingPattern[groupIndex++];
                    } else {
                        groupLength = 0;
                    }
                    groupPosition = 0;
                }
                if (groupPosition != 0 && subdivided == 0) {
                    this.pendingDelta += (noteOnTicks + noteOffTicks) * notesPerBeat;
                    groupPosition++;
                } else {
                    for (int note = 0; note < notesPerBeat; note++) {
                        int noteCursor = writeVarLength(this.pendingDelta, cursor);
                        this.pendingDelta = noteOnTicks;
                        this.midiBuffer[noteCursor++] = (byte) (noteOnCommand & 255);
                        // The first note of beat 0 uses byte 0, the first note of other beats byte
                        // 1, and extra subdivision notes or non-leading grouped beats byte 2; in
                        // mode 20 all three hold the same pitch.
                        if (note <= 0 && (subdivided == 0 || groupPosition == 0)) {
                            if (beat == 0) {
                                this.midiBuffer[noteCursor++] = trackSettings[0];
                            } else {
                                this.midiBuffer[noteCursor++] = trackSettings[1];
                            }
                        } else {
                            this.midiBuffer[noteCursor++] = trackSettings[2];
                        }
                        this.midiBuffer[noteCursor++] = 127;
                        // The note-off follows after noteOnTicks, and noteOffTicks is carried as
                        // the delay before the next event.
                        cursor = writeVarLength(this.pendingDelta, noteCursor);
                        this.pendingDelta = noteOffTicks;
                        this.midiBuffer[cursor++] = (byte) (noteOffCommand & 255);
                        if (note <= 0 && (subdivided == 0 || groupPosition == 0)) {
                            if (beat == 0) {
                                this.midiBuffer[cursor++] = trackSettings[0];
                            } else {
                                this.midiBuffer[cursor++] = trackSettings[1];
                            }
                        } else {
                            this.midiBuffer[cursor++] = trackSettings[2];
                        }
                        this.midiBuffer[cursor++] = 0;
                        if (note == 0 && groupingPattern[0] != 0) {
                            groupPosition++;
                        }
                    }
                }
                if (groupPosition == groupLength) {
                    groupLength = 0;
                    groupPosition = 0;
                }
            }
            // The leftover ticks keep each repetition at the exact bar length.
            this.pendingDelta += remainderTicks;
        }
        return cursor;
    }

    /**
     * Builds [beat 0 pitch, other beat pitch, other note pitch, note-length divisor, instrument]
     * for the track from a source chosen by settingsMode. BeatView uses 20, where byte
     * trackNumber - 2 of the polyrhythm pitches gives all three pitches and byte trackNumber - 2 of
     * its instruments the instrument.
     */
    private byte[] readSettingsBytes(int trackNumber) {
        byte[] trackSettings = new byte[5];
        trackSettings[3] = this.settings.getNoteDivisor();
        if (this.settingsMode == 10) {
            this.settings.copyPitches(trackSettings);
            trackSettings[4] = this.settings.getInstrument();
        }
        if (this.settingsMode == 20) {
            byte[] polyPitches = this.settings.getPolyPitches();
            byte[] polyInstruments = this.settings.getPolyInstruments();
            trackSettings[0] = polyPitches[trackNumber - 2];
            trackSettings[1] = trackSettings[0];
            trackSettings[2] = trackSettings[0];
            trackSettings[4] = polyInstruments[trackNumber - 2];
        }
        if (this.settingsMode == 30) {
            this.settings.copyInstrumentPitches(trackNumber - 1, trackSettings);
            trackSettings[4] = this.settings.getSequenceInstruments()[trackNumber - 2];
        }
        return trackSettings;
    }

    /**
     * Scales by 100 / tempoPercent and writes the value as 24 bits big-endian, so only values
     * below 2^24 microseconds are kept whole.
     */
    private int writeTempo(int tempo, int cursor) {
        int adjustedTempo = (tempo * 100) / this.tempoPercent;
        // set-tempo meta event: FF 51 03 tt tt tt
        this.midiBuffer[cursor++] = -1;
        this.midiBuffer[cursor++] = 81;
        this.midiBuffer[cursor++] = 3;
        this.midiBuffer[cursor++] = (byte) (adjustedTempo >> 16 & 255);
        this.midiBuffer[cursor++] = (byte) (adjustedTempo >> 8 & 255);
        this.midiBuffer[cursor++] = (byte) (adjustedTempo & 255);
        return cursor;
    }

    /**
     * Every event is written right after its delta, so this growth check runs before each event;
     * the 20-byte margin covers a 4-byte delta plus the longest event, the 6-byte tempo.
     */
    private int writeVarLength(int value, int cursor) {
        byte[] digits = new byte[4];
        if (cursor >= this.midiBuffer.length - 20) {
            growBuffer(10000);
        }
        for (int i = 4 - encodeVarLength(value, digits); i < 4; i++) {
            this.midiBuffer[cursor++] = digits[i];
        }
        return cursor;
    }

    /**
     * Replaces midiBuffer with a larger copy, so writers must index this.midiBuffer afresh rather
     * than keep the old array.
     */
    private void growBuffer(int extraBytes) {
        int originalLength = this.midiBuffer.length;
        byte[] newBuffer = new byte[originalLength + extraBytes];
        for (int i = 0; i < originalLength; i++) {
            newBuffer[i] = this.midiBuffer[i];
        }
        this.midiBuffer = null;
        this.midiBuffer = newBuffer;
    }

    /**
     * Returns 14, the offset where the first track chunk starts.
     */
    private static int writeHeader(byte[] out) {
        // "MThd", length 6, format 1, 5 tracks, 1024 ticks per quarter note
        byte[] header = {77, 84, 104, 100, 0, 0, 0, 6, 0, 1, 0, 5};
        int offset;
        for (offset = 0; offset < 12; offset++) {
            out[offset] = header[offset];
        }
        out[offset++] = 4;
        out[offset++] = 0;
        return offset;
    }

    /**
     * Fills out from index 3 backwards, seven bits per byte, with the high bit set on all but the
     * last, and returns the byte count. 1024 becomes 0x88 0x00 in out[2..3], 0 becomes a single
     * 0x00, and four bytes hold values below 2^28.
     */
    private static int encodeVarLength(int value, byte[] out) {
        int count = 0;
        int index = 3;
        int byteValue = 127 & value;
        do {
            out[index--] = (byte) byteValue;
            value >>= 7;
            byteValue = (value & 127) | 128;
            count++;
        } while (value > 0);
        return count;
    }

    /**
     * A null argument leaves the current listener in place.
     */
    public final void setListener(VMetronome vMetronome) {
        if (vMetronome == null) {
            return;
        }
        this.metronome = vMetronome;
    }

    /**
     * Takes effect when the next Player is created, which calls setLoopCount(-1).
     */
    public final void setLooping() {
        this.looping = true;
    }

    /**
     * Does nothing until setListener has supplied a listener.
     */
    private void notifyMetro(int flags) {
        if (this.metronome != null) {
            this.metronome.metroAction(flags);
        }
    }
}
