/*
 * Writes real files into the emulator's file system, then drives the canvas through Phone to check
 * the open list, JPEG saving, icon stamping and frames.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PicturesTest {

    /**
     * Left half opaque red, right half opaque blue.
     */
    static BufferedImage halves(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, x < w / 2 ? 0xffff0000 : 0xff0000ff);
            }
        }
        return image;
    }

    @Test
    public void openListsPicturesAndRefusesOtherFiles() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        // b.jpg is empty and x.png holds text, yet both are listed because only the extension is
        // checked; notes.txt is left out.
        Phone.write("c/Open/a.png", halves(40, 30));
        new File(Phone.files, "c/Open/b.jpg").createNewFile();
        new File(Phone.files, "c/Open/notes.txt").createNewFile();
        FileOutputStream text = new FileOutputStream(new File(Phone.files, "c/Open/x.png"));
        text.write("not a picture".getBytes());
        text.close();
        midlet.path_new = "c/Open/";

        Phone.menu(1);
        Phone.shows(midlet.canvas.files);
        assertEquals("a.png b.jpg x.png", SettingsTest.items(sorted(midlet.canvas.files)));
        Phone.pick("a.png");
        Phone.shows(midlet.canvas);
        assertEquals(40, midlet.canvas.picture.getWidth());
        assertEquals(0xffff0000, Phone.pixel(midlet.canvas.picture, 5, 5));

        Phone.menu(1);
        Phone.pick("x.png");
        // A file that fails to decode raises the alert and leaves the previous picture in place.
        assertEquals("Cant not create Image", Phone.alert());
        assertEquals(40, midlet.canvas.picture.getWidth());
    }

    /**
     * Sorts the names, since the listing order is not fixed.
     */
    static List sorted(List list) {
        String names[] = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getString(i);
        }
        java.util.Arrays.sort(names);
        return new List("", List.IMPLICIT, names, null);
    }

    @Test
    public void saveWritesJpegsAtTheQualityToTheFirstFreeName() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        new File(Phone.files, "c/Saved").mkdirs();
        midlet.path_save = "c/Saved/";
        // Scattered green dots make the two quality settings produce different file sizes.
        BufferedImage noise = halves(64, 48);
        Random random = new Random(1);
        for (int y = 0; y < 48; y += 2) {
            noise.setRGB(random.nextInt(64), y, 0xff00ff00);
        }
        Phone.write("c/Saved/noise.png", noise);
        midlet.canvas.picture = midlet.canvas.loadImage("c/Saved/noise.png");

        midlet.quality = 100;
        Phone.menu(4);
        assertEquals("Saving - OK!", Phone.alert());
        // start() returns the display to the canvas after the alert; the second save lands on
        // PSM_2 because PSM_1 exists.
        Phone.start();
        midlet.quality = 30;
        Phone.menu(4);
        assertEquals("Saving - OK!", Phone.alert());

        File best = new File(Phone.files, "c/Saved/PSM_1.jpg");
        File rough = new File(Phone.files, "c/Saved/PSM_2.jpg");
        assertTrue(rough.length() < best.length());
        BufferedImage image = ImageIO.read(best);
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        assertClose(0xff0000, image.getRGB(5, 1));
        assertClose(0x0000ff, image.getRGB(60, 47));

        Phone.start();
        midlet.path_save = "c/Missing/";
        Phone.menu(4);
        // A missing folder ends in the write-error alert.
        assertEquals("Write to file", Phone.alert());
    }

    /**
     * Compares each colour channel within 24 to allow for JPEG loss.
     */
    static void assertClose(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 24);
        }
    }

    @Test
    public void iconFollowsTheCursorAndIsStampedKeepingItsTransparency() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        BufferedImage icon = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // Only pixel (1, 1) is opaque, so stamping at (10, 20) paints (11, 21) and leaves the
        // white paper elsewhere.
        icon.setRGB(1, 1, 0xff00ff00);
        Phone.write("c/Icons/dot.png", icon);
        midlet.path_icon = "c/Icons/";
        canvas.picture = javax.microedition.lcdui.Image.createImage(176, 220);

        Phone.menu(10);
        Phone.pick("dot.png");
        Phone.shows(canvas);
        assertNotNull(canvas.icon);
        canvas.curX = 10;
        canvas.curY = 20;
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0xff00ff00, Phone.pixel(canvas.picture, 11, 21));
        assertEquals(0xffffffff, Phone.pixel(canvas.picture, 10, 20));

        Phone.keys(canvas.getKeyCode(Canvas.RIGHT), canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0xff00ff00, Phone.pixel(canvas.picture, 12, 21));

        // The right soft key drops the icon, so the next FIRE stamps nothing.
        Phone.keys(PhotoEditorMIDlet.rightSK[0]);
        assertNull(canvas.icon);
        Phone.keys(canvas.getKeyCode(Canvas.DOWN), canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0xffffffff, Phone.pixel(canvas.picture, 12, 22));
    }

    @Test
    public void frameIsResizedToThePictureAndLaidOverIt() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        // 20 by 20 frame with a 3-pixel black border and a transparent centre; scaled onto the 80
        // by 60 picture, the corners turn black while the red and blue halves stay inside.
        BufferedImage frame = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 20; i++) {
            for (int k = 0; k < 3; k++) {
                frame.setRGB(i, k, 0xff000000);
                frame.setRGB(i, 19 - k, 0xff000000);
                frame.setRGB(k, i, 0xff000000);
                frame.setRGB(19 - k, i, 0xff000000);
            }
        }
        Phone.write("c/Frames/black.png", frame);
        midlet.path_frame = "c/Frames/";
        Phone.write("c/Frames/red.png", halves(80, 60));
        midlet.canvas.picture = midlet.canvas.loadImage("c/Frames/red.png");

        Phone.menu(11);
        Phone.pick("black.png");
        assertEquals(80, midlet.canvas.picture.getWidth());
        assertEquals(0xff000000, Phone.pixel(midlet.canvas.picture, 1, 1));
        assertEquals(0xff000000, Phone.pixel(midlet.canvas.picture, 78, 58));
        assertEquals(0xffff0000, Phone.pixel(midlet.canvas.picture, 20, 30));
        assertEquals(0xff0000ff, Phone.pixel(midlet.canvas.picture, 60, 30));
    }
}
