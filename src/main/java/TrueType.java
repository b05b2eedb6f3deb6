/*
 * Loads a TrueType font into the ntr.ttme registry under the fixed name fnt1, from a resource,
 * from a file that may be gzip-compressed, or from any stream, and draws text in it. A font must
 * be registered and setView called before drawString or paint draws anything. drawString rebuilds
 * text1 through setText, may rotate it, and paints it. destroy deregisters every font and drops
 * the view, after which isAlive is false.
 */
import com.java4ever.apime.io.GZIP;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import ntr.ttme.DoubleRectangle;
import ntr.ttme.TrueTypeException;
import ntr.ttme.TrueTypeRegistry;
import ntr.ttme.TrueTypeText;
import ntr.ttme.View;

public class TrueType {
    
    public TrueTypeText text1;

    public View view;

    public DoubleRectangle bounds;

    /**
     * Pixel coordinates are multiplied by STEP, so x = 144 becomes 2.0. Angles are multiplied by
     * IN_ANGLE, so 180 becomes π/2 radians.
     */
    public static final double STEP = 1d / 72d;
    public static final double IN_ANGLE = Math.PI / 360;

    public boolean filling = false;
    public boolean register = false;
    public boolean in = false;

    InputStream is;

    public void inResource(String res) {
        try {
            InputStream is = getClass().getResourceAsStream(res);
            createFont("fnt1", is);
            is.close();
        } catch (Exception e) {
        }
    }

    public void inFile(String file) {
        try {
            FileConnection fc = new FileConnection("file:///"+file);
            is = fc.openInputStream();
            // Compressed fonts are read whole into memory and inflated before parsing. The local
            // references are then dropped and collection is requested so the compressed copy can
            // be freed early.
            if (file.endsWith(".ttf.gz") || file.endsWith(".ttz")) {
                int s = (int)fc.fileSize();
                byte data[] = new byte[s];
                new DataInputStream(is).readFully(data, 0, s);
                byte inflated[] = GZIP.inflate(data);
                data = null;
                System.gc();
                is = new ByteArrayInputStream(inflated);
                inflated = null;
                System.gc();
            }
            createFont("fnt1", is);
            is.close();
            fc.close();
            fc = null;
            System.gc();
        } catch (Exception e) {
            System.gc();
        }
    }

    public void createFont(String name, InputStream is) {
        try {
            TrueTypeRegistry.instance.registerTrueType(name, is);
            // register becomes true only when registration returns without throwing. Failures are
            // printed and not rethrown.
            register = true;
            if (is != null) {
                is.close();
            }
        } catch (TrueTypeException e) {
            System.out.println("Unable to load font!");
            e.printStackTrace();
        } catch (Throwable e) {
            System.out.println("Error!");
            e.printStackTrace();
        }
    }

    public void setView(int w, int h) {
        view = new View(w, h);
    }

    public void drawString(Graphics g, String str, int x, int y, int size, int angle, int color, int fillColor) {
        setText(str, x * STEP, y * STEP, size, color, fillColor);
        if (angle != 0 && text1 != null) {
            text1.rotate(angle * IN_ANGLE, 0, 0);
        }
        paint(g);
    }

    public void setText(String text, double x, double y, int size, int color, int fillColor) {
        Integer fill;
        if (filling) {
            fill = new Integer(fillColor);
        } else {
            fill = null;
        }
        // Clearing text1 first means a failed construction leaves it null, so paint draws nothing
        // rather than the previous string. bounds keeps its old value in that case, and when
        // filling is off, null is passed instead of fillColor.
        text1 = null;
        try {
            text1 = new TrueTypeText("fnt1", x, y, text, size, new Integer(color), fill);
            bounds = text1.getBounds();
        } catch (TrueTypeException e) {
            System.out.println("Unable to load font!");
            e.printStackTrace();
        } catch (Throwable e) {
            System.out.println("Error!");
            e.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        if (view == null || text1 == null) {
            return;
        }
        // The caller's Graphics becomes the view's front buffer only while the view has no
        // buffers.
        if (!view.hasBuffers()) {
            view.setFrontBuffer(g);
        }
        text1.draw(view, g);
    }

    public void destroy() {
        register = false;
        text1 = null;
        TrueTypeRegistry.instance.deregisterAll();
        view = null;
        System.gc();
    }

    public boolean isAlive() {
        if (view == null || !register) {
            return false;
        }
        return true;
    }

    public boolean isRegister() {
        return register;
    }

    /**
     * Takes effect from the next setText call.
     */
    public void changeFilling() {
        this.filling = ! this.filling;
    }
}
