/*
 * Lists the variables visible from a procedure. Its own variables come first, without a prefix,
 * followed by each enclosing procedure's variables with that procedure's name as a prefix, found
 * by following top outwards. Because the procedure's own variables come first, an index below
 * proc.vars.length is one of them, and rename and delete are allowed only there. Delete removes
 * the row only when the procedure reports that the variable was removed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class VariableList extends List implements CommandListener 
{
    PCalc         calc;
    EditProcedure  parent;
    Procedure     proc;

    VariableList(PCalc c, EditProcedure parent, Procedure proc) {
        super(proc.name + " variables", List.IMPLICIT);
        this.calc = c;
        this.parent = parent;
        this.proc = proc;
        // Example: a procedure f with variable x, nested in main with variables a and b, gives the
        // rows "x", "main.a" and "main.b".
        Procedure p = proc;
        String var;
        do { 
            for (int i = 0; i < p.vars.length; i++) { 
                if (p == proc) { 
                    var = p.vars[i];
                } else { 
                    var = p.name + '.' + p.vars[i];
                }
                append(var, null);
            }
            p = p.top;
        } while (p != null);

        setCommandListener(this);
        addCommand(PCalc.OK_CMD);
        addCommand(PCalc.RENAME_CMD);
        addCommand(PCalc.DELETE_CMD);
        // Dropping the list's implicit select command means picking a row triggers none of this
        // screen's actions; only the commands added above do.
        removeCommand(SELECT_COMMAND);
        Display.getDisplay(c).setCurrent(this); 
    }

    public void commandAction(Command c, Displayable d) { 
        int selectedIndex = getSelectedIndex();
        if (c == PCalc.OK_CMD) {
            Display.getDisplay(calc).setCurrent(parent);
        } else if (c == PCalc.RENAME_CMD) { 
            // Rows at or beyond proc.vars.length belong to enclosing procedures.
            if (selectedIndex >= proc.vars.length) { 
                calc.showError("Only self variable can be renamed", this);
            } else {
                new RenameVariable(calc, this, proc, selectedIndex);
            }
        } else if (c == PCalc.DELETE_CMD) { 
            if (selectedIndex >= proc.vars.length) {
                calc.showError("Only self variable can be removed", this);
            } else {
                // A false result means the variable is still used and nothing was removed, so the
                // list stays as it is.
                if (!proc.removeVariable(selectedIndex)) { 
                    calc.showError("Variable is used", this);
                } else {
                    // The row is deleted only after the procedure has removed the variable, so row
                    // indexes stay in line with proc.vars.
                    delete(selectedIndex);
                }
            }
        }
    }
}
