/*
 * Moves a label from one instruction to another within a procedure. It lists the same instruction
 * lines as the parent, so indices match between the two lists. Choosing a target moves the label
 * text in the parent and the label in the code, while Back returns with nothing changed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MoveLabel extends List implements CommandListener {
    PCalc   calc;
    List    parent;
    Procedure proc;
    int listIndex;
    int pc;

    MoveLabel(PCalc calc, List parent, Procedure proc, int listIndex, int pc) { 
        super("Move label", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        String[] instrs = VirtualMachine.printInstructions(proc);
        for (int i = 0; i < instrs.length; i++) { 
            append(instrs[i], null);
        }
        setSelectedIndex(listIndex, true);
        setCommandListener(this);
        addCommand(PCalc.BACK_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c != PCalc.BACK_CMD) { 
            int selectedIndex = getSelectedIndex();
            // The final entry is not accepted as a target, and the screen stays open.
            if (selectedIndex == size()-1) { 
                return;
            }
            String target = getString(selectedIndex);
            // Only lines that start with two spaces are unlabelled, so any other line already
            // carries a label.
            if (!target.startsWith("  ")) { 
                calc.showError("Instruction already has label", this);
                return;
            }
            String source = parent.getString(listIndex);
            int p = source.indexOf(':');
            // The label is the prefix through the colon: "A:add" splits into "A:" and "add", the
            // source becomes "  add", and the target gets "A:" before its text.
            String label = source.substring(0, p+1);
            parent.set(listIndex, "  " + source.substring(p+1), null);
            parent.set(selectedIndex, label + target.substring(2), null);
            // getPcForInstruction turns the chosen list index into the target's code offset.
            VirtualMachine.moveLabel(proc.code, pc, VirtualMachine.getPcForInstruction(proc.code, selectedIndex));
        }
        parent.setSelectedIndex(listIndex, true);
        Display.getDisplay(calc).setCurrent(parent);
    }
}
