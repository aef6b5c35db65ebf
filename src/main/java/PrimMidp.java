/*
 * A drawing benchmark: the MIDlet starts one worker thread that runs timed drawing tests into an
 * off-screen image on a canvas, then lists each test's time and a total on a results form.
 * Commands arrive on the event thread and only set flags on the canvas or the MIDlet; the drawing
 * loop reads those flags at each pause point. Restart ends the current run and wakes the worker if
 * it is waiting at the results, so the worker loop runs again. randomCoordinates must run before
 * runTest, because every test reads the arrays it builds.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PrimMidp extends MIDlet implements Runnable, CommandListener {

    private Display display;
    private PrimCanvas canvas;
    /**
     * Set by the Restart command on the event thread and read by the worker thread after the tests
     * and after the results wait.
     */
    private boolean doRestart;
    /**
     * True only while the worker waits at the results under this object's lock; Restart sends
     * notify only then.
     */
    private boolean waitingAtResult = false;
    private boolean started = false;

    /**
     * Milliseconds per test, indexed by testNum in run order: drawRectTest(false) fills 0 and 1,
     * drawRectTest(true) 2, drawLineTest 3 and 4, the arc tests 5 to 7, the round rect tests 8 to
     * 10, drawStringTest 11.
     */
    public static long[] times = new long[12];
    
    /**
     * Labels for times, in the same index order.
     */
    private static String[] names = {
	"Rect",
	"Rect Dotted",
	"Rect Filled",
	"Line",
	"Line Dotted",
	"Arc",
	"Arc Dotted",
	"Arc Filled",
	"Round Rect",
	"Round Rect Dotted",
	"Round Rect Filled",
	"String",
    };

    Command pauseCommand    = new Command("Pause", Command.SCREEN, 10);
    Command stepCommand     = new Command("Step", Command.STOP, 1);
    Command continueCommand = new Command("Continue", Command.OK, 20);
    Command clearCommand    = new Command("Clear", Command.SCREEN, 10);
    Command restartCommand  = new Command("Restart", Command.SCREEN, 20);
    Command exitCommand     = new Command("Exit", Command.STOP, 5);
    Command nextTestCommand = new Command("Next Test", Command.OK, 6);
    
    public PrimMidp() {
	display = Display.getDisplay(this);
	canvas = new PrimCanvas(this);
	waitingAtResult = false;
    }
    
    protected void startApp() throws MIDletStateChangeException {
	// A resume after pauseApp keeps the one run thread and the screen it shows.
	if (started)
	    return;
	started = true;
	try {
	    canvas.addCommand(restartCommand);
	    canvas.addCommand(pauseCommand);
	    canvas.addCommand(continueCommand);
	    canvas.addCommand(clearCommand);
	    canvas.addCommand(nextTestCommand);
	    canvas.addCommand(exitCommand);
	    canvas.addCommand(stepCommand);
	    
	    canvas.setCommandListener(this);
	    display.setCurrent(canvas);
	    
	    // Fills data, colors, fonts and anchors before the worker starts, since runTest reads them
	    // without checking.
	    canvas.randomCoordinates();
	    
	    (new Thread(this)).start();
	} catch (Throwable t) {
	    t.printStackTrace();
	}
    }
    
    protected void pauseApp() {
	canvas.endTest();
    }
    
    protected void destroyApp(boolean unconditional) {
	canvas.endTest();
    }
    
    private void outputResultLine(Form f, String s) {
	f.append(s + "\n");
	System.out.println(s);
    }
    
    /**
     * Each pass runs every test, then either reruns on Restart or shows the results and ends the
     * thread.
     */
    public void run() {
	while (true) {
	    
	    doRestart = false;
	    
	    display.setCurrent(canvas);
	    
	    try {
		canvas.runTest();
	    } catch (Throwable t) {
		System.out.println("tests failed with exception:");
		t.printStackTrace();
	    }
	    // Restart sets doRestart and ends the tests early, so the partial timings are not shown.
	    if (doRestart)
		continue;
	    
	    
	    Form f = new Form("PrimMidp results");
	    f.addCommand(restartCommand);
	    f.addCommand(exitCommand);
	    f.setCommandListener(this);
	    
	    display.setCurrent(f);

	    System.out.println("PrimMidp results");
	    
	    // Entries a run did not reach keep their values from an earlier run, or zero on the first
	    // run.
	    long totalTime = 0;
	    for (int i= 0; i < times.length; i++) {
		outputResultLine(f, names[i] + ": " + times[i] + " ms");
		totalTime += times[i];
	    }
	    outputResultLine(f, "Total " + totalTime + " ms");
	    
	    // The flag is set under the same lock that Restart takes, so notify is only sent while
	    // this thread is waiting here; a Restart pressed before that is seen in doRestart.
	    synchronized (this) {
		try {
		    // Any value of this property makes the MIDlet quit right after printing the results.
		    if (System.getProperty("primMidp.exitAtEnd") != null) {
			destroyApp(true);
			notifyDestroyed();
			return;
		    }
		    waitingAtResult = true;
		    if (! doRestart)
			wait();
		    waitingAtResult = false;
		} catch (Exception e) { }
	    }
	    
	    // Without a Restart, the worker thread ends here and the results form stays on screen.
	    if (! doRestart)
		break;
	    // otherwise loop to rerun tests
	}
    }
    
    public void commandAction(final Command c, final Displayable d) {
	if (c == exitCommand) {
	    destroyApp(false);
	    notifyDestroyed();
	} else if (c == restartCommand) {
	    // The flag is set before endTest so that it is already true when runTest returns on the
	    // worker thread.
	    doRestart = true;
	    canvas.endTest();
	    synchronized (this) {
		if (waitingAtResult) {
		    notify();
		}
	    }
	} else {
	    // These commands only change canvas flags or the off-screen image; the worker sees the
	    // flags at its next pausePoint.
	    if (c == pauseCommand) {
		canvas.pause();
	    } else if (c == stepCommand) {
		canvas.step();
	    } else if (c == continueCommand) {
		canvas.cont();
	    } else if (c == clearCommand) {
		canvas.clearScrn();
	    } else if (c == nextTestCommand) {
		canvas.nextTest();
	    }
	}
    }
    
    /**
     * Tests draw into scrnImage through scrnGraphics; paint only copies that image, and pausePoint
     * asks for a repaint after each primitive.
     */
    public static class PrimCanvas extends Canvas {
	
	private Image scrnImage;
	private Graphics scrnGraphics;
	
	
	private boolean endTestRequested;
	private boolean paused;
	private boolean step;
	private boolean stopAtNextTest;
	
	/*
	 * Random coordinates, colors, fonts and anchors for the test runs.
	 */
	private int[] data;
	private int[] colors;
	private Font[] fonts;
	private int[] textAnchors;
	private int[] imageAnchors;
	/**
	 * Number of full passes over all tests, 1 unless primTest.iter parses; each pass overwrites
	 * times, so only the last pass is reported.
	 */
	private int iterations;
	private int testNum;
	private long testStartTime;
	/**
	 * Milliseconds spent waiting while paused in the current test; interTestPoint subtracts it
	 * from that test's time.
	 */
	private long wastedTime; 
	
	private final PrimMidp owner;
	
	public PrimCanvas(PrimMidp owner) {
	    super();
	    this.owner = owner;
	    iterations = 1;
	    
	    // The off-screen image keeps the canvas size seen at construction.
	    scrnImage = Image.createImage(getWidth(), getHeight());
	    scrnGraphics = scrnImage.getGraphics();
	    
	    String iterProp = System.getProperty("primTest.iter");
	    if (iterProp != null) {
		try {
		    iterations = Integer.parseInt(iterProp);
		} catch (NumberFormatException e) {
		    System.out.println("bad iter property '" + iterProp + "'");
		    // An unparsable value leaves iterations at 1.
		    return;
		}
	    }
	}
	
	protected void paint(Graphics g) {
	    g.drawImage(scrnImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	public void runTest() {
	    // Resetting the flags keeps a pause, step or end request from a previous run from
	    // affecting this one.
	    endTestRequested = false;
	    paused = false;
	    step = false;
	    stopAtNextTest = false;
	    
	    
	    for (int i = 1; i <= iterations; i++) {
		testNum = 0;
		testStartTime = System.currentTimeMillis();
		wastedTime = 0;
		drawRectTest(false);
		if (endTestRequested) return;
		drawRectTest(true);
		if (endTestRequested) return;
		drawLineTest();
		if (endTestRequested) return;
		drawArcTest(false);
		if (endTestRequested) return;
		drawArcTest(true);
		if (endTestRequested) return;
		drawRoundRectTest(false);
		if (endTestRequested) return;
		drawRoundRectTest(true);
		if (endTestRequested) return;
		drawStringTest();
		if (endTestRequested) return;
	    }
	}

	public void randomCoordinates() {
	    data = new int[10000];

	    // The fixed seed gives the same figures on every launch, so timings are comparable between
	    // runs.
	    Random r = new Random(0);
	    int range = getWidth();
	    if (getHeight() > range) range = getHeight();

	    for (int i = 0; i < data.length; i++) {
		// Masking to 24 bits makes the value non-negative, so the remainder lies in 0 to range-1;
		// for a 176 by 208 screen, range is 208 and 1000 gives 168.
		int rand = r.nextInt() & 0x00FFFFFF;
		data[i] = rand % range;
	    }

	    colors = new int[9];

	    // Entries 0 to 7 are drawing colors chosen with & 7; entry 8 is the background used by
	    // clearScrn.
	    scrnGraphics.setColor(128, 128, 128);
	    colors[0] = scrnGraphics.getColor();
	    scrnGraphics.setColor(255, 255, 255);
	    colors[1] = scrnGraphics.getColor();
	    scrnGraphics.setColor(255, 255, 0);
	    colors[2] = scrnGraphics.getColor();
	    scrnGraphics.setColor(0, 0, 255);
	    colors[3] = scrnGraphics.getColor();
	    scrnGraphics.setColor(0, 255, 255);
	    colors[4] = scrnGraphics.getColor();
	    scrnGraphics.setColor(255, 0, 0);
	    colors[5] = scrnGraphics.getColor();
	    scrnGraphics.setColor(0, 255, 0);
		colors[6] = scrnGraphics.getColor();
	    scrnGraphics.setColor(0, 0, 0);
	    colors[7] = scrnGraphics.getColor();
	    scrnGraphics.setColor(240, 240, 240);
	    colors[8] = scrnGraphics.getColor();
	    
	    fonts = new Font[4];
	    fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	    fonts[2] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);
	    fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	    
	    textAnchors = new int[9];
	    int hor[] = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };
	    int vert[] = { Graphics.TOP, Graphics.BASELINE, Graphics.BOTTOM };
	    // Entry 3*i + j pairs horizontal i with vertical j, so HCENTER|BOTTOM is entry 5.
	    for (int i = 0; i < 3; i++)
		for (int j = 0; j < 3; j++)
		    textAnchors[3*i + j] = hor[i] | vert[j];

	    imageAnchors = new int[9];
	    // The image set uses VCENTER in place of BASELINE for the middle vertical position.
	    vert[1] = Graphics.VCENTER;
	    for (int i = 0; i < 3; i++)
		for (int j = 0; j < 3; j++)
		    imageAnchors[3*i + j] = hor[i] | vert[j];
	}
	
	private void sleep(int millis) {
	    try {
		Thread.sleep(millis);
	    } catch (InterruptedException e) {
	    }
	}
	
	public void clearScrn() {
	    // The color and stroke style are restored, so a test that clears keeps its current
	    // settings.
	    int oldColor = scrnGraphics.getColor();
	    scrnGraphics.setColor(colors[8]);
	    int oldStyle = scrnGraphics.getStrokeStyle();
	    scrnGraphics.setStrokeStyle(Graphics.SOLID);

	    scrnGraphics.fillRect(0, 0, getWidth(), getHeight());
	    scrnGraphics.setColor(oldColor);
	    scrnGraphics.setStrokeStyle(oldStyle);
	}
	
	public void pause() {
	    synchronized (this) {
		this.paused = true;
		// Clearing step stops a pending step from letting one more primitive through.
		this.step = false;
		notify();
	    }
	}

	public void cont() {
	    synchronized (this) {
		this.paused = false;
		notify();
	    }
	}

	public void step() {
	    synchronized (this) {
		this.paused = true;
		// With step set, pausePoint's loop does not wait; it then clears step, so exactly one
		// primitive is drawn before the next wait.
		this.step = true;
		notify();
	    }
	}
	
	public void endTest() {
	    synchronized (this) {
		this.endTestRequested = true;
		// cont clears paused and notifies, so a worker waiting in pausePoint wakes and sees the
		// end request; the canvas lock is reentrant.
		this.cont();
	    }
	}
	
	public void nextTest() {
	    synchronized (this) {
		// The request takes effect at the next interTestPoint, which turns it into a pause.
		this.stopAtNextTest = true;
		this.cont();
	    }
	}
	
	private void pausePoint() {
	    repaint();

	    synchronized(this) {
		// The loop checks its condition again after each notify; the time each wait takes goes
		// into wastedTime, so it is not counted in the test's time.
		while (paused & !step
		       && !endTestRequested) {
		    long wastedStart = System.currentTimeMillis();
		    try {
			wait();
		    } catch (InterruptedException e) {
		    }
		    wastedTime += System.currentTimeMillis() - wastedStart;
		}
		
		if (step) {
		    step = false;
		}
	    }
	}
	
	private void interTestPoint() {
	    long now = System.currentTimeMillis();
	    // Example: start 1000, now 4500, wasted 500 gives 3000 ms for this test.
	    times[testNum] = now - testStartTime - wastedTime;
	    wastedTime = 0;
	    testStartTime = now;
	    testNum++;
	    synchronized (this) {
		if (stopAtNextTest) {
		    this.paused = true;
		    this.step = false;
		    stopAtNextTest = false;
		}
	    }
	    pausePoint();
	}
	
	/**
	 * Two timed tests, solid lines then dotted lines; the bound length-10 keeps i+4 in range,
	 * giving 9991 solid and 9986 dotted lines.
	 */
	void drawLineTest() {
	    clearScrn();
	    int[] d = data;
	    scrnGraphics.setStrokeStyle(Graphics.SOLID);
	    for (int i = d.length-10; i >= 0; i--) {
		scrnGraphics.setColor(colors[d[i+4] & 7]);
		scrnGraphics.drawLine(d[i], d[i+1], d[i+2], d[i+3]);
		// Checked before pausePoint, so an end request returns without recording a time for the
		// unfinished test.
		if (endTestRequested) return;
		pausePoint();
	    }
	    interTestPoint();
	    clearScrn();
	    scrnGraphics.setStrokeStyle(Graphics.DOTTED);
	    for (int i = d.length - 15; i >= 0; i--) {
		scrnGraphics.setColor(colors[d[i+4] & 7]);
		scrnGraphics.drawLine(d[i], d[i+1], d[i+2], d[i+3]);
		if (endTestRequested) return;
		pausePoint();
	    }
	    interTestPoint();
	}

	class Rect {
	    int x, y;
	    int width, height;
	    
	    /**
	     * Orders the two corners so the width and height are not negative: (50,10,20,40) gives x
	     * 20, width 30, y 10, height 30.
	     */
	    void getRect(int[] data, int i) {
		if (data[i] < data[i+2]) {
		    x = data[i];
		    width = data[i+2] - data[i];
		} else {
		    x = data[i+2];
		    width = data[i] - data[i+2];
		}
		if (data[i+1] < data[i+3]) {
		    y = data[i+1];
		    height = data[i+3] - data[i+1];
		} else {
		    y = data[i+3];
		    height = data[i+1] - data[i+3];
		}
	    }
	    
	}
	
	
	/**
	 * With fill there is one timed test; without it there are two, solid then dotted, matching the
	 * three arc entries in names.
	 */
	void drawArcTest(boolean fill) {
	    Rect r = new Rect();
	    clearScrn();
	    int[] d = data;
	    scrnGraphics.setStrokeStyle(Graphics.SOLID);
	    for (int i = d.length - 10; i >= 0; i--) {
		r.getRect(d, i);
		scrnGraphics.setColor(colors[d[i+4] & 7]);
		if (fill) {
		    // Start angle and arc extent each fall in 0 to 359 degrees.
		    scrnGraphics.fillArc(r.x, r.y, r.width, r.height, 
					 d[i+4] % 360, d[i+5] % 360);
		} else {
		    scrnGraphics.drawArc(r.x, r.y, r.width, r.height, 
					 d[i+4] % 360, d[i+5] % 360);
		}
		if (endTestRequested) return;
		pausePoint();
	    }
	    if (! fill) {
		interTestPoint();
		clearScrn();
		scrnGraphics.setStrokeStyle(Graphics.DOTTED);
		for (int i = d.length - 15; i >= 0; i--) {
		    r.getRect(d, i);
		    scrnGraphics.setColor(colors[d[i+4] & 7]);
		    scrnGraphics.drawArc(r.x, r.y, r.width, r.height, 
					 d[i+4] % 360, d[i+5] % 360);
		    if (endTestRequested) return;
		    pausePoint();
		}
	    }
	    interTestPoint();
	}
	
	/**
	 * Same structure as drawArcTest: one timed test when filled, solid and dotted outlines
	 * otherwise.
	 */
	void drawRectTest(boolean fill) {
	    Rect r = new Rect();
	    clearScrn();
	    int[] d = data;
	    scrnGraphics.setStrokeStyle(Graphics.SOLID);
	    for (int i = d.length - 10; i >= 0; i--) {
		r.getRect(d, i);
		scrnGraphics.setColor(colors[d[i+4] & 7]);
		if (fill)
		    scrnGraphics.fillRect(r.x, r.y, r.width, r.height);
		else
		    scrnGraphics.drawRect(r.x, r.y, r.width, r.height);
		if (endTestRequested) return;
		pausePoint();
	    }
	    if (! fill) {
		interTestPoint();
		clearScrn();
		scrnGraphics.setStrokeStyle(Graphics.DOTTED);
		for (int i = d.length - 15; i >= 0; i--) {
		    r.getRect(d, i);
		    scrnGraphics.setColor(colors[d[i+4] & 7]);
		    scrnGraphics.drawRect(r.x, r.y, r.width, r.height);
		    if (endTestRequested) return;
		    pausePoint();
		}
	    }
	    interTestPoint();
	}
	
	void drawRoundRectTest(boolean fill) {
	    Rect r = new Rect();
	    clearScrn();
	    int[] d = data;
	    scrnGraphics.setStrokeStyle(Graphics.SOLID);
	    for (int i = d.length - 10; i >= 0; i--) {
		r.getRect(d, i);
		scrnGraphics.setColor(colors[d[i+4] & 7]);
		if (fill)
		    scrnGraphics.fillRoundRect(r.x, r.y, r.width, r.height, 50, 50);
		else
		    scrnGraphics.drawRoundRect(r.x, r.y, r.width, r.height, 50, 50);
		if (endTestRequested) return;
		pausePoint();
	    }
	    if (! fill) {
		interTestPoint();
		clearScrn();
		scrnGraphics.setStrokeStyle(Graphics.DOTTED);
		for (int i = d.length - 15; i >= 0; i--) {
		    r.getRect(d, i);
		    scrnGraphics.setColor(colors[d[i+4] & 7]);
		    scrnGraphics.drawRoundRect(r.x, r.y, r.width, r.height, 50, 50);
		    if (endTestRequested) return;
		    pausePoint();
		}
	    }
	    interTestPoint();
	}
	
	
	void drawStringTest() {
	    clearScrn();
	    int[] d = data;
	    String s = "A quite long string to be subdivided";
	    scrnGraphics.setStrokeStyle(Graphics.SOLID);
	    // The bound length-20 keeps the highest index read, i+14, in range.
	    for (int i = d.length - 20; i >= 0; i--) {
		scrnGraphics.setColor(colors[d[i+4] & 7]);
		// The font cycles through the four entries by loop position, not by data value.
		scrnGraphics.setFont(fonts[(i+5)&3]);
		scrnGraphics.drawString("Hello there",
						    d[i], d[i+1], 
						    textAnchors[d[i+2] % 9]);
		scrnGraphics.drawString("abc", d[i+3], d[i+4], 
						    textAnchors[d[i+5] % 9]);
		scrnGraphics.drawString("This is a slightly longer string",
						    d[i+6], d[i+7], 
						    textAnchors[d[i+8] % 9]);
		// strIdx lies in 0 to 35 for this 36-character string, and strLen is below the remaining
		// count, so the substring stays in bounds: 100 gives index 28, then 50 % 8 gives length 2.
		int strIdx = d[i+10] % s.length();
		int strLen = d[i+11] % (s.length() - strIdx);
		scrnGraphics.drawSubstring(s, strIdx, strLen,
							  d[i+12], d[i+13],
							  textAnchors[d[i+14] % 9]); 
		if (endTestRequested) return;
		pausePoint();
	    }
	    interTestPoint();
	}
    }
}
