/*
 * A Processing sketch that repaints a background image as random straight strokes, each coloured
 * by averaging three image samples along it, with stroke length dropping by one per frame until
 * redrawing stops at zero. A start screen waits for any key, after which keys 1 to 3 swap the
 * Style object that sets alpha and stroke count per length, and Enter or Return requests the next
 * of four images. draw() steps through current_state: it waits for the image, shows the style name
 * for one frame, pauses a second, then paints strokes.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class strokes1 extends PApplet {

  public final int STATE_SWITCH_TO_INFO = 0;
  public final int STATE_DISPLAYING_INFO = 1;
  public final int STATE_DISPLAYING_IMG = 2;
  public final int STATE_LOADING_IMG = 3;

  class SmoothStyle extends Style {
    @Override
    public int get_alpha(int len) {
      // Alpha scales with length: with a 500 maximum, a 250-long stroke gets 127 (127.5
      // truncated), so early long strokes are opaque and late short ones faint.
      return (int) (255 * ((float) len / MAX_STROKE_LENGTH));
    }
    
    @Override
    public int get_stroke_count(int len) {
      // The count rises as strokes shorten, from 0 at full length to 499 at length 1 for a 500
      // maximum.
      return MAX_STROKE_LENGTH-len;
    }
    
    @Override
    public String get_name() {
      return "Smooth";
    }
  };

  class CrispStyle extends Style {
    @Override
    public int get_alpha(int len) {
      return 255;
    }
    
    @Override
    public int get_stroke_count(int len) {
      // A fixed count per frame, 100 strokes for a 500 maximum.
      return 1*MAX_STROKE_LENGTH/5;
    }
    @Override
    public String get_name() {
      return "Crisp";
    }
  };

  class DetailedStyle extends Style {
    @Override
    public int get_alpha(int len) {
      return 255;
    }
    
    @Override
    public int get_stroke_count(int len) {
      return MAX_STROKE_LENGTH-len;
    }
    @Override
    public String get_name() {
      return "Detailed";
    }
  }; 



  PImage bkg_img;
  int stroke_length;
  /**
   * Also the starting stroke_length that reset() restores.
   */
  int MAX_STROKE_LENGTH;
  Style style;
  PFont font;
  int current_state;
  boolean started = false;
  PImage loadScreen;

  int current_image = 0;

  @Override
  public void setup() {
    size(500,500);
    // Must follow size(), since it reads width and height; 500 here.
    MAX_STROKE_LENGTH = min(width, height);
    
    style = new CrispStyle();
    
    
    loadScreen = loadImage("loadscreen.jpg");
    font = loadFont("Cambria-18.vlw");
    changeImage();
    reset();
    current_state = STATE_DISPLAYING_IMG;
    noLoop();
  }

  public void changeImage() {
    background(0);
    bkg_img = requestImage("http://sketches.example/wp-content/uploads/programming/processing/sketching1/data/bkg" + current_image + ".jpg");
    // The index used in the request is the value before this step, so images cycle 0, 1, 2, 3, 0.
    current_image = (current_image + 1) % 4;
    current_state = STATE_LOADING_IMG;
    loop();
  }


  public void reset() {
    background(0);
    stroke_length = MAX_STROKE_LENGTH;
    loop();
  }

  @Override
  public void draw() {
    if (!started) {
      background(0);
      image(loadScreen, 0, 0, width, height);
      fill(255);
      
      textAlign(CENTER, CENTER);
      textFont(font);

      text("Press any key to start", width/2, height/2);
      
      
      return;
    }
    
    // See if image was loaded properly or not
    if (bkg_img.width == 0) {
      drawTitle("Loading Image...");
      return;
    } else if (bkg_img.width == -1) {
        drawTitle("Error loading image");
        // Redrawing stops here; a key that calls reset() or changeImage() calls loop() again.
        noLoop();
        return;
    }
    
    // Clears the canvas once when a new image arrives, so strokes from the previous image do not
    // remain.
    if (current_state == STATE_LOADING_IMG) {
      background(0);
      current_state = STATE_DISPLAYING_IMG;
    }
    
    switch(current_state) {
      case STATE_SWITCH_TO_INFO:
        drawTitle(style.get_name());
        current_state = STATE_DISPLAYING_INFO;
        break;
      case STATE_DISPLAYING_INFO:
        // The title drawn on the previous frame stays on screen during this blocking pause.
        delay(1000);
        current_state = STATE_DISPLAYING_IMG;
        background(0);
        break;
      case STATE_DISPLAYING_IMG:
        drawImage();
        break;
    }
  }

  public void drawTitle(String title) {
    background(0);
    
    fill(255);
      
    textAlign(CENTER, CENTER);
    textFont(font);
    
    text(title, width/2, height/2);
  }

  public void drawImage() {
    int alpha = style.get_alpha(stroke_length);
    
    for (int stroke = 0; stroke < style.get_stroke_count(stroke_length); stroke++) {
      // Get center of line
      int cx = (int) random(stroke_length / 2, width - stroke_length / 2);
      int cy = (int) random(stroke_length / 2, height - stroke_length / 2);
      
      // Get angle and line coords
      float angle = random(0, PI);
      
      int x1 = (int)(cx + stroke_length/2 * cos(angle));
      int y1 = (int)(cy + stroke_length/2 * sin(angle));
      
      int x2 = (int)(cx + stroke_length/2 * cos(angle + PI));
      int y2 = (int)(cy + stroke_length/2 * sin(angle + PI));
      
      // ...and their representation in the image
      int px1 = (int)((float)x1 / width * bkg_img.width);
      int py1 = (int)((float)y1 / height * bkg_img.height);
      int px2 = (int)((float)x2 / width * bkg_img.width);
      int py2 = (int)((float)y2 / height * bkg_img.height);
      
      int p1 = bkg_img.get(px1, py1);
      int p2 = bkg_img.get(px2, py2);
      
      // The third sample is taken at the stroke's midpoint.
      int p3 = bkg_img.get((px1 + px2) / 2, (py1 + py2) / 2);
      
      stroke(color((red(p1) + red(p3) + red(p2)) / 3, (green(p1) + green(p3) + green(p2)) / 3, (blue(p1) + blue(p3) + blue(p2)) / 3, alpha));
      
      line(x1, y1, x2, y2);
    }
    
    stroke_length--;
    
    // Drawing stops once length reaches zero, since a zero-length stroke would draw nothing.
    if (stroke_length == 0) {
      noLoop();
    }
  }


  @Override
  public void keyPressed() {
    // The first key only leaves the start screen and is not interpreted as a command.
    if (!started) {
      background(0);
      started = true;
      loop();
      return;
    }
    
    boolean invalid_key = false,
    style_changed = false;
    switch(key) {
      case '1':
        style = new CrispStyle();
        style_changed = true;
        break;
      
      case '2':
        style = new SmoothStyle();
        style_changed = true;
        break;
      
      case '3':
        style = new DetailedStyle();
        style_changed = true;
        break;
      
      case ENTER:
      case RETURN:
        changeImage();
        break;
       
      default:
        invalid_key = true;
        break;
    }
    
    // Any recognised key restarts strokes from full length on a cleared canvas.
    if (!invalid_key) {
      if (style_changed) {
        println("Cambio de style");
        current_state = STATE_SWITCH_TO_INFO;
      }
      reset();
    }
  }

  abstract class Style {
    public abstract int get_alpha(int len);
    public abstract int get_stroke_count(int len);
    public abstract String get_name();
  };

  public static void main(String[] args) {
    PApplet.main(new String[]{"--present", "--bgcolor=#666666", "--stop-color=#cccccc", "strokes1"});
  }
}
