/*
 * Launches PrimMidp with no window through MicroEmulator's Headless entry, drives it with the same
 * command and lifecycle calls the host makes, and checks the canvas pixels, the results Form and
 * the text captured from System.out. Each test starts through start or startRun, which set the
 * iteration property, reset the static PrimMidp.times array and read the display back through
 * MIDletBridge. The helpers poll the display by painting the current canvas into an image. endRun
 * tears each run down before the next test, because run threads, system properties and
 * PrimMidp.times are shared by every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PrimMidp in MicroEmulator with no window, as the host does, and presses its soft keys
 * the way the host passes them on.
 */
public class PrimMidpTest {

    /**
     * Opaque ARGB colour as getRGB returns it, compared with pixels to tell blank canvas from
     * drawing.
     */
    private static final int BACKGROUND = 0xFFF0F0F0;

    /**
     * Receives all console output, so tests can search it for printed results.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream stdout;
    private PrimMidp midlet;
    private DisplayAccess display;

    @Before
    public void captureConsole() {
	stdout = System.out;
	// Autoflush makes each println visible to console.toString() at once.
	System.setOut(new PrintStream(console, true));
    }

    @After
    public void endRun() {
	// Its run must not print into, or write times for, the next test.
	midlet.destroyApp(true);
	awaitRunsAtResults();
	System.setOut(stdout);
	// Cleared so a later start(null) runs with the MIDlet's default iteration count.
	System.clearProperty("primTest.iter");
	System.clearProperty("primMidp.exitAtEnd");
    }

    private void start(String iter) {
	if (iter != null)
	    System.setProperty("primTest.iter", iter);
	// -1 marks a time not yet recorded; badOrZeroIterProperty expects it to survive a
	// zero-iteration run.
	Arrays.fill(PrimMidp.times, -1);
	// The system class loader makes the MIDlet's PrimMidp the same class the test casts to and
	// whose static times it reads.
	Headless.main(new String[] { "--appclassloader", "system", "PrimMidp" });
	midlet = (PrimMidp) MIDletBridge.getCurrentMIDlet();
	display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts and waits, as a user would, until the canvas shows the run drawing. */
    private void startRun(String iter) {
	start(iter);
	// White counts as blank along with the background, so only a drawn primitive ends the wait.
	await("drawing", () -> display.getCurrent() instanceof Canvas
	      && Arrays.stream(screen()).anyMatch(p -> p != BACKGROUND && p != 0xFFFFFFFF));
    }

    private static void await(String what, BooleanSupplier condition) {
	// A 20 second deadline; the assertion fails the test naming what never happened.
	long end = System.currentTimeMillis() + 20000;
	while (!condition.getAsBoolean()) {
	    assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	    sleep(20);
	}
    }

    private static void sleep(int millis) {
	try {
	    Thread.sleep(millis);
	} catch (InterruptedException e) {
	    // Rethrown unchecked so the BooleanSupplier lambdas can call sleep.
	    throw new RuntimeException(e);
	}
    }

    /** The run thread of every MIDlet started, with its stack. */
    private static Map<Thread, String> runThreads() {
	Map<Thread, String> runs = new HashMap<Thread, String>();
	for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
	    // Threads are matched by a PrimMidp.run frame on their stack, so runs of earlier MIDlets
	    // still count while they live.
	    String stack = Arrays.toString(t.getValue());
	    if (stack.contains("PrimMidp.run("))
		runs.put(t.getKey(), stack);
	}
	return runs;
    }

    /** Waits until the run thread of every MIDlet started waits at its results. */
    private static void awaitRunsAtResults() {
	// A run is at its results when it is WAITING with no PrimCanvas frame; with no run threads,
	// noneMatch passes at once.
	await("runs at their results", () -> runThreads().entrySet().stream().noneMatch(
	    t -> t.getValue().contains("PrimCanvas") || t.getKey().getState() != Thread.State.WAITING));
    }

    private void press(Command c) {
	// Passes the command with the current displayable, as a soft-key press arrives from the host.
	display.commandAction(c, display.getCurrent());
    }

    private Form awaitResults(Form previous) {
	// 13 items are the 12 primitive times plus the total; the check against previous makes a
	// restart wait for a new Form.
	await("results", () -> display.getCurrent() instanceof Form && display.getCurrent() != previous
	      && ((Form) display.getCurrent()).size() == 13);
	return (Form) display.getCurrent();
    }

    private int resultsPrinted() {
	// Limit -1 keeps trailing empty pieces, so pieces minus one counts the title: "a PrimMidp
	// results" splits into 2 pieces, giving 1.
	return console.toString().split("PrimMidp results", -1).length - 1;
    }

    /** What the canvas shows, painted through the host. */
    private int[] screen() {
	Canvas c = (Canvas) display.getCurrent();
	int w = c.getWidth(), h = c.getHeight();
	Image img = Image.createImage(w, h);
	display.paint(img.getGraphics());
	int[] rgb = new int[w * h];
	img.getRGB(rgb, 0, w, 0, 0, w, h);
	return rgb;
    }

    /** Waits until the run stands still on the canvas, and returns what it shows. */
    private int[] awaitPaused() {
	// A one-element array lets the lambda replace the frame it compares against.
	int[][] last = { screen() };
	await("a paused canvas", () -> {
	    // Two frames taken 150 ms apart that match mean the run has stood still.
	    sleep(150);
	    int[] now = screen();
	    boolean same = Arrays.equals(now, last[0]);
	    last[0] = now;
	    return same;
	});
	// A second check after 300 ms rules out drawing that was only slow.
	sleep(300);
	assertTrue("paused canvas changed", Arrays.equals(last[0], screen()));
	assertTrue(display.getCurrent() instanceof Canvas);
	return last[0];
    }

    /** The colours, background left out, of the pixels that differ from before. */
    private static Set<Integer> newColours(int[] before, int[] after) {
	Set<Integer> colours = new HashSet<Integer>();
	for (int i = 0; i < after.length; i++)
	    if (after[i] != before[i] && after[i] != BACKGROUND)
		colours.add(after[i]);
	return colours;
    }

    /** Steps until a primitive shows; each step draws one primitive in one colour, then pauses. */
    private void stepOnePrimitive(int[] before) {
	// Up to 20 steps, since a step can leave the pixels unchanged.
	for (int tries = 0; tries < 20; tries++) {
	    press(midlet.stepCommand);
	    int[] after = awaitPaused();
	    Set<Integer> colours = newColours(before, after);
	    assertTrue("one step drew " + colours.size() + " colours", colours.size() <= 1);
	    if (colours.size() == 1)
		return;
	    before = after;
	}
	throw new AssertionError("no step drew anything");
    }

    @Test
    public void runShowsEachTimeAndTheTotalOnTheResultsFormAndConsole() {
	startRun(null);
	assertTrue(display.getCurrent() instanceof PrimMidp.PrimCanvas);
	assertEquals(7, display.getCurrentUI().getCommandsUI().size());
	Form f = awaitResults(null);
	assertEquals("PrimMidp results", f.getTitle());
	String[] names = { "Rect", "Rect Dotted", "Rect Filled", "Line", "Line Dotted", "Arc",
			   "Arc Dotted", "Arc Filled", "Round Rect", "Round Rect Dotted",
			   "Round Rect Filled", "String" };
	long total = 0;
	for (int i = 0; i < 12; i++) {
	    String line = ((StringItem) f.get(i)).getText();
	    assertTrue(line, line.matches(names[i] + ": \\d+ ms\n"));
	    // Stripping non-digits turns "Rect: 12 ms\n" into "12"; no name contains a digit.
	    total += Long.parseLong(line.replaceAll("\\D", ""));
	    // trim drops the newline so the line matches as printed to the console.
	    assertTrue(console.toString().contains(line.trim()));
	}
	assertEquals("Total " + total + " ms\n", ((StringItem) f.get(12)).getText());
	assertTrue(console.toString().contains("Total " + total + " ms"));
    }

    @Test
    public void pauseStepAndContinue() {
	startRun("1");
	// Taken before the pause, so pausedFor spans at least the whole paused time, and each time
	// must be shorter.
	long pausedAt = System.currentTimeMillis();
	press(midlet.pauseCommand);
	int[] paused = awaitPaused();
	stepOnePrimitive(paused);
	// A second's wait shows a paused run prints no results.
	sleep(1000);
	assertEquals(0, resultsPrinted());
	long pausedFor = System.currentTimeMillis() - pausedAt;
	press(midlet.continueCommand);
	awaitResults(null);
	for (long t : PrimMidp.times)
	    assertTrue("paused time counted: " + t + " ms", t >= 0 && t < pausedFor);
    }

    @Test
    public void nextTestEndsTheTestAndPausesAtTheStartOfTheNext() {
	startRun("2");
	press(midlet.nextTestCommand);
	awaitPaused();
	// The first test's time is recorded once next-test ends it.
	assertTrue(PrimMidp.times[0] >= 0);
	// The next test has cleared the screen, so one step leaves a single primitive on it.
	press(midlet.stepCommand);
	int[] stepped = awaitPaused();
	// Every opaque pixel differs from the zeroed array, so all drawn colours count.
	assertTrue(newColours(new int[stepped.length], stepped).size() <= 1);
    }

    @Test
    public void clearFillsTheCanvasWithTheBackground() {
	startRun("2");
	press(midlet.pauseCommand);
	awaitPaused();
	press(midlet.clearCommand);
	for (int pixel : screen())
	    assertEquals(BACKGROUND, pixel);
    }

    @Test
    public void restartDuringARunAndOnTheResults() {
	startRun("1");
	press(midlet.pauseCommand);
	awaitPaused();
	press(midlet.restartCommand);
	Form first = awaitResults(null);
	assertEquals(1, resultsPrinted());
	// The run must be parked at its results before the second restart.
	awaitRunsAtResults();
	press(midlet.restartCommand);
	awaitResults(first);
	assertEquals(2, resultsPrinted());
    }

    @Test
    public void exitAndExitAtEndDestroyTheMidlet() {
	startRun("1000");
	press(midlet.exitCommand);
	// Exit removes the MIDlet's context before the command returns.
	assertNull(MIDletBridge.getMIDletContext(midlet));
	awaitRunsAtResults();

	System.setProperty("primMidp.exitAtEnd", "true");
	// Counted before the second start, so the run thread that ends on exitAtEnd brings the count
	// back.
	int runs = runThreads().size();
	start("1");
	PrimMidp m = midlet;
	await("destroyed", () -> MIDletBridge.getMIDletContext(m) == null);
	assertTrue(console.toString().contains("Total "));
	await("the run thread to end", () -> runThreads().size() == runs);
    }

    @Test
    public void manyPassesRunUntilTheHostPausesOrDestroysTheMidlet() throws Exception {
	start("1000");
	// 1000 iterations still have no results after 2 s.
	sleep(2000);
	assertEquals(0, resultsPrinted());
	MIDletBridge.getMIDletAccess(midlet).pauseApp();
	Form results = awaitResults(null);
	// The host starts the MIDlet again when its window is restored.
	int runs = runThreads().size();
	// Starting again must neither add a run thread nor replace the results Form.
	MIDletBridge.getMIDletAccess(midlet).startApp();
	sleep(500);
	assertEquals(runs, runThreads().size());
	assertEquals(results, display.getCurrent());

	startRun("1000");
	// Destroying during a run still prints its results, the second in this test.
	MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	await("results", () -> resultsPrinted() == 2);
    }

    @Test
    public void badOrZeroIterProperty() {
	start("x");
	awaitResults(null);
	// A bad value is reported and the run still records every time.
	assertTrue(console.toString().contains("bad iter property 'x'"));
	for (long t : PrimMidp.times)
	    assertTrue(t >= 0);

	// Zero iterations shows the Form yet leaves every time at -1.
	start("0");
	awaitResults(null);
	for (long t : PrimMidp.times)
	    assertEquals(-1, t);
    }
}
