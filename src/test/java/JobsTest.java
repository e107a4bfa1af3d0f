import static org.junit.Assert.*;

import org.junit.Test;

/**
 * One test for each job that PCalc offers its user, reached from the Programs list.
 */
public class JobsTest extends Screens {

    @Test
    public void startListsStoredProgramsNewestFirst() throws Exception {
        assertSame(calc.progList, current());
        assertEquals("Programs", calc.progList.getTitle());
        calc.saveProgram(new Program("Older"));
        calc.saveProgram(new Program("Newer"));
        // A start opens the store and lists what it holds.
        calc.store = null;
        calc.progList.deleteAll();
        calc.startApp();
        assertEquals("Newer", calc.progList.getString(0));
        assertEquals("Older", calc.progList.getString(1));
        assertEquals(calc.programs.size(), calc.progList.size());
    }
}
