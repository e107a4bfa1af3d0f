/*
 * Shows the instructions of the procedure the virtual machine is in, with the row for the current
 * pc selected. Step runs one instruction, turns arithmetic and stack errors into error screens,
 * and reloads the listing when execution moves into another procedure. Continue hands the machine
 * to a Monitor; Variables, Stack and Trace open views, and BackTrace comes back here through
 * goBack. Cancel returns to the launcher's parent, Restart to the launcher itself.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Debugger extends List implements CommandListener { 
    PCalc calc;
    Launcher parent;
    VirtualMachine vm;
    Procedure curr;
    int selectedIndex;

    /**
     * Starts a new VirtualMachine for prog and lists its main procedure with every command
     * available.
     */
    Debugger(PCalc calc, Launcher parent, Program prog) {
        super("Debugger", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        vm = new VirtualMachine(prog);
        curr = prog.main;
        String[] instructions = VirtualMachine.printInstructions(curr);
        for (int i = 0; i < instructions.length; i++) { 
            append(instructions[i], null);
        }
        setCommandListener(this);
        addCommand(PCalc.STEP_CMD);
        addCommand(PCalc.CONTINUE_CMD);
        addCommand(PCalc.RESTART_CMD);
        addCommand(PCalc.VARIABLES_CMD);
        addCommand(PCalc.STACK_CMD);
        addCommand(PCalc.TRACE_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    /**
     * Attaches to a machine that is already running and selects its current instruction; with
     * mayStep false, Step and Continue are left off.
     */
    Debugger(PCalc calc, Launcher parent, VirtualMachine vm, boolean mayStep) {
        super("Debugger", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.vm = vm;
        curr = vm.currFrame.proc;
        String[] instructions = VirtualMachine.printInstructions(curr);
        for (int i = 0; i < instructions.length; i++) { 
            append(instructions[i], null);
        }
        setSelectedIndex(VirtualMachine.getInstructionForPc(curr.code, vm.currFrame.pc), true);
        setCommandListener(this);
        if (mayStep) { 
            addCommand(PCalc.STEP_CMD);
            addCommand(PCalc.CONTINUE_CMD);
        }
        addCommand(PCalc.RESTART_CMD);
        addCommand(PCalc.VARIABLES_CMD);
        addCommand(PCalc.STACK_CMD);
        addCommand(PCalc.TRACE_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    /**
     * Reselects the row recorded by the last commandAction call, since a side view may leave this
     * list in any state.
     */
    void goBack() {
        setSelectedIndex(selectedIndex, true);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        // Recorded before any branch so goBack can restore it after a side view.
        selectedIndex = getSelectedIndex();
        if (c == PCalc.CANCEL_CMD) { 
            Display.getDisplay(calc).setCurrent(parent.parent);
        } else if (c == PCalc.STEP_CMD) {             
            // An empty call stack is treated as a finished program, so stepping is refused.
            if (vm.cSp == 0) { 
                calc.showError("Program is terminated", this);
                return;
            }
            try {
                vm.step();
            } catch (ArithmeticException x) { 
                calc.showError("Arithmetic exception", this);
                return;
            } catch (StackEmptyException x) { 
                calc.showError("Stack empty", this);
                return;
            } catch (StackOverflowException x) { 
                calc.showError("Stack overflow", this);
                return;
            } 
            // The list is rebuilt only when the step left curr; otherwise only the selection
            // moves.
            if (vm.currFrame.proc != curr) { 
                // Rows are deleted from the end until the list is empty, then the new procedure's
                // rows are added.
                while (size() > 0) { 
                    delete(size()-1);
                }
                curr = vm.currFrame.proc;
                String[] instructions = VirtualMachine.printInstructions(curr);
                for (int i = 0; i < instructions.length; i++) { 
                    append(instructions[i], null);
                }
            }
            // Turns the byte offset pc into a row index, since operands give instructions
            // different lengths in bytes.
            setSelectedIndex(VirtualMachine.getInstructionForPc(curr.code, vm.currFrame.pc), true);        
        } else if (c == PCalc.CONTINUE_CMD) {
            new Monitor(calc, parent, vm);
        } else if (c == PCalc.RESTART_CMD) { 
            Display.getDisplay(calc).setCurrent(parent);
        } else if (c == PCalc.VARIABLES_CMD) {
            new InspectVariables(calc, this, vm.currFrame);
        } else if (c == PCalc.STACK_CMD) {
            new InspectStack(calc, this, vm);
        } else if (c == PCalc.TRACE_CMD) {
            new BackTrace(calc, this, vm);
        } 
    }
}
