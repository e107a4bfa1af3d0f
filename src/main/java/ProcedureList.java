/*
 * Lists the procedures visible from proc, starting with its own subprocedures. Each enclosing
 * procedure's subprocedures follow, qualified by that procedure's name unless the entry is proc
 * itself, and the root name comes last. Rows 0..subprocs.length-1 are therefore proc's own
 * subprocedures, which is why rename and delete accept only those indexes. Edit maps a row back to
 * a procedure by subtracting each level's subprocedure count while walking up the top chain.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ProcedureList extends List implements CommandListener
{ 
    Procedure proc;
    PCalc calc;
    Displayable parent;

    ProcedureList(PCalc calc, Displayable parent, Procedure proc) { 
        super(proc.name + " procedures", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        // This loop has no condition and ends only at the root, whose name is appended after its
        // subprocedures.
        for (Procedure p = proc;; p = p.top) { 
            for (int i = 0; i < p.subprocs.length; i++) { 
                String item = (p == proc || proc == p.subprocs[i]) 
                              ? p.subprocs[i].name 
                              : p.name + '.' + p.subprocs[i].name;
                append(item, null);
            }
            if (p.top == null) { 
                append(p.name, null);
                break; // place the root procedure at the end
            } 
        }
        setCommandListener(this);
        addCommand(PCalc.ADD_CMD);
        addCommand(PCalc.EDIT_CMD);
        addCommand(PCalc.RENAME_CMD);
        addCommand(PCalc.DELETE_CMD);
        addCommand(PCalc.DONE_CMD);
        Display display = Display.getDisplay(calc);
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        int index = getSelectedIndex();
        if (c == PCalc.DONE_CMD) { 
            Display display = Display.getDisplay(calc);
            display.setCurrent(parent);
        } else if (c == PCalc.ADD_CMD) { 
            if (proc.subprocs.length < Procedure.MAX_SUBPROCS) { 
                new AddProcedure(calc, this, proc);
            } else { 
                calc.showError("Limit for maximal number of subprocedures is reached", this);
            }
        } else if (c == PCalc.RENAME_CMD) { 
            if (index >= proc.subprocs.length) { 
                calc.showError("Only self subprocedures can be renamed", this);
            } else { 
                new RenameProcedure(calc, this, proc, index);
            }   
        } else if (c == PCalc.DELETE_CMD) { 
            if (index >= proc.subprocs.length) { 
                calc.showError("Only self subprocedures can be removed", this);
            } else if (proc.subprocs[index].subprocs.length != 0) { 
                calc.showError("Procedure with subprocedures can not be removed", this);
            } else if (!proc.removeSubproc(index)) { 
                calc.showError("Procedure is used", this);
            } else {
                delete(index);
            }
        } else { // EDIT_CMD
            Procedure p = proc;
            // With proc holding 2 subprocedures inside a root holding 3, row 3 becomes 1 and edits
            // the root's subprocedure 1; row 5 goes 5 to 3 to 0 past both levels and opens the
            // root itself.
            while (index >= p.subprocs.length) { 
                index -= p.subprocs.length;
                if (p.top == null) { 
                    new EditProcedure(calc, parent, p); // edit the root procedure
                    return;
                }
                p = p.top;
            }
            new EditProcedure(calc, parent, p.subprocs[index]);
        }
    }
}
