/*
 * Drives the PCalc MIDlet through its screens with the Screens helpers, pressing commands as a
 * user would and checking the lists, forms and alerts that come back. Every test shares the one
 * static MIDlet and its record store, so programs from earlier tests stay listed. Checks therefore
 * read row 0, where the newest program appears, or compare against counts taken before the step.
 * Runs execute on another thread, so tests that start one poll with waitFor until the results,
 * monitor or debugger screen arrives.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each job that PCalc offers its user, reached from the Programs list.
 */
public class JobsTest extends Screens {

    /**
     * Reads the text of the form item at this index, which must be a StringItem or the cast
     * throws.
     */
    static String text(Form form, int item) {
        return ((StringItem)form.get(item)).getText();
    }

    /**
     * Rebuilds a program from the bytes the store holds under prog's record id and compares both
     * packed forms, so the check covers every field that pack writes rather than object identity.
     */
    static void assertStored(RecordStore store, Program prog) throws Exception {
        Program stored = new Program(prog.recordId, store.getRecord(prog.recordId));
        assertArrayEquals(prog.pack(), stored.pack());
    }

    @Test
    public void startListsStoredProgramsNewestFirst() throws Exception {
        // The @Before hook shows the Programs list, so it is the first screen.
        assertSame(calc.progList, current());
        assertEquals("Programs", calc.progList.getTitle());
        calc.saveProgram(new Program("Older"));
        calc.saveProgram(new Program("Newer"));
        // A start opens the store and lists what it holds.
        calc.store = null;
        // Emptying the list first means the rows read below can only come from what startApp
        // loads.
        calc.progList.deleteAll();
        calc.startApp();
        // Older was saved first, so Newer on row 0 shows the newest-first order.
        assertEquals("Newer", calc.progList.getString(0));
        assertEquals("Older", calc.progList.getString(1));
        // The list and the programs vector must keep the same length, and both include programs
        // left by other tests.
        assertEquals(calc.programs.size(), calc.progList.size());
    }

    @Test
    public void newProgramOpensItsMainProcedure() throws Exception {
        EditProcedure editor = newProgram();
        // The default name counts the program just added: with three programs already stored, the
        // new one is "Program 4".
        assertEquals("Program " + calc.programs.size(), calc.progList.getString(0));
        assertSame(calc.edited, calc.programs.elementAt(0));
        assertEquals("main", editor.getTitle());
        // A new main procedure holds only a return, and the END row is the editor's marker after
        // the last instruction.
        assertArrayEquals(new String[] { "  return", END }, rows());
    }

    @Test
    public void editNameAndDescription() throws Exception {
        newProgram();
        // Saving an editor opened by NEW returns to the Programs list, where choose(0) opens the
        // new program's form with the name in field 0 and the description in field 1.
        press(PCalc.SAVE_CMD);
        choose(0);
        field(0).setString("");
        // An empty name is refused and the form stays open for correction.
        assertEquals("Name should not be empty", refused(PCalc.SAVE_CMD));
        field(0).setString("Area");
        field(1).setString("Of a circle");
        assertSame(calc.progList, press(PCalc.SAVE_CMD));
        assertEquals("Area", calc.progList.getString(0));
        assertEquals("Of a circle", ((Program)calc.programs.elementAt(0)).description);
    }

    @Test
    public void deleteAndUndeleteProgram() throws Exception {
        newProgram();
        press(PCalc.SAVE_CMD);
        // Kept so undelete can be checked to restore this very object.
        Program prog = calc.edited;
        int count = calc.progList.size();
        select(0);
        press(PCalc.DELETE_CMD);
        assertEquals(count - 1, calc.progList.size());
        assertFalse(calc.programs.contains(prog));
        press(PCalc.UNDELETE_CMD);
        assertSame(prog, calc.programs.elementAt(0));
        assertEquals(prog.name, calc.progList.getString(0));
        // The record is still found under the same record id after undelete.
        assertNotNull(calc.store.getRecord(prog.recordId));
        // One deletion is held for undelete, and once it is used a second undelete is refused.
        assertEquals("No program was deleted", refused(PCalc.UNDELETE_CMD));
    }

    @Test
    public void insertThroughCommandGroups() throws Exception {
        newProgram();
        // From the editor, ADD opens a name box, typing f and pressing ADD again creates the
        // procedure, and DONE returns.
        press(PCalc.FUNCTIONS_CMD);
        press(PCalc.ADD_CMD);
        type("f");
        press(PCalc.ADD_CMD);
        press(PCalc.DONE_CMD);
        reopenMain();
        press(PCalc.INSERT_CMD);
        choose(LITERAL);
        // A comma as decimal separator is refused, and the box stays open to retype.
        type("1,5");
        assertEquals("Invalid constant", refused(PCalc.SAVE_CMD));
        type("2.5");
        press(PCalc.SAVE_CMD);
        // The new variable v lets the load below pick it as row 0 of the variable chooser.
        insertNew(VirtualMachine.STORE, "v");
        insert(LOAD_STORE, VirtualMachine.LOAD);
        choose(0);
        insertNew(VirtualMachine.INPUT, "p");
        insert(OPERATORS, VirtualMachine.ADD);
        insert(FUNCTIONS, VirtualMachine.SQRT);
        // The if's target chooser lists the rows, and row 0, the literal, receives label 1.
        insert(CONTROL, VirtualMachine.IF);
        choose(0);
        // An unlabelled jump row, chosen as a target, gets a label of its own.
        insert(CONTROL, VirtualMachine.GOTO);
        // Row 6 is the if, so the goto jumps back to it and the if becomes label 2.
        choose(6);
        insert(CONTROL, VirtualMachine.CALL);
        choose(0);
        // ALL lists opcodes from LITERAL on, so insert picks DUP at row DUP minus LITERAL.
        insert(ALL, VirtualMachine.DUP);
        String[] expected = { "1:2.5", "  store v", "  load v", "  input p", "  +", "  sqrt",
                              "2:if 1:", "  goto 2:", "  call f", "  dup", "  return", END };
        assertArrayEquals(expected, rows());
        // Printing the stored code gives the same rows, labels included, as the editor shows.
        assertArrayEquals(expected, VirtualMachine.printInstructions(calc.edited.main));
    }

    @Test
    public void editOperands() throws Exception {
        newProgram();
        press(PCalc.FUNCTIONS_CMD);
        // Two procedures, so the call below can be retargeted from f to g.
        for (String name : new String[] { "f", "g" }) {
            press(PCalc.ADD_CMD);
            type(name);
            press(PCalc.ADD_CMD);
        }
        press(PCalc.DONE_CMD);
        reopenMain();
        literal("1");
        insertNew(VirtualMachine.STORE, "a");
        insertNew(VirtualMachine.INPUT, "p");
        insert(CONTROL, VirtualMachine.CALL);
        choose(0);
        insert(CONTROL, VirtualMachine.GOTO);
        choose(0);
        select(0);
        press(PCalc.EDIT_CMD);
        // Editing a literal opens a text box holding its current value.
        assertEquals("1", ((TextBox)current()).getString());
        type("2.5");
        press(PCalc.SAVE_CMD);
        select(1);
        press(PCalc.EDIT_CMD);
        press(PCalc.NEW_CMD);
        type("b");
        press(PCalc.ADD_CMD);
        // Re-editing the store and choosing row 0 leaves it on a, as the final rows show, although
        // b now exists.
        select(1);
        press(PCalc.EDIT_CMD);
        choose(0);
        select(2);
        press(PCalc.EDIT_CMD);
        // A parameter created from the chooser becomes the input's operand, giving input q.
        press(PCalc.NEW_CMD);
        type("q");
        press(PCalc.ADD_CMD);
        select(3);
        press(PCalc.EDIT_CMD);
        // Row 1 of the procedure chooser is g.
        choose(1);
        // A jump retargeted to its own row jumps to itself.
        select(4);
        press(PCalc.EDIT_CMD);
        choose(4);
        // Row 5 is the return, which has no operand to edit.
        select(5);
        assertEquals("Non-editable instruction", refused(PCalc.EDIT_CMD));
        // The editor keeps label 1 on the literal although no jump reaches it now.
        assertArrayEquals(new String[] { "1:2.5", "  store a", "  input q", "  call g", "2:goto 2:",
                                         "  return", END }, rows());
        // Printing labels just the goto here, the only row a jump reaches, so the self jump
        // becomes 1:goto 1: and the literal goes unlabelled.
        assertArrayEquals(new String[] { "  2.5", "  store a", "  input q", "  call g", "1:goto 1:",
                                         "  return", END },
                          VirtualMachine.printInstructions(calc.edited.main));
    }

    @Test
    public void deleteInstruction() throws Exception {
        newProgram();
        literal("1");
        literal("2");
        select(0);
        // Removing row 0 drops literal 1 and leaves 2 first.
        press(PCalc.DELETE_CMD);
        assertArrayEquals(new String[] { "  2", "  return", END }, rows());
        assertArrayEquals(rows(), VirtualMachine.printInstructions(calc.edited.main));
        select(1);
        // Row 1 is now the return, which the editor refuses to remove.
        assertEquals("Can not remove last intruction", refused(PCalc.DELETE_CMD));
    }

    @Test
    public void moveLabel() throws Exception {
        newProgram();
        literal("0");
        literal("1");
        insert(OPERATORS, VirtualMachine.ADD);
        insert(CONTROL, VirtualMachine.GOTO);
        // The goto targets row 1, the literal 1, which gets label 1.
        choose(1);
        select(3);
        // Move starts from a labelled row, and the goto row has none.
        assertEquals("Instruction has no label", refused(PCalc.MOVE_CMD));
        select(1);
        press(PCalc.MOVE_CMD);
        // The refusal shows the chooser opens on the labelled row 1 itself, which cannot take the
        // label again.
        assertEquals("Instruction already has label", refused(List.SELECT_COMMAND));
        // An unlabelled jump row can take the label.
        choose(3);
        // After the move the label sits on the goto, which now jumps to itself.
        String[] expected = { "  0", "  1", "  +", "1:goto 1:", "  return", END };
        assertArrayEquals(expected, rows());
        assertArrayEquals(expected, VirtualMachine.printInstructions(calc.edited.main));
    }

    @Test
    public void procedures() throws Exception {
        newProgram();
        press(PCalc.FUNCTIONS_CMD);
        press(PCalc.ADD_CMD);
        assertEquals("Name should not be empty", refused(PCalc.ADD_CMD));
        // Each round types a name, creates it with ADD and presses ADD again to open the next box,
        // so a box is still open after the loop.
        for (String name : new String[] { "f", "g", "u" }) {
            type(name);
            press(PCalc.ADD_CMD);
            press(PCalc.ADD_CMD);
        }
        type("f");
        // Names must be unique, so f is refused and the box is cancelled.
        assertEquals("Procedure already exists", refused(PCalc.ADD_CMD));
        press(PCalc.CANCEL_CMD);
        select(0);
        press(PCalc.RENAME_CMD);
        type("h");
        // Rename keeps the position, so f on row 0 becomes h.
        press(PCalc.OK_CMD);
        select(2);
        // Row 2 is u, which nothing uses.
        press(PCalc.DELETE_CMD);
        // main is listed after its subprocedures.
        assertArrayEquals(new String[] { "h", "g", "main" }, rows());
        // g calls h, and g gets a subprocedure of its own.
        select(1);
        assertEquals("g", press(PCalc.EDIT_CMD).getTitle());
        insert(CONTROL, VirtualMachine.CALL);
        // Row 0 of g's call chooser is h, a sibling under main.
        choose(0);
        assertEquals("  call h", rows()[0]);
        press(PCalc.FUNCTIONS_CMD);
        press(PCalc.ADD_CMD);
        type("k");
        // k becomes g's own subprocedure.
        press(PCalc.ADD_CMD);
        press(PCalc.DONE_CMD);
        reopenMain();
        press(PCalc.FUNCTIONS_CMD);
        select(0);
        // h is refused because g calls it.
        assertEquals("Procedure is used", refused(PCalc.DELETE_CMD));
        select(1);
        // Nothing calls g, but its subprocedure k blocks removal.
        assertEquals("Procedure with subprocedures can not be removed", refused(PCalc.DELETE_CMD));
        // Both refusals leave main with h and g.
        assertEquals(2, calc.edited.main.subprocs.length);
    }

    @Test
    public void variables() throws Exception {
        newProgram();
        insertNew(VirtualMachine.STORE, "a");
        insertNew(VirtualMachine.STORE, "b");
        select(1);
        // Deleting the second store leaves b declared but unused.
        press(PCalc.DELETE_CMD);
        press(PCalc.VARIABLES_CMD);
        select(0);
        press(PCalc.RENAME_CMD);
        type("");
        assertEquals("Name should not be empty", refused(PCalc.OK_CMD));
        type("b");
        // Uniqueness is checked even against the unused b.
        assertEquals("Variable already exists", refused(PCalc.OK_CMD));
        type("c");
        press(PCalc.OK_CMD);
        // Row 0, now c, is still selected, and the remaining store uses it.
        assertEquals("Variable is used", refused(PCalc.DELETE_CMD));
        select(1);
        press(PCalc.DELETE_CMD);
        assertArrayEquals(new String[] { "c" }, rows());
        press(PCalc.OK_CMD);
        // The store row shows c without being edited, so it follows the rename.
        assertEquals("  store c", rows()[0]);
    }

    @Test
    public void inputParameters() throws Exception {
        newProgram();
        // A parameter name of fourteen characters.
        insertNew(VirtualMachine.INPUT, "radiusOfCircle");
        press(PCalc.SAVE_CMD);
        choose(0);
        press(PCalc.PARAMETERS_CMD);
        press(PCalc.ADD_CMD);
        assertEquals("Name should not be empty", refused(PCalc.ADD_CMD));
        type("radiusOfCircle");
        // Duplicates are refused against the existing names.
        assertEquals("Parameter already exists", refused(PCalc.ADD_CMD));
        type("unused");
        press(PCalc.ADD_CMD);
        // A name longer than 12 characters opens for editing too.
        select(0);
        press(PCalc.EDIT_CMD);
        // The edit form has the name in field 0 and the value in field 1, and text that is not a
        // number is refused.
        field(1).setString("abc");
        assertEquals("Invalid parameter value", refused(PCalc.OK_CMD));
        field(0).setString("r");
        field(1).setString("2.5");
        press(PCalc.OK_CMD);
        assertArrayEquals(new String[] { "r", "unused" }, rows());
        // The value entered is stored in inputParams at the parameter's index.
        assertEquals("2.5", calc.edited.inputParams[0].toString());
        select(0);
        // r is used by the input instruction, while unused can go.
        assertEquals("Parameter is used", refused(PCalc.DELETE_CMD));
        select(1);
        press(PCalc.DELETE_CMD);
        assertArrayEquals(new String[] { "r" }, rows());
    }

    static boolean timerCounting() {
        // Looks through every live thread for one of Monitor's timer threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(Monitor.TimerThread.class::isInstance);
    }

    @Test
    public void runProgram() throws Exception {
        newProgram();
        literal("1");
        insertNew(VirtualMachine.INPUT, "x");
        literal("2");
        insert(OPERATORS, VirtualMachine.MUL);
        insert(LOAD_STORE, VirtualMachine.DUP);
        insertNew(VirtualMachine.STORE, "v");
        press(PCalc.SAVE_CMD);
        // Row 0 is the saved program, and RUN opens the launcher form with a field for x.
        select(0);
        press(PCalc.RUN_CMD);
        field(0).setString("abc");
        assertEquals("Invalid value for parameter x", refused(PCalc.START_CMD));
        field(0).setString("3");
        // START runs the program on another thread, so the results are awaited.
        press(PCalc.START_CMD);
        ShowResults results = waitFor(ShowResults.class);
        // The monitor's timer stops counting once the run has ended.
        for (int i = 0; i < 30 && timerCounting(); i++) {
            Thread.sleep(100);
        }
        assertFalse(timerCounting());
        // With x = 3 the stack goes 1, 3, 2, then 1, 6 after mul, 1, 6, 6 after dup, and 1, 6
        // after store v, and the results list it from the top down as "6, 1".
        assertEquals("6, 1", text(results, 0));
        assertTrue(text(results, 1).endsWith(" millisconds"));
        Form vars = (Form)press(PCalc.VARIABLES_CMD);
        assertEquals("v", vars.get(0).getLabel());
        assertEquals("6", text(vars, 0));
        // OK returns to the same results screen, and RESTART goes back to the launcher.
        assertSame(results, press(PCalc.OK_CMD));
        assertTrue(press(PCalc.RESTART_CMD) instanceof Launcher);
    }

    /** Presses Stop once the monitor has counted a second, so the run is under way. */
    static void stopAfterASecond(Monitor monitor) throws Exception {
        // Polls for up to 30 × 100 ms while the count still reads 0.
        for (int i = 0; i < 30 && monitor.item.getText().equals("0"); i++) {
            Thread.sleep(100);
        }
        assertEquals("1", monitor.item.getText());
        press(PCalc.STOP_CMD);
    }

    @Test
    public void stopAndContinue() throws Exception {
        newProgram();
        insert(CONTROL, VirtualMachine.GOTO);
        choose(0);
        select(0);
        press(PCalc.EDIT_CMD);
        // Row 0 is the goto, so retargeting it to row 0 makes it jump to itself, and the run only
        // ends when stopped.
        choose(0);
        press(PCalc.SAVE_CMD);
        select(0);
        press(PCalc.RUN_CMD);
        stopAfterASecond((Monitor)press(PCalc.START_CMD));
        Debugger debugger = waitFor(Debugger.class);
        // The debugger selects the goto where the run was stopped.
        assertEquals(0, debugger.getSelectedIndex());
        // Continue resumes under a new monitor, and stopping again shows a new debugger.
        stopAfterASecond((Monitor)press(PCalc.CONTINUE_CMD));
        assertNotSame(debugger, waitFor(Debugger.class));
    }

    @Test
    public void debugProgram() throws Exception {
        newProgram();
        press(PCalc.FUNCTIONS_CMD);
        press(PCalc.ADD_CMD);
        type("f");
        press(PCalc.ADD_CMD);
        select(0);
        press(PCalc.EDIT_CMD);
        literal("1");
        insert(LOAD_STORE, VirtualMachine.DUP);
        insertNew(VirtualMachine.STORE, "w");
        press(PCalc.SAVE_CMD);
        reopenMain();
        literal("5");
        insertNew(VirtualMachine.STORE, "m");
        insert(CONTROL, VirtualMachine.CALL);
        choose(0);
        press(PCalc.SAVE_CMD);
        press(PCalc.DEBUG_CMD);
        // STEP after DEBUG shows the debugger, which the later steps drive.
        Debugger debugger = (Debugger)press(PCalc.STEP_CMD);
        for (int i = 0; i < 3; i++) {
            press(PCalc.STEP_CMD);
        }
        // After these steps the debugger lists f's code, so the call into f has run.
        assertEquals("  1", debugger.getString(0));
        for (int i = 0; i < 3; i++) {
            press(PCalc.STEP_CMD);
        }
        // After f's literal 1, dup and store w, the trace lists frames innermost first, f above
        // main.
        press(PCalc.TRACE_CMD);
        assertArrayEquals(new String[] { "001: f", "000: main" }, rows());
        // Choosing main's row shows its one variable, m, holding 5.
        Form vars = (Form)choose(1);
        assertEquals(1, vars.size());
        assertEquals("5", text(vars, 0));
        press(PCalc.OK_CMD);
        // Two OKs lead back through the trace to the same debugger.
        assertSame(debugger, press(PCalc.OK_CMD));
        vars = (Form)press(PCalc.VARIABLES_CMD);
        // VARIABLES lists f's w before main's m.
        assertEquals("w", vars.get(0).getLabel());
        assertEquals("m", vars.get(1).getLabel());
        press(PCalc.OK_CMD);
        press(PCalc.STACK_CMD);
        // Dup and store w leave a single 1 on the stack.
        assertArrayEquals(new String[] { "000: 1" }, rows());
        press(PCalc.OK_CMD);
        // This step runs f's return, so main's code shows again with row 3, after the call,
        // selected.
        press(PCalc.STEP_CMD);
        assertEquals("  call f", debugger.getString(2));
        assertEquals(3, debugger.getSelectedIndex());
        press(PCalc.CONTINUE_CMD);
        // Running to the end leaves that 1 as the result.
        assertEquals("1", text(waitFor(ShowResults.class), 0));
        press(PCalc.RESTART_CMD);
        press(PCalc.STEP_CMD);
        assertTrue(press(PCalc.RESTART_CMD) instanceof Launcher);
        press(PCalc.STEP_CMD);
        // Cancel from the debugger leads back to the program's EditProgram screen.
        assertTrue(press(PCalc.CANCEL_CMD) instanceof EditProgram);
    }

    @Test
    public void runtimeErrorsOpenDebugger() throws Exception {
        newProgram();
        literal("1");
        literal("0");
        insert(OPERATORS, VirtualMachine.DIV);
        press(PCalc.SAVE_CMD);
        select(0);
        press(PCalc.RUN_CMD);
        // The alert is read while queued screens are held back, since the debugger queued with it
        // would cover it.
        assertEquals("Arithmetic exception", alertWhileHeld(PCalc.START_CMD));
        // The debugger selects row 2, the div that failed.
        assertEquals(2, waitFor(Debugger.class).getSelectedIndex());
        press(PCalc.CANCEL_CMD);
        newProgram();
        insert(OPERATORS, VirtualMachine.ADD);
        press(PCalc.SAVE_CMD);
        select(0);
        press(PCalc.DEBUG_CMD);
        press(PCalc.STEP_CMD);
        // With the debugger shown, the next step runs the add on an empty stack, and the error
        // comes back as a refusal.
        assertEquals("Stack empty", refused(PCalc.STEP_CMD));
    }

    @Test
    public void keepProgramsInStore() throws Exception {
        newProgram();
        Program prog = calc.edited;
        literal("7");
        press(PCalc.SAVE_CMD);
        choose(0);
        field(1).setString("seven");
        press(PCalc.SAVE_CMD);
        // The form's save writes the record, description included.
        assertStored(calc.store, prog);
        reopenMain();
        literal("8");
        press(PCalc.SAVE_CMD);
        press(PCalc.RUN_CMD);
        press(PCalc.START_CMD);
        waitFor(ShowResults.class);
        // After the editor's save with literal 8 and a run, the record still matches prog.
        assertStored(calc.store, prog);
        press(PCalc.OK_CMD);
        press(PCalc.SAVE_CMD);
        // A failed write is shown, and the program stays edited until a save succeeds.
        choose(0);
        // Closing the handle makes the next write fail.
        calc.store.closeRecordStore();
        assertTrue(refused(PCalc.SAVE_CMD).startsWith("Failed to save program"));
        assertSame(prog, calc.edited);
        // false reopens the existing store without creating one.
        calc.store = RecordStore.openRecordStore(PCalc.STORE_NAME, false);
        assertSame(calc.progList, press(PCalc.SAVE_CMD));
        assertNull(calc.edited);
        // Exit writes the program open in the editor as the MIDlet closes its store.
        newProgram();
        literal("9");
        press(PCalc.SAVE_CMD);
        prog = calc.edited;
        // EXIT goes straight to calc, the Programs list's listener.
        calc.commandAction(PCalc.EXIT_CMD, calc.progList);
        // Reads through a handle of its own, closed after the check.
        RecordStore store = RecordStore.openRecordStore(PCalc.STORE_NAME, false);
        assertStored(store, prog);
        store.closeRecordStore();
    }

    @Test
    public void computeWithTopAsRightOperand() throws Exception {
        // Only with the top as right operand does this give 2.5: 7 − 2 = 5, then 5 / 2, whereas
        // reversed it would be 2 − 7 = −5 and then 2 / −5 = −0.4.
        newProgram();
        literal("7");
        literal("2");
        insert(OPERATORS, VirtualMachine.SUB);
        literal("2");
        insert(OPERATORS, VirtualMachine.DIV);
        press(PCalc.SAVE_CMD);
        select(0);
        press(PCalc.RUN_CMD);
        press(PCalc.START_CMD);
        assertEquals("2.5", text(waitFor(ShowResults.class), 0));
    }
}
