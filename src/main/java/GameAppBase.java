/*
 * Application entry point that can limit how many times the game starts before handing the display
 * to the game canvas. On its first start it reads the server address and a play limit from
 * application properties. With a positive limit it loads the remaining count from a record store;
 * when the count is zero it shows a form with only an exit command, and otherwise it saves the
 * count minus one before creating the canvas and starting its timer. When a displayable is already
 * current, that screen is simply shown again. The count is a single short that each save writes
 * into a freshly recreated store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameAppBase extends MIDlet implements CommandListener {
    /**
     * Static and set on every startApp, with a built-in default when the property is absent.
     */
    public static String serverUrl;
 
    public GameCanvas canvas;
    /**
     * A value of 0 means no limit: the count is then never loaded or saved.
     */
    public short maxPlays = 0;
    public String expiredMessage = null;
    public short playsLeft = 0;

    public final String recordStoreName = "DIGIRED_EVA_RALLYDX1";

    public GameAppBase() {
    }

    public void pauseApp() {
    }
	
    public void startApp() throws MIDletStateChangeException {
        Displayable current = Display.getDisplay(this).getCurrent();
        serverUrl = getAppProperty("DigitalRed-Define-4");
        if(serverUrl == null){
            serverUrl = "http://203.0.113.10:8080/olympicNew/remoteinterface";
        }
        // A null current displayable means no screen has been shown yet. Otherwise the existing
        // screen is restored, and no play is charged.
        if (current == null) {
            try {
                // A missing or unparsable property throws and falls back to 0, meaning no limit.
                maxPlays = Short.parseShort(getAppProperty("DigitalRed-Define-2"));
            } catch(Exception exception) {
                maxPlays = 0;
            }
            if(maxPlays > 0) {
                playsLeft = loadPlays();
                if(playsLeft == 0) {
                    try {
                        expiredMessage = getAppProperty("DigitalRed-Define-3");
                    } catch(Exception e) {
                        expiredMessage = null;
                    }
                    if(expiredMessage == null) {
                        expiredMessage = "used up"; // Play limit exhausted
                    }
                    Form expiredForm = new Form(null);
                    expiredForm.append(expiredMessage);
                    expiredForm.addCommand(new Command("OK", Command.EXIT, 1));
                    expiredForm.setCommandListener(this);

                    Display.getDisplay(this).setCurrent(expiredForm);
                    return;
                } else {
                    // The current play is charged at start. For example, with a limit of 5, the
                    // first run loads 5 from the newly created store and saves 4.
                    playsLeft = (short)(playsLeft - 1);
                    savePlays(playsLeft);
                }
            }
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startTimer();
        } else {
            Display.getDisplay(this).setCurrent(current);
        }
    }

    /**
     * The expired form's OK is the only command this class adds, so any command ends the app.
     */
    public void commandAction(Command c, Displayable d) {
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas = null;

        System.gc();
    }
	
    /**
     * Returns the short in record 1. When the store is missing (opening without create throws),
     * has no records or holds unreadable data, it writes maxPlays and returns it, so the first run
     * starts at the full limit.
     */
    public short loadPlays() {
        RecordStore rs = null;
        byte[] data;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            if(rs.getNumRecords() == 0) {
                savePlays(maxPlays);
                return maxPlays;
            }

            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch(RecordStoreException ignored) {
            savePlays(maxPlays);
            return maxPlays;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        short plays;
        try {
            plays = dis.readShort();
        } catch(IOException ignored) {
            savePlays(maxPlays);
            return maxPlays;
        }

        dis = null;
        data = null;
        bais = null;
        rs = null;

        System.gc();
        return plays;
    }

    /**
     * Deleting the store first means the new value always lands as record 1, which loadPlays
     * reads. A failure returns quietly, leaving the old store or none.
     */
    public void savePlays(short plays) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RecordStore rs = null;

        try {
            dos.writeShort(plays);
        } catch (IOException ignored) {
            return;
        }

        byte[] data = baos.toByteArray();
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (RecordStoreException ignored) {
        }

        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException ignored) {
            return;
        }

        dos = null;
        baos = null;
        data = null;
        rs = null;

        System.gc();
    }
    
}
