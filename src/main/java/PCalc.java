/*
 * Runs the calculator application. It keeps the programs in a record store and mirrors them in the
 * programs Vector and the Programs list, which stay index-aligned because each insert and removal
 * hits the same position in both. It dispatches the list's commands to the edit, run, debug,
 * delete and undelete actions. The edited field marks a program whose changes are not yet stored:
 * a successful save clears it, and destroyApp saves it if it is still set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class PCalc extends MIDlet implements CommandListener { 
    /**
     * These are shared by the screens and matched with ==, so each command must be this one
     * instance; type and priority only guide where the device places it.
     */
    static Command NEW_CMD = new Command("New", Command.BACK, 1);
    static Command ADD_CMD = new Command("Add", Command.BACK, 1);
    static Command INSERT_CMD = new Command("Insert", Command.BACK, 1);
    static Command SAVE_CMD = new Command("Save", Command.SCREEN, 2);
    static Command CANCEL_CMD = new Command("Cancel", Command.BACK, 2);
    static Command OK_CMD = new Command("Ok", Command.BACK, 1);
    static Command DONE_CMD = new Command("Done", Command.ITEM, 2);
    static Command BACK_CMD  = new Command("Back", Command.BACK, 1);
    static Command EDIT_CODE_CMD = new Command("Code", Command.BACK, 1);
    static Command RUN_CMD = new Command("Run", Command.ITEM, 2);
    static Command DEBUG_CMD = new Command("Debug", Command.ITEM, 2);
    static Command EDIT_CMD = new Command("Edit", Command.ITEM, 2);
    static Command RENAME_CMD = new Command("Rename", Command.ITEM, 2);
    static Command DELETE_CMD = new Command("Delete", Command.ITEM, 2);
    static Command UNDELETE_CMD = new Command("Undelete", Command.ITEM, 2);
    static Command EXIT_CMD = new Command("Exit", Command.ITEM, 2);
    static Command STEP_CMD = new Command("Step", Command.BACK, 1);
    static Command RESTART_CMD = new Command("Restart", Command.SCREEN, 2);
    static Command START_CMD = new Command("Run", Command.BACK, 1);
    static Command STOP_CMD = new Command("Stop", Command.BACK, 1);
    static Command CONTINUE_CMD = new Command("Continue", Command.SCREEN, 2);
    static Command FUNCTIONS_CMD = new Command("Functions", Command.SCREEN, 2);
    static Command VARIABLES_CMD = new Command("Variables", Command.SCREEN, 2);
    static Command PARAMETERS_CMD = new Command("Parameters", Command.SCREEN, 2);
    static Command STACK_CMD = new Command("Stack", Command.SCREEN, 2);
    static Command TRACE_CMD = new Command("Back trace", Command.SCREEN, 2);
    static Command MOVE_CMD = new Command("Move label", Command.SCREEN, 2);

    /**
     * Name of the record store that holds one record per program.
     */
    static final String STORE_NAME = "PCALC.002";

    List progList = new List("Programs", List.IMPLICIT);
    RecordStore store;
    Program deleted;
    Program edited;

    Vector programs;

    public PCalc() { 
        progList.addCommand(NEW_CMD);
        progList.addCommand(RUN_CMD);
        progList.addCommand(DEBUG_CMD);
        progList.addCommand(EDIT_CMD);
        progList.addCommand(DELETE_CMD);
        progList.addCommand(UNDELETE_CMD);
        progList.addCommand(EXIT_CMD);
    }

    /**
     * Saves an unsaved edit before releasing the list and closing the store.
     */
    protected void destroyApp(boolean unconditional) {
        if (edited != null) { 
            saveProgram(edited);
        }
        progList = null;
        closeStore();
    }

    protected void pauseApp() {}

    protected void startApp() { 
        Display display = Display.getDisplay(this);
        progList.setCommandListener(this);
        display.setCurrent(progList);
        // startApp can run again after a pause, so the store is opened and programs are loaded
        // only once.
        if (store == null) { 
            openStore();
        }
    }
    
    private void openStore() { 
        try { 
            // The store is created if it is missing. A failure leaves store null, and loadPrograms
            // then reports an error through its catch.
            store = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (Exception x) {}
        loadPrograms();
    }

    private void closeStore() { 
        if (store != null) { 
            try { 
                store.closeRecordStore();
                store = null;
            } catch (Exception x) {}
        }
    }

    void loadPrograms() {
        programs = new Vector();
        try {
            int id = store.getNextRecordID();
            // Walks record ids from the highest ever issued down to 1, skipping ids of deleted
            // records. Appending newest first puts recent programs at the top, matching the
            // index-0 inserts elsewhere.
            while (--id > 0) { 
                byte[] data = null;
                try {                 
                    data = store.getRecord(id);
                } catch (InvalidRecordIDException x) {}
                if (data != null) {
                    Program prog = new Program(id, data);
                    programs.addElement(prog);
                    progList.append(prog.name, null);
                }
            }
        } catch (Exception x) { 
            x.printStackTrace();
            showError("Failed to load programs: " + x, progList);
        }
    }

    boolean saveProgram(Program prog) { 
        try { 
            byte[] data = prog.pack();
            // recordId 0 marks a program that is not in the store, such as a new one or one
            // cleared by removeProgram; adding it assigns a fresh id.
            if (prog.recordId == 0) {
                prog.recordId = store.addRecord(data, 0, data.length);
            } else { 
                store.setRecord(prog.recordId, data, 0, data.length); 
            }
        } catch (Exception x) {
            // The program stays edited, so destroyApp tries to save it again.
            showError("Failed to save program: " + x, progList);
            return false;
        }
        edited = null;
        return true;
    }

    void removeProgram(Program prog, int i) { 
        try { 
            store.deleteRecord(prog.recordId);
        } catch (Exception x) {}
        progList.delete(i);
        programs.removeElementAt(i);
        // Resetting the id means a later undelete saves the program as a new record.
        prog.recordId = 0;
        edited = null;
    }

    void showError(String msg, Displayable back) {
        Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // The alert stays until it is dismissed, then the display switches to back.
        Display.getDisplay(this).setCurrent(alert, back);
    }
    
    public void commandAction(Command c, Displayable d) {
        int i = progList.getSelectedIndex();
        if (c == NEW_CMD) { 
            // The default name counts the current programs, so with 3 programs the new one is
            // "Program 4".
            edited = new Program("Program " + (programs.size()+1));
            programs.insertElementAt(edited, 0);
            progList.insert(0, edited.name, null);
            new EditProcedure(this, progList, edited.main);
        } else if (c == RUN_CMD) { 
            if (i >= 0) { 
                new Launcher(this, progList, (Program)programs.elementAt(i), false);
            }
        } else if (c == DEBUG_CMD) { 
            if (i >= 0) { 
                new Launcher(this, progList, (Program)programs.elementAt(i), true);
            }
        } else if (c == DELETE_CMD) { 
            if (i >= 0) { 
                deleted = (Program)programs.elementAt(i);
                removeProgram(deleted, i);
            }
        } else if (c == UNDELETE_CMD) {
            if (deleted == null) { 
                showError("No program was deleted", progList);
            } else {                 
                programs.insertElementAt(deleted, 0);
                progList.insert(0, deleted.name, null);
                // removeProgram reset recordId to 0, so this adds a new record; only the most
                // recent deletion can be restored.
                saveProgram(deleted);
                deleted = null;
            }
        } else if (c == EXIT_CMD) { 
            destroyApp(true);
            notifyDestroyed();
        } else if (i >= 0) { 
            edited = (Program)programs.elementAt(i);
            new EditProgram(this, progList, i, edited);        
        }
    }
}
