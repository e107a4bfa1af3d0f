/*
 * Lists the program's input parameter names to choose the operand of an INPUT instruction at pc in
 * proc. Picking a name either renames the operand in the existing parent row (update set) or
 * inserts an INPUT instruction and a new row at listIndex. In both cases the chosen index is
 * written into the byte after pc. New passes the same position and mode on to NewInputParameter to
 * create a parameter instead.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChooseInputVariable extends List implements CommandListener { 
    List parent;
    PCalc calc;
    Procedure proc;
    int pc;
    int listIndex;
    boolean update;

    ChooseInputVariable(PCalc calc, List parent, Procedure proc, int listIndex, int pc, boolean update) {
        super("Input parameter", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.proc = proc;
        this.listIndex = listIndex;
        this.pc = pc;
        this.update = update;

        for (int i = 0; i < proc.prog.inputParamNames.length; i++) { 
            append(proc.prog.inputParamNames[i], null);
        }
        setCommandListener(this);
        addCommand(PCalc.NEW_CMD);
        Display.getDisplay(calc).setCurrent(this);    
    }

    public void commandAction(Command c, Displayable d) { 
        int index = getSelectedIndex();
        if (c == PCalc.NEW_CMD) { 
            new NewInputParameter(calc, parent, proc, listIndex, pc, update);
        } else { 
            if (update) { 
                String line = parent.getString(listIndex);
                // Replaces only the text after the row's last space, so the "input" mnemonic and
                // indentation are kept.
                parent.set(listIndex, line.substring(0, line.lastIndexOf(' ') + 1) + proc.prog.inputParamNames[index], null);
                parent.setSelectedIndex(listIndex, true);            
            } else {  
                // INPUT takes one operand byte, the parameter index, which is written at pc+1
                // below.
                proc.addInstruction(pc, VirtualMachine.INPUT);
                parent.insert(listIndex, "  input " + proc.prog.inputParamNames[index], null);
                // The inserted row displaces the previously selected one to listIndex+1, where the
                // selection follows it.
                parent.setSelectedIndex(listIndex+1, true);            
          }
            // The operand is the parameter's position in inputParamNames, cast to a byte.
            proc.code[pc+1] = (byte)index;
            Display.getDisplay(calc).setCurrent(parent);    
        }
    }
}
