/*
 * Runs a virtual machine on its own thread while a second thread shows elapsed whole seconds, with
 * the volatile terminated flag shared by both threads and the UI thread. Stop clears vm.running
 * and sets the flag, and the executor then opens a Debugger once run returns. A normal finish
 * opens ShowResults with the elapsed milliseconds. An arithmetic, stack-empty or stack-overflow
 * exception shows an error alert that returns to a Debugger.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class Monitor extends Form implements CommandListener {
    PCalc calc;
    Launcher parent;
    VirtualMachine vm;
    StringItem item;
    TimerThread timer;
    ExecutorThread executor;
    long startTime;
    /**
     * Set by the UI thread on Stop and by the executor when the run ends; it is volatile so that
     * the other threads see the change.
     */
    volatile boolean terminated;

    static final long SECOND = 1000;

    Monitor(PCalc calc, Launcher parent, VirtualMachine vm) {
        super("Running...");
        this.calc = calc;
        this.parent = parent;
        this.vm = vm;
        item = new StringItem("Elapsed time", "0");
        append(item);
        setCommandListener(this);
        addCommand(PCalc.STOP_CMD);
        Display.getDisplay(calc).setCurrent(this);
        // This is recorded before either thread starts, and Thread.start makes the value visible
        // to both.
        startTime = System.currentTimeMillis();
        timer = new TimerThread(this);
        executor = new ExecutorThread(this);
        timer.start();
        executor.start();
    }    

    static class TimerThread extends Thread {
        private final Monitor monitor;
        TimerThread(Monitor monitor) { 
            this.monitor = monitor;
        }

        public void run() { 
            try  { 
                // The thread sleeps before it checks the flag, so the display may update once more
                // after the run ends. Elapsed milliseconds are truncated to seconds, so 2500 shows
                // as 2.
                while (!monitor.terminated) { 
                    Thread.sleep(SECOND);
                    long time = System.currentTimeMillis();
                    monitor.item.setText(Integer.toString((int)((time - monitor.startTime)/SECOND)));
                }
            } catch (InterruptedException x) {}
        }
    }

    static class ExecutorThread extends Thread {
        private final Monitor monitor;
        ExecutorThread(Monitor monitor) { 
            this.monitor = monitor;
        }
        public void run() { 
            try {
                monitor.vm.run();
            } catch (ArithmeticException x) {
                // Each catch sets the flag first, so the timer stops before the error alert and
                // its Debugger are shown.
                monitor.terminated = true;
                monitor.calc.showError("Arithmetic exception", 
                             new Debugger(monitor.calc, monitor.parent, monitor.vm, false));
                return;
            } catch (StackEmptyException x) {
                monitor.terminated = true;
                monitor.calc.showError("Stack empty", 
                                       new Debugger(monitor.calc, monitor.parent, monitor.vm, false));
                return;
            } catch (StackOverflowException x) {
                monitor.terminated = true;
                monitor.calc.showError("Stack overflow", 
                                       new Debugger(monitor.calc, monitor.parent, monitor.vm, false));
                return;
            }
            // A set flag here means Stop was pressed during the run, so the user continues in a
            // Debugger instead of seeing results.
            if (monitor.terminated) { 
                new Debugger(monitor.calc, monitor.parent, monitor.vm, true);
            } else { 
                // The run has ended, so the timer stops counting.
                monitor.terminated = true;
                long time = System.currentTimeMillis();
                new ShowResults(monitor.calc, monitor.parent, monitor.vm, (int)(time - monitor.startTime));
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PCalc.STOP_CMD) { 
            vm.running = false;
            terminated = true;
        }
    }
}
