import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Procedure's removal of procedures, variables and parameters, the renumbering that follows, and
 * the jump targets kept in step with inserted and removed instructions.
 */
public class ProcedureTest {
    static final int CALL = VirtualMachine.CALL, LOAD = VirtualMachine.LOAD,
        STORE = VirtualMachine.STORE, INPUT = VirtualMachine.INPUT, GOTO = VirtualMachine.GOTO,
        RETURN = VirtualMachine.RETURN;

    static byte[] code(int... words) {
        return VirtualMachineTest.code(words);
    }

    @Test
    public void subprocedureInUseStaysAndLaterCallsRenumber() {
        Procedure main = new Program("t").main;
        main.addSubproc("a");
        main.addSubproc("b");
        main.addSubproc("c");
        Procedure a = main.subprocs[0];
        a.addSubproc("x");
        a.addSubproc("y");
        a.addSubproc("z");
        // a calls main's c and its own z, both index 2 at different levels.
        a.code = code(CALL, 0, 2, CALL, 1, 2, RETURN);
        assertFalse(main.removeSubproc(2));
        assertTrue(main.removeSubproc(1));
        assertEquals("c", main.subprocs[1].name);
        assertArrayEquals(code(CALL, 0, 1, CALL, 1, 2, RETURN), a.code);
    }

    @Test
    public void variableInUseStaysAndLaterAccessesRenumber() {
        Procedure main = new Program("t").main;
        main.addVariable("u");
        main.addVariable("v");
        main.addVariable("w");
        main.addSubproc("a");
        Procedure a = main.subprocs[0];
        a.addVariable("p");
        a.addVariable("q");
        a.addVariable("r");
        a.code = code(LOAD, 0, 2, STORE, 1, 2, RETURN);
        assertFalse(main.removeVariable(2));
        assertTrue(main.removeVariable(1));
        assertArrayEquals(new String[] { "u", "w" }, main.vars);
        assertArrayEquals(code(LOAD, 0, 1, STORE, 1, 2, RETURN), a.code);
    }

    @Test
    public void parameterInUseStaysAndLaterInputsRenumber() {
        Program prog = new Program("t");
        prog.addInputParam("p");
        prog.addInputParam("q");
        prog.addInputParam("r");
        prog.main.addSubproc("a");
        Procedure a = prog.main.subprocs[0];
        a.code = code(INPUT, 2, RETURN);
        assertFalse(prog.removeInputParam(2));
        assertTrue(prog.removeInputParam(0));
        assertArrayEquals(new String[] { "q", "r" }, prog.inputParamNames);
        assertEquals(2, prog.inputParams.length);
        assertArrayEquals(code(INPUT, 1, RETURN), a.code);
    }

    @Test
    public void jumpTargetsFollowInsertAndRemove() {
        Procedure main = new Program("t").main;
        // 0: goto 10, 5: goto 5, 10: dup, 11: return
        main.code = code(GOTO, 10, GOTO, 5, VirtualMachine.DUP, RETURN);
        // A target at the insertion point keeps reaching the instruction that moved on.
        main.addInstruction(10, VirtualMachine.NEG);
        assertEquals(11, Converter.unpackInt(main.code, 1));
        assertEquals(5, Converter.unpackInt(main.code, 6));
        main.removeInstruction(10);
        assertEquals(10, Converter.unpackInt(main.code, 1));
        // A removed target lands on the instruction that followed it.
        main.removeInstruction(10);
        assertEquals(10, Converter.unpackInt(main.code, 1));
        assertEquals(RETURN, main.code[10]);
        assertEquals(5, Converter.unpackInt(main.code, 6));
    }
}
