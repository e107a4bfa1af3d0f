/*
 * Lets the user rename subprocedure index of proc in a text box limited to 16 characters. OK with
 * an unchanged name, or Cancel, simply returns to the parent list. A changed name is rejected when
 * empty or already used by a sibling; otherwise it is stored on the procedure and copied into row
 * index of the parent list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class RenameProcedure extends TextBox implements CommandListener
{ 
    List parent;
    Procedure proc;
    PCalc calc;
    int index;

    RenameProcedure(PCalc calc, List parent, Procedure proc, int index) { 
        super("Rename procedure", proc.subprocs[index].name, 16, 0);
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
            if (!proc.subprocs[index].name.equals(name)) { 
                if (name.length() == 0) { 
                    calc.showError("Name should not be empty", this);
                    // Returning here skips the switch back to the parent list.
                    return;
                }
                if (proc.findSubproc(name) >= 0) {
                    calc.showError("Procedure already exists", this);
                    return;
                }
                proc.subprocs[index].name = name;
                // Row index matches subprocedure index because ProcedureList lists proc's own
                // subprocedures first.
                parent.set(index, name, null);
            }
        }
        Display display = Display.getDisplay(calc);
        display.setCurrent(parent);
    }
}
