/*
 * Edits a program's name and description and opens its code editor, run and debug launchers and
 * parameter list. Save copies both fields into prog, refusing an empty name, saves through calc
 * and renames the program's row at listIndex in the parent list. The code editor starts from the
 * program's main procedure.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class EditProgram extends Form implements CommandListener {
    List parent;
    Program prog;
    PCalc calc;
    TextField nameField;
    TextField descField;
    int listIndex;

    EditProgram(PCalc calc, List parent, int listIndex, Program prog) {
        super("Edit program");
        this.calc = calc;
        this.parent = parent;
        this.listIndex = listIndex;
        this.prog = prog;
        nameField = new TextField("Name", prog.name, 32, TextField.ANY);
        descField = new TextField("Description", prog.description, 256, TextField.ANY);
        append(nameField);
        append(descField);
        setCommandListener(this);
        addCommand(PCalc.EDIT_CODE_CMD);
        addCommand(PCalc.RUN_CMD);
        addCommand(PCalc.DEBUG_CMD);
        addCommand(PCalc.PARAMETERS_CMD);
        addCommand(PCalc.SAVE_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == PCalc.SAVE_CMD) { 
            // The name is stored in prog before the empty check, so a rejected empty name stays in
            // prog until a later save.
            prog.name = nameField.getString();
            if (prog.name.length() == 0) { 
                calc.showError("Name should not be empty", this);
                return;
            }
            prog.description = descField.getString();
            boolean saved = calc.saveProgram(prog);
            // The row is renamed whether or not the save succeeded.
            parent.set(listIndex, prog.name, null);
            // A failed save shows its error first, which then returns to the list.
            if (saved) { 
                Display.getDisplay(calc).setCurrent(parent);
            }
        } else if (c == PCalc.EDIT_CODE_CMD) {
            new EditProcedure(calc, this, prog.main); 
        } else if (c == PCalc.RUN_CMD) { 
            // Run and Debug both open a Launcher, differing only in the last flag.
            new Launcher(calc, this, prog, false);
        } else if (c == PCalc.DEBUG_CMD) { 
            new Launcher(calc, this, prog, true);
        } else if (c == PCalc.PARAMETERS_CMD) { 
            new ParameterList(calc, this, prog);
        }
    }
}
