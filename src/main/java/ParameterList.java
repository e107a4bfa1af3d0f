/*
 * Shows the program's input parameter names as an implicit list and routes its commands. Back
 * returns to the parent screen, and Delete removes the selected parameter only when no INPUT
 * instruction in the program refers to it. Add opens a dialog while fewer than MAX_PARAMETERS
 * exist, and any other command opens an editor for the selected entry. List rows mirror
 * prog.inputParamNames by index, so row i and parameter i must stay aligned.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ParameterList extends List implements CommandListener
{ 
    Program prog;
    PCalc calc;
    Displayable parent;

    ParameterList(PCalc calc, Displayable parent, Program prog) { 
        super("Input parameters", List.IMPLICIT);
        this.calc = calc;
        this.parent = parent;
        this.prog = prog;
        for (int i = 0; i < prog.inputParams.length; i++) { 
            append(prog.inputParamNames[i], null);
        }
        setCommandListener(this);
        addCommand(PCalc.BACK_CMD);
        addCommand(PCalc.ADD_CMD);
        addCommand(PCalc.DELETE_CMD);
        addCommand(PCalc.EDIT_CMD);
        Display display = Display.getDisplay(calc);
        // The constructor makes itself current, so creating the object is enough to show it.
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.BACK_CMD) { 
            Display display = Display.getDisplay(calc);
            display.setCurrent(parent);
        } else if (c == PCalc.DELETE_CMD) { 
            int index = getSelectedIndex();
            if (!prog.removeInputParam(index)) {
                calc.showError("Parameter is used", this);
            } else {
                // The row is deleted only after the model removal succeeds, which keeps row and
                // parameter indexes aligned.
                delete(index);
            }
        } else if (c == PCalc.ADD_CMD) { 
            if (prog.inputParams.length < Program.MAX_PARAMETERS) { 
                new AddInputParameter(calc, this, prog);
            } else { 
                calc.showError("Limit for number of parameters is reached", this);
            }
        } else { // EDIT_CMD
            new SetInputParameter(calc, this, prog, getSelectedIndex());
        }
    }
}
