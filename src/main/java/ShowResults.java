/*
 * Shows a finished run: every value left on the VM's operand stack, top first and separated by
 * commas, plus the elapsed time passed in by the caller. OK goes back to the launcher's parent,
 * Restart goes to the launcher itself, and Variables opens an inspector on the VM's current frame.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class ShowResults extends Form implements CommandListener
{
    PCalc         calc;
    Launcher      parent;
    VirtualMachine vm;

    ShowResults(PCalc c, Launcher parent, VirtualMachine vm, int ticks) {
        super("Result");
        this.calc = c;
        this.parent = parent;
        this.vm = vm;

        StringBuffer result = new StringBuffer();
        String sep = "";
        // The loop counts a local copy down from the top slot, oSp-1, to 0, so the VM's own
        // pointer is untouched; an empty stack shows an empty result.
        for (int oSp = vm.oSp; --oSp >= 0;) {
            result.append(sep);
            sep = ", ";
            result.append(VirtualMachine.printNumber(vm.opdStack[oSp]));
        }
        append(new StringItem("Result", result.toString()));
        append(new StringItem("Execution time", ticks + " millisconds"));
        setCommandListener(this);
        addCommand(PCalc.OK_CMD);
        addCommand(PCalc.RESTART_CMD);
        addCommand(PCalc.VARIABLES_CMD);
        Display.getDisplay(c).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.OK_CMD) { 
            Display.getDisplay(calc).setCurrent(parent.parent);
        } else if (c == PCalc.RESTART_CMD) { 
            Display.getDisplay(calc).setCurrent(parent);
        } else if (c == PCalc.VARIABLES_CMD) { 
            new InspectVariables(calc, this, vm.currFrame);
        }
    }
}
