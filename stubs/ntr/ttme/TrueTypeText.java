// Replacement for the TrueType font library ntr.ttme (TTME), which no registry serves:
// a text's outline in a registered font, its baseline starting at (x, y) inches, size in points
// (1 point = 1 view pixel). The outline comes from java.awt's GlyphVector and is rasterized by
// Java 2D, then drawn onto the MIDP Graphics.
package ntr.ttme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrueTypeText {

    Shape outline;
    double x;
    double y;
    Integer color;
    Integer filling;

    public TrueTypeText(String font, double x, double y, String text, int size, Integer color, Integer filling)
            throws TrueTypeException {
        java.awt.Font f = TrueTypeRegistry.instance.getFont(font).deriveFont((float) size);
        this.x = x;
        this.y = y;
        this.color = color;
        this.filling = filling;
        outline = f.createGlyphVector(new FontRenderContext(null, false, false), text)
                .getOutline((float) (x * View.PIXELS_PER_INCH), (float) (y * View.PIXELS_PER_INCH));
    }

    public DoubleRectangle getBounds() {
        Rectangle2D b = outline.getBounds2D();
        double ppi = View.PIXELS_PER_INCH;
        return new DoubleRectangle(b.getX() / ppi, b.getY() / ppi, b.getWidth() / ppi, b.getHeight() / ppi);
    }

    // turns the text about the point (cx, cy), given in inches from the text's origin
    public void rotate(double radians, double cx, double cy) {
        double ppi = View.PIXELS_PER_INCH;
        outline = AffineTransform.getRotateInstance(radians, (x + cx) * ppi, (y + cy) * ppi)
                .createTransformedShape(outline);
    }

    public void draw(View view, Graphics g) {
        Rectangle r = outline.getBounds().intersection(new Rectangle(0, 0, view.width, view.height));
        if (r.width <= 0 || r.height <= 0) {
            return;
        }
        r.grow(1, 1);
        BufferedImage raster = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = raster.createGraphics();
        g2.translate(-r.x, -r.y);
        if (filling != null) {
            g2.setColor(new Color(filling.intValue()));
            g2.fill(outline);
        }
        g2.setColor(new Color(color.intValue()));
        g2.setStroke(new BasicStroke(1f));
        g2.draw(outline);
        g2.dispose();
        int rgb[] = raster.getRGB(0, 0, r.width, r.height, null, 0, r.width);
        g.drawImage(Image.createRGBImage(rgb, r.width, r.height, true), r.x, r.y, Graphics.TOP | Graphics.LEFT);
    }
}
