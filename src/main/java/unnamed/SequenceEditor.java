/*
 * Builds the screens for storing musical sequences in the "vsequence" record store and on a web
 * service, and reacts to taps on them through handleAction. encodeSequence packs the controller's
 * composer, title, movement and excerpt plus the note data from sequenceMenu into one byte record.
 * readString and describeSequence unpack a record, and the resulting text is handed to
 * app.saveText. Web traffic runs on a separate thread in run, which shares postData, response,
 * openingFromWeb and webId with the UI-side methods. Screen changes go through requestMenu by
 * number, and sequenceMenu must be assigned before any save, because encodeSequence reads from it.
 */
package unnamed;

import com.fenvefen.vmetronome.VMetronome;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Serves as the listener for every form and alert it builds, and as the Runnable body of the HTTP
 * request thread.
 */
public final class SequenceEditor
implements ActionHandler, Runnable  {

  /**
   * Receives every menu request; while it is null, requestMenu does nothing.
   */
  public VMetronome metronome;
  /**
   * Controller whose composer, title, movement, excerpt, recordId and webId are read and
   * overwritten here; each create and save method reassigns it from its argument.
   */
  public Controller app;
  public MetronomeCanvas editForm;
  public LabelItem promptLabel;
    public LabelItem composerLabel;
    public LabelItem titleLabel;
    public LabelItem movementLabel;
    public LabelItem excerptLabel;
    public LabelItem saveCommand;
      /**
       * One spacer instance is added to every form and alert this class builds.
       */
      private LabelItem spacer=new LabelItem(" ", 0, 1);
    public NumericEditor composerField;
    public NumericEditor titleField;
    public NumericEditor movementField;
    public NumericEditor excerptField;
    public SequenceMenuController sequenceMenu;
    /**
     * When true, saveRecord always adds a new record instead of overwriting app.recordId.
     */
    private boolean isNew=true;

  public MetronomeCanvas loadForm;
    public LabelItem cancelCommand;
    /**
     * handleAction matches a tapped item against each entry by identity and loads the recordId
     * stored on it.
     */
    public Vector loadItems=new Vector();
    public Vector deleteItems=new Vector();
  public MetronomeCanvas deleteForm;
    /**
     * Set when an entry of the delete list is tapped, and used afterwards by createDeleteAlert and
     * by the deleteOkCommand branch.
     */
    public int selectedId=0;
    public String selectedTitle;

  public LabelItem okCommand; 
    public int nextMenu; 
    
    /**
     * While true, createMessageAlert labels its button "wait" and handleAction ignores taps on
     * okCommand.
     */
    public boolean waiting=false;

  public Alert deleteAlert;
    public StringItem deleteText;
    public LabelItem deleteOkCommand;
    public LabelItem deleteCancelCommand;
  
  public NumericEditor webComposerField;
    public NumericEditor webTitleField;
    public NumericEditor webMovementField;
    public NumericEditor webExcerptField;
    public LabelItem webSaveCommand;
    public NumericEditor idField;
    public LabelItem openCommand;
    /**
     * Zero means the sequence has no web ID yet; run sets it from the server's reply to a save.
     */
    public int webId;
    public LabelItem webOkCommand;
    public StringBuffer response;
    /**
     * Tells run and applyWebResponse whether the reply is a new web ID (false) or a hex-encoded
     * sequence (true).
     */
    public boolean openingFromWeb=false;
    /**
     * Form-encoded request body that run sends; it is built by postToWeb or by the openCommand
     * branch before the thread starts.
     */
    public String postData;
  
    /**
     * Sets isNew so that the next save adds a fresh record, and pre-fills the four editors with
     * the controller's current values.
     */
    public final MetronomeCanvas createSaveForm (Controller controller)
    {
        app=controller;
        isNew=true;
      editForm=new MetronomeCanvas();
        cancelCommand=new LabelItem("Cancel", 3, 1);
        promptLabel=new LabelItem("Please enter details", 9, 1);
        composerLabel=new LabelItem("Composer:" , 0, 0);
        titleLabel=new LabelItem("Title:" , 0, 0);
        movementLabel=new LabelItem("Movement:" , 0, 0);
        excerptLabel=new LabelItem("Excerpt (f. ex. bar 10-28):", 0, 0);
        saveCommand=new LabelItem("Save", 3, 2);
          composerField=new NumericEditor(controller.composer, 67, 1, 20);
            composerField.title="Composer:";
          titleField=new NumericEditor(controller.title, 67, 1, 20);
            titleField.title="Title:";
          movementField=new NumericEditor(controller.movement, 67, 1, 20);
            movementField.title="Movement:";
          excerptField=new NumericEditor(controller.excerpt, 67, 1, 20);
            excerptField.title="Excerpt (f. ex. bar 10-28):";
        editForm.addItem (promptLabel);
        editForm.addItem (cancelCommand);
        editForm.addItem (composerLabel);
          editForm.addItem (composerField);
        editForm.addItem (titleLabel);
          editForm.addItem (titleField);
        editForm.addItem (movementLabel);
          editForm.addItem (movementField);
        editForm.addItem (excerptLabel);
          editForm.addItem (excerptField);
        editForm.addItem(spacer); 
        editForm.addItem(saveCommand);
        editForm.attachListener(this);

        return editForm; 
    }

    /**
     * The first save of a sequence (composer still null) opens the details form instead of saving.
     * A later save overwrites the record in place, because isNew is false, and marks the
     * controller fresh only if the write succeeded.
     */
    public final MetronomeCanvas saveSequence (Controller controller)
    {
      app=controller;
        if (controller.composer==null)  {
            return createSaveForm(controller);
        } 
        isNew=false;
            boolean saved=saveRecord (encodeSequence());
        // Requested whether or not the save succeeded; on a full store, saveRecord has already
        // requested its own menu first.
        requestMenu (35);
            if (saved)
                controller.setFresh (true);
        return null;
    }

    /**
     * Lists each stored record as a "composer,title" item carrying its record ID. If the store
     * does not exist, openRecordStore with false throws, and the form keeps only the prompt and
     * cancel items.
     */
    public final MetronomeCanvas createLoadForm(Controller controller)
    {
        app=controller;

      loadForm = new MetronomeCanvas();
        LabelItem promptLabel=new LabelItem("Load Sequence", 9, 1);
          cancelCommand=new LabelItem("Cancel", 3, 1);
        loadForm.addItem(promptLabel);
        loadForm.addItem(cancelCommand);
        loadForm.addItem(spacer);

      // load available sequences
        try {
            RecordStore db=RecordStore.openRecordStore ("vsequence", false);
          RecordEnumeration enumeration=db.enumerateRecords (null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId=enumeration.nextRecordId();
                byte[] encodedSequence=db.getRecord(recordId);
                String composer=readString (encodedSequence, 1);
                String title=readString (encodedSequence, 2);
                String descriptor=composer+","+title;
                LabelItem labelItem=new LabelItem (descriptor, 
                  3, 0);
                labelItem.recordId = recordId;
                loadItems.addElement (labelItem);
                loadForm.addItem (labelItem);

                    Utils.dumpMidi (encodedSequence);
            }
            enumeration.destroy();
            db.closeRecordStore();
        } catch (Exception e) {
        }
        loadForm.attachListener (this);

        return loadForm; 
    }

    /**
     * Same listing as createDeleteForm's load counterpart, but the items go into deleteItems, so a
     * tap asks for deletion instead of loading.
     */
    public final MetronomeCanvas createDeleteForm (Controller controller)
    {
        app=controller;

      deleteForm = new MetronomeCanvas();
        LabelItem promptLabel = new LabelItem("Delete Sequence", 9, 1);
          cancelCommand = new LabelItem("Cancel", 3, 1);
        deleteForm.addItem(promptLabel);
        deleteForm.addItem(cancelCommand);
        deleteForm.addItem(spacer); 

        // load available sequences
        try {
            RecordStore db=RecordStore.openRecordStore ("vsequence", false);
          RecordEnumeration enumeration=db.enumerateRecords (null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId=enumeration.nextRecordId();
                byte[] encodedSequence = db.getRecord (recordId);
                String composer=readString (encodedSequence, 1);
                String title=readString (encodedSequence, 2);
                String descriptor=composer+","+title;
                
                LabelItem labelItem=new LabelItem (descriptor, 3, 0);
                labelItem.recordId = recordId;
                deleteItems.addElement (labelItem);
                deleteForm.addItem (labelItem);
            }
            enumeration.destroy();
            db.closeRecordStore();
        } catch (Exception e) {
        }
        deleteForm.attachListener (this);

        return deleteForm; 
    }

    /**
     * Remembers nextMenu for the moment okCommand is tapped. okCommand is replaced on each call,
     * so only the newest alert's button matches in handleAction.
     */
    public final Alert createMessageAlert (Controller controller, String message, String detail, int nextMenu)
    {
        app=controller;
        this.nextMenu=nextMenu;// menu to go to after an ok click

        Alert alert=new Alert(); 

        // The label is fixed when the alert is built; a later clearWaiting does not relabel it,
        // but it does make taps on it take effect.
        if (waiting)
            okCommand=new LabelItem("wait", 2, 2);
        else 
            okCommand=new LabelItem("Ok", 3, 2);
        LabelItem label = new LabelItem(message, 9, 1);
          StringItem stringItem = new StringItem(detail, 0, 0);
            stringItem.color=0xFF0000;
        alert.addItem(label);
        alert.addItem(stringItem);
        alert.addItem(spacer);
        alert.addItem(okCommand);

        alert.attachListener(this);
        return alert; 
    }

    public final void setWaiting()
    {
        waiting=true;
    }

    public final void clearWaiting()
    {
        waiting=false;
    }

    public final Alert createDeleteAlert (Controller controller)
    {
        app=controller;

        deleteAlert=new Alert(); 

        // selectedTitle is the "composer,title" text of the tapped delete entry.
        deleteText=new StringItem("Are you sure you want to delete "+selectedTitle+" from the storage?", 0, 0);
          deleteText.color=0xFF0000;
        deleteOkCommand=new LabelItem("Ok", 3, 2);
        deleteCancelCommand=new LabelItem("Cancel", 3, 2);
      deleteAlert.addItem(deleteText);
        deleteAlert.addItem(spacer);
        deleteAlert.addItem(deleteCancelCommand);
        deleteAlert.addItem(deleteOkCommand);
      deleteAlert.attachListener(this);
      return deleteAlert; 
    }

    /**
     * Resets webId both here and on the controller. The following webSaveCommand tap therefore
     * posts without an id parameter, which asks the service for a new entry.
     */
    public final MetronomeCanvas createWebSaveForm (Controller controller)
    {
        app=controller;
        webId=0;
        controller.webId=0;
        isNew=true;
      editForm=new MetronomeCanvas();
        cancelCommand=new LabelItem("Cancel", 3, 1);
        promptLabel=new LabelItem("Save to web. Enter details", 9, 1);
        composerLabel=new LabelItem("Composer:" , 0, 0);
        titleLabel=new LabelItem("Title:" , 0, 0);
        movementLabel=new LabelItem("Movement:" , 0, 0);
        excerptLabel=new LabelItem("Excerpt (f. ex. bar 10-28):", 0, 0);
        webSaveCommand=new LabelItem("Save", 3, 2);
          webComposerField=new NumericEditor(controller.composer, 67, 1, 20);
            webComposerField.title="Composer:";
          webTitleField=new NumericEditor(controller.title, 67, 1, 20);
            webTitleField.title="Title:";
          webMovementField=new NumericEditor(controller.movement, 67, 1, 20);
            webMovementField.title="Movement:";
          webExcerptField=new NumericEditor(controller.excerpt, 67, 1, 20);
            webExcerptField.title="Excerpt (f. ex. bar 10-28):";
        editForm.addItem (promptLabel);
        editForm.addItem (cancelCommand);
        editForm.addItem (composerLabel);
          editForm.addItem (webComposerField);
        editForm.addItem (titleLabel);
          editForm.addItem (webTitleField);
        editForm.addItem (movementLabel);
          editForm.addItem (webMovementField);
        editForm.addItem (excerptLabel);
          editForm.addItem (webExcerptField);
        editForm.addItem(spacer); 
        editForm.addItem(webSaveCommand);
        editForm.attachListener(this);

        return editForm; 
    } 

    public final Alert createWebSavedAlert (Controller controller)
    {
        app=controller;

        Alert alert=new Alert(); 

        // webId is the value run parsed from the server's reply.
        StringItem stringItem=new StringItem("Your sequence was saved as ID="+webId+". You can share this ID with your friends", 0, 0);
          stringItem.color=0x0000FF;
            webOkCommand=new LabelItem("Ok", 3, 2);
        alert.addItem(stringItem);
        alert.addItem(spacer);
        alert.addItem(webOkCommand);

        alert.attachListener(this);
        return alert; 
    }

    /**
     * With a known web ID the sequence is re-posted under that ID without showing a form. The
     * fresh flag is set as soon as the request thread starts, before any reply arrives.
     */
    public final MetronomeCanvas saveToWeb (Controller controller)
    {
      app=controller;
        webId=controller.webId;
        if (webId==0) {
            return createWebSaveForm(controller);
        } 
        isNew=false;
            if (postToWeb (encodeSequence(), webId)) {
                controller.setFresh (true);
            } else
                requestMenu (36);
        return null;
    }


    // Form asking for the ID of a sequence stored on the web
    public final MetronomeCanvas createWebOpenForm (Controller controller)
    {
        app=controller;

      loadForm = new MetronomeCanvas();
        LabelItem promptLabel=new LabelItem("Open from Web", 9, 1);
          cancelCommand=new LabelItem("Cancel", 3, 1);
        LabelItem idLabel=new LabelItem("Enter ID:" , 0, 0);
        // Starts empty, so the openCommand branch only proceeds once something has been typed.
        idField=new NumericEditor(null, 3, 1, 10);
        openCommand=new LabelItem("Open", 3, 2);
        loadForm.addItem(promptLabel);
        loadForm.addItem(cancelCommand);
        loadForm.addItem(spacer);
        loadForm.addItem(idLabel);
        loadForm.addItem(idField);
        loadForm.addItem(openCommand);
        loadForm.attachListener (this);

        return loadForm; 
    }

  // This catches the user event.
  public final void handleAction (int command, Item item)
  {
    if (item==saveCommand) {
        String composer=composerField.getText();
        String title=titleField.getText();
        // Composer and title each need at least three characters: "Bach" and "Air" pass, "JS" does
        // not. On failure nothing is copied into app.
        if (composer.length()<3 || title.length()<3) {
            requestMenu (201);
            return;
        }
        // These assignments must come before encodeSequence, which reads the metadata from app
        // rather than from the editors.
        app.composer=composer;
        app.title=title;
        app.movement=movementField.getText();
        app.excerpt=excerptField.getText();
        byte[]encodedSequence=encodeSequence();
        // A null result means sequenceMenu had no note data; in that case nothing is saved and no
        // menu change is requested.
        if (encodedSequence!=null) {
            if (!saveRecord (encodedSequence)) {
                // save failed
                requestMenu (36);
                return;
            }
            // save succeeded
            app.setFresh (true);
            requestMenu (30);
        }
    }
    if (item==cancelCommand) {
        requestMenu (30);
    }
    if (item==okCommand && !waiting) {
        requestMenu (nextMenu);
    }
    if (item==webOkCommand) {
        requestMenu (30);
    }
      // loadRecord also copies the record's metadata into app, sets app.recordId and clears
      // app.webId, so later saves target this record.
      Enumeration loadEnumeration=loadItems.elements();
      while (loadEnumeration.hasMoreElements()) {
        LabelItem loadItem=(LabelItem)loadEnumeration.nextElement();
        if (item==loadItem) {
            byte[] encodedSequence=loadRecord (loadItem.recordId);
            try {
                app.saveText (describeSequence (encodedSequence));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            requestMenu (30);
        }
    }
    // A tap on a delete entry only records the choice and asks for the next menu; deletion waits
    // for deleteOkCommand.
    Enumeration deleteEnumeration=deleteItems.elements();
          while (deleteEnumeration.hasMoreElements()) {
            LabelItem deleteItem=(LabelItem)deleteEnumeration.nextElement();
            if (item==deleteItem) {
              selectedId=deleteItem.recordId;
                selectedTitle=deleteItem.text;
                requestMenu (137); 
            }
          }
    if (item==deleteCancelCommand)
         requestMenu (35);
    if (item==deleteOkCommand) {
            deleteRecord (selectedId);
         requestMenu (30);

     }
    // Mirrors the local save branch with the same three-character checks, but sends the record to
    // the web service instead.
    if (item==webSaveCommand) {
        openingFromWeb=false;
        String composer=webComposerField.getText();
        String title=webTitleField.getText();
        if (composer.length()<3 || title.length()<3) {
            requestMenu (201);
            return;
        }
        app.composer=composer;
        app.title=title;
        app.movement=webMovementField.getText();
        app.excerpt=webExcerptField.getText();
        byte[]encodedSequence=encodeSequence();
        // postToWeb returns true once the thread is started, so setFresh here reflects a request
        // in flight, not the server's acceptance.
        if (encodedSequence!=null) {
            webId=app.webId;
            if (webId!=0) {
                if (!postToWeb (encodedSequence, webId)) {
                    // failed
                    requestMenu (36);
                    return;
                }
                // succeeded
                app.setFresh (true);
            } else {
                if (!postToWeb (encodedSequence, 0)) {
                    // failed
                    requestMenu (36);
                    return;
                }
                // succeeded
                app.setFresh (true);
            }
        }
    }
    // An empty ID is ignored. Otherwise the load request is built, the wait menu is requested, and
    // then the thread is started, in that order.
    if (item==openCommand) {
        openingFromWeb=true;
        String id=idField.getText();
        if (id.length()!=0) {
            postData="load=1&pw=SERVICE_PASSWORD&id="+id;
            requestMenu (202);
            new Thread (this).start();
        }
    }
  }

    /**
     * This either pops up a message box or loads the data to the sequence
     * display.
     */
    public final void applyWebResponse()
    {
        if (response.charAt (0)=='!') {
            requestMenu (203);
            return;
        }
        if (!openingFromWeb) {
            try {
                app.saveText (sequenceMenu.sequenceCanvas.text);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        byte[]encodedSequence=fromHex (response.toString());
        app.composer=readString (encodedSequence, 1);
        app.title=readString (encodedSequence, 2);
        app.movement=readString (encodedSequence, 3);
        app.excerpt=readString (encodedSequence, 4);
        // The web ID is taken from the ID the user typed, not from the reply.
        app.webId=Integer.parseInt (idField.getText());
        app.recordId=0;
        try {
            app.saveText (describeSequence (encodedSequence));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

  /**
   * Any failure, including an unknown ID or a missing store, is swallowed and leaves the store as
   * it was.
   */
  private static void deleteRecord (int recordId)
  {
    try {
        RecordStore db=RecordStore.openRecordStore ("vsequence", false);
      db.deleteRecord (recordId);
        db.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Besides returning the raw bytes, this copies the four text fields into app and points app at
   * this record for later saves.
   */
  private byte[] loadRecord (int recordId)
  {
    byte[]encodedSequence=null;
      try {
          RecordStore db=RecordStore.openRecordStore ("vsequence", false);
        encodedSequence=db.getRecord (recordId);
          db.closeRecordStore();
      } catch (Exception e) {
      }
      app.composer=readString (encodedSequence, 1);
      app.title=readString (encodedSequence, 2);
      app.movement=readString (encodedSequence, 3);
      app.excerpt=readString (encodedSequence, 4);
    app.recordId=recordId;
      app.webId=0;
    return encodedSequence;
  }

    /**
     * Walks the record layout: 8 header bytes ("VSeq" and a version int), then four fields of tag,
     * length and text, then 8 bytes of tag 5 and note length. Events follow. With composer "Bach",
     * title "Air" and two empty fields, the first event byte sits at 8+12+11+8+8+8 = 55.
     */
    private StringBuffer describeSequence (byte[]encodedSequence)
    {
        StringBuffer buffer=new StringBuffer();
        // skip header
        int index=8;
        // skip the composer, title, movement and excerpt fields
        for (int field=0; field<4; field++) {
            index+=4;
            int size=readInt (encodedSequence, index);
            index+=4;
            index+=size;
        }
        index+=8;
        // There is no length bound, so the data must end with a 0xFF event byte.
        for (;;) {
            byte event=encodedSequence[index++];
            int command=event & 0xFF;
            switch (command) {
            case 73:
                // These bytes are signed, so values above 127 print as negative numbers.
                for (int voice=0; voice<3; voice++)
                    buffer.append (""+encodedSequence[index++]+"+");
                buffer.append (""+encodedSequence[index++]+" ");
                break;
            case 84:
                buffer.append ("1/"+(encodedSequence[index++] & 0xFF));
                buffer.append ("="+(encodedSequence[index++] & 0xFF)+" ");
                break;
            case 65:
                buffer.append ("Accel ");
                break;
            case 80:
                for (int voice=0; voice<2; voice++)
                    buffer.append (""+encodedSequence[index++]+":");
                buffer.append (""+encodedSequence[index++]+" ");
                break;
            case 76:
            case 78:
                // A big-endian 16-bit value: bytes 0x01 and 0x2C give 256+44 = 300.
                int barno=((encodedSequence[index++] & 0xFF)<<8) | (encodedSequence[index++] & 0xFF);
                buffer.append ("barno="+barno+" ");
                break;
            case 85:
                buffer.append ("sub=1/");
                buffer.append ((encodedSequence[index++] & 0xFF)+" ");
                break;
            case 83:
                buffer.append ("P ");
                break;
            case 0xFF:
                // end of sequence
                return buffer;
            // Any other byte is read as a command followed by one byte and a 16-bit duration.
            // Command 60 with bytes 4, 0x01, 0xE0 prints "60/4*480 ".
            default:
                buffer.append (""+command+"/");
                buffer.append (""+(encodedSequence[index++] & 0xFF)+"*");
                int duration=((encodedSequence[index++] & 0xFF)<<8) | (encodedSequence[index++] & 0xFF);
                buffer.append (""+duration+" ");
                break;
            }
        }
    }

    /**
     * Writes the header, the four tagged fields and tag 5 with the note bytes. A null string is
     * written as length 0 with no text, which keeps the tag and length pairs aligned for
     * readString. If there are no notes, the whole record is discarded and null is returned.
     */
    private byte[] encodeSequence()
    {
        ByteArrayOutputStream stream=new ByteArrayOutputStream();
        writeString (stream, "VSeq");
        // format version
        writeInt (stream, 1);

        String composer=app.composer;
        int length=0;
        if (composer!=null) length=composer.length();
        writeInt (stream, 1);
        writeInt (stream, length);
        writeString (stream, composer);

        String title=app.title;
        length=0;
        if (title!=null) length=title.length();
        writeInt (stream, 2);
        writeInt (stream, length);
        writeString (stream, title);

        String movement=app.movement;
        length=0;
        if (movement!=null) length=movement.length();
        writeInt (stream, 3);
        writeInt (stream, length);
        writeString (stream, movement);

        String excerpt=app.excerpt;
        length=0;
        if (excerpt!=null) length=excerpt.length();
        writeInt (stream, 4);
        writeInt (stream, length);
        writeString (stream, excerpt);

        byte[] notes=sequenceMenu.getSequenceData();
        if (notes!=null) {
          writeInt (stream, 5);
            writeInt (stream, notes.length);
            stream.write (notes, 0, notes.length);
            // Replaces the bare note array with the complete record, header and fields included.
            notes=stream.toByteArray();
        }
        return notes;
    }

  /**
   * Keeps only the low 8 bits of each char, so the byte count always equals str.length(), the
   * length written just before.
   */
  private static void writeString (ByteArrayOutputStream stream, String str)
  {
    if (str==null) return;
    int length = str.length();
    for (int inx=0; inx<length; inx++) {
      stream.write ((byte) str.charAt (inx));
    }
  }

  /**
   * Big-endian: 300 is written as 00 00 01 2C.
   */
  private static void writeInt (ByteArrayOutputStream stream, int intValue)
  {
    stream.write ((intValue >> 24) & 0xff);
    stream.write ((intValue >> 16) & 0xff);
    stream.write ((intValue >> 8) & 0xff);
    stream.write (intValue & 0xff);
  }

  /**
   * Rebuilds a big-endian int from four bytes; for example, 00 00 00 04 yields 4.
   */
  private static int readInt (byte[] array, int inx)
  {
    int value = 0;
    value = value << 8 | array[inx];
    value = value << 8 | array[inx+1];
    value = value << 8 | array[inx+2];
    value = value << 8 | array[inx+3];
    return value;
  }

  /**
   * Scans at most the four text fields after the 8-byte header and returns "" when no tag matches.
   * Asking for tag 2 in a record whose composer is "Bach" reads tag 1 at index 8 and skips 4+4+4
   * bytes to reach tag 2 at index 20.
   */
  private String readString (byte[] blob, int nameId)
  {
    int fieldId = 0;
    int length = 0;
    int indx = 0;
    StringBuffer result = new StringBuffer();
    indx+=8;
    for (int loop=0; loop<4; loop++) {
      fieldId = readInt(blob, indx);
      if (fieldId==nameId) {
        indx+=4;
        length = readInt(blob, indx);
        indx+=4;
        for (int i=0; i<length; i++) {
          // Masking maps each byte back to a char in 0-255, reversing the truncation done by
          // writeString.
          result.append ((char)(blob[indx+i] & 0xFF));
        }
        break;
      }
      indx+=4;
      length = readInt(blob, indx);
      indx+=4;
      indx+=length;
    }
    
    return result.toString();
  }

  /**
   * Opens the store, creating it if absent. It adds a record when there is no current ID or isNew
   * is set, and otherwise overwrites the current one. After a successful write, app is refreshed
   * from the bytes just stored and the canvas text is saved.
   */
  private boolean saveRecord (byte[] seqRecord)
  {
    RecordStore db=null;
    try {
        db=RecordStore.openRecordStore("vsequence", true);
        if (app.recordId==0 || isNew) {
            // getNextRecordID is read before addRecord so that app.recordId holds the ID the add
            // will receive.
            app.recordId=db.getNextRecordID();
            try {
                db.addRecord (seqRecord, 0, seqRecord.length);
            } catch (RecordStoreFullException e) {
                db.closeRecordStore();
                // A full store closes the database and requests its own menu before reporting
                // failure.
                requestMenu (200); 
                return false;
            }
        } else {
            try {
                db.setRecord (app.recordId, seqRecord, 0, seqRecord.length);
            } catch (InvalidRecordIDException e) {
                // The record was deleted meanwhile, so the sequence is stored anew.
                app.recordId=db.addRecord (seqRecord, 0, seqRecord.length);
            }
        }
        db.closeRecordStore();
    } catch (Exception e) {
        try {
            if (db!=null) db.closeRecordStore();
        } catch (Exception ex) { }
        return false;
    }

      // get info from record
      app.composer=readString(seqRecord, 1);
      app.title=readString(seqRecord, 2);
      app.movement=readString(seqRecord, 3);
      app.excerpt=readString(seqRecord, 4);

      try {
            app.saveText (sequenceMenu.sequenceCanvas.text);
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }

    return true;
  }

    // Posts postData to the server and reads its reply into response
    public final void run()
    {
        HttpConnection hc=null;
        InputStream in=null;
        OutputStream out=null;
        try {
            hc=(HttpConnection)Connector.open ("http://sequences.example/seq.php", Connector.READ_WRITE);
            byte[]postBuffer=postData.getBytes();
            hc.setRequestMethod ("POST");
            hc.setRequestProperty ("User-Agent", "Profile/MIDP2.0 Configuration/CLDC-1.0");
            hc.setRequestProperty ("Content-Language", "en-US");
            hc.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
            out=hc.openOutputStream();
            out.write (postBuffer);
            int responseCode=hc.getResponseCode();
            if (responseCode!=HttpConnection.HTTP_OK) {
                requestMenu (203);
                return;
            }
            in=hc.openInputStream();
            hc.getType();
            int character;
            response=new StringBuffer();
            while ((character=in.read())!=-1) {
                // Each byte read becomes one char, matching the byte-per-char hex text the service
                // returns.
                response.append ((char) character);
            }
            if (!openingFromWeb) {
                // For a save, the whole reply must be a decimal ID; it is stored both here and on
                // the controller.
                webId=Integer.parseInt (response.toString());
                app.webId=webId;
            }
        }
        catch (Exception e) {
            requestMenu (203);
            return;
        }
        finally {
            // cleanup
            try {
                if (in!=null) in.close();
                if (out!=null) out.close();
                if (hc!=null) hc.close();  
            } catch (Exception e) { }
        }
        // Requested after every successful exchange, before the menu that depends on the kind of
        // request.
        requestMenu (138);
        if (!openingFromWeb) {
            // have done posting and got id
            requestMenu (204);
            return;
        }
        // have done loading from web
        if (response.charAt (0)=='!') {
            requestMenu (203);
            return;
        }
        requestMenu (30);
    }

    /**
     * The id parameter is sent only for a nonzero ID; with it, an existing web entry is updated.
     * The method returns true as soon as the thread starts, regardless of the eventual reply.
     */
    private boolean postToWeb (byte[]encodedSequence, int id)
    {
        postData="";
        openingFromWeb=false;
        if (id!=0) {
            postData="id="+id+"&";
            System.out.println("old webid set");
        }
        // Hex doubles the size, so a 55-byte record becomes 110 characters of seqdata.
        postData+="pw=SERVICE_PASSWORD&seqdata="+toHex (encodedSequence);
        System.out.println("Post: "+postData.length()+" chars");
        // The Wait popup opens before the reply thread starts, so the reply always closes it.
        requestMenu (202);
        new Thread (this).start();
        return true;
    }

    /**
     * Emits exactly two lowercase digits per byte: 0x00 gives "00", 0x0A gives "0a" and 0xFF gives
     * "ff".
     */
    private static String toHex (byte[]array)
    {
        StringBuffer buffer=new StringBuffer();
        int value;
        for (byte b:array) {
            value=b & 0xFF;
            if (value==0) {
                buffer.append ("00");
                continue;
            }
            if (value<16) {
                buffer.append ("0"+Integer.toHexString (value));
                continue;
            }
            buffer.append (Integer.toHexString (value));
        }
        return buffer.toString();
    }

    /**
     * Reads digit pairs, so the input must have even length; "0a2c" yields the bytes 10 and 44.
     */
    private byte[] fromHex (String s)
    {
        ByteArrayOutputStream stream=new ByteArrayOutputStream();
        int v;
        int length=s.length();
        for (int i=0; i<length; i=i+2) {
            v=(hexDigitValue (s.charAt (i)) << 4) | hexDigitValue (s.charAt (i+1));
            stream.write (v);
        }
        return stream.toByteArray();
    }

    /**
     * Maps '0'-'9' to 0-9, and both 'a'-'f' and 'A'-'F' to 10-15 (0x61-0x57 = 10, 0x41-0x37 = 10).
     * Any other character comes back as its own code.
     */
    private static int hexDigitValue (char c)
    {
        int value=(byte) c;
        if (value>=0x30 && value<=0x39)value=value - 0x30;
        if (value>=0x61 && value<=0x66)value=value - 0x57;
        if (value>=0x41 && value<=0x46)value=value - 0x37;
        return value;
    }

    /**
     * Every screen change in this class passes through here as a menu number.
     */
    private void requestMenu (int menuNumber)
{
  if (metronome!=null) metronome.newMenuRequest (menuNumber);
}
}
