/**
 * Holds one procedure of a program: its name, variable names, nesting level, bytecode and nested
 * subprocedures, and edits that bytecode while keeping operand references consistent. Every walk
 * over code steps by VirtualMachine.insnSize, so code must be a sequence of whole instructions.
 * Removing a variable, subprocedure or input parameter first searches this procedure and all its
 * descendants for a reference and refuses if one exists. After a removal, references with higher
 * indexes are decremented across the same subtree. Inserting or deleting instructions shifts
 * IF/GOTO targets through adjustLabels, and pack and unpack write and read the subtree recursively
 * in one layout.
 */
public class Procedure 
{ 
    Program        prog;
    /**
     * The enclosing procedure, or null for the root; ProcedureList walks this chain upward.
     */
    Procedure      top;
    String         name;
    String[]       vars;
    /**
     * Nesting depth: 0 for the root created by Program, and one more for each subprocedure; the
     * level byte of CALL, LOAD and STORE operands is matched against it to tell which procedure's
     * slots an operand names.
     */
    int            level;
    byte[]         code;
    Procedure[]    subprocs;

    /**
     * Transient, and not written by pack.
     */
    transient int  nLabels;

    static final int MAX_VARIABLES = 256;
    /**
     * ProcedureList checks MAX_SUBPROCS before it opens the dialog that adds a subprocedure.
     */
    static final int MAX_SUBPROCS = 256;

    /**
     * This constructor leaves name, code, vars and subprocs unset, and unpack fills them.
     */
    Procedure(Program prog, Procedure top) { 
        this.prog = prog;
        this.top = top;
    }

    Procedure(Program prog, Procedure top, String name, int level) { 
        this(prog, top);
        this.name = name;
        this.level = level;
        // A new procedure starts as a single RETURN, so code is never empty.
        code = new byte[1];
        code[0] = VirtualMachine.RETURN;
        vars = new String[0];
        subprocs = new Procedure[0];
    }

    /**
     * Reports whether this procedure or any descendant contains a CALL whose level byte equals
     * level and whose index byte equals procNo; the & 0xFF reads indexes 128..255 as positive.
     */
    boolean findProcedureCall(int level, int procNo) { 
        for (int i = 0, n = code.length; i < n; i += VirtualMachine.insnSize[code[i]]) { 
            if (code[i] == VirtualMachine.CALL && code[i+1] == level && (code[i+2] & 0xFF) == procNo) {
                return true;
            }
        }
        for (int i = 0; i < subprocs.length; i++) { 
            if (subprocs[i].findProcedureCall(level, procNo)) { 
                return true;
            }
        }
        return false;
    }

    /**
     * After subprocedure procNo at this level is removed, decrements every higher CALL index in
     * the whole subtree; with subprocs 0..3 and 1 removed, CALL indexes 2 and 3 become 1 and 2,
     * while 0 is untouched.
     */
    void adjustProcedureCall(int level, int procNo) { 
        for (int i = 0, n = code.length; i < n; i += VirtualMachine.insnSize[code[i]]) { 
            if (code[i] == VirtualMachine.CALL && code[i+1] == level && (code[i+2] & 0xFF) > procNo) {
                code[i+2] -= 1;
            }
        }
        for (int i = 0; i < subprocs.length; i++) { 
            subprocs[i].adjustProcedureCall(level, procNo);
        }
    }

    int findSubproc(String procName) { 
        for (int i = 0; i < subprocs.length; i++) { 
            if (subprocs[i].name.equals(procName)) { 
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends a subprocedure one level deeper and returns its index, or -1 when the name is
     * already taken; the array is reallocated one larger each time.
     */
    int addSubproc(String procName) { 
        if (findSubproc(procName) >= 0) { 
            return -1;
        }
        int nProcedures = subprocs.length;
        Procedure[] newProcedures = new Procedure[nProcedures + 1];
        System.arraycopy(subprocs, 0, newProcedures, 0, nProcedures);
        subprocs = newProcedures;
        subprocs[nProcedures] = new Procedure(prog, this, procName, level+1);
        return nProcedures;
    }

    /**
     * Calls to this procedure's subprocedures carry this procedure's level, so the search uses
     * level and index. The array is shrunk and later CALL indexes are shifted only when no caller
     * is found.
     */
    boolean removeSubproc(int index) { 
        if (findProcedureCall(level, index)) { 
            return false;
        }
        int nProcedures = subprocs.length;
        Procedure[] newProcedures = new Procedure[nProcedures-1];
        System.arraycopy(subprocs, 0, newProcedures, 0, index);
        System.arraycopy(subprocs, index+1, newProcedures, index, nProcedures-index-1);
        subprocs = newProcedures;
        adjustProcedureCall(level, index);
        return true;
    } 

    int findVariable(String varName) { 
        for (int i = 0; i < vars.length; i++) { 
            if (vars[i].equals(varName)) { 
                return i;
            }
        }
        return -1;
    }

    /**
     * Same pattern as addSubproc: -1 on a duplicate name, otherwise the index of the new slot.
     */
    int addVariable(String varName) { 
        if (findVariable(varName) >= 0) { 
            return -1;
        }
        int nVars = vars.length;
        String[] newVars = new String[nVars + 1];
        System.arraycopy(vars, 0, newVars, 0, nVars);
        vars = newVars;
        vars[nVars] = varName;
        return nVars;
    }
    
    /**
     * LOAD and STORE are matched together because either one names the variable slot; nested
     * subprocedures are searched too, since their operands can name this level.
     */
    boolean findVariableAccess(int level, int varNo) { 
        for (int i = 0, n = code.length; i < n; i += VirtualMachine.insnSize[code[i]]) { 
            if ((code[i] == VirtualMachine.LOAD || code[i] == VirtualMachine.STORE) 
                && code[i+1] == level && (code[i+2] & 0xFF) == varNo)
            {
                return true;
            }
        }
        for (int i = 0; i < subprocs.length; i++) { 
            if (subprocs[i].findVariableAccess(level, varNo)) { 
                return true;
            }
        }
        return false;
    }

    void adjustVariableAccess(int level, int varNo) { 
        for (int i = 0, n = code.length; i < n; i += VirtualMachine.insnSize[code[i]]) { 
            if ((code[i] == VirtualMachine.LOAD || code[i] == VirtualMachine.STORE) 
                && code[i+1] == level && (code[i+2] & 0xFF) > varNo)
            {
                code[i+2] -= 1;
            }
        }
        for (int i = 0; i < subprocs.length; i++) { 
            subprocs[i].adjustVariableAccess(level, varNo);
        }
    }

    /**
     * INPUT has a single unsigned byte operand naming a program input parameter and no level byte,
     * because parameters belong to Program rather than to a procedure.
     */
    boolean findParameterAccess(int varNo) { 
        for (int i = 0, n = code.length; i < n; i += VirtualMachine.insnSize[code[i]]) { 
            if (code[i] == VirtualMachine.INPUT && (code[i+1] & 0xFF) == varNo) {
                return true;
            }
        }
        for (int i = 0; i < subprocs.length; i++) { 
            if (subprocs[i].findParameterAccess(varNo)) { 
                return true;
            }
        }
        return false;
    }

    /**
     * Decrements INPUT operands above the removed parameter index; Program.removeInputParam calls
     * this on main, so the whole tree is covered.
     */
    void adjustParameterAccess(int varNo) { 
        for (int i = 0, n = code.length; i < n; i += VirtualMachine.insnSize[code[i]]) { 
            if (code[i] == VirtualMachine.INPUT && (code[i+1] & 0xFF) > varNo) {
                code[i+1] -= 1;
            }
        }
        for (int i = 0; i < subprocs.length; i++) { 
            subprocs[i].adjustParameterAccess(varNo);
        }
    }

    /**
     * Refuses while any LOAD or STORE at this level uses index; otherwise it closes the gap and
     * renumbers higher slots, so removing variable 0 of [a, b] turns references to 1 into 0.
     */
    boolean removeVariable(int index) { 
        if (findVariableAccess(level, index)) { 
            return false;
        }
        int nVars = vars.length;
        String[] newVars = new String[nVars-1];
        System.arraycopy(vars, 0, newVars, 0, index);
        System.arraycopy(vars, index+1, newVars, index, nVars-index-1);
        vars = newVars;
        adjustVariableAccess(level, index);
        return true;
    }

    /**
     * Cuts size bytes at pc, then shifts jump targets beyond pc down by size so they still point
     * at the same instructions.
     */
    void removeInstruction(int pc) { 
        int size = VirtualMachine.insnSize[code[pc]];
        byte[] newCode = new byte[code.length - size];
        System.arraycopy(code, 0, newCode, 0, pc);
        System.arraycopy(code, pc+size, newCode, pc, newCode.length - pc);
        code = newCode;
        adjustLabels(pc, -size);
    }

    /**
     * Labels are adjusted while code still has its old layout; then size bytes are opened at pc
     * and only the opcode is written, leaving operand bytes zero. Inserting a 1-byte instruction
     * at pc 4 moves GOTO targets 4 and 9 to 5 and 10.
     */
    void addInstruction(int pc, int insn) {
        int size = VirtualMachine.insnSize[insn];
        adjustLabels(pc, size);
        byte[] newCode = new byte[code.length + size];
        System.arraycopy(code, 0, newCode, 0, pc);
        System.arraycopy(code, pc, newCode, pc+size, code.length-pc);
        code = newCode;
        code[pc] = (byte)insn;
    } 

    /**
     * Shifts each IF/GOTO target, read as a 4-byte int after the opcode, by offs when it lies
     * after pc. A target equal to pc moves only on insertion, so it keeps reaching the instruction
     * that was there; on removal it stays and reaches the one that slides into place.
     */
    void adjustLabels(int pc, int offs) { 
        for (int i = 0, n = code.length; i < n; i += VirtualMachine.insnSize[code[i]]) { 
            switch (code[i]) { 
              case VirtualMachine.IF:
              case VirtualMachine.GOTO: { 
                  int target = Converter.unpackInt(code, i+1);
                  if (target > pc || (target == pc && offs > 0)) { 
                      Converter.packInt(code, i+1, target + offs);
                  }
              }
            }
        }
    }

    /**
     * Writes the name as a length byte plus bytes, the variable count and each length-prefixed
     * name, a level byte, a 4-byte code length and the code, the subprocedure count, and then each
     * subprocedure recursively. extend runs before every write, and the return value is the offset
     * after this subtree.
     */
    int pack(ByteBuffer buf, int offs) { 
        byte[] bytes = Converter.packString(name);
        buf.extend(offs + 1 + bytes.length);
        buf.arr[offs++] = (byte)bytes.length;
        System.arraycopy(bytes, 0, buf.arr, offs, bytes.length);
        offs += bytes.length;
        buf.extend(offs + 1);
        buf.arr[offs++] = (byte)vars.length;
        for (int i = 0; i < vars.length; i++) { 
            bytes = Converter.packString(vars[i]);
            buf.extend(offs + 1 + bytes.length);
            buf.arr[offs++] = (byte)bytes.length;
            System.arraycopy(bytes, 0, buf.arr, offs, bytes.length);
            offs += bytes.length;
        }
        buf.extend(offs + 1);
        buf.arr[offs++] = (byte)level;
        buf.extend(offs + 4 + code.length);
        Converter.packInt(buf.arr, offs, code.length);
        offs += 4;
        System.arraycopy(code, 0, buf.arr, offs, code.length);
        offs += code.length;
        buf.extend(offs + 1);
        buf.arr[offs++] = (byte)subprocs.length;
        for (int i = 0; i < subprocs.length; i++) { 
            offs = subprocs[i].pack(buf, offs);
        }
        return offs;
    }

    /**
     * Reads the layout written by pack in the same order and returns the offset just past this
     * subtree, so the caller can continue with the next sibling.
     */
    int unpack(byte[] buf, int offs) { 
        name = Converter.unpackString(buf, offs + 1, buf[offs] & 0xFF);
        offs += 1 + (buf[offs] & 0xFF);
        vars = new String[buf[offs++] & 0xFF];
        for (int i = 0; i < vars.length; i++) { 
            vars[i] = Converter.unpackString(buf, offs + 1, buf[offs] & 0xFF);
            offs += 1 + (buf[offs] & 0xFF);
        }
        level = buf[offs++] & 0xFF;
        code = new byte[Converter.unpackInt(buf, offs)];
        offs += 4;
        System.arraycopy(buf, offs, code, 0, code.length);
        offs += code.length;
        subprocs = new Procedure[buf[offs++] & 0xFF];
        for (int i = 0; i < subprocs.length; i++) { 
            // Each child gets this procedure as top, rebuilding the upward chain that pack does
            // not store.
            subprocs[i] = new Procedure(prog, this);
            offs = subprocs[i].unpack(buf, offs);
        }
        return offs;
    }
}
