/*
 * Offers opcodes from..to as a list for inserting an instruction at pc in proc, where listIndex is
 * the row of the parent code list that receives it. Row i stands for opcode from + i. Opcodes that
 * take an operand hand over to a dialog that asks for it; the rest are inserted directly, shown in
 * the parent with a two-space indent, and the selection is moved past the new row. Back restores
 * the parent's selection and returns.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SelectCommand extends List implements CommandListener
{ 
    List parent;
    Procedure proc;
    PCalc calc;
    int listIndex;
    int pc;
    int from;

    SelectCommand(PCalc calc, List parent, Procedure proc, int listIndex, int pc, int from, int to) { 
        super("Select command", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        this.from = from;
        for (int i = from; i <= to; i++) { 
            // LITERAL is shown as "literal" instead of a mnemonic.
            append(i == VirtualMachine.LITERAL ? "literal" : VirtualMachine.insnMnemonic[i], null);
        }
        setCommandListener(this);
        addCommand(PCalc.BACK_CMD);
        Display display = Display.getDisplay(calc);
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.BACK_CMD) { 
            // Back reselects the row that was selected when this list opened.
            parent.setSelectedIndex(listIndex, true);
            Display display = Display.getDisplay(calc);
            display.setCurrent(parent);
        } else { 
            // With from = 10, selecting row 3 gives opcode 13.
            int insn = from + getSelectedIndex();
            // instructions with operands open a dialog to choose the operand
            switch (insn) { 
              case VirtualMachine.LITERAL:
                new InputLiteral(calc, parent, proc, listIndex, pc, false);
                break;
              case VirtualMachine.LOAD:
              case VirtualMachine.STORE:
                new ChooseVariable(calc, parent, proc, listIndex, pc, insn, false);
                break;
              case VirtualMachine.INPUT:
                new ChooseInputVariable(calc, parent, proc, listIndex, pc, false);
                break;
              case VirtualMachine.IF:
              case VirtualMachine.GOTO:
                new SetLabel(calc, parent, proc, listIndex, pc, insn, false);
                break;
              case VirtualMachine.CALL:
                new ChooseFunction(calc, parent, proc, listIndex, pc, false);
                break;
              default:
                // addInstruction also shifts jump targets at or after pc; no operand bytes are set
                // in this branch.
                proc.addInstruction(pc, insn);
                parent.insert(listIndex, "  " + VirtualMachine.insnMnemonic[insn], null);
                // The selection moves to the row after the inserted one, matching the instruction
                // that now follows it.
                parent.setSelectedIndex(listIndex + 1, true);
                Display display = Display.getDisplay(calc);
                display.setCurrent(parent);
                break;
            }
        }
    }
}
