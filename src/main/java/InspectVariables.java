/*
 * Shows the variables visible from a frame: first its own procedure's, then each enclosing
 * procedure's through proc.top, reading values from the frame's display at the matching level. Any
 * command leaves, through the debugger's goBack when the parent is a Debugger.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class InspectVariables extends Form implements CommandListener { 
    PCalc calc;
    Displayable parent;

    InspectVariables(PCalc calc, Displayable parent, Frame frame) { 
        super("Variables");
        this.calc = calc;
        this.parent = parent;
        Procedure proc = frame.proc;
        int level = proc.level;
        // For a procedure at level 2 this reads display[2], display[1] and display[0], and stops
        // once level drops below 0.
        while (true) {  
            for (int i = 0; i < proc.vars.length; i++) { 
                append(new StringItem(proc.vars[i], VirtualMachine.printNumber(frame.display[level].vars[i])));
            }
            proc = proc.top;
            if (--level < 0) {
                break;
            }
        }
        setCommandListener(this);
        addCommand(PCalc.OK_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (parent instanceof Debugger) { 
            ((Debugger)parent).goBack();
        } else { 
            Display.getDisplay(calc).setCurrent(parent);
        }
    }
}
