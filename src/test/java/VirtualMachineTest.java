/*
 * Checks the machine by building code by hand with code(), presetting the operand stack with
 * machine() and running single instructions through apply(). The tests cover operand order for
 * binary operators, the math functions, IF, calls that reach enclosing frames, the stack limits,
 * and the mapping between instruction indexes and pcs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The machine's instructions, run by VirtualMachine on Program's own procedures.
 */
public class VirtualMachineTest {

    /** Code from opcodes, each followed by its operands: a LITERAL's value, a jump's pc or bytes. */
    static byte[] code(int... words) {
        ByteBuffer buf = new ByteBuffer();
        for (int i = 0; i < words.length; i++) {
            int op = words[i];
            int pc = buf.used;
            // The buffer is grown to hold the whole instruction before any byte of it is written.
            buf.extend(pc + VirtualMachine.insnSize[op]);
            buf.arr[pc] = (byte)op;
            if (op == VirtualMachine.LITERAL) {
                // A LITERAL takes the next word as its value, packed as a float after the opcode.
                VirtualMachine.packFloat(buf.arr, pc + 1, new Float(words[++i]));
            } else if (op == VirtualMachine.IF || op == VirtualMachine.GOTO) {
                // A jump takes the next word as a pc, packed as an int.
                Converter.packInt(buf.arr, pc + 1, words[++i]);
            } else {
                for (int k = 1; k < VirtualMachine.insnSize[op]; k++) {
                    // Any other instruction takes one word per remaining byte, for example the
                    // level and index after CALL, LOAD or STORE.
                    buf.arr[pc + k] = (byte)words[++i];
                }
            }
        }
        return buf.toArray();
    }

    static VirtualMachine machine(Program prog, String... operands) throws Exception {
        VirtualMachine vm = new VirtualMachine(prog);
        for (int i = 0; i < operands.length; i++) {
            // Operands are pushed straight onto the stack, parsed as the user's input is, with no
            // instruction run.
            vm.opdStack[vm.oSp++] = VirtualMachine.inputNumber(operands[i]);
        }
        return vm;
    }

    /** Runs op on the operands, pushed in order, and returns the top of the stack. */
    static double apply(int op, String... operands) throws Exception {
        Program prog = new Program("t");
        // One instruction followed by a return, so the run ends right after it.
        prog.main.code = code(op, VirtualMachine.RETURN);
        VirtualMachine vm = machine(prog, operands);
        vm.run();
        // The top of the stack is read back through its printed form.
        return Double.parseDouble(VirtualMachine.printNumber(vm.opdStack[vm.oSp - 1]));
    }

    @Test
    public void binaryOperatorsTakeTheTopAsRightOperand() throws Exception {
        // "2" is pushed last and is the top, so it is the right operand: 7 − 2 = 5 and 7 / 2 =
        // 3.5.
        assertEquals(9, apply(VirtualMachine.ADD, "7", "2"), 0);
        assertEquals(5, apply(VirtualMachine.SUB, "7", "2"), 0);
        assertEquals(14, apply(VirtualMachine.MUL, "7", "2"), 0);
        assertEquals(3.5, apply(VirtualMachine.DIV, "7", "2"), 0);
        assertEquals(0, apply(VirtualMachine.EQ, "7", "2"), 0);
        assertEquals(1, apply(VirtualMachine.NE, "7", "2"), 0);
        assertEquals(1, apply(VirtualMachine.GT, "7", "2"), 0);
        assertEquals(1, apply(VirtualMachine.GE, "7", "2"), 0);
        assertEquals(1, apply(VirtualMachine.GE, "2", "2"), 0);
        assertEquals(0, apply(VirtualMachine.LT, "7", "2"), 0);
        assertEquals(0, apply(VirtualMachine.LE, "7", "2"), 0);
        assertEquals(1, apply(VirtualMachine.LE, "2", "2"), 0);
        assertEquals(Math.atan2(7, 2), apply(VirtualMachine.ATAN2, "7", "2"), 0);
        assertEquals(7, apply(VirtualMachine.MAX, "7", "2"), 0);
        assertEquals(2, apply(VirtualMachine.MIN, "7", "2"), 0);
        assertEquals(49, apply(VirtualMachine.POW, "7", "2"), 0);
        // SWAP exchanges the two values, leaving 7 on top.
        assertEquals(7, apply(VirtualMachine.SWAP, "7", "2"), 0);
    }

    @Test
    public void functionsAndConstants() throws Exception {
        assertEquals(-2, apply(VirtualMachine.NEG, "2"), 0);
        assertEquals(2.5, apply(VirtualMachine.ABS, "-2.5"), 0);
        assertEquals(Math.acos(0.5), apply(VirtualMachine.ACOS, "0.5"), 0);
        assertEquals(Math.asin(0.5), apply(VirtualMachine.ASIN, "0.5"), 0);
        assertEquals(Math.atan(2), apply(VirtualMachine.ATAN, "2"), 0);
        assertEquals(-2, apply(VirtualMachine.CEIL, "-2.5"), 0);
        assertEquals(Math.cos(2), apply(VirtualMachine.COS, "2"), 0);
        assertEquals(Math.exp(2), apply(VirtualMachine.EXP, "2"), 0);
        assertEquals(-3, apply(VirtualMachine.FLOOR, "-2.5"), 0);
        // FRAC keeps the sign, −2.75 giving −0.75, and INT drops the fraction toward zero, giving
        // −2, while FLOOR gives −3.
        assertEquals(-0.75, apply(VirtualMachine.FRAC, "-2.75"), 0);
        assertEquals(-2, apply(VirtualMachine.INT, "-2.75"), 0);
        assertEquals(Math.log(2), apply(VirtualMachine.LOG, "2"), 0);
        assertEquals(3, apply(VirtualMachine.LOG10, "1000"), 0);
        assertEquals(3, apply(VirtualMachine.ROUND, "2.5"), 0);
        assertEquals(Math.sin(2), apply(VirtualMachine.SIN, "2"), 0);
        assertEquals(Math.sqrt(2), apply(VirtualMachine.SQRT, "2"), 0);
        assertEquals(Math.tan(2), apply(VirtualMachine.TAN, "2"), 0);
        assertEquals(Math.E, apply(VirtualMachine.LOAD_E), 0);
        assertEquals(Math.PI, apply(VirtualMachine.LOAD_PI), 0);
        // RND takes no operand.
        double rnd = apply(VirtualMachine.RND);
        assertTrue(rnd >= 0 && rnd <= 1);
    }

    @Test
    public void ifJumpsOnZeroOnly() throws Exception {
        Program prog = new Program("t");
        // 0: if 22, 5: literal 1, 22: return
        prog.main.code = code(VirtualMachine.IF, 22, VirtualMachine.LITERAL, 1, VirtualMachine.RETURN);
        // IF pops its condition: 0 jumps past the literal to the return, leaving the stack empty,
        // while 2 falls through and the literal pushes 1.
        VirtualMachine vm = machine(prog, "0");
        vm.run();
        assertEquals(0, vm.oSp);
        vm = machine(prog, "2");
        vm.run();
        assertEquals(1, vm.oSp);
    }

    @Test
    public void callsReachEnclosingFramesAndReturn() throws Exception {
        Program prog = new Program("t");
        Procedure main = prog.main;
        main.addVariable("a");
        main.addSubproc("f");
        Procedure f = main.subprocs[0];
        f.addVariable("b");
        f.addSubproc("g");
        Procedure g = f.subprocs[0];
        // main stores 3 in its variable a (level 0, index 0), then calls f, subprocedure 0 at
        // level 0.
        main.code = code(VirtualMachine.LITERAL, 3, VirtualMachine.STORE, 0, 0,
                         VirtualMachine.CALL, 0, 0, VirtualMachine.RETURN);
        // f calls g, its own subprocedure at level 1, and then loads its variable b.
        f.code = code(VirtualMachine.CALL, 1, 0, VirtualMachine.LOAD, 1, 0, VirtualMachine.RETURN);
        // g copies main's a into f's b through the display.
        g.code = code(VirtualMachine.LOAD, 0, 0, VirtualMachine.STORE, 1, 0, VirtualMachine.RETURN);
        VirtualMachine vm = new VirtualMachine(prog);
        // Literal, store, call f and call g leave g running above three frames.
        for (int i = 0; i < 4; i++) {
            vm.step();
        }
        assertSame(g, vm.currFrame.proc);
        assertEquals(3, vm.cSp);
        vm.run();
        // Every frame has returned, and the one value left is b's 3 that f loaded.
        assertEquals(0, vm.cSp);
        assertEquals(1, vm.oSp);
        assertEquals("3", VirtualMachine.printNumber(vm.opdStack[0]));
    }

    @Test
    public void stackLimits() throws Exception {
        Program prog = new Program("t");
        // DUP then a jump back to it pushes copies until the stack is full.
        prog.main.code = code(VirtualMachine.DUP, VirtualMachine.GOTO, 0);
        VirtualMachine vm = machine(prog, "1");
        assertThrows(StackOverflowException.class, vm::run);
        // The push that would overflow is refused, so oSp stops at the limit.
        assertEquals(VirtualMachine.OPERAND_STACK_SIZE, vm.oSp);
        prog.main.code = code(VirtualMachine.ADD, VirtualMachine.RETURN);
        // ADD with one operand pops an empty stack.
        assertThrows(StackEmptyException.class, machine(prog, "1")::run);
        prog.main.addSubproc("f");
        Procedure f = prog.main.subprocs[0];
        // f shares main's code, so it calls itself until the call stack is full.
        prog.main.code = code(VirtualMachine.CALL, 0, 0, VirtualMachine.RETURN);
        f.code = prog.main.code;
        VirtualMachine calls = machine(prog);
        assertThrows(StackOverflowException.class, calls::run);
        assertEquals(VirtualMachine.CALL_STACK_SIZE, calls.cSp);
    }

    @Test
    public void instructionsAndPcsMapBothWays() {
        byte[] code = code(VirtualMachine.LITERAL, 1, VirtualMachine.ADD, VirtualMachine.GOTO, 0);
        // The literal takes 17 bytes and ADD 1, so instruction 2, the goto, starts at pc 18, and
        // the goto's 5 bytes end the code at 23.
        assertEquals(18, VirtualMachine.getPcForInstruction(code, 2));
        // The index one past the last instruction maps to the code's length.
        assertEquals(code.length, VirtualMachine.getPcForInstruction(code, 3));
        assertEquals(2, VirtualMachine.getInstructionForPc(code, 18));
        // A pc inside the literal counts up to the next instruction.
        assertEquals(1, VirtualMachine.getInstructionForPc(code, 5));
        // The end of the code maps back to the count of instructions, 3.
        assertEquals(3, VirtualMachine.getInstructionForPc(code, code.length));
    }
}
