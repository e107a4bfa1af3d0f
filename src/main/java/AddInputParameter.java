/*
 * Reads the name of a new program input parameter in a text box that shows itself as soon as it is
 * built. On Add, an empty name, or a negative result from prog.addInputParam (taken to mean the
 * name exists), shows an error over this box and keeps it open. Otherwise the name is appended to
 * the parent list. Cancel, and Add once it succeeds, return to the parent list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class AddInputParameter extends TextBox implements CommandListener { 
    List parent;
    PCalc calc;
    Program prog;

    AddInputParameter(PCalc calc, List parent, Program prog) { 
        super("Add parameter", "", 16, TextField.ANY);
        this.calc = calc;
        this.parent = parent;
        this.prog = prog;
        setCommandListener(this);
        addCommand(PCalc.ADD_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.ADD_CMD) {
            String name = getString();
            if (name.length() == 0) { 
                calc.showError("Name should not be empty", this);
                return;
            }
            if (prog.addInputParam(name) < 0) { 
                calc.showError("Parameter already exists", this);
                return;
            }
            parent.append(name, null);
        }
        Display.getDisplay(calc).setCurrent(parent);
    }
}
