/*
 * Edits one input parameter of a program, its name and its numeric value, in a form filled from
 * the program's arrays at index. OK checks that the name is not empty and is not used by another
 * parameter, and then parses the value. Only after all of that succeeds does it write both back
 * and rename the parent list row at the same index. Any failure shows an error and keeps this form
 * on screen. Cancel returns to the parent without changing anything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class SetInputParameter extends Form implements CommandListener 
{
    PCalc calc;
    List parent;
    Program prog;
    int index;
    TextField name;
    TextField value;

    SetInputParameter(PCalc c, List parent, Program prog, int index) { 
        super("Set value");
        calc = c;
        this.parent = parent;
        this.prog = prog;
        this.index = index;
        // Names are capped at 16 characters and values at 32.
        name = new TextField("Parameter name", prog.inputParamNames[index], 16, 0);
        value = new TextField("Parameter value", VirtualMachine.printNumber(prog.inputParams[index]), 32, 0);
        append(name);
        append(value);
        setCommandListener(this);
        addCommand(PCalc.OK_CMD);
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(c).setCurrent(this);
    }        

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.CANCEL_CMD) { 
            Display.getDisplay(calc).setCurrent(parent);
        } else { 
            String newName = name.getString();
            if (newName.length() == 0) {
                calc.showError("Name should not be empty", this);
            } else { 
                // The current name is compared first so that keeping the same name is not reported
                // as a duplicate of the parameter itself.
                if (!newName.equals(prog.inputParamNames[index]) 
                    && prog.findInputParam(newName) >= 0) 
                { 
                    calc.showError("Parameter already exists", this);
                } else { 
                    try {
                        // The value is parsed before anything is assigned, so a
                        // NumberFormatException leaves both the name and the value unchanged.
                        prog.inputParams[index] = VirtualMachine.inputNumber(value.getString());
                        prog.inputParamNames[index] = newName;
                        // The parent list rows share indexes with the parameter arrays, so row
                        // index is relabelled with the new name.
                        parent.set(index, newName, null);
                        Display.getDisplay(calc).setCurrent(parent);
                    } catch (NumberFormatException x) { 
                        calc.showError("Invalid parameter value", this);
                    }
                }
            }
        }
    }
}
