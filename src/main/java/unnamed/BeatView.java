/*
 * Builds two settings screens for a metronome, a main one for tempo, time signature, subdivision
 * and polyrhythm values and a second for four instruments and four pitches, and turns their values
 * into the byte command stream that MidiPlayer renders as MIDI. createScreen must run before
 * start or saveTimingSettings, and createSubScreen before saveInstrumentSettings, because
 * those read the sliders the create methods make. Both create methods also store the Controller
 * that the save methods later write to. handleAction is the single event path: on action code 2 it
 * restarts playback with the new values while playing and writes the edited group back to the
 * Controller, and the two labels save their form before requesting a menu.
 */
package unnamed;

import com.fenvefen.vmetronome.VMetronome;

public final class BeatView implements ActionHandler {
    /**
     * Null until the first start and again after stop; while set, later starts
     * reuse it through load instead of creating a new player.
     */
    private MidiPlayer player;
    public VMetronome metronome;
    private MetronomeCanvas mainForm;
    private MetronomeCanvas polyForm;
    private Controller settings;
    private LabelItem polyrhythmsLabel;
    private LabelItem bpmLabel;
    private LabelItem timeSigLabel;
    private LabelItem polyLabel;
    /**
     * The same instance is added to both forms.
     */
    private LabelItem spacerItem = new LabelItem(" ", 0, 1);
    private LabelItem settingsLabel;
    private NumberEditor bpmSlider;
    private NumberEditor timeSigSlider;
    private NumberEditor subdivisionSlider;
    private NumericEditor polyInput;
    private LabelItem polySettingsLabel;
    private LabelItem closeLabel;
    private LabelItem instrumentLabel;
    private NumberEditor instrument1Slider;
    private NumberEditor instrument2Slider;
    private NumberEditor instrument3Slider;
    private NumberEditor instrument4Slider;
    private LabelItem pitchLabel;
    private NumberEditor pitch1Slider;
    private NumberEditor pitch2Slider;
    private NumberEditor pitch3Slider;
    private NumberEditor pitch4Slider;
    /**
     * Set by start and cleared by stop; handleAction restarts playback only while
     * this is true.
     */
    public boolean playing = false;

    /**
     * Stores the Controller for later writes and builds the main form with every slider preset
     * from the Controller's stored values.
     */
    public final MetronomeCanvas createScreen(Controller controller) {
        this.settings = controller;
        this.mainForm = new MetronomeCanvas();
        this.polyrhythmsLabel = new LabelItem("Polyrhythms", 9, 1);
        this.bpmLabel = new LabelItem("Beats/Minute:", 0, 0);
        this.timeSigLabel = new LabelItem("Time signature:", 0, 0);
        this.settingsLabel = new LabelItem("Settings", 3, 1);
        this.polyLabel = new LabelItem("Polyrhythms: (# is :)", 0, 0);
        byte[] signature = controller.getSignature();
        // With signature bytes {4, 3, 2, 0} the loop yields "3:2". When bytes 1 to 3 are all
        // non-zero, the index == 3 test stops it before byte 4 is read, and a zero at byte 1
        // leaves the text empty.
        StringBuffer b = new StringBuffer();
        // bytes 1..3 hold up to three polyrhythm values, terminated by 0
        for (int index = 1; signature[index] != 0; index++) {
            b.append(signature[index]);
            if (index == 3 || signature[index + 1] == 0) {
                break;
            }
            b.append(":");
        }
        this.polyInput = new NumericEditor(b.toString(), 1, 1, 7);
        this.polyInput.setSeparator(':', 2, 2);
        this.polyrhythmsLabel.color = 7829503;
        this.mainForm.addItem(this.polyrhythmsLabel);
        this.mainForm.addItem(this.bpmLabel);
        // With bpm steps 0 (Exponential) the tempo is limited to the listed values from 40 to
        // 248; otherwise any value from 40 to 250 is accepted.
        if (controller.getBpmSteps() == 0) {
            this.bpmSlider = new NumberEditor(40, 248, controller.getPolyTempo(), 5, 1);
            int[] numbers = {40, 42, 44, 46, 48, 50, 52, 54, 56, 58, 60, 63, 66, 69, 72, 76, 80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 126, 132, 138, 144, 152, 160, 168, 176, 184, 192, 200, 208, 216, 224, 232, 240, 248};
            this.bpmSlider.setAllowedValues(numbers, controller.getPolyTempo());
        } else {
            this.bpmSlider = new NumberEditor(40, 250, controller.getPolyTempo(), 5, 1);
        }
        this.bpmSlider.setAcceleration(0, 1, 16);
        this.mainForm.addItem(this.bpmSlider);
        this.mainForm.addItem(this.timeSigLabel);
        // Byte 0 of the signature presets the beats per bar, which start later sends as
        // the note group's command byte.
        this.timeSigSlider = new NumberEditor(1, 16, signature[0], 1, 1);
        this.mainForm.addItem(this.timeSigSlider);
        this.subdivisionSlider = new NumberEditor(1, 32, controller.getPolySubdivision(), 1, 1);
        // Subdivision is restricted to powers of two from 1 to 32.
        int[] numbers = {1, 2, 4, 8, 16, 32};
        this.subdivisionSlider.setAllowedValues(numbers, controller.getPolySubdivision());
        this.mainForm.addItem(this.subdivisionSlider);
        this.mainForm.addItem(this.polyLabel);
        this.mainForm.addItem(this.polyInput);
        this.mainForm.addItem(this.spacerItem);
        this.mainForm.addItem(this.settingsLabel);
        this.mainForm.attachListener(this);
        return this.mainForm;
    }

    public final MetronomeCanvas createSubScreen(Controller controller) {
        this.settings = controller;
        this.polyForm = new MetronomeCanvas();
        this.polySettingsLabel = new LabelItem("Poly Settings", 9, 1);
        this.polySettingsLabel.color = 7829503;
        this.instrumentLabel = new LabelItem("Instrument 1-4:", 0, 0);
        // Byte n of the polyrhythm instruments and pitches become the instrument and pitch of
        // MidiPlayer track n + 2 when it reads settings in mode 20.
        byte[] instruments = controller.getPolyInstruments();
        // Instruments are 1-based: MidiPlayer subtracts 1 in its program change, so 1..127 becomes
        // MIDI program 0..126; the settings keep no byte above 127.
        this.instrument1Slider = new NumberEditor(1, 127, instruments[0], 5, 1);
        this.instrument2Slider = new NumberEditor(1, 127, instruments[1], 5, 1);
        this.instrument3Slider = new NumberEditor(1, 127, instruments[2], 5, 1);
        this.instrument4Slider = new NumberEditor(1, 127, instruments[3], 5, 1);
        this.closeLabel = new LabelItem("Close", 3, 2);
        this.pitchLabel = new LabelItem("Pitch 1-4:", 0, 0);
        byte[] pitches = controller.getPolyPitches();
        this.pitch1Slider = new NumberEditor(1, 127, pitches[0], 5, 1);
        this.pitch2Slider = new NumberEditor(1, 127, pitches[1], 5, 1);
        this.pitch3Slider = new NumberEditor(1, 127, pitches[2], 5, 1);
        this.pitch4Slider = new NumberEditor(1, 127, pitches[3], 5, 1);
        this.polyForm.addItem(this.polySettingsLabel);
        this.polyForm.addItem(this.instrumentLabel);
        this.polyForm.addItem(this.instrument1Slider);
        this.polyForm.addItem(this.instrument2Slider);
        this.polyForm.addItem(this.instrument3Slider);
        this.polyForm.addItem(this.instrument4Slider);
        this.polyForm.addItem(this.pitchLabel);
        this.polyForm.addItem(this.pitch1Slider);
        this.polyForm.addItem(this.pitch2Slider);
        this.polyForm.addItem(this.pitch3Slider);
        this.polyForm.addItem(this.pitch4Slider);
        this.polyForm.addItem(this.spacerItem);
        this.polyForm.addItem(this.closeLabel);
        this.polyForm.attachListener(this);
        return this.polyForm;
    }

    public final void start() {
        // Values above 127 wrap to negative bytes here, so 200 becomes -56; MidiPlayer masks with
        // 0xff and reads it back as 200.
        byte tempo = (byte) this.bpmSlider.value;
        byte beats = (byte) this.timeSigSlider.value;
        byte division = (byte) this.subdivisionSlider.value;
        this.playing = true;
        // barCount becomes the note group's repeat count in MidiPlayer: 1000 / beats bars, or 400
        // / beats when Utils.getEffects() returns 1. With 4 beats that is 250 or 100 bars in one
        // pass of the looping sequence, and with 7 beats integer division gives 142.
        int beatsPerPass = 1000;
        if (Utils.getEffects() == 1) {
            beatsPerPass = 400;
        }
        int barCount = beatsPerPass / beats;
        // command stream: 'T' (84) 4 <bpm>, then a note group, optionally followed by 'P' (80) and the poly values
        byte[] midiData = {84, 4, tempo, beats, division, (byte) ((barCount >> 8) & 255), (byte) (barCount & 255), -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // When parseBytes succeeds, 'P' and the three poly values replace the terminator at index
        // 7 and the -1 moves to index 11. MidiPlayer plays each nonzero value as that many evenly
        // spaced notes per bar on tracks 3 to 5, and leaves a zero value silent.
        byte[] polyData = new byte[3];
        if (this.polyInput.parseBytes(polyData)) {
            midiData[7] = 80;
            midiData[8] = polyData[0];
            midiData[9] = polyData[1];
            midiData[10] = polyData[2];
            midiData[11] = -1;
        }
        // The first start creates and starts a looping player. Later calls hand the new stream to
        // load, which rebuilds the sequence once 500 ms pass without another load.
        if (this.player == null) {
            this.player = new MidiPlayer(midiData, this.settings, 20);
            this.player.setLooping();
            this.player.startPlayer();
            return;
        }
        this.player.setLooping();
        this.player.load(midiData, this.settings, 20);
    }

    /**
     * stopAndWait blocks until the player thread has exited, and dropping the reference makes the
     * next start build a fresh MidiPlayer.
     */
    public final void stop() {
        this.playing = false;
        if (this.player != null) {
            this.player.stopAndWait();
        }
        this.player = null;
    }

    /**
     * Saves the poly form's values to the Controller, where MidiPlayer reads them whenever it
     * rebuilds its sequence.
     */
    private void saveInstrumentSettings() {
        this.settings.setPolyInstruments((byte) this.instrument1Slider.value, (byte) this.instrument2Slider.value, (byte) this.instrument3Slider.value, (byte) this.instrument4Slider.value);
        this.settings.setPolyPitches((byte) this.pitch1Slider.value, (byte) this.pitch2Slider.value, (byte) this.pitch3Slider.value, (byte) this.pitch4Slider.value);
        this.settings.setLastMenu(20);
    }

    private void saveTimingSettings() {
        this.settings.setPolyTempo(this.bpmSlider.value);
        byte[] polyData = new byte[3];
        // The parse result is ignored here, so the signature receives whatever parseBytes leaves
        // in the zero-filled array.
        this.polyInput.parseBytes(polyData);
        this.settings.setSignature((byte) this.timeSigSlider.value, polyData[0], polyData[1], polyData[2]);
        this.settings.setPolySubdivision(this.subdivisionSlider.value);
        this.settings.setLastMenu(20);
    }

    /**
     * While playing, start runs before the settings are saved. The order still works
     * because the player reads instruments and pitches from the Controller only when it rebuilds,
     * at least 500 ms after load.
     */
    public final void handleAction(int event, Item item) {
        if (event == 2) {
            if (this.playing && this.player != null) {
                start();
            }
            // Any other item, including the main sliders, the poly input and the labels, saves the
            // timing group instead.
            if (item == this.instrument1Slider || item == this.instrument2Slider || item == this.instrument3Slider || item == this.instrument4Slider || item == this.pitch1Slider || item == this.pitch2Slider || item == this.pitch3Slider || item == this.pitch4Slider) {
                saveInstrumentSettings();
            } else {
                saveTimingSettings();
            }
        }
        // The labels act as buttons: each saves its own form's values before requesting a menu by
        // number.
        if (item == this.settingsLabel) {
            saveTimingSettings();
            requestMenu(21);
        }
        if (item == this.closeLabel) {
            saveInstrumentSettings();
            requestMenu(20);
        }
    }

    /**
     * Does nothing until metronome has been assigned.
     */
    private void requestMenu(int menu) {
        if (this.metronome != null) {
            this.metronome.newMenuRequest(menu);
        }
    }
}
