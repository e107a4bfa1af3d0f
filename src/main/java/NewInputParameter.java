/*
 * Names a new input parameter, then either inserts an INPUT instruction for it at code offset pc
 * or retargets the existing one there. Names are checked before any change. An empty name, or one
 * for which addInputParam returns a negative id, shows an error and leaves the box open.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NewInputParameter extends TextBox implements CommandListener {
    PCalc   calc;
    List    parent;
    Procedure proc;
    int listIndex;
    int pc;
    boolean update;

    NewInputParameter(PCalc calc, List parent, Procedure proc, int listIndex, int pc, boolean update) { 
        super("New parameter", "", 16, TextField.ANY);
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
            // The parameter is registered with the whole program, not with the procedure, and its
            // id becomes the instruction's operand.
            int varId = proc.prog.addInputParam(text);
            if (varId < 0) { 
                calc.showError("Parameter already exists", this);
                return;
            }
            if (update) { 
                String label = parent.getString(listIndex);
                // Everything after the last space is replaced, so "  input a" becomes "  input b"
                // and any label prefix is kept.
                parent.set(listIndex, label.substring(0, label.lastIndexOf(' ')+1) + text, null);
                parent.setSelectedIndex(listIndex, true);
            } else { 
                proc.addInstruction(pc, VirtualMachine.INPUT);
                parent.insert(listIndex, "  input " + text, null);
                parent.setSelectedIndex(listIndex+1, true);
            }
            // The id takes the single byte after the opcode, and the cast keeps only its low 8
            // bits.
            proc.code[pc+1] = (byte)varId;
        } else {
            parent.setSelectedIndex(listIndex, true);
        }
        Display.getDisplay(calc).setCurrent(parent);
    }
}
