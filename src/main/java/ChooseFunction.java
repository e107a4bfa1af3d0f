/*
 * Lists the subprocedures that can be called from proc: its own, then those of each enclosing
 * procedure reached through top, going outward. Picking one maps the row back to an owning
 * procedure and a subprocedure index. With update set it retargets an existing CALL at pc and
 * renames that row in the parent list; otherwise it inserts a new CALL instruction and row at
 * listIndex. Either way the owner's level and the index become the two operand bytes after pc.
 * Back reselects the original row and returns.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChooseFunction extends List implements CommandListener { 
    List parent;
    PCalc calc;
    Procedure proc;
    int pc;
    int listIndex;
    boolean update;

    ChooseFunction(PCalc calc, List parent, Procedure proc, int listIndex, int pc, boolean update) {
        super("Choose function", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        this.update = update;

        // list subprocedures of this procedure and of all enclosing ones
        Procedure p = proc;
        do {
            for (int i = 0; i < p.subprocs.length; i++) { 
                String name;
                // Entries outside proc's own level carry the owner's name as a prefix, except proc
                // itself among its parent's subprocedures, which keeps its plain name.
                if (p == proc || p.subprocs[i] == proc) {
                    name = p.subprocs[i].name;
                } else { 
                    name = p.name + '.' + p.subprocs[i].name;
                }
                append(name, null);
            }
            p = p.top;
        } while (p != null);
        setCommandListener(this);
        addCommand(PCalc.BACK_CMD);
        Display.getDisplay(calc).setCurrent(this);    
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.BACK_CMD) { 
            parent.setSelectedIndex(listIndex, true);
            Display.getDisplay(calc).setCurrent(parent);
        } else {
            int index = getSelectedIndex();
            Procedure proc = this.proc;
            // find the enclosing procedure that owns the selected entry
            while (index >= proc.subprocs.length) { 
                index -= proc.subprocs.length;
                proc = proc.top;
            }
            if (update) { 
                String line = parent.getString(listIndex);
                // Keeps the row text up to and including its last space and swaps in the new name,
                // so the mnemonic and indentation stay.
                parent.set(listIndex, line.substring(0, line.lastIndexOf(' ') + 1) + proc.subprocs[index].name, null);
                parent.setSelectedIndex(listIndex, true);            
            } else {  
                // The two operand bytes of CALL at pc+1 and pc+2 are filled below.
                this.proc.addInstruction(pc, VirtualMachine.CALL);
                parent.insert(listIndex, "  call " + proc.subprocs[index].name, null);
                // The insert pushes the previously selected row down one, so the selection follows
                // it to listIndex+1.
                parent.setSelectedIndex(listIndex+1, true);            
            }
            // The level byte comes from the owning procedure found above, not from this.proc, and
            // the index is that owner's subprocedure slot.
            this.proc.code[pc+1] = (byte)proc.level;
            this.proc.code[pc+2] = (byte)index;
            Display.getDisplay(calc).setCurrent(parent);    
        }
    }
}
