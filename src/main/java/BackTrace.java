/*
 * Lists the virtual machine's call stack frames, innermost first, each as a three-digit stack
 * position and the procedure name. OK returns to the debugger through goBack; selecting a row
 * opens the variables of that frame.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BackTrace extends List implements CommandListener { 
    PCalc calc;
    VirtualMachine vm;
    Debugger debugger;

    /**
     * Zero-pads by prefixing "00" and keeping the last three characters: 7 gives "007", 42 gives
     * "042".
     */
    private static String formatAddress(int pos) { 
        String addr = "00" + pos;
        return addr.substring(addr.length()-3);
    }

    BackTrace(PCalc calc, Debugger debugger, VirtualMachine vm) { 
        super("Back trace", List.IMPLICIT);
        this.calc = calc;
        this.debugger = debugger;
        this.vm = vm;
    
        for (int i = vm.cSp; --i >= 0;) { 
            append(formatAddress(i) + ": " + vm.callStack[i].proc.name, null);
        }
        setCommandListener(this);
        addCommand(PCalc.OK_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.OK_CMD) { 
            debugger.goBack();
        } else { 
            // Rows run from the top of the stack down, so row 0 is frame cSp-1; with cSp 3, row 2
            // maps back to frame 0.
            int index = vm.cSp - getSelectedIndex() - 1;
            new InspectVariables(calc, this, vm.callStack[index]);
        }
    }
}
