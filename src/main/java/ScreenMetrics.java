import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Never shown: startApp only asks it for the screen size.
 */
public final class ScreenMetrics extends Canvas {
    protected final void paint(Graphics g) {
    }
}
