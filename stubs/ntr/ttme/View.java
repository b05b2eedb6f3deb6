// Replacement for the TrueType font library ntr.ttme (TTME), which no registry serves:
// the view that texts are drawn into, w x h pixels, 72 pixels per world inch, origin at its top left.
package ntr.ttme;

import javax.microedition.lcdui.Graphics;

public class View {

    public static final double PIXELS_PER_INCH = 72d;

    int width;
    int height;
    Graphics front;

    public View(int w, int h) {
        width = w;
        height = h;
    }

    public boolean hasBuffers() {
        return front != null;
    }

    public void setFrontBuffer(Graphics g) {
        front = g;
    }
}
