/*
 * Runs Sequence.main end to end in child JVMs on three small .cs inputs and checks its per-id
 * token counts, its pairwise similarity output, its exit codes and its usage text. run starts each
 * child and leaves the child's merged output, or a timeout note, in err, which every assertion
 * uses as its failure message. input builds the fixture that all runs share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each run of Sequence.main goes in a JVM of its own: main ends in System.exit and
// MiddleReducer keeps its students in static fields.
public class SequenceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Output of the latest run, or the timeout note when the child was killed.
     */
    private String err;

    private int run(String... args) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The child gets the test's own class path, so it finds Sequence and every library the
        // test sees.
        List<String> cmd = new java.util.ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), "Sequence"));
        cmd.addAll(Arrays.asList(args));
        File log = dir.newFile();
        // With stderr merged into the log, err holds the job log and the usage text whichever
        // stream they go to.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // A run that never ends is stopped, and its endless log is not read.
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            // Waiting after the kill lets the child end before TemporaryFolder deletes the log and
            // the fixture.
            p.destroyForcibly().waitFor();
            err = "no exit in 30 s";
            // -1 matches none of the codes the tests expect (0, 1, 2), so the check fails and
            // shows the timeout note.
            return -1;
        }
        int code = p.exitValue();
        err = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        return code;
    }

    private File input() throws Exception {
        File in = dir.newFolder("in");
        Files.write(new File(in, "a.cs").toPath(), "skip namespace A { x x y }\n".getBytes("UTF-8"));
        Files.write(new File(in, "b.cs").toPath(), "namespace B { x x y }\n".getBytes("UTF-8"));
        // C holds three opening braces and one closing brace, spread over two lines.
        Files.write(new File(in, "c.cs").toPath(), "namespace C { { {\ny z }\n".getBytes("UTF-8"));
        return in;
    }

    private List<String> lines(String path) throws Exception {
        return Files.readAllLines(new File(path).toPath());
    }

    @Test
    public void detectsCopies() throws Exception {
        String out = dir.getRoot() + "/out";
        // Arguments are the input folder, the output folder, the file count and the threshold in
        // percent.
        int code = run(input().getPath(), out, "3", "10");
        assertEquals(err, 0, code);
        // A={namespace:1,x:2,y:1} and C={namespace:1,y:1,z:1}, braces left out: 2/(√6·√3)≈0.471.
        // Counting braces would give 6/(√8·√13)≈0.588.
        assertEquals(Arrays.asList("A B\t100", "A C\t47", "B C\t47"), lines(out + "/part-r-00000"));
    }

    @Test
    public void countsTokensPerId() throws Exception {
        int code = run(input().getPath(), dir.getRoot() + "/out", "3", "10");
        assertEquals(err, 0, code);
        // Rows here have the form "id  token\tcount", sorted by id and then by token.
        List<String> rows = lines("/HW_temp/part-r-00000");
        assertEquals(Arrays.asList("A  namespace\t1", "A  x\t2", "A  y\t1", "A  {\t1", "A  }\t1"), rows.subList(0, 5));
        assertEquals("C  {\t3", rows.get(rows.size() - 2));
        // Each of A, B and C has five distinct tokens, so 3·5 = 15 rows.
        assertEquals(15, rows.size());
    }

    @Test
    public void scoreAtThresholdIsNotWrittenAndOldOutputGoes() throws Exception {
        File out = dir.newFolder("out");
        Files.write(new File(out, "part-r-00000").toPath(), "old\n".getBytes("UTF-8"));
        // A threshold of 47 equals the A–C and B–C scores, and both rows drop, so only scores
        // above it are written.
        int code = run(input().getPath(), out.getPath(), "3", "47");
        assertEquals(err, 0, code);
        assertEquals(Arrays.asList("A B\t100"), lines(out + "/part-r-00000"));
    }

    @Test
    public void failedFirstJobExits1() throws Exception {
        File in = input();
        // d.cs.gz holds plain text under a .gz name, and the file count becomes 4.
        Files.write(new File(in, "d.cs.gz").toPath(), "namespace D { x }\n".getBytes("UTF-8"));
        String out = dir.getRoot() + "/out";
        int code = run(in.getPath(), out, "4", "10");
        assertEquals(err, 1, code);
        // The final output folder must not exist after the first job fails.
        assertTrue(err, err.contains("failed with state FAILED") && !new File(out).exists());
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        // Three arguments instead of four give exit code 2 and the usage text.
        assertEquals(2, run("in", "out", "3"));
        assertTrue(err, err.startsWith("Usage: cheat.jar <in><out>< file nmbers><Cheat Threshold>\n使用方式:"));
    }
}
