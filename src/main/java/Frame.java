/**
 * One activation of a Procedure: a fresh Float per variable, pc at 0, and a display copying the
 * caller's entries below this level, ending with itself.
 */
public class Frame { 
    Float[] vars;
    Frame[] display;    
    Procedure proc;
    int pc;

    Frame(Procedure proc, Frame caller) { 
        this.proc = proc;
        this.vars = new Float[proc.vars.length];
        for (int i = 0; i < proc.vars.length; i++) {
            vars[i] = new Float();
        }
        int level = proc.level;
        display = new Frame[level+1];
        if (level > 0) { 
            System.arraycopy(caller.display, 0, display, 0, level);
        }
        display[level] = this;
        pc = 0;
    }
}
