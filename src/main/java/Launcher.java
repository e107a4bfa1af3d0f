/*
 * Asks for a program's input parameters before a run or a stepped debug session, prefilled with
 * the values stored in the program. Confirming parses every field into prog.inputParams, saves the
 * program so the values persist, and opens a Debugger or a Monitor whose parent is this form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class Launcher extends Form implements CommandListener {
    PCalc calc;
    Displayable parent;
    Program prog;
    TextField[] inputParams;

    Launcher(PCalc calc, Displayable parent, Program prog, boolean step) {
        // The step flag picks both the title and which of STEP_CMD or START_CMD is offered;
        // commandAction tells them apart by the command alone.
        super(step ? "Debug program" : "Start program");
        this.calc = calc;
        this.parent = parent;
        this.prog = prog;
        inputParams = new TextField[prog.inputParams.length];
        for (int i = 0; i < inputParams.length; i++) { 
            inputParams[i] = new TextField(prog.inputParamNames[i], 
                                           VirtualMachine.printNumber(prog.inputParams[i]), 32, TextField.ANY);
            append(inputParams[i]);
        }
        setCommandListener(this);
        if (step) { 
            addCommand(PCalc.STEP_CMD);
        } else {
            addCommand(PCalc.START_CMD);
        }
        addCommand(PCalc.CANCEL_CMD);
        Display.getDisplay(calc).setCurrent(this);
    }    

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.CANCEL_CMD) { 
            Display.getDisplay(calc).setCurrent(parent);
        } else {             
            for (int i = 0; i < inputParams.length; i++) { 
                try { 
                    prog.inputParams[i] = VirtualMachine.inputNumber(inputParams[i].getString());
                } catch (NumberFormatException x) { 
                    calc.showError("Invalid value for parameter " + prog.inputParamNames[i], this);
                    return;
                }
            }
            calc.saveProgram(prog);
            if (c == PCalc.STEP_CMD) { 
                new Debugger(calc, this, prog);
            } else { 
                new Monitor(calc, this, new VirtualMachine(prog));
            }
        }
    }
}
