/*
 * Runs a program's procedures as stack bytecode. Each instruction is a one-byte opcode followed by
 * operand bytes, and insnSize gives the total length. Values are Float objects held on a 128-entry
 * operand stack. A call pushes a Frame onto a 128-entry call stack; each frame keeps its own pc
 * and a display array that step uses to reach the variables and subprocedures of enclosing
 * procedures by level. Static helpers convert between byte offsets and instruction indexes, print
 * code as labelled text and retarget jumps, and editing screens use them as well. run keeps
 * calling step until the outermost frame returns or running is cleared.
 */
import java.util.Random;

public class VirtualMachine {
    static final int OPERAND_STACK_SIZE = 128;
    static final int CALL_STACK_SIZE = 128;
    /**
     * Used by ROUND, which floors the popped value plus HALF.
     */
    static Float HALF = new Float(1L, -1L);
    static final int MAX_NUMBER_LEN = 32;
    /**
     * A Float is stored as two 8-byte longs, so a LITERAL instruction takes 1 + 16 = 17 bytes.
     */
    static final int SIZEOF_FLOAT = 2*8;

    Float[] opdStack;
    /**
     * Number of values on the operand stack, which is also the index of the next free slot.
     */
    int oSp;
    Frame[] callStack;
    /**
     * Number of frames in use; when it reaches 0 the program has finished and run stops.
     */
    int cSp;
    Frame currFrame;
    static Random random = new Random();
    Program   prog;
    boolean running;

    /**
     * Opcodes come in contiguous ranges: 0 to 7 load and stack, 8 to 18 operators, 19 to 39
     * functions, and 40 to 43 control flow; the group picker relies on these ranges.
     */
    static final int LITERAL = 0;
    static final int LOAD = 1;
    static final int INPUT = 2;
    static final int STORE = 3;
    static final int DUP = 4;
    static final int SWAP = 5;
    static final int LOAD_E = 6;
    static final int LOAD_PI = 7;

    static final int NEG = 8;
    static final int ADD = 9;
    static final int SUB = 10;
    static final int MUL = 11;
    static final int DIV = 12;
    static final int EQ = 13;
    static final int NE = 14;
    static final int GT = 15;
    static final int GE = 16;
    static final int LT = 17;
    static final int LE = 18;

    static final int ABS = 19; 
    static final int ACOS = 20;
    static final int ASIN = 21;
    static final int ATAN = 22;
    static final int ATAN2 = 23;
    static final int CEIL = 24;
    static final int COS = 25;
    static final int EXP = 26;
    static final int FLOOR = 27;
    static final int FRAC = 28;
    static final int INT = 29;
    static final int LOG = 30;
    static final int LOG10 = 31;
    static final int MAX = 32;
    static final int MIN = 33;
    static final int POW = 34;
    static final int RND = 35;
    static final int ROUND = 36;
    static final int SIN = 37;
    static final int SQRT = 38;
    static final int TAN = 39;

    static final int IF = 40;
    static final int CALL = 41;
    static final int RETURN = 42;
    static final int GOTO = 43;

    /**
     * Indexed by opcode; LITERAL has an empty mnemonic, so a literal prints as just its number.
     */
    static final String[] insnMnemonic = new String[] { 
        "",
        "load",
        "input",
        "store",
        "dup",
        "swap",
        "E",
        "PI",
        "neg",
        "+",
        "-",
        "*",
        "/",
        "=",
        "!=",
        ">",
        ">=",
        "<",
        "<=",
        "abs",
        "acos",
        "asin",
        "atan",
        "atan2",
        "ceil",
        "cos",
        "exp",
        "floor",
        "frac",
        "int",
        "log",
        "log10",
        "max",
        "min",
        "pow",
        "rnd",
        "round",
        "sin",
        "sqrt",
        "tan",
        "if",
        "call",
        "return",
        "goto"
    }; 

    /**
     * Byte length of each opcode, opcode byte included: LOAD, STORE and CALL carry a level byte
     * and an index byte (3), INPUT carries one index byte (2), and IF and GOTO carry a 4-byte
     * target offset (5).
     */
    static final int insnSize[] = new int[] { 
        1 + SIZEOF_FLOAT,
        3,
        2,
        3,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        5,
        3,
        1,
        5
    };


    VirtualMachine(Program prog) {
        this.prog = prog;
        opdStack = new Float[OPERAND_STACK_SIZE];
        callStack = new Frame[CALL_STACK_SIZE];
        // The main procedure's frame is the bottom of the call stack, so cSp starts at 1.
        callStack[0] = currFrame = new Frame(prog.main, null);
        cSp = 1;
        oSp = 0;
    }

    static String printNumber(Float number) {
        return number.toString();
    }

    /**
     * Writes the two long fields at offs and offs+8; unpackFloat reads them back in the same
     * order.
     */
    static void packFloat(byte[] buf, int offs, Float val) { 
        Converter.packLong(buf, offs, val.m_Val);
        Converter.packLong(buf, offs+8, val.m_E);
    }
    
    static Float unpackFloat(byte[] buf, int offs) { 
        return new Float(
            Converter.unpackLong(buf, offs), 
            Converter.unpackLong(buf, offs + 8) 
            );
    }

    static Float inputNumber(String s) throws NumberFormatException { 
        return Float.parse(s, 10);
    }
    
    /**
     * Retargets every if and goto whose target offset equals oldPos so it points to newPos; no
     * other operands change.
     */
    static void moveLabel(byte[] code, int oldPos, int newPos) { 
        int pc = 0;
        while (pc < code.length) { 
            switch (code[pc]) {
              case GOTO:
              case IF:
                if (Converter.unpackInt(code, pc+1) == oldPos) { 
                    Converter.packInt(code, pc+1, newPos);
                }
                break;
            }
            // Stepping by insnSize keeps the scan on opcode boundaries, so operand bytes are never
            // read as opcodes.
            pc += insnSize[code[pc]];
        }
    }
    
    /**
     * Adds up the sizes of the first insn instructions; for example, a LITERAL followed by a DUP
     * puts instruction 2 at 17 + 1 = 18.
     */
    static int getPcForInstruction(byte[] code, int insn) { 
        int pc = 0;
        while (--insn >= 0) { 
            pc += insnSize[code[pc]];
        }
        return pc;
    }
        
    /**
     * Counts instructions until the running offset reaches pc; an offset inside an instruction
     * gives the index of the instruction after it.
     */
    static int getInstructionForPc(byte[] code, int pc) {
        int i = 0;
        int p = 0;
        while (p < pc) {
            p += insnSize[code[p]];
            i += 1;
        }
        return i;
    }    

    /**
     * Works in two passes: the first numbers each distinct jump target in the order it is first
     * referenced, and the second prints one row per instruction prefixed by "n:" or two spaces,
     * then adds a program-end row.
     */
    static String[] printInstructions(Procedure proc) {
        byte[] code = proc.code;
        // Sized for the worst case of one instruction per byte plus the end row, and trimmed at
        // the end to the rows actually filled.
        String[] text = new String[code.length+1];
        int nInsn = 0;
        // Indexed by byte offset, where 0 means the offset has no label.
        int[] labels = new int[code.length];
        int nLabels = 0;
        int pc;
        for (pc = 0; pc < code.length; pc += insnSize[code[pc]]) { 
            switch (code[pc]) { 
              case IF:
              case GOTO:
                if (labels[Converter.unpackInt(code, pc+1)] == 0) { 
                    labels[Converter.unpackInt(code, pc+1)] = ++nLabels;
                }
                break;
            }
        }
        // The count is saved so that a label added during editing takes the next unused number.
        proc.nLabels = nLabels;

        for (pc = 0; pc < code.length; pc += insnSize[code[pc]]) { 
            StringBuffer buf = new StringBuffer();
            if (labels[pc] != 0) { 
                buf.append(labels[pc]).append(':');
            } else {
                buf.append("  ");
            }
            buf.append(insnMnemonic[code[pc]]);
            switch (code[pc]) { 
              case LITERAL:
                buf.append(printNumber(unpackFloat(code, pc+1)));
                break;
              case LOAD:
              case STORE:
                buf.append(' ');
                // Walks outwards through top until it reaches the procedure at the operand's
                // level, then names the variable by the unsigned index byte.
                int level = code[pc+1];
                Procedure p = proc;
                while (level != p.level) {
                    p = p.top;
                }
                buf.append(p.vars[code[pc+2] & 0xFF]);
                break;
              case INPUT:
                buf.append(' ').append(proc.prog.inputParamNames[code[pc+1] & 0xFF]);
                break;
              case GOTO:
              case IF: 
                buf.append(' ');
                buf.append(labels[Converter.unpackInt(proc.code, pc+1)]);
                buf.append(':');
                break;
              case CALL:
                buf.append(' ');
                level = code[pc+1];
                p = proc;
                while (level != p.level) { 
                    p = p.top;
                }
                buf.append(p.subprocs[code[pc+2] & 0xFF].name);
                break;
            }
            text[nInsn++] = buf.toString();
        }
        text[nInsn++] = "[* Program End *]";
        String[] trim = new String[nInsn];
        System.arraycopy(text, 0, trim, 0, nInsn);
        return trim;
    }

    public void run() throws ArithmeticException, StackOverflowException, StackEmptyException { 
        running = true;
        // Exits when the last frame has returned (cSp 0) or when running is false before the next
        // step.
        while (cSp != 0 && running) { 
            step();
        }
        running = false;
    }

    private final void push(Float val) throws StackOverflowException
    {
        // oSp is the next free slot, so the stack is full when it equals the array length.
        if (oSp == opdStack.length) { 
            throw new StackOverflowException();
        } else { 
            opdStack[oSp++] = val;
        }
    }

    private final Float pop() throws StackEmptyException { 
        Float retVal;
        if (oSp == 0) { 
            throw new StackEmptyException();
        } else { 
            retVal = opdStack[--oSp];
        }
        return retVal;
    }

    /**
     * Executes one instruction of the current frame. Ordinary cases add their operand size to pc
     * inside the switch, and the shared +1 at the end skips the opcode; for example, LOAD adds 2
     * and then 1, which is 3. IF, CALL, GOTO, and RETURN while frames remain, set pc themselves
     * and return before that increment.
     */
    public void step() throws ArithmeticException, StackOverflowException, StackEmptyException { 
        byte[] code = currFrame.proc.code;
        switch (code[currFrame.pc]) {
          case LITERAL:
            push(unpackFloat(code, currFrame.pc+1));
            currFrame.pc += SIZEOF_FLOAT;
            break;
          case LOAD:
            push(currFrame.display[code[currFrame.pc+1]].vars[code[currFrame.pc+2] & 0xFF]);
            currFrame.pc += 2;
            break;
          case INPUT: 
            push(prog.inputParams[code[currFrame.pc+1] & 0xFF]);
            currFrame.pc += 1;
            break;
          case STORE:
            currFrame.display[code[currFrame.pc+1]].vars[code[currFrame.pc+2] & 0xFF] = pop();
            currFrame.pc += 2;
            break;
          case DUP:
            { 
                Float val = pop();
                push(val);
                push(val);
            }
            break;
          case SWAP:
            {  
                // The old top is pushed back first, so it ends up second from the top and the
                // former second value becomes the top.
                Float val1 = pop();
                Float val2 = pop();
                push(val1);
                push(val2);
            }
            break;
          case LOAD_E:
            push(Float.E);
            break;
          case LOAD_PI:
            push(Float.PI);
            break;
          case NEG:
            push(pop().Neg());
            break;
          case ADD:
            push(pop().Add(pop()));
            break;
          case SUB:
            { 
                // The right operand is popped first, so "a b -" gives a minus b; DIV, GT, LT and
                // the rest use the same order.
                Float x = pop();
                push(pop().Sub(x));
            }
            break;
          case MUL:
            push(pop().Mul(pop()));
            break;
          case DIV:
            { 
                Float x = pop();
                push(pop().Div(x));
            }
            break;
          case EQ:
            // Comparisons push ONE for true and ZERO for false, and IF tests for exactly these
            // values.
            push(pop().Equal(pop()) ? Float.ONE : Float.ZERO);
            break;
          case NE:
            push(pop().Equal(pop()) ? Float.ZERO : Float.ONE);
            break;
          case GT:
            { 
                Float x = pop();
                push(pop().Great(x) ? Float.ONE : Float.ZERO);
            }
            break;
          case LT:
            { 
                Float x = pop();
                push(pop().Less(x) ? Float.ONE : Float.ZERO);
            }
            break;
          case GE:
            { 
                Float y = pop();
                Float x = pop();
                // The non-strict comparisons combine a strict compare with an equality test on the
                // same two operands.
                push(x.Great(y) || x.Equal(y) ? Float.ONE : Float.ZERO);
            }
            break;
          case LE:
            { 
                Float y = pop();
                Float x = pop();
                push(x.Less(y) || x.Equal(y) ? Float.ONE : Float.ZERO);
            }
            break;
          case ABS:
            push(Float.abs(pop()));
            break;
          case ACOS:
            push(Float.acos(pop()));
            break;
          case ASIN:
            push(Float.asin(pop()));
            break;
          case ATAN:
            push(Float.atan(pop()));
            break;
          case ATAN2:
            {
                Float x = pop();
                push(Float.atan2(pop(), x));
            }
            break;
          case CEIL:
            push(Float.ceil(pop()));
            break;
          case COS:
            push(Float.cos(pop()));
            break;
          case EXP:
            push(Float.exp(pop()));
            break;
          case FLOOR:
            push(Float.floor(pop()));
            break;
          case FRAC:
            push(Float.Frac(pop()));
            break;
          case INT:
            push(Float.Int(pop()));
            break;
          case LOG:
            push(Float.log(pop()));
            break;
          case LOG10:
            push(Float.log10(pop()));
            break;
          case MAX:
            {
                Float y = pop();
                Float x = pop();
                push(x.Great(y) ? x : y);
            }
            break;
          case MIN:
            { 
                Float y = pop();
                Float x = pop();
                push(x.Less(y) ? x : y);
            }
            break;
          case POW:
            {
                Float y = pop();
                push(Float.pow(pop(), y));
            }
            break;
          case RND:
            // Masking the sign bit gives a value from 0 to MAX_VALUE, and dividing by MAX_VALUE
            // scales it into the range 0 to 1 inclusive.
            push(new Float(random.nextInt() & Integer.MAX_VALUE).Div(Integer.MAX_VALUE));
            break;
          case ROUND: 
            push(Float.floor(pop().Add(HALF)));
            break;
          case SIN:
            push(Float.sin(pop()));
            break;
          case SQRT:
            push(Float.sqrt(pop()));
            break;
          case TAN:
            push(Float.tan(pop()));
            break;
          case IF:
            // Jumps when the popped condition equals zero; otherwise pc moves past the opcode and
            // its 4-byte target.
            if (pop().Equal(Float.ZERO)) {
                currFrame.pc = Converter.unpackInt(code, currFrame.pc+1);
            } else { 
                currFrame.pc += 5;
            }
            return;
          case CALL:
            // The check comes before the caller's pc moves, so an overflow leaves the frame as it
            // was.
            if (cSp == callStack.length) {
                throw new StackOverflowException();
            } else { 
                // The callee is found through the display entry for the level operand and the
                // unsigned subprocedure index, and the caller's pc moves past the 3-byte CALL so
                // the caller resumes after it on return.
                Procedure proc = currFrame.display[code[currFrame.pc+1]].proc
                    .subprocs[code[currFrame.pc+2] & 0xFF];
                currFrame.pc += 3;
                callStack[cSp++] = currFrame = new Frame(proc, currFrame);
            }
            return;
          case RETURN:
            // Popping the last frame breaks out to the shared increment and leaves cSp at 0, which
            // ends run; otherwise execution continues in the caller's frame at its saved pc.
            if (--cSp == 0) {
                break;
            } else { 
                currFrame = callStack[cSp-1];
            }
            return;
          case GOTO:
            currFrame.pc = Converter.unpackInt(code, currFrame.pc+1);
            return;
        }
        currFrame.pc += 1;
    }
}
