import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitlePSM extends Canvas {

    int width;
    int height;
    Image splashpsm;

    public static int len = 0;
    public static int step = 0;

    public void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        fillRectGradient(g, 0x000000, 0x6B6B6B, 0, 0, width, height);
        g.drawImage(splashpsm, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xBDBDBD);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
        g.drawString("PSM", width, 0, Graphics.TOP | Graphics.RIGHT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
        g.drawString("©2009, J.Doe", 0, height - 6, Graphics.BOTTOM | Graphics.LEFT);
        // The bar spans the fraction step/len of the screen width. For example, step 3 and len 12
        // on a 240-pixel screen give 3*240/12 = 60 pixels. Multiplying before dividing keeps
        // integer division from cutting the fraction to zero.
        fillRectGradient(g, 0xBD1000, 0x730000, 0, height - 6, step * width / len, 6);
    }

    /**
     * Paints nested rectangles, each 2 pixels narrower and shorter and shifted 1 pixel right and
     * down, so each ring is centred in the last. The outer ring gets toColor, rings move toward
     * fromColor near the middle, and the caller's colour is restored at the end.
     */
    public void fillRectGradient(Graphics g, int fromColor, int toColor, int x, int y, int w, int h) {
        int fromR = (fromColor >> 16) & 0xff;
        int fromG = (fromColor >> 8) & 0xff;
        int fromB = fromColor & 0xff;
        int toR = (toColor >> 16) & 0xff;
        int toG = (toColor >> 8) & 0xff;
        int toB = toColor & 0xff;

        int old = g.getColor();
        int originalHeight = h;
        for (; w > 0 && h > 0; w -= 2, h -= 2) {
            int color = updateGradientColor(this, g,
                    fromR, fromG, fromB,
                    toR, toG, toB,
                    originalHeight, h);
            g.setColor(color);
            g.fillRect(x, y, w, h);
            ++x;
            ++y;
        }

        g.setColor(old);
    }

    static int updateGradientColor(TitlePSM title, Graphics g,
            int fromR, int fromG, int fromB,
            int toR, int toG, int toB,
            int originalHeight,
            int currentHeight) {
        int r = calculateGradientChannel(title, fromR, toR, originalHeight, currentHeight),
                gr = calculateGradientChannel(title, fromG, toG, originalHeight, currentHeight),
                b = calculateGradientChannel(title, fromB, toB, originalHeight, currentHeight);

        return (r << 16) & 0xff0000 | (gr << 8) & 0xff00 | b & 0x0000ff;
    }

    static int calculateGradientChannel(TitlePSM title, int fromChannel, int toChannel, int originalHeight, int currentHeight) {
        if (fromChannel == toChannel) {
            return fromChannel;
        }

        // The ratio is 1 for the outer ring and shrinks with each ring. For example, going from
        // 0x00 to 0x6B at half height gives amp (int)(107*0.5) = 53, a channel of 0x35.
        float percent = (float) currentHeight / originalHeight;
        int amp = (int) (Math.abs(fromChannel - toChannel) * percent);

        if (fromChannel > toChannel) {
            return fromChannel - amp;
        }

        return fromChannel + amp;
    }

    public TitlePSM() {
        super();
        // Full-screen mode is set before reading the size so that width and height cover the whole
        // display. A failed image load is swallowed and leaves splashpsm null.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        try {
            splashpsm = Image.createImage("/res/splash_psm.png");
        } catch (Exception e) {
        }
    }
}
