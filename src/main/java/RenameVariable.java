/*
 * Lets the user rename proc.vars[index] in a 16-character text box. Unchanged text or Cancel goes
 * straight back to the variable list, and an empty or duplicate name is refused with an error.
 * Otherwise the name is replaced, the matching list row is updated and the list's own parent is
 * redrawn.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class RenameVariable extends TextBox implements CommandListener
{ 
    VariableList parent;
    Procedure proc;
    PCalc calc;
    int index;

    RenameVariable(PCalc calc, VariableList parent, Procedure proc, int index) { 
        super("Rename variable", proc.vars[index], 16, 0);
        this.calc = calc;
        this.parent = parent;        
        this.proc = proc;        
        this.index = index;
        setCommandListener(this);
        addCommand(PCalc.OK_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display display = Display.getDisplay(calc);
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.OK_CMD) { 
            String name = getString();
            if (!proc.vars[index].equals(name)) { 
                if (name.length() == 0) { 
                    calc.showError("Name should not be empty", this);
                    return;
                }
                if (proc.findVariable(name) >= 0) {
                    calc.showError("Variable already exists", this);
                    return;
                }
                // Instructions refer to the variable by slot index, so replacing the name leaves
                // every LOAD and STORE valid.
                proc.vars[index] = name;
                parent.set(index, name, null);
                // redraw is called on the VariableList's parent after the name changes, so that
                // screen can show the new name.
                parent.parent.redraw();
            }
        }
        Display display = Display.getDisplay(calc);
        display.setCurrent(parent);
    }
}
