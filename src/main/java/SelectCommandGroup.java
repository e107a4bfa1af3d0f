/*
 * Lets the user pick a category of instruction to insert into a procedure, then passes the same
 * editing context (parent list, procedure, list index and pc) on to the next screen. Picking a
 * group opens SelectCommand over a range of opcodes, or InputLiteral for a literal. Back returns
 * to the parent list with the original row selected again. The row the user selects in this list
 * decides which branch of commandAction runs.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SelectCommandGroup extends List implements CommandListener 
{
    PCalc         calc;
    List          parent;
    Procedure     proc;
    int           listIndex;
    int           pc;

    /**
     * The order matters because each position is matched by a case in commandAction, so inserting
     * or reordering a name changes which screen that row opens.
     */
    final static String[] commandGroups = new String[] {
        "Load/Store",
        "Literal",
        "Operators",
        "Functions",
        "Control Flow",
        "All"
    };

    SelectCommandGroup(PCalc c, List parent, Procedure proc, int listIndex, int pc) {
        super("Command group", List.IMPLICIT, commandGroups, null);
        this.calc = c;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        setCommandListener(this);
        addCommand(PCalc.BACK_CMD);
        Display.getDisplay(c).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.BACK_CMD) { 
            // The parent row is selected again before the parent is shown, so the user returns to
            // the row they started from.
            parent.setSelectedIndex(listIndex, true);
            Display.getDisplay(calc).setCurrent(parent);
        } else { 
            switch (getSelectedIndex()) { 
              case 0:
                // Each pair of constants gives the ends of an opcode range in VirtualMachine's
                // numbering; here it is 1 (LOAD) to 7 (LOAD_PI).
                new SelectCommand(calc, parent, proc, listIndex, pc, VirtualMachine.LOAD, VirtualMachine.LOAD_PI);
                break;
              case 1:
                new InputLiteral(calc, parent, proc, listIndex, pc, false);
                break;
              case 2:
                new SelectCommand(calc, parent, proc, listIndex, pc, VirtualMachine.NEG, VirtualMachine.LE);
                break;
              case 3:
                new SelectCommand(calc, parent, proc, listIndex, pc, VirtualMachine.ABS, VirtualMachine.TAN);
                break;
              case 4:
                new SelectCommand(calc, parent, proc, listIndex, pc, VirtualMachine.IF, VirtualMachine.GOTO);
                break;
              default:
                // "All" at index 5 passes LITERAL to GOTO, which spans opcodes 0 to 43.
                new SelectCommand(calc, parent, proc, listIndex, pc, VirtualMachine.LITERAL, VirtualMachine.GOTO);
            }
        }
    }
}
