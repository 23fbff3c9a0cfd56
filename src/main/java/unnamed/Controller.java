/*
 * Keeps a metronome's settings in one fixed-size byte buffer and saves them to the device's record
 * store, with a second record holding free text plus a small header. The caller must call open
 * first; it reads record settingsRecordId into the buffer, or stores the defaults that the constructor
 * loaded if that record is missing. The getters and setters read and write fixed byte offsets of
 * that buffer, and save writes it back and closes the store. saveText and loadText use the record
 * after it, encoding integers big-endian and strings one byte per character.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Controller {
  /**
   * Settings image. Byte offsets: 0 instrument, 1 tempo, 2 beats per bar, 3-6 polyrhythm
   * instruments, 7 polyrhythm tempo, 8-11 signature, 12-15 sequence instruments, 16-18 pitches,
   * 19-22 polyrhythm pitches, 23-34 four three-byte instrument pitch sets, 35 note divisor, 36 last
   * menu, 37 beat count, 38 bpm steps, 39 beat unit, 40 subdivision, 41 polyrhythm subdivision,
   * 42-45 accent pattern, 46 volume, 47 effects, 48-59 three big-endian key codes, 60 level, 61
   * fresh, 62 no clear key.
   */
  private byte[] buffer = new byte[RECORD_SIZE];
  /**
   * Number of buffer bytes that open adds and save writes; offset 62 is the last byte the
   * accessors touch.
   */
  private static int RECORD_SIZE = 63;
  private RecordStore store;
  /**
   * Settings live in this record; saveText and loadText use the record at settingsRecordId + 1.
   */
  private int settingsRecordId = 1;
  /**
   * composer through excerpt live only in the text record: loadText fills them and saveText writes
   * them, with null and "" both stored as length zero.
   */
  public String composer = null;
  public String title = null;
  public String movement = null;
  public String excerpt = null;
  /**
   * Like the strings, these two values are stored only in the text record, never in the buffer.
   */
  public int recordId;
  public int webId;

  public Controller() {
    // Only fills the buffer; the store stays unopened until open is called.
    initDefaults();
  }
  
  public final void open() throws RecordStoreException,
        RecordStoreFullException, RecordStoreNotFoundException,
        RecordStoreNotOpenException {
    // The second argument creates the store if it does not exist yet.
    this.store = RecordStore.openRecordStore("vmetronome", true);
    try {
      // Copies the saved settings over the defaults, so stored values win.
      this.store.getRecord(this.settingsRecordId, this.buffer, 0);
    } catch (InvalidRecordIDException invalidRecordIDException) {
      // With no saved record, the defaults already in the buffer become the first record.
      this.store.addRecord(this.buffer, 0, this.RECORD_SIZE);
    }
  }

  private void initDefaults() {
    byte[] defaultBytes = {71, 120, 4, 71, 91, 99, 17, 120, 4, 5, 0, 0, 71, 91,
            99, 17, 96, 91, 84, 72, 84, 96, 91, 72, 67, 60, 50, 45, 38, 96, 91,
            84, 96, 91, 84, 32, 10, 0, 0, 4, 0, 4, 0, 0, 0, 0, 100, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0};

    // The table has 60 entries, so bytes 60 to 62 keep the zero from array creation: level 0, and
    // the fresh and no-clear-key flags off.
    for (int i = 0; i < defaultBytes.length; i++)
      this.buffer[i] = defaultBytes[i];
  }

  /**
   * Closes the store after writing, so open must be called again before any later store call,
   * including saveText and loadText.
   */
  public final void save() throws RecordStoreException,
        RecordStoreFullException, RecordStoreNotFoundException,
        RecordStoreNotOpenException, InvalidRecordIDException {
    this.store.setRecord(this.settingsRecordId, this.buffer, 0, this.RECORD_SIZE);
    this.store.closeRecordStore();
  }

  /**
   * Record layout: marker, recordId, webId, then composer, title, movement and excerpt as
   * length-prefixed strings, then the text length and its bytes. With composer "Hi", the other
   * strings null and text "ab", that is 3*4 + (4+2) + 3*4 + 4 + 2 = 36 bytes.
   */
  public final void saveText(StringBuffer text) throws RecordStoreException,
        RecordStoreFullException, RecordStoreNotFoundException,
        RecordStoreNotOpenException, InvalidRecordIDException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    // Marker that tells loadText the record carries the extended header
    writeInt(output, 1447190891);
    writeInt(output, this.recordId);
    writeInt(output, this.webId);
    writeOptionalString(output, this.composer);
    writeOptionalString(output, this.title);
    writeOptionalString(output, this.movement);
    writeOptionalString(output, this.excerpt);
    
    int length = text.length();
    byte[] textBytes = new byte[length];

    for (int i = 0; i < length; i++) {
      // Keeps only the low 8 bits of each char, so 'A' (65) is stored as 65.
      textBytes[i] = (byte) text.charAt(i);
    }

    writeInt(output, length);

    output.write(textBytes, 0, length);

    // setRecord only replaces a record that already exists; it does not create one.
    this.store.setRecord(this.settingsRecordId + 1, output.toByteArray(), 0,
          output.size());
  }

  public final String loadText() throws RecordStoreException,
        RecordStoreFullException, RecordStoreNotFoundException,
        RecordStoreNotOpenException {
    byte[] textBytes = null;
    
    try {
      textBytes = this.store.getRecord(this.settingsRecordId + 1);
    } catch (InvalidRecordIDException invalidRecordIDException) {
      // A missing text record is created empty, and the caller gets an empty string.
      this.store.addRecord(null, 0, 0);
      
      return new String();
    }
    // An empty record, as created above, reads back as null.
    if (textBytes == null) return new String();

    ByteArrayInputStream input = new ByteArrayInputStream(textBytes);

    int magic = readInt(input);

    // Without the marker the whole record is plain text
    if (magic != 1447190891) {
      // Every byte, including the four just read as the marker, becomes one char of the result.
      int textLength = textBytes.length;
      StringBuffer stringBuffer = new StringBuffer(textLength);

      for (int i = 0; i < textLength; i++) {
        stringBuffer.insert(i, (char) textBytes[i]);
      }

      return stringBuffer.toString();
    }

    // Fields are read in the same order saveText writes them, so a change to either method must be
    // mirrored in the other.
    this.recordId = readInt(input);
    this.webId = readInt(input);

    int composerLength = readInt(input);
    this.composer = readString(input, composerLength);

    int titleLength = readInt(input);
    this.title = readString(input, titleLength);

    int movementLength = readInt(input);
    this.movement = readString(input, movementLength);

    int excerptLength = readInt(input);
    this.excerpt = readString(input, excerptLength);

    String empty = "";

    // Undoes writeOptionalString, which writes null as length zero: both come back as null.
    if(this.composer.equals(empty)) this.composer = null;
    if(this.title.equals(empty)) this.title = null;
    if(this.movement.equals(empty)) this.movement = null;
    if(this.excerpt.equals(empty)) this.excerpt = null;

    int textLength = readInt(input);
    StringBuffer stringBuffer = new StringBuffer(textLength);

    for (int i = 0; i < textLength; i++) {
      int readByte = input.read();

      stringBuffer.insert(i, (char) readByte);
    }

    return stringBuffer.toString();
  }

  /**
   * Writes the most significant byte first. For example, 300 becomes 0, 0, 1, 44.
   */
  private static void writeInt(ByteArrayOutputStream output, int value) {
    output.write(value >> 24 & 0xFF);
    output.write(value >> 16 & 0xFF);
    output.write(value >> 8 & 0xFF);
    output.write(value & 0xFF);
  }

  /**
   * Shifts each of four bytes in from the right, so 0, 0, 1, 44 gives 1*256 + 44 = 300. read()
   * returns 0 to 255, so no masking is needed.
   */
  private static int readInt(ByteArrayInputStream input) {
    int count = 0;
    int result = 0;

    while (count < 4) {
      int byte1 = input.read();

      result <<= 8;
      result |= byte1;

      count++;
    }

    return result;
  }
  
  /**
   * Writes no length; callers such as writeOptionalString must write it first.
   */
  private static void writeString(ByteArrayOutputStream output, String value) {
    int length = value.length();

    for (int i = 0; i < length; i++) {
      output.write((byte) value.charAt(i));
    }
  }

  /**
   * Reads exactly length bytes as chars 0 to 255; a length of 0 yields "".
   */
  private static String readString(ByteArrayInputStream input, int length) {
    char[] buffer = new char[length];

    for (int i = 0; i < length; i++) {
      int byte1 = input.read();

      buffer[i] = (char) byte1;
    }

    return new String(buffer);
  }
 
  /**
   * Writes a four-byte length and then the chars. A null value and "" both give length 0 with no
   * bytes after it.
   */
  private void writeOptionalString(ByteArrayOutputStream output, String value) {
      int length = 0;

      if (value == null) {
          length = 0;
      } else {
          length = value.length();
      }

      writeInt(output, length);

      if (length != 0) writeString(output, value);
  }

  public final boolean isNoClearKey() {
    // Only a stored 1 counts as true; any other byte reads as false.
    return (this.buffer[62] == 1);
  }

  public final void setNoClearKey(boolean value) {
    this.buffer[62] = (byte) (value ? 1 : 0);
  }

  public final int getEffects() {
    // Returns the signed byte as stored, without masking.
    return this.buffer[47];
  }

  public final void setEffects(int value) {
    this.buffer[47] = (byte) value;
  }

  public final void setFresh(boolean value) {
    this.buffer[61] = (byte) (value ? 1 : 0);
  }

  public final boolean isFresh() {
    return (this.buffer[61] == 1);
  }

  public final void setLeftSoftKey(int value) {
    // Stores a four-byte big-endian int at bytes 48 to 51; the right soft key uses 52 to 55 and
    // the clear key 56 to 59.
    writeIntAt(value, 48);
  }

  public final void setRightSoftKey(int value) {
    writeIntAt(value, 52);
  }

  public final void setClearKey(int value) {
    writeIntAt(value, 56);
  }

  public final int getLeftSoftKey() {
    return readIntAt(48);
  }

  public final int getRightSoftKey() {
    return readIntAt(52);
  }

  public final int getClearKey() {
    return readIntAt(56);
  }

  public final void incrementLevel() {
    // Level stays at most 5; calls at 5 change nothing.
    if (this.buffer[60] < 5) this.buffer[60]++;
  }

  public final int getLevel() {
    return this.buffer[60];
  }

  /**
   * Fills bytes offset through offset + 3, most significant first. For example, offset 52 fills
   * bytes 52 to 55.
   */
  private void writeIntAt(int value, int offset) {
    this.buffer[offset] = (byte) (value >> 24 & 0xFF);
    this.buffer[offset + 1] = (byte) (value >> 16 & 0xFF);
    this.buffer[offset + 2] = (byte) (value >> 8 & 0xFF);
    this.buffer[offset + 3] = (byte) (value & 0xFF);
  }

  private int readIntAt(int offset) {
    int result = 0;
    for (int i = 0; i < 4; i++) {
      result <<= 8;
      // The mask stops sign extension: a stored byte of 200 reads as -56, and without the mask it
      // would set all the high bits of result.
      result |= this.buffer[offset + i] & 0xFF;
    }
    return result;
  }

  public final int getBeatCount() {
    return this.buffer[37];
  }

  public final void setDefaultBeats() {
    // Sets beat count to 12; clearBeats sets it to 0.
    this.buffer[37] = 12;
  }

  public final void clearBeats() {
    this.buffer[37] = 0;
  }

  public final int getVolume() {
    return this.buffer[46];
  }

  public final void setVolume(int value) {
    // Values outside 0 to 100 are replaced with 100.
    if(value >= 0 && value <= 100) {
      this.buffer[46] = (byte) value;
    } else {
      this.buffer[46] = 100;
    }
  }

  public final void setSubdivision(int value) {
    this.buffer[40] = (byte) value;
  }

  public final int getSubdivision() {
    return this.buffer[40];
  }

  public final int getBeatUnit() {
    return this.buffer[39];
  }

  public final void setBeatUnit(int value) {
    this.buffer[39] = (byte) value;
  }

  public final int getPolySubdivision() {
    return this.buffer[41];
  }

  public final void setPolySubdivision(int value) {
    this.buffer[41] = (byte) value;
  }

  public final int getBpmSteps() {
    return this.buffer[38];
  }

  public final void setBpmSteps(int value) {
    this.buffer[38] = (byte) value;
  }

  public final void setLastMenu(int value) {
    this.buffer[36] = (byte) value;
  }

  public final int getLastMenu() {
    return this.buffer[36];
  }

  public final void setInstrument(byte value) {
    // A byte is never above 127, so only negative values are replaced, with 1.
    if(value >= 0 && value <= 127) {
      this.buffer[0] = value;
    } else {
      this.buffer[0] = 1;
    }
  }

  public final byte getInstrument() {
    return this.buffer[0];
  }

  public final void setTempo(int value) {
    // Accepts 30 to 255, otherwise stores 120. For example, 200 is stored as the byte -56, and
    // getTempo masks it back to 200.
    if(value >= 30 && value <= 255) {
      this.buffer[1] = (byte) (value & 0xFF);
    } else {
      this.buffer[1] = 120;
    }
  }

  public final int getTempo() {
    return 0xFF & this.buffer[1];
  }

  public final void setBeatsPerBar(byte value) {
    // Values outside 1 to 32 fall back to 4.
    if(value >= 1 && value <= 32) {
      this.buffer[2] = value;
    } else {
      this.buffer[2] = 4;
    }
  }
  
  public final byte getBeatsPerBar() {
    return this.buffer[2];
  }


  public final void setSignature(byte value1, byte value2, byte value3, byte value4) {
    // The first value must be 1 to 32, or it becomes 4; the other three must be 0 to 32, or they
    // become 0.
    if(value1 >= 1 && value1 <= 32) {
      this.buffer[8] = value1;
    } else {
      this.buffer[8] = 4;
    }
    if(value2 >= 0 && value2 <= 32) {
      this.buffer[9] = value2;
    } else {
      this.buffer[9] = 0;
    }
    if(value3 >= 0 && value3 <= 32) {
      this.buffer[10] = value3;
    } else {
      this.buffer[10] = 0;
    }
    if(value4 >= 0 && value4 <= 32) {
      this.buffer[11] = value4;
    } else {
      this.buffer[11] = 0;
    }
  }

  public final byte[] getSignature() {
    byte[] result = new byte[4];
    result[0] = this.buffer[8];
    result[1] = this.buffer[9];
    result[2] = this.buffer[10];
    result[3] = this.buffer[11];
    return result;
  }

  public final void setAccentPattern(byte value1, byte value2, byte value3, byte value4) {
    // The first value may be 1 to 127 but falls back to 0; the rest accept 0 to 32.
    if(value1 >= 1 && value1 <= 127) {
      this.buffer[42] = value1;
    } else {
      this.buffer[42] = 0;
    }
    if(value2 >= 0 && value2 <= 32) {
      this.buffer[43] = value2;
    } else {
      this.buffer[43] = 0;
    }
    if(value3 >= 0 && value3 <= 32) {
      this.buffer[44] = value3;
    } else {
      this.buffer[44] = 0;
    }
    if(value4 >= 0 && value4 <= 32) {
      this.buffer[45] = value4;
    } else {
      this.buffer[45] = 0;
    }
  }

  public final byte[] getAccentPattern() {
    byte[] result = new byte[4];
    result[0] = this.buffer[42];
    result[1] = this.buffer[43];
    result[2] = this.buffer[44];
    result[3] = this.buffer[45];
    return result;
  }

  public final void setPolyInstruments(byte value1, byte value2, byte value3, byte value4) {
    // Each byte must be non-negative; negative bytes become 1. The same rule holds for
    // setSequenceInstruments at bytes 12 to 15.
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[3] = value1;
    } else {
      this.buffer[3] = 1;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[4] = value2;
    } else {
      this.buffer[4] = 1;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[5] = value3;
    } else {
      this.buffer[5] = 1;
    }
    if(value4 >= 0 && value4 <= 127) {
      this.buffer[6] = value4;
    } else {
      this.buffer[6] = 1;
    }
  }

  public final byte[] getPolyInstruments() {
    byte[] result = new byte[4];
    result[0] = this.buffer[3];
    result[1] = this.buffer[4];
    result[2] = this.buffer[5];
    result[3] = this.buffer[6];
    return result;
  }

  public final void setPolyTempo(int value) {
    // Same range and fallback as setTempo, at byte 7.
    if(value >= 30 && value <= 255) {
      this.buffer[7] = (byte) (value & 0xFF);
    } else {
      this.buffer[7] = 120;
    }
  }

  public final int getPolyTempo() {
    return 0xFF & this.buffer[7];
  }

  public final void setSequenceInstruments(byte value1, byte value2, byte value3, byte value4) {
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[12] = value1;
    } else {
      this.buffer[12] = 1;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[13] = value2;
    } else {
      this.buffer[13] = 1;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[14] = value3;
    } else {
      this.buffer[14] = 1;
    }
    if(value4 >= 0 && value4 <= 127) {
      this.buffer[15] = value4;
    } else {
      this.buffer[15] = 1;
    }
  }

  public final byte[] getSequenceInstruments() {
    byte[] result = new byte[4];
    result[0] = this.buffer[12];
    result[1] = this.buffer[13];
    result[2] = this.buffer[14];
    result[3] = this.buffer[15];
    return result;
  }

  public final byte getNoteDivisor() {
    return this.buffer[35];
  }

  public final void setPolyPitches(byte value1, byte value2, byte value3, byte value4) {
    // Each negative byte is replaced with 72; all the pitch setters below use the same rule.
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[19] = value1;
    } else {
      this.buffer[19] = 72;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[20] = value2;
    } else {
      this.buffer[20] = 72;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[21] = value3;
    } else {
      this.buffer[21] = 72;
    }
    if(value4 >= 0 && value4 <= 127) {
      this.buffer[22] = value4;
    } else {
      this.buffer[22] = 72;
    }
  }

  public final byte[] getPolyPitches() {
    byte[] result = new byte[4];
    result[0] = this.buffer[19];
    result[1] = this.buffer[20];
    result[2] = this.buffer[21];
    result[3] = this.buffer[22];
    return result;
  }

  public final void setPitches(byte value1, byte value2, byte value3) {
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[16] = value1;
    } else {
      this.buffer[16] = 72;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[17] = value2;
    } else {
      this.buffer[17] = 72;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[18] = value3;
    } else {
      this.buffer[18] = 72;
    }
  }

  public final byte[] getPitches() {
    byte[] result = new byte[3];
    result[0] = this.buffer[16];
    result[1] = this.buffer[17];
    result[2] = this.buffer[18];
    return result;
  }

  public final void copyPitches(byte[] array) {
    // Fills a caller-supplied array, which must hold at least three bytes; no new array is made.
    array[0] = this.buffer[16];
    array[1] = this.buffer[17];
    array[2] = this.buffer[18];
  }

  public final void setInstrument1Pitches(byte value1, byte value2, byte value3) {
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[23] = value1;
    } else {
      this.buffer[23] = 72;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[24] = value2;
    } else {
      this.buffer[24] = 72;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[25] = value3;
    } else {
      this.buffer[25] = 72;
    }
  }

  public final byte[] getInstrument1Pitches() {
    byte[] result = new byte[3];
    result[0] = this.buffer[23];
    result[1] = this.buffer[24];
    result[2] = this.buffer[25];
    return result;
  }

  /**
   * Instrument n from 1 to 4 copies bytes 23 + 3*(n-1) through 25 + 3*(n-1). For example,
   * instrument 3 copies bytes 29 to 31. Any other instrument leaves the array untouched.
   */
  public final void copyInstrumentPitches(int instrument, byte[] array) {
    if(instrument == 1) {
      array[0] = this.buffer[23];
      array[1] = this.buffer[24];
      array[2] = this.buffer[25];
    }
    if(instrument == 2) {
      array[0] = this.buffer[26];
      array[1] = this.buffer[27];
      array[2] = this.buffer[28];
    }
    if(instrument == 3) {
      array[0] = this.buffer[29];
      array[1] = this.buffer[30];
      array[2] = this.buffer[31];
    }
    if(instrument == 4) {
      array[0] = this.buffer[32];
      array[1] = this.buffer[33];
      array[2] = this.buffer[34];
    }
  }

  public final void setInstrument2Pitches(byte value1, byte value2, byte value3) {
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[26] = value1;
    } else {
      this.buffer[26] = 72;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[27] = value2;
    } else {
      this.buffer[27] = 72;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[28] = value3;
    } else {
      this.buffer[28] = 72;
    }
  }

  public final byte[] getInstrument2Pitches() {
    byte[] result = new byte[3];
    result[0] = this.buffer[26];
    result[1] = this.buffer[27];
    result[2] = this.buffer[28];
    return result;
  }

  public final void setInstrument3Pitches(byte value1, byte value2, byte value3) {
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[29] = value1;
    } else {
      this.buffer[29] = 72;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[30] = value2;
    } else {
      this.buffer[30] = 72;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[31] = value3;
    } else {
      this.buffer[31] = 72;
    }
  }

  public final byte[] getInstrument3Pitches() {
    byte[] result = new byte[3];
    result[0] = this.buffer[29];
    result[1] = this.buffer[30];
    result[2] = this.buffer[31];
    return result;
  }

  public final void setInstrument4Pitches(byte value1, byte value2, byte value3) {
    if(value1 >= 0 && value1 <= 127) {
      this.buffer[32] = value1;
    } else {
      this.buffer[32] = 72;
    }
    if(value2 >= 0 && value2 <= 127) {
      this.buffer[33] = value2;
    } else {
      this.buffer[33] = 72;
    }
    if(value3 >= 0 && value3 <= 127) {
      this.buffer[34] = value3;
    } else {
      this.buffer[34] = 72;
    }
  }

  public final byte[] getInstrument4Pitches() {
    byte[] result = new byte[3];
    result[0] = this.buffer[32];
    result[1] = this.buffer[33];
    result[2] = this.buffer[34];
    return result;
  }
}
