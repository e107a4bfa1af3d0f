/*
 * Edits proc's instructions, shown one per row, with commands to insert before, edit, delete or
 * move the label of the selected row. Each such command turns the row into a byte offset with
 * getPcForInstruction and passes it to a chooser screen, which changes proc.code and the rows of
 * this list. The final row is never acted on, and the row before it can't be deleted. Save returns
 * to the parent screen; redraw rebuilds every row from proc.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class EditProcedure extends List implements CommandListener {
    Displayable parent;
    Procedure proc;
    PCalc calc;

    EditProcedure(PCalc calc, Displayable parent, Procedure proc) {
        super(proc.name, List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        String[] instructions = VirtualMachine.printInstructions(proc);
        for (int i = 0; i < instructions.length; i++) { 
            append(instructions[i], null);
        }
        setCommandListener(this);
        addCommand(PCalc.INSERT_CMD);
        addCommand(PCalc.EDIT_CMD);
        addCommand(PCalc.DELETE_CMD);
        addCommand(PCalc.FUNCTIONS_CMD);
        addCommand(PCalc.VARIABLES_CMD);
        addCommand(PCalc.MOVE_CMD);
        addCommand(PCalc.SAVE_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    void redraw() {
        // Saved first because deleting all rows drops the selection; the index must still exist in
        // the new listing to be reapplied.
        int selectedIndex = getSelectedIndex();
        while (size() > 0) { 
            delete(size()-1);
        }
        String[] instructions = VirtualMachine.printInstructions(proc);
        for (int i = 0; i < instructions.length; i++) { 
            append(instructions[i], null);
        }
        setSelectedIndex(selectedIndex, true);
    }

    public void commandAction(Command c, Displayable d) { 
        int selectedIndex = getSelectedIndex();
        int pc;

        if (c == PCalc.SAVE_CMD) { 
            Display.getDisplay(calc).setCurrent(parent);
        } else if (c == PCalc.INSERT_CMD) { 
            // Insert, delete, move and edit all ignore the final row.
            if (selectedIndex >= size()-1) return;
            pc = VirtualMachine.getPcForInstruction(proc.code, selectedIndex);
            new SelectCommandGroup(calc, this, proc, selectedIndex, pc);
        } else if (c == PCalc.DELETE_CMD) { 
            if (selectedIndex >= size()-1) return;
            pc = VirtualMachine.getPcForInstruction(proc.code, selectedIndex);
            // The row just before the final one is refused; any other row is removed from the list
            // and then its bytes from proc.code.
            if (selectedIndex == size()-2) { 
                calc.showError("Can not remove last intruction", this);
            } else { 
                delete(selectedIndex);
                proc.removeInstruction(pc);
            }
        } else if (c == PCalc.FUNCTIONS_CMD) {             
            // The procedure list is given this editor's parent, not the editor, as the screen to
            // return to.
            new ProcedureList(calc, parent, proc); 
        } else if (c == PCalc.VARIABLES_CMD) {        
            new VariableList(calc, this, proc); 
        } else if (c == PCalc.MOVE_CMD) {
            if (selectedIndex >= size()-1) return;
            pc = VirtualMachine.getPcForInstruction(proc.code, selectedIndex);
            // A row that does not start with two spaces carries a label.
            if (!getString(selectedIndex).startsWith("  ")) { 
                new MoveLabel(calc, this, proc, selectedIndex, pc);
            } else { 
                calc.showError("Instruction has no label", this);
            }
        } else { 
            if (selectedIndex >= size()-1) return;
            pc = VirtualMachine.getPcForInstruction(proc.code, selectedIndex);
            // The opcode at pc picks the chooser, each opened in update mode so it rewrites this
            // row and the operand bytes in place instead of inserting.
            switch (proc.code[pc]) {
            case VirtualMachine.LITERAL:
                new InputLiteral(calc, this, proc, selectedIndex, pc, true);
                break;
            case VirtualMachine.LOAD:
            case VirtualMachine.STORE:
                // LOAD and STORE share one chooser, which is passed the opcode to keep.
                new ChooseVariable(calc, this, proc, selectedIndex, pc, proc.code[pc], true);               
                break;
            case VirtualMachine.INPUT:
                new ChooseInputVariable(calc, this, proc, selectedIndex, pc, true);
                break;
            case VirtualMachine.IF:
            case VirtualMachine.GOTO: 
                new SetLabel(calc, this, proc, selectedIndex, pc, proc.code[pc], true);
                break;                              
            case VirtualMachine.CALL:
                new ChooseFunction(calc, this, proc, selectedIndex, pc, true);
                break;                              
            // Any opcode without a case here is reported as not editable.
            default:
                calc.showError("Non-editable instruction", this);
            }
        }
    }
}
