/*
 * Packs a program that has each part pack writes, then rebuilds it under record id 9 and checks
 * every part. The parts are a non-ASCII name and description, two input parameters with one value
 * set, a variable, procedures nested two deep and code. Packing the copy again must give the same
 * bytes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgramTest {

    @Test
    public void unpackRebuildsWhatPackWrote() throws Exception {
        Program prog = new Program("Aire du cercle");
        prog.description = "Déjà vu";
        prog.addInputParam("r");
        prog.addInputParam("échelle");
        prog.inputParams[0] = VirtualMachine.inputNumber("-2.5");
        Procedure main = prog.main;
        main.addVariable("a");
        main.addSubproc("f");
        Procedure f = main.subprocs[0];
        f.addVariable("b");
        f.addSubproc("g");
        main.addSubproc("h");
        main.code = VirtualMachineTest.code(VirtualMachine.LITERAL, 7, VirtualMachine.CALL, 0, 1,
                                            VirtualMachine.RETURN);
        Program copy = new Program(9, prog.pack());
        assertEquals(9, copy.recordId);
        assertEquals(prog.name, copy.name);
        assertEquals(prog.description, copy.description);
        assertArrayEquals(prog.inputParamNames, copy.inputParamNames);
        assertEquals("-2.5", copy.inputParams[0].toString());
        // A parameter whose value was never set reads back as 0.
        assertEquals("0", copy.inputParams[1].toString());
        assertArrayEquals(main.code, copy.main.code);
        assertArrayEquals(new String[] { "a" }, copy.main.vars);
        Procedure g = copy.main.subprocs[0].subprocs[0];
        assertEquals("g", g.name);
        // Rebuilding restores nesting: g sits two levels below main, with f as its top.
        assertEquals(2, g.level);
        assertSame(copy.main.subprocs[0], g.top);
        assertArrayEquals(new String[] { "b" }, g.top.vars);
        assertEquals("h", copy.main.subprocs[1].name);
        assertArrayEquals(prog.pack(), copy.pack());
    }
}
