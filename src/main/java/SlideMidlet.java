/*
 * Creates the canvas, makes it the current display and starts its repaint thread; the lifecycle
 * callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SlideMidlet extends MIDlet {
 public SlideMidlet() {
  SlideCanvas canvas = new SlideCanvas(this);
  Display.getDisplay(this).setCurrent(canvas);
  new Thread(canvas).start();
 }
 public void startApp()                  {} 
 public void pauseApp()                  {}
 public void destroyApp(boolean cond)    {}
}
