/*
 * Edits the constant of a LITERAL instruction at code offset pc, keeping the procedure's code and
 * the parent list's line for it in step. The text is parsed before anything changes, so a bad
 * number leaves both untouched. Save and Cancel both return to the parent list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class InputLiteral extends TextBox implements CommandListener {
    PCalc   calc;
    List    parent;
    Procedure proc;
    int listIndex;
    int pc;
    boolean update;

    InputLiteral(PCalc calc, List parent, Procedure proc, int listIndex, int pc, boolean update) { 
        // When updating, the box starts with the current constant, unpacked from the bytes just
        // after the opcode.
        super("Input literal", update ? VirtualMachine.printNumber(VirtualMachine.unpackFloat(proc.code, pc+1)) : "", 32, TextField.ANY);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        this.update = update;
        setCommandListener(this);
        addCommand(PCalc.SAVE_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.SAVE_CMD) { 
            String text = getString();
            Float value;
            try { 
                value = VirtualMachine.inputNumber(text);
            } catch (NumberFormatException x) { 
                calc.showError("Invalid constant", this);
                return;
            }
            if (update) { 
                String label = parent.getString(listIndex);
                // A labelled line keeps its prefix through the colon, so "L1:5" becomes "L1:" plus
                // the new text; an unlabelled line gets the two-space indent.
                int p = label.indexOf(':');
                if (p >= 0) { 
                    label = label.substring(0, p+1);
                } else { 
                    label = "  ";
                }
                parent.set(listIndex, label + text, null);
                parent.setSelectedIndex(listIndex, true);
            } else { 
                proc.addInstruction(pc, VirtualMachine.LITERAL);
                parent.insert(listIndex, "  " + text, null);
                // The new line now sits at listIndex, so selecting listIndex+1 lands on the
                // instruction that was there before.
                parent.setSelectedIndex(listIndex+1, true);
            }
            // This runs after addInstruction so that, on insert, the operand bytes at pc+1 exist
            // before they are filled.
            VirtualMachine.packFloat(proc.code, pc+1, value);
        } else {
            parent.setSelectedIndex(listIndex, true);
        }
        Display.getDisplay(calc).setCurrent(parent);
    }
}
