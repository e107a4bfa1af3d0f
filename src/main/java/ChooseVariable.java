import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Picks a variable of this procedure or of an enclosing one for a load or a store, as cop says.
 * It either inserts the instruction or retargets an existing one.
 */
public class ChooseVariable extends List implements CommandListener { 
    List parent;
    PCalc calc;
    Procedure proc;
    int pc;
    int cop;
    int listIndex;
    boolean update;

    ChooseVariable(PCalc calc, List parent, Procedure proc, int listIndex, int pc, int cop, boolean update) {
        super("Choose variable", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.cop = cop;
        this.pc = pc;
        this.update = update;

        // list variables of this procedure and of all enclosing ones
        Procedure p = proc;
        do {
            for (int i = 0; i < p.vars.length; i++) { 
                String name;
                if (p == proc) {
                    name = p.vars[i];
                } else { 
                    name = p.name + '.' + p.vars[i];
                }
                append(name, null);
            }
            p = p.top;
        } while (p != null);
        setCommandListener(this);
        // Only stores may declare a new variable, and only while the procedure has fewer than
        // MAX_VARIABLES, since the index is stored in one byte.
        if (cop == VirtualMachine.STORE && proc.vars.length < Procedure.MAX_VARIABLES) { 
            addCommand(PCalc.NEW_CMD);
        } else { 
            addCommand(PCalc.BACK_CMD);
        }
        Display.getDisplay(calc).setCurrent(this);    
    }

    public void commandAction(Command c, Displayable d) { 
        int index = getSelectedIndex();
        if (c == PCalc.BACK_CMD) { 
            parent.setSelectedIndex(listIndex, true);
            Display.getDisplay(calc).setCurrent(parent);
        } else if (c == PCalc.NEW_CMD) { 
            new NewVariable(calc, parent, proc, listIndex, pc, update);
        } else { 
            Procedure proc = this.proc;
            // find the enclosing procedure that owns the selected entry
            while (index >= proc.vars.length) { 
                index -= proc.vars.length;
                proc = proc.top;
            }
            if (update) { 
                String line = parent.getString(listIndex);
                // Keeps the text up to the last space and replaces only the variable name.
                parent.set(listIndex, line.substring(0, line.lastIndexOf(' ') + 1) + proc.vars[index], null);
                parent.setSelectedIndex(listIndex, true);            
            } else {  
                this.proc.addInstruction(pc, cop);
                // LOAD shows as load; any other value shows as store.
                parent.insert(listIndex, (cop == VirtualMachine.LOAD ? "  load " : "  store ") + proc.vars[index], null);
                // The row is inserted above the selection, so the selection moves down one to keep
                // the same instruction selected.
                parent.setSelectedIndex(listIndex+1, true);            
            }
            // Operand layout: pc+1 holds the owner's nesting level and pc+2 the variable index
            // within that owner.
            this.proc.code[pc+1] = (byte)proc.level;
            this.proc.code[pc+2] = (byte)index;
            Display.getDisplay(calc).setCurrent(parent);    
        }
    }
}
