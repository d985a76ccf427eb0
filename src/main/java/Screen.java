/*
 * Declares what every screen implements: time-based update, drawing, key and event handling, and
 * pausing.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public abstract void update(long time);

    public abstract void render(Graphics graphics);

    public abstract void handleKey(int key);

    public abstract void handleEvent(int event);

    public abstract void pause();
}
