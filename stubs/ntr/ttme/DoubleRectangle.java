// Replacement for the TrueType font library ntr.ttme (TTME), which no registry serves:
// a rectangle in world units (inches).
package ntr.ttme;

public class DoubleRectangle {

    public double x;
    public double y;
    public double width;
    public double height;

    public DoubleRectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
