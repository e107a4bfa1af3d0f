/*
 * Chooses the jump target of an if or goto instruction by listing the procedure's instructions and
 * letting the user pick one. It either inserts a new branch of kind cop at pc (update false) or
 * retargets the branch already at pc (update true). It then writes the chosen instruction's byte
 * offset into the four bytes after the opcode. A target without a label gets the next label
 * number. The parent list text is rewritten so it shows both the label on the target and the label
 * in the branch operand. The parent list must mirror the procedure's instruction rows, because
 * list indexes are used in both places.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SetLabel extends List implements CommandListener 
{
    PCalc         calc;
    List          parent;
    Procedure     proc;
    int           listIndex;
    int           pc;
    int           cop;
    boolean       update;

    SetLabel(PCalc c, List parent, Procedure proc, int listIndex, int pc, int cop, boolean update) {
        super("Set label", List.IMPLICIT);
        this.calc = c;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        this.cop = cop;
        this.update = update;
        String[] procText = VirtualMachine.printInstructions(proc);
        for (int i = 0; i < procText.length; i++) { 
            append(procText[i], null);
        }
        // When updating, the selection starts on the current target: the operand at pc+1 is a byte
        // offset, which is converted here to an instruction row.
        int startPc = update ? Converter.unpackInt(proc.code, pc+1) : pc;
        setSelectedIndex(VirtualMachine.getInstructionForPc(proc.code, startPc), true);
        setCommandListener(this);
        addCommand(PCalc.BACK_CMD);
        Display.getDisplay(c).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        int selectedIndex;
        String s;

        if (c == PCalc.BACK_CMD) { 
            parent.setSelectedIndex(listIndex, true);
        } else { 
            selectedIndex = getSelectedIndex();
            // The last row is the program-end entry added by printInstructions and has no
            // instruction to jump to, so choosing it returns early and this screen stays shown.
            if (selectedIndex == size() - 1) {
                // program end label
                return;
            }
            String text = parent.getString(selectedIndex);
            // Rows begin either with "n:" for a labelled instruction or with two spaces, so an
            // unlabelled row gives -1 and a new label is made; the row text is read from the
            // parent list.
            int i = text.startsWith("  ") ? -1 : text.indexOf(':');
            if (i >= 0) { 
                s = text.substring(0, i+1);
            } else {
                // Example: if 2 labels are in use, the target gets "3:", which replaces its two
                // leading spaces, so "  dup" becomes "3:dup".
                s = Integer.toString(++proc.nLabels) + ':';
                parent.set(selectedIndex, s + text.substring(2), null);
            }
            if (update) { 
                String t = parent.getString(listIndex);
                // Keeps the branch row up to and including its last space and replaces the old
                // label after it, so "  goto 1:" becomes "  goto 3:".
                parent.set(listIndex, t.substring(0, t.lastIndexOf(' ')+1) + s, null);
                parent.setSelectedIndex(listIndex, true);
            } else { 
                // The branch is inserted into the code before its row is added to the list, and
                // its target operand is filled in by packInt below.
                proc.addInstruction(pc, cop);
                parent.insert(listIndex, 
                              (cop == VirtualMachine.IF ? "  if " : "  goto ") + s, 
                              null);
                parent.setSelectedIndex(listIndex+1, true);
            }
            // After an insertion at listIndex, later instructions sit one further on, so the
            // chosen index is shifted before it is turned into a pc. An update inserts nothing.
            if (!update && selectedIndex >= listIndex) {
                selectedIndex += 1;
            }
            // The row is converted to a byte offset using the code as it is now, so the offset
            // already counts the inserted 5-byte branch.
            int newPc = VirtualMachine.getPcForInstruction(proc.code, selectedIndex);
            Converter.packInt(proc.code, pc+1, newPc);
        }
        Display.getDisplay(calc).setCurrent(parent);
    }
}
