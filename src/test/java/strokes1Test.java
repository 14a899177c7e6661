/*
 * Tests a Processing sketch end to end by running it in this JVM and checking the pixels it draws.
 * Before any test runs, startPictureServer writes four two-colour JPEGs to a temporary folder and
 * starts the picture server on them as a child process. It then points this JVM's HTTP proxy at
 * that server, so the sketch's picture loads reach it. Each test starts the sketch, posts key
 * events on the AWT event queue, polls with waitFor, and counts near-matching pixels on the
 * canvas. closeSketch disposes the sketch after each test.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.*;
import processing.core.PApplet;
import processing.core.PImage;

// Runs the real sketch as main() does (without --present), with keys dispatched as AWT events on its
// component, against the stand-in server of stubs/ serving pictures that these tests make.
public class strokes1Test {
  /**
   * Each colour has every channel at 0 or 200, so any two of them differ by at least 200 in
   * count()'s summed channel distance, far beyond its threshold of 60.
   */
  static final int RED = 0xc80000, BLUE = 0x0000c8, GREEN = 0x00c800, YELLOW = 0xc8c800, MAGENTA = 0xc800c8;
  static Process server;
  static Path pictures;
  strokes1 sketch;

  @BeforeClass
  public static void startPictureServer() throws Exception {
    pictures = Files.createTempDirectory("pictures");
    // Picture i gets halves[i] as its left and right halves, so bkg0 is red and blue and the
    // others are single colours.
    int[][] halves = {{RED, BLUE}, {GREEN, GREEN}, {YELLOW, YELLOW}, {MAGENTA, MAGENTA}};
    for (int i = 0; i < 4; i++) {
      BufferedImage picture = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
      Graphics g = picture.getGraphics();
      g.setColor(new Color(halves[i][0]));
      g.fillRect(0, 0, 200, 400);
      g.setColor(new Color(halves[i][1]));
      g.fillRect(200, 0, 200, 400);
      // JPEG is lossy, which is why count() matches colours by distance instead of by equality.
      ImageIO.write(picture, "jpg", pictures.resolve("bkg" + i + ".jpg").toFile());
    }
    String java = System.getProperty("java.home") + "/bin/java";
    server = new ProcessBuilder(java, "stubs/PictureServer.java", "0", pictures.toString()).start();
    // Blocks until the server prints its first line; the port is the last space-separated word, so
    // a line ending "on port 41234" yields "41234".
    String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
  }

  @AfterClass
  public static void stopPictureServer() {
    server.destroy();
  }

  @After
  public void closeSketch() {
    // sketch stays null in tests that never call start(), such as the style rules test.
    if (sketch != null) {
      sketch.dispose();
      sketch.frame.dispose();
    }
  }

  void start() {
    sketch = new strokes1();
    PApplet.runSketch(new String[] {"strokes1"}, sketch);
    // Waiting for two frames and a visible component means the start screen has been drawn before
    // any pixels are read.
    waitFor(() -> sketch.frameCount >= 2 && sketch.isShowing());
  }

  void press(char key, int keyCode) {
    // Clearing key first keeps the wait below from passing at once on a key left over from an
    // earlier press of the same character.
    sketch.key = 0;
    KeyEvent event = new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, key);
    EventQueue.invokeLater(() -> sketch.dispatchEvent(event));
    waitFor(() -> sketch.key == key);
    sketch.delay(50); // key is set just before keyPressed() runs
  }

  void startAndLoad() {
    start();
    press('a', KeyEvent.VK_A);
    // width above 0 means the picture has arrived; stroke_length below 450 means the strokes have
    // started shrinking.
    waitFor(() -> sketch.bkg_img.width > 0 && sketch.stroke_length < 450);
  }

  void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sketch.delay(20);
    }
  }

  /**
   * True once no new frame appears within 300 ms, that is, once the sketch has stopped looping.
   */
  void waitUntilDrawingStops() {
    waitFor(() -> {
      int frames = sketch.frameCount;
      sketch.delay(300);
      return frames == sketch.frameCount;
    });
  }

  // How many pixels near the colour rgb stand in the columns x0..x1-1 and rows y0..y1-1 of the canvas.
  int count(int rgb, int x0, int x1, int y0, int y1) {
    PImage canvas = sketch.get();
    int n = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        int pixel = canvas.get(x, y), distance = 0;
        // Shifts 0, 8 and 16 take blue, green and red, so a pixel 0xb00808 is 24+8+8 = 40 from RED
        // and is counted.
        for (int shift = 0; shift <= 16; shift += 8) {
          distance += Math.abs((pixel >> shift & 255) - (rgb >> shift & 255));
        }
        n += distance < 60 ? 1 : 0;
      }
    }
    return n;
  }

  int count(int rgb) {
    return count(rgb, 0, 500, 0, 500);
  }

  // Whether white text stands in the middle of the canvas and nowhere else.
  boolean showsTitle() {
    int middle = count(0xffffff, 0, 500, 230, 270);
    // The band is rows 230 to 269; equality with the whole-canvas count rules out white anywhere
    // else.
    return middle > 20 && middle == count(0xffffff);
  }

  @Test
  public void startScreenWaitsForAKey() {
    start();
    assertTrue(showsTitle());
    // 200000 is four fifths of the 500 by 500 canvas.
    assertTrue("the load screen", count(0x404040) > 200000);
    // A window resize may redraw the start screen once; a looping sketch would draw about 60 frames.
    sketch.delay(1000);
    assertTrue(sketch.frameCount < 10);
    assertTrue(showsTitle());
    assertFalse(sketch.started);
  }

  @Test
  public void anyKeyStartsWithTheFirstPicture() {
    start();
    assertNotNull("bkg0 is requested in setup()", sketch.bkg_img);
    press('a', KeyEvent.VK_A);
    waitFor(() -> count(RED) > 1000 && count(BLUE) > 1000);
  }

  @Test
  public void strokesPaintThePictureUntilTheyShrinkToNothing() {
    startAndLoad();
    waitUntilDrawingStops();
    assertEquals(0, sketch.stroke_length);
    // Columns 200 to 299 are left out of both checks.
    assertTrue("red on the left", count(RED, 0, 200, 0, 500) > 4 * count(BLUE, 0, 200, 0, 500));
    assertTrue("blue on the right", count(BLUE, 300, 500, 0, 500) > 4 * count(RED, 300, 500, 0, 500));
  }

  @Test
  public void enterLoadsTheNextPictureAndWrapsAfterTheLast() {
    startAndLoad();
    int previous = BLUE;
    // RED comes last because Enter after bkg3 wraps back to bkg0; previous starts at BLUE because
    // bkg0 is already showing.
    for (int next : new int[] {GREEN, YELLOW, MAGENTA, RED}) {
      press('\n', KeyEvent.VK_ENTER);
      waitFor(() -> count(next) > 5000);
      assertEquals(0, count(previous));
      previous = next;
    }
  }

  @Test
  public void aMissingPictureShowsTheErrorAndEnterGoesOn() throws Exception {
    Path bkg1 = pictures.resolve("bkg1.jpg"), kept = pictures.resolve("kept.jpg");
    // With bkg1 moved away the server answers 404 for it, and finally puts the file back for later
    // tests.
    Files.move(bkg1, kept);
    try {
      startAndLoad();
      press('\n', KeyEvent.VK_ENTER);
      // A width of -1 marks a picture that failed to load.
      waitFor(() -> sketch.bkg_img.width == -1);
      waitUntilDrawingStops();
      assertTrue(showsTitle());
      // Carriage return must also work as Enter; YELLOW then shows that the picture after the
      // failed one, bkg2, is loaded.
      press('\r', KeyEvent.VK_ENTER);
      waitFor(() -> count(YELLOW) > 5000);
    } finally {
      Files.move(kept, bkg1);
    }
  }

  @Test
  public void otherKeysAreIgnored() {
    startAndLoad();
    int length = sketch.stroke_length, image = sketch.current_image;
    Object style = sketch.style;
    press('x', KeyEvent.VK_X);
    // Length still shrinking shows that the x key did not restart the drawing.
    assertTrue("not reset", sketch.stroke_length < length);
    assertEquals(image, sketch.current_image);
    assertSame(style, sketch.style);
    assertEquals(sketch.STATE_DISPLAYING_IMG, sketch.current_state);
  }

  @Test
  public void styleKeysShowTheNameAndPaintAgainInThatStyle() {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      startAndLoad();
      press('2', KeyEvent.VK_2);
      assertEquals("Smooth", sketch.style.get_name());
      waitFor(this::showsTitle);
      assertEquals(500, sketch.stroke_length);
      waitFor(() -> count(RED) > 1000);
      waitUntilDrawingStops();
      press('3', KeyEvent.VK_3);
      assertEquals("Detailed", sketch.style.get_name());
      waitFor(this::showsTitle);
      waitFor(() -> count(RED) > 1000 && sketch.stroke_length < 490);
      assertTrue(printed.toString().contains("Cambio de style"));
    } finally {
      System.setOut(console);
    }
  }

  @Test
  public void stylesSetAlphaAndStrokesPerFrameByLength() {
    // The instance is never run, so MAX_STROKE_LENGTH is set by hand.
    strokes1 rules = new strokes1();
    rules.MAX_STROKE_LENGTH = 500;
    strokes1.Style crisp = rules.new CrispStyle(), smooth = rules.new SmoothStyle(), detailed = rules.new DetailedStyle();
    assertEquals(255, crisp.get_alpha(1));
    assertEquals(100, crisp.get_stroke_count(1));
    assertEquals(255, smooth.get_alpha(500));
    // These expectations fit alpha = 255 × length / 500 rounded down (250 gives 127) and a stroke
    // count of 500 minus the length.
    assertEquals(127, smooth.get_alpha(250));
    assertEquals(0, smooth.get_stroke_count(500));
    assertEquals(499, smooth.get_stroke_count(1));
    assertEquals(255, detailed.get_alpha(1));
    assertEquals(250, detailed.get_stroke_count(250));
  }
}
