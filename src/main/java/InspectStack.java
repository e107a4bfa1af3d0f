/*
 * Lists the virtual machine's operand stack top first, each entry labelled with its three-digit
 * index; Ok hands control back to the debugger.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class InspectStack extends List implements CommandListener {
    PCalc calc;
    Debugger debugger;

    /**
     * Left-pads with zeros, then keeps the last three digits: 7 gives "007", and 1234 gives "234".
     */
    private static String formatAddress(int addr) { 
        String s = "00" + addr;
        return s.substring(s.length() - 3);
    }

    InspectStack(PCalc calc, Debugger debugger, VirtualMachine vm) { 
        super("Stack", List.IMPLICIT);
        this.calc = calc;
        this.debugger = debugger;
        // Starts at oSp-1, the topmost occupied slot, and stops after slot 0; an empty stack
        // yields an empty list.
        for (int sp = vm.oSp; --sp >= 0;) { 
            append(formatAddress(sp) + ": " + VirtualMachine.printNumber(vm.opdStack[sp]), null);
        }
        setCommandListener(this);
        addCommand(PCalc.OK_CMD);
        removeCommand(List.SELECT_COMMAND);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.OK_CMD) {
            debugger.goBack();
        }
    }
}
