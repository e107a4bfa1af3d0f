/*
 * Reads a name for a new subprocedure of proc in a text box that shows itself on construction. On
 * Add, an empty name or a negative result from proc.addSubproc shows an error over this box.
 * Otherwise the name is inserted into the parent list at the index addSubproc returned and
 * selected there. Cancel returns to the parent unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class AddProcedure extends TextBox implements CommandListener { 
    List parent;
    Procedure proc;
    PCalc calc;

    AddProcedure(PCalc calc, List parent, Procedure proc) { 
        super("Procedure name", "", 16, TextField.ANY);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        setCommandListener(this);
        addCommand(PCalc.ADD_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.ADD_CMD) {
            String name = getString();
            if (name.length() == 0) { 
                calc.showError("Name should not be empty", this);
                return;
            }
            int index = proc.addSubproc(name);
            if (index < 0) { 
                calc.showError("Procedure already exists", this);
                return;
            }
            // The row goes at the returned index rather than at the end, so its list position
            // matches the subprocedure's slot in proc.
            parent.insert(index, name, null);
            parent.setSelectedIndex(index, true);
        }
        Display.getDisplay(calc).setCurrent(parent);
    }
}
