/*
 * Feeds Spiglet through Main and checks the resulting Kanga lines for register reuse,
 * procedure-prefixed labels, liveness around loops, argument passing, spilling under pressure and
 * the syntax-error exit. translate captures standard output in the same JVM; the error case starts
 * a separate JVM because Main calls System.exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainTest {
    // Runs Main on the Spiglet as a user does and returns the Kanga lines.
    static List<String> translate(String spiglet) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream kanga = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(spiglet.getBytes()));
            System.setOut(new PrintStream(kanga));
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return Arrays.asList(kanga.toString().split("\n"));
    }

    /**
     * Checks membership only, so neither order nor extra lines are tested.
     */
    static void assertHas(List<String> kanga, String... lines) {
        for (String line : lines)
            assertTrue(line + " in " + kanga, kanga.contains(line));
    }

    @Test
    public void mainOnly() {
        // Header [0] [0] [0] means no arguments, no stack slots and no CALL. TEMP 4 reuses t0 once
        // TEMP 1's last read is past, and the HLOAD result reaches t0 through v0.
        assertHas(translate("MAIN MOVE TEMP 1 5 MOVE TEMP 2 PLUS TEMP 1 2 MOVE TEMP 3 MINUS TEMP 2 TEMP 1"
                + " MOVE TEMP 4 TIMES TEMP 3 3 MOVE TEMP 5 LT TEMP 4 TEMP 2 MOVE TEMP 6 HALLOCATE 8"
                + " HSTORE TEMP 6 4 TEMP 4 HLOAD TEMP 7 TEMP 6 4 PRINT TEMP 7 NOOP ERROR END"),
            "MAIN [0] [0] [0]", "\tMOVE t0 5", "\tMOVE t1 PLUS t0 2", "\tMOVE t2 MINUS t1 t0",
            "\tMOVE t0 TIMES t2 3", "\tMOVE t2 LT t0 t1", "\tMOVE t1 HALLOCATE 8", "\tHSTORE t1 4 t0",
            "\tHLOAD v0 t1 4", "\tMOVE t0 v0", "\tPRINT t0", "\tNOOP", "\tERROR", "END", "//NOTSPILLED");
    }

    @Test
    public void labelsAndJumps() {
        List<String> kanga = translate("MAIN MOVE TEMP 1 0 MOVE TEMP 2 7"
            + " L1 MOVE TEMP 3 LT TEMP 1 3 CJUMP TEMP 3 L2 MOVE TEMP 4 PLUS TEMP 1 1"
            + " MOVE TEMP 1 TEMP 4 JUMP L1 L2 PRINT TEMP 2 END"
            + " F [1] BEGIN CJUMP TEMP 0 L1 L1 NOOP RETURN TEMP 0 END");
        // Labels get the procedure's name as a prefix, so MAIN's L1 and F's L1 stay distinct.
        assertHas(kanga, "MAIN_L1", "\tCJUMP t2 MAIN_L2", "\tJUMP MAIN_L1", "MAIN_L2", "\tCJUMP t0 F_L1",
            "F_L1", "\tMOVE t1 7", "\tPRINT t1");
        // TEMP 2 is live across the back edge, so TEMP 4 must not take its register
        assertFalse(kanga.contains("\tMOVE t1 PLUS t0 1"));
    }

    @Test
    public void argumentLiveAroundLoopAtStatementZero() {
        // TEMP 0 is read again after the JUMP back to statement 0, so TEMP 3 must not take t0
        List<String> kanga = translate("MAIN END F [2] BEGIN L0 MOVE TEMP 1 PLUS TEMP 1 1"
            + " MOVE TEMP 2 LT TEMP 1 TEMP 0 MOVE TEMP 3 TIMES TEMP 1 2 PRINT TEMP 3"
            + " CJUMP TEMP 2 L1 JUMP L0 L1 NOOP RETURN TEMP 1 END");
        // TEMP 0 is copied from a0 at entry and still holds t0 where the loop reads it.
        assertHas(kanga, "\tMOVE t0 a0", "\tMOVE t2 LT t1 t0");
        assertFalse(kanga.contains("\tMOVE t0 TIMES t1 2"));
    }

    @Test
    public void procedureWithSixArguments() {
        // Arguments one to four go in a0-a3 and five and six by PASSARG 1 and 2. MAIN's [10] is
        // the ten t0-t9 slots around the CALL. Six's [10] is its two argument slots plus eight for
        // s0-s7, and it loads arguments 4 and 5 from SPILLEDARG 0 and 1.
        assertHas(translate("MAIN MOVE TEMP 1 1 MOVE TEMP 2 2 MOVE TEMP 3 3 MOVE TEMP 4 4 MOVE TEMP 5 5"
                + " MOVE TEMP 6 6 MOVE TEMP 7 CALL Six (TEMP 1 TEMP 2 TEMP 3 TEMP 4 TEMP 5 TEMP 6)"
                + " PRINT TEMP 7 END Six [6] BEGIN MOVE TEMP 6 PLUS TEMP 4 TEMP 5 RETURN TEMP 6 END"),
            "MAIN [0] [10] [6]", "\tMOVE a0 t0", "\tMOVE a1 t1", "\tMOVE a2 t2", "\tMOVE a3 t3",
            "\tPASSARG 1 t4", "\tPASSARG 2 t5", "\tCALL Six", "\tMOVE t6 v0", "Six [6] [10] [0]",
            "\tALOAD v0 SPILLEDARG 0", "\tMOVE t4 v0", "\tALOAD v0 SPILLEDARG 1", "\tMOVE t5 v0",
            "\tMOVE t6 PLUS t4 t5", "\tMOVE v0 t6");
    }

    @Test
    public void registerPressureSpills() {
        StringBuilder spiglet = new StringBuilder("MAIN MOVE TEMP 0 0");
        for (int i = 1; i <= 20; i++)
            spiglet.append(" MOVE TEMP " + i + " " + i);
        for (int i = 1; i <= 20; i++)
            spiglet.append(" MOVE TEMP 0 PLUS TEMP " + i + " TEMP 0");
        List<String> kanga = translate(spiglet + " PRINT TEMP 0 END");
        // TEMP 0 and TEMPs 1-20 are all live at the first PLUS, 21 temps for 18 registers. The
        // three that start last, TEMPs 18-20, spill to slots 0-2, hence [3].
        assertHas(kanga, "MAIN [0] [3] [0]", "\tASTORE SPILLEDARG 0 v0", "\tALOAD v1 SPILLEDARG 0",
            "\tASTORE SPILLEDARG 2 v0", "//SPILLED");
    }

    @Test
    public void syntaxErrorPrintsNoKanga() throws Exception {
        File out = File.createTempFile("kanga", ".kg"), err = File.createTempFile("kanga", ".err");
        // A separate JVM on the same classpath, since Main's System.exit would otherwise end the
        // test run.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "Main").redirectOutput(out).redirectError(err).start();
        p.getOutputStream().write("MAIN MOVE TEMP 1 END".getBytes());
        // Closing its standard input gives the parser end of input after the incomplete MOVE.
        p.getOutputStream().close();
        assertEquals(1, p.waitFor());
        assertTrue(Files.readString(err.toPath()).contains("Encountered"));
        // Parsing fails before anything is printed, so standard output stays empty.
        assertEquals("", Files.readString(out.toPath()));
    }
}
