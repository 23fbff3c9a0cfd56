/*
 * Builds two MetronomeCanvas forms, one for tempo, time signature, subdivision and accent grouping
 * and one for instrument and the three beat pitches, each seeded from the Controller. It also
 * turns the current editor values into a byte sequence that a looping Player plays. handleAction
 * is attached to both forms: on an event 2 it re-sends the sequence if playback is running and
 * saves the form's values back to the store. The settings and close items switch between menus 11
 * and 10 through the VMetronome.
 */
package unnamed;

import com.fenvefen.vmetronome.VMetronome;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TempoView implements ActionHandler
{
	public MidiPlayer player;
	public VMetronome metronome;
	
	public MetronomeCanvas metronomeScreen;
	public MetronomeCanvas singleSettingsScreen;
	public Controller store;
	
	public LabelItem titleLabel;
	public LabelItem bpmLabel;
	public LabelItem timeSigLabel;
	public LabelItem subdivideLabel;
	public LabelItem groupLabel;
	/**
	 * A single instance is added to both forms, so it exists before either create method runs.
	 */
	public LabelItem spacerLabel=new LabelItem(" ",0,1);
	public LabelItem settingsLabel;
	
	public NumberEditor tempo;
	public NumberEditor beatsPerBar;
	public NumberEditor beatUnit;
	public NumberEditor subdivision;
	public NumericEditor group;
	
	public LabelItem singleTitle;
	public LabelItem instrumentLabel;
	public LabelItem downbeatLabel;
	public LabelItem upbeatLabel;
	public LabelItem divisionLabel;
	public LabelItem closeLabel;
	
	public NumberEditor instrument;
	public NumberEditor downbeatPitch;
	public NumberEditor upbeatPitch;
	public NumberEditor divisionPitch;
	
	/**
	 * True between start and stop; handleAction re-sends on an edit only while this
	 * holds.
	 */
	public boolean playing=false;
	
	public final MetronomeCanvas createScreen(final Controller store)
	{
		this.store=store;
		metronomeScreen=new MetronomeCanvas();

		titleLabel=new LabelItem("Single Metro",9,1);
		bpmLabel=new LabelItem("Beats/Minute:",0,0);
		timeSigLabel=new LabelItem("Time signature:",0,0);
		settingsLabel=new LabelItem("Settings",3,1);
		subdivideLabel=new LabelItem("Subdivide:",0,0);
		groupLabel=new LabelItem("Group: (# is +)",0,0);
		
		byte pattern[]=store.getAccentPattern(); //pattern of accents
		StringBuffer s=new StringBuffer();
		// Joins the stored accent pattern with '+' and stops at the first zero or after four
		// entries, so {3,2,2,0} gives "3+2+2" and a leading zero gives an empty string.
		for( int i=0; pattern[i]!=0; ++i ) {
			s.append(""+pattern[i]);
			if( i==3 || pattern[i+1]==0) {
				break;
			}
			s.append("+");
		}
		group=new NumericEditor( s.toString(), 1, 1, 12 );
		group.setSeparator('+',3,2);
		
		titleLabel.color=0x7777FF;
		metronomeScreen.addItem(titleLabel);
		
		metronomeScreen.addItem(bpmLabel);

		// With bpm steps 0 (Exponential) the tempo may only take the listed steps between 40 and
		// 248; otherwise any value from 40 to 250 is allowed.
		if( store.getBpmSteps()==0 ) {
			tempo=new NumberEditor(40,248,store.getTempo(),5,1);
			int[] vals={40,42,44,46,48,50,52,54,56,58,60,63,66,69,72,76,80,84,88,92,96,100,104,108,112,116,120,126,132,138,144,152,160,168,176,184,192,200,208,216,224,232,240,248};
			tempo.setAllowedValues(vals,store.getTempo());
		} else {
			tempo=new NumberEditor(40,250,store.getTempo(),5,1);
		}
		tempo.setAcceleration(0,1,16);
		metronomeScreen.addItem(tempo);
		
		metronomeScreen.addItem(timeSigLabel);
		
		beatsPerBar=new NumberEditor(1,16,store.getBeatsPerBar(),1,1);
		metronomeScreen.addItem( beatsPerBar );
		
		beatUnit=new NumberEditor(1,32,store.getBeatUnit(),1,1);
		int[] buVals={1,2,4,8,16,32};
		beatUnit.setAllowedValues(buVals,store.getBeatUnit());
		metronomeScreen.addItem(beatUnit);
		
		metronomeScreen.addItem(subdivideLabel);
		
		subdivision=new NumberEditor(1,32,store.getSubdivision(),2,1);
		Image notes=null;
		int nw;
		int nh;
		Font f=Font.getDefaultFont();
		int fheight=f.getHeight();
		String fname=null;
		// Picks the note strip whose glyph height best fits the default font, so a 24-pixel font
		// loads the 24-high strip with 15-pixel cells.
		if( fheight > 28 ) {
			fname="/img/notes32w.png";
			nw=20;
			nh=32;
		} else if( fheight > 20 ) {
			fname="/img/notes24w.png";
			nw=15;
			nh=24;
		} else {
			fname="/img/notes16w.png";
			nw=10;
			nh=16;
		}
			
		// If loading fails, the stack trace is printed and notes stays null, and that null is
		// still passed to every addImage call.
		try {
			notes=Image.createImage(fname);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		int vals[]={1,2,3,4,6,8,12,16,24,32};
		subdivision.setAllowedValues(vals,store.getSubdivision());
		
		Bounds n1=new Bounds();
		Bounds n2=new Bounds();
		Bounds n3=new Bounds();
		Bounds n4=new Bounds();
		Bounds n5=new Bounds();
		Bounds n6=new Bounds();
		Bounds n7=new Bounds();
		Bounds n8=new Bounds();
		Bounds n9=new Bounds();
		Bounds n10=new Bounds();
		// Each cell is one glyph width along the strip; values 1 to 32 use cells 0 to 5 and 3, 6,
		// 12 and 24 use cells 7 to 10.
		n1.setBounds(0,0,nw,nh);
		n2.setBounds(nw,0,nw,nh);
		n3.setBounds(nw*2,0,nw,nh);
		n4.setBounds(nw*3,0,nw,nh);
		n5.setBounds(nw*4,0,nw,nh);
		n6.setBounds(nw*5,0,nw,nh);
		n7.setBounds(nw*7,0,nw,nh);
		n8.setBounds(nw*8,0,nw,nh);
		n9.setBounds(nw*9,0,nw,nh);
		n10.setBounds(nw*10,0,nw,nh);
		subdivision.addImage(notes,1,n1);
		subdivision.addImage(notes,2,n2);
		subdivision.addImage(notes,4,n3);
		subdivision.addImage(notes,8,n4);
		subdivision.addImage(notes,16,n5);
		subdivision.addImage(notes,32,n6);
		subdivision.addImage(notes,3,n7);
		subdivision.addImage(notes,6,n8);
		subdivision.addImage(notes,12,n9);
		subdivision.addImage(notes,24,n10);
		
		subdivision.fixedWidth=nw+5;
		
		metronomeScreen.addItem(subdivision);
		
		metronomeScreen.addItem(groupLabel);
		
		metronomeScreen.addItem(group);
		
		metronomeScreen.addItem(spacerLabel);
		
		metronomeScreen.addItem(settingsLabel);
		
		metronomeScreen.attachListener(this);
		
		return metronomeScreen;
	}
	
	public final MetronomeCanvas createSubScreen(final Controller store)
	{
		this.store=store;
		singleSettingsScreen=new MetronomeCanvas();
		
		singleTitle=new LabelItem("Single Settings",9,1);
		instrumentLabel=new LabelItem("Midi instrument:",0,0);
		instrument=new NumberEditor(1,127,store.getInstrument(),5,1);
		singleTitle.color=0x7777FF;
		closeLabel=new LabelItem("Close",3,2);
		
		downbeatLabel=new LabelItem("Downbeat pitch:",0,0);
		upbeatLabel=new LabelItem("Upbeat pitch:",0,0);
		divisionLabel=new LabelItem("Division pitch:",0,0);
		// The array must hold at least three entries, read in order as downbeat, upbeat and
		// division pitch.
		byte[] pitches=store.getPitches();
		downbeatPitch=new NumberEditor(1,127,pitches[0],5,1);
		upbeatPitch=new NumberEditor(1,127,pitches[1],5,1);
		divisionPitch=new NumberEditor(1,127,pitches[2],5,1);
		
		singleSettingsScreen.addItem(singleTitle);
		singleSettingsScreen.addItem(instrumentLabel);
		singleSettingsScreen.addItem(instrument);
		singleSettingsScreen.addItem(downbeatLabel);
		singleSettingsScreen.addItem(downbeatPitch);
		singleSettingsScreen.addItem(upbeatLabel);
		singleSettingsScreen.addItem(upbeatPitch);
		singleSettingsScreen.addItem(divisionLabel);
		singleSettingsScreen.addItem(divisionPitch);
		singleSettingsScreen.addItem(spacerLabel);
		singleSettingsScreen.addItem(closeLabel);
		
		singleSettingsScreen.attachListener(this);
		return singleSettingsScreen;
	}

	/**
	 * Reads the current editor values rather than the stored ones, so edits not yet saved are
	 * still played.
	 */
	public final void start()
	{
		byte t=(byte)tempo.value;
		byte bpb=(byte)beatsPerBar.value;
		byte bu=(byte)beatUnit.value;
		byte div=(byte)subdivision.value;
		
		playing=true;
		
		int notesPerPass=4000;
		
		if( Utils.getEffects()==1 ) {
			notesPerPass=400;
		}
		// Integer division, e.g. notesPerPass 4000 with 4 beats per bar gives 1000 bars, and
		// subdivision 8 over unit 4 halves it to 500.
		int barCount=notesPerPass/bpb;
		if( div > bu ) barCount/=div/bu;

		// The bar count goes in big-endian at bytes 5 and 6, and byte 7 is 0xFF when nothing
		// follows; tempo values above 127 keep only their low 8 bits when cast.
		byte[] dat = new byte[] { 84, 4, t, bpb, bu,
			(byte)((barCount>>8)&0xFF), 
			(byte)(barCount&0xFF),
			(byte)(0xFF),
			0,0,0,0,
			0, 0, 0, 0,
			0, 0 };
		
		// index always names the slot holding the current 0xFF, so each optional block overwrites
		// the previous end marker and ends with its own.
		int index=7;
		if( div>=bu ) {
			dat[7]=85;
			dat[8]=div;
			dat[9]=(byte)255;
			index+=2;
		}

		// send group
		byte[] grp=new byte[4];
		// A parsed group adds 'I' and four bytes; the last write reaches at most index 14, inside
		// the 18-byte array.
		if( group.parseBytes(grp) ) {
			dat[index++]=(byte)'I';
			dat[index++]=grp[0];
			dat[index++]=grp[1];
			dat[index++]=grp[2];
			dat[index++]=grp[3];
			dat[index]=(byte)255;
		}
		
		// The first send creates and starts a Player, and later sends load the new data into the
		// running one.
		if( player==null ) {
			player=new MidiPlayer(dat,store,10);
			player.setLooping();
			player.startPlayer();
		} else {
			player.setLooping();
			player.load(dat,store,10);
		}
	}

	/**
	 * Clears player after stopAndWait returns, so the next start builds and starts a new
	 * Player.
	 */
	public final void stop()
	{
		playing=false;
		if( player!=null ) {
			player.stopAndWait();
		}
		player=null;
	}

	/**
	 * Both save methods end with setLastMenu(10).
	 */
	private void saveSingleSettings() {
		store.setInstrument((byte)instrument.value);
		store.setPitches((byte)downbeatPitch.value,(byte)upbeatPitch.value,(byte)divisionPitch.value);
		store.setLastMenu(10);
	}
	
	private void saveMetronomeSettings() {
		store.setTempo(tempo.value);
		store.setBeatsPerBar((byte)beatsPerBar.value);
		store.setBeatUnit(beatUnit.value);
		store.setSubdivision(subdivision.value);
		byte[] pattern=new byte[4];
		group.parseBytes(pattern);
		store.setAccentPattern(pattern[0],pattern[1],pattern[2],pattern[3]);
		store.setLastMenu(10);
	}
	
	/**
	 * Only event 2 saves; items on the single-settings form go to saveSingleSettings and all
	 * others go to the metronome save.
	 */
	public final void handleAction(final int event,final Item item)
	{
		if( event==2 ) {
			if( playing ) {
				if( player!=null ) {
					start();
				}
			} 
			if( item==instrument || item==downbeatPitch || item==upbeatPitch || item==divisionPitch ) {
				saveSingleSettings();
			} else {
				saveMetronomeSettings();
			}
		} 
		// These checks run for every event, so an event 2 on these items saves once in the branch
		// above and again here.
		if( item==settingsLabel ) {
			saveMetronomeSettings();
			showMenu(11);
		}
		if( item==closeLabel ) {
			saveSingleSettings();
			showMenu(10);
		}
	}
	
	private void showMenu(final int menu) {
		if( metronome!=null ) {
			metronome.newMenuRequest(menu);
		}
	}

}
