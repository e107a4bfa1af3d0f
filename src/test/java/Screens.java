import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives PCalc inside MicroEmulator's headless device as key presses do: commandAction on the
 * current screen, with PCalc's own commands.
 */
public abstract class Screens {
    static final String END = "[* Program End *]";

    // Rows of the command groups, and the first opcode that each group lists.
    static final int LOAD_STORE = 0, LITERAL = 1, OPERATORS = 2, FUNCTIONS = 3, CONTROL = 4, ALL = 5;
    static final int[] FIRST = { VirtualMachine.LOAD, 0, VirtualMachine.NEG, VirtualMachine.ABS,
                                 VirtualMachine.IF, VirtualMachine.LITERAL };

    static PCalc calc;

    @Before
    public void startOnProgramsList() throws Exception {
        // Started once, and again after a test has exited the MIDlet.
        if (calc == null || calc.progList == null) {
            Headless.main(new String[] { "--appclassloader", "system", "PCalc" });
            calc = (PCalc)MIDletBridge.getCurrentMIDlet();
        }
        Display.getDisplay(calc).setCurrent(calc.progList);
    }

    /** Waits until the screens queued so far are shown, and returns the current one. */
    static Displayable current() throws Exception {
        CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(calc).callSerially(shown::countDown);
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        return Display.getDisplay(calc).getCurrent();
    }

    static Displayable press(Command c) throws Exception {
        Displayable d = current();
        (d == calc.progList ? calc : (CommandListener)d).commandAction(c, d);
        return current();
    }

    static void select(int row) throws Exception {
        ((List)current()).setSelectedIndex(row, true);
    }

    static Displayable choose(int row) throws Exception {
        select(row);
        return press(List.SELECT_COMMAND);
    }

    static void type(String text) throws Exception {
        ((TextBox)current()).setString(text);
    }

    static TextField field(int i) throws Exception {
        return (TextField)((Form)current()).get(i);
    }

    static String[] rows() throws Exception {
        List list = (List)current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** Presses c, which the screen refuses; returns the error and goes back to the screen. */
    static String refused(Command c) throws Exception {
        Displayable d = current();
        Alert alert = (Alert)press(c);
        Display.getDisplay(calc).setCurrent(d);
        return alert.getString();
    }

    /**
     * Presses c while queued screen changes are held back, and returns the alert that a run shows
     * at once, before the screen queued with it covers it.
     */
    static String alertWhileHeld(Command c) throws Exception {
        Displayable d = current();
        Display display = Display.getDisplay(calc);
        CountDownLatch release = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                release.await();
            } catch (InterruptedException x) {}
        });
        try {
            ((CommandListener)d).commandAction(c, d);
            for (int i = 0; i < 50 && !(display.getCurrent() instanceof Alert); i++) {
                Thread.sleep(100);
            }
            return ((Alert)display.getCurrent()).getString();
        } finally {
            release.countDown();
        }
    }

    /** Waits, within a bound, until a run on another thread shows a screen of this class. */
    static <T> T waitFor(Class<T> screen) throws Exception {
        for (int i = 0; i < 100 && !screen.isInstance(current()); i++) {
            Thread.sleep(100);
        }
        return screen.cast(current());
    }

    static EditProcedure newProgram() throws Exception {
        return (EditProcedure)press(PCalc.NEW_CMD);
    }

    /** From the Programs list, opens the first program's main procedure in the editor. */
    static EditProcedure reopenMain() throws Exception {
        choose(0);
        return (EditProcedure)press(PCalc.EDIT_CODE_CMD);
    }

    /** Inserts opcode from group at the editor's selected row, or opens its operand screen. */
    static Displayable insert(int group, int opcode) throws Exception {
        press(PCalc.INSERT_CMD);
        choose(group);
        return choose(opcode - FIRST[group]);
    }

    static void literal(String text) throws Exception {
        press(PCalc.INSERT_CMD);
        choose(LITERAL);
        type(text);
        press(PCalc.SAVE_CMD);
    }

    /** Inserts a store or an input with a new variable or parameter of this name. */
    static void insertNew(int opcode, String name) throws Exception {
        insert(LOAD_STORE, opcode);
        press(PCalc.NEW_CMD);
        type(name);
        press(PCalc.ADD_CMD);
    }
}
