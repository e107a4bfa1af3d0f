/*
 * Names a new variable of a procedure, then either inserts a STORE into it at code offset pc or
 * retargets the existing STORE there. An empty name, or one for which addVariable returns a
 * negative id, is rejected before anything changes, and the box stays open.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NewVariable extends TextBox implements CommandListener {
    PCalc   calc;
    List    parent;
    Procedure proc;
    int listIndex;
    int pc;
    boolean update;

    NewVariable(PCalc calc, List parent, Procedure proc, int listIndex, int pc, boolean update) { 
        super("New variable", "", 16, TextField.ANY);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        this.update = update;
        setCommandListener(this);
        addCommand(PCalc.ADD_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.ADD_CMD) { 
            String text = getString();
            if (text.length() == 0) { 
                calc.showError("Name should not be empty", this);
                return;
            } 
            // Variables belong to this procedure, unlike input parameters, which are added to the
            // whole program.
            int varId = proc.addVariable(text);
            if (varId < 0) { 
                calc.showError("Variable already exists", this);
                return;
            }
            if (update) { 
                String label = parent.getString(listIndex);
                // The text after the last space is replaced, so "L:store x" keeps its label and
                // becomes "L:store y".
                parent.set(listIndex, label.substring(0, label.lastIndexOf(' ')+1) + text, null);
                parent.setSelectedIndex(listIndex, true);
            } else { 
                proc.addInstruction(pc, VirtualMachine.STORE);
                parent.insert(listIndex, "  store " + text, null);
                parent.setSelectedIndex(listIndex+1, true);
            }
            // A STORE has two operand bytes: the procedure's own nesting level, then the variable
            // index. Both are cast to single bytes.
            proc.code[pc+1] = (byte)proc.level;
            proc.code[pc+2] = (byte)varId;
        } else {
            parent.setSelectedIndex(listIndex, true);
        }
        Display.getDisplay(calc).setCurrent(parent);
    }
}
