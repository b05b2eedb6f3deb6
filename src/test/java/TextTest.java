/*
 * Tests the editor's text tools: writing with the system font, with the bitmap font that
 * createFont builds from a .fnt resource, and with TrueType fonts loaded from files, plus the
 * colour form that sets the text colour. The drawing tests press FIRE on the canvas over a new
 * white picture and measure the result. count tallies the non-white pixels and checks that the set
 * colour is among them, while greenBounds gives their bounding box. The text helper opens
 * form_text from the menu, fills it and applies it, so later FIRE presses draw that text.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest {

    // how many pixels of the picture are not white; some must have the colour
    static int count(Image picture, int color) {
        int n = 0;
        boolean found = false;
        int rgb[] = EditingTest.pixels(picture);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                n++;
                found |= (rgb[i] & 0xffffff) == color;
            }
        }
        // An empty picture passes this check, so callers must also test the count itself.
        assertTrue(n == 0 || found);
        return n;
    }

    static void text(PhotoEditorMIDlet midlet, String text, boolean graph) throws Exception {
        Phone.menu(7);
        Phone.shows(midlet.form_text);
        midlet.wordtext.setString(text);
        // Size choice 2 is always set, and style choice 3 only when graph is true; the graph
        // test's check on canvas.graph shows that style 3 selects the bitmap font.
        midlet.cg_fontsize.setSelectedIndex(2, true);
        midlet.cg_fontstyle.setSelectedIndex(3, graph);
        midlet.commandAction(midlet.command_add_text, midlet.form_text);
        Phone.shows(midlet.canvas);
    }

    @Test
    public void systemFontTextIsWrittenInTheColourAgainAndAgain() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        canvas.picture = Image.createImage(176, 220);
        // With the TrueType renderer destroyed, the text has to be drawn with the system font.
        canvas.truetype.destroy();
        canvas.stringColor(0xff0000);
        text(midlet, "Hello", false);
        // Size choice 2 sets FONT_SIZE to 16.
        assertEquals(16, midlet.FONT_SIZE);
        canvas.curX = 10;
        canvas.curY = 10;
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        int once = count(canvas.picture, 0xff0000);
        assertTrue(once > 20);
        for (int i = 0; i < 50; i++) {
            // Fifty one-pixel steps down put the second copy 50 pixels lower, clear of the first
            // at size 16, so the two counts add up exactly.
            Phone.keys(canvas.getKeyCode(Canvas.DOWN));
        }
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(2 * once, count(canvas.picture, 0xff0000));

        // Empty text clears canvas.text, and FIRE then draws nothing, so the count stays at two
        // copies.
        text(midlet, "", false);
        assertNull(canvas.text);
        Phone.keys(canvas.getKeyCode(Canvas.UP), canvas.getKeyCode(Canvas.FIRE));
        assertEquals(2 * once, count(canvas.picture, 0xff0000));
    }

    @Test
    public void graphFontWritesCyrillicGlyphsInTheColour() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        // the font's data comes in two reads, as from a packed resource
        byte font[] = Files.readAllBytes(new File("target/classes/font/font_1.fnt").toPath());
        // The slot is cleared first, so the assertion proves that createFont filled it from this
        // stream.
        midlet.fontImg[0] = null;
        // A SequenceInputStream read returns bytes from one part only, so the first read stops at
        // 1000 bytes and createFont has to keep reading until all the data is in.
        midlet.createFont(1, new SequenceInputStream(new ByteArrayInputStream(font, 0, 1000),
            new ByteArrayInputStream(font, 1000, font.length - 1000)));
        assertNotNull(midlet.fontImg[0]);
        PhotoCanvas canvas = midlet.canvas;
        canvas.picture = Image.createImage(176, 220);
        canvas.stringColor(0x0000ff);
        // U+0416 is the Cyrillic capital zhe, and its glyph must add more than 10 blue pixels.
        text(midlet, "\u0416", true);
        assertTrue(canvas.graph);
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        int zhe = count(canvas.picture, 0x0000ff);
        assertTrue(zhe > 10);

        canvas.picture = Image.createImage(176, 220);
        text(midlet, "\u0436\u0416", true);
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        // The small and capital zhe together must mark more than five pixels beyond the capital
        // alone, so each character is drawn in turn.
        assertTrue(count(canvas.picture, 0x0000ff) > zhe + 5);
    }

    @Test
    public void colourFormGaugesAndHexFollowEachOther() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        midlet.canvas.stringColor(0x000034);
        Phone.menu(8);
        Phone.shows(midlet.form_color);
        // The gauges open loaded from the current text colour, so 0x000034 gives blue 0x34.
        assertEquals(0x34, midlet.g_blue.getValue());
        midlet.g_blue.setValue(0);
        midlet.g_red.setValue(0x12);
        midlet.itemStateChanged(midlet.g_red);
        // The hex field is rebuilt from the gauges as six zero-padded digits: red 0x12 with the
        // rest 0 gives 120000, and the preview image color is filled with it at full alpha.
        assertEquals("120000", midlet.entValcol.getString());
        assertEquals(0xff120000, Phone.pixel(midlet.color, 10, 10));

        midlet.entValcol.setString("a0b0c");
        midlet.itemStateChanged(midlet.entValcol);
        // A shorter entry is read as a number, so a0b0c means 0x0a0b0c and splits into red 0x0a,
        // green 0x0b and blue 0x0c.
        assertEquals(0x0a, midlet.g_red.getValue());
        assertEquals(0x0b, midlet.g_green.getValue());
        assertEquals(0x0c, midlet.g_blue.getValue());

        midlet.entValcol.setString("xyz");
        midlet.itemStateChanged(midlet.entValcol);
        // An entry that is not hex leaves valcol at the last good value.
        assertEquals(0x0a0b0c, midlet.valcol);
        midlet.commandAction(midlet.command_setColor, midlet.form_color);
        Phone.shows(midlet.canvas);
        // command_setColor hands valcol to the canvas as its text colour.
        assertEquals(0x0a0b0c, midlet.canvas.textColor);
    }

    static void copyFont(String name, boolean gzip) throws Exception {
        // Liberation Sans is taken from PDFBox's resources on the test class path and written
        // under c/Fonts in Phone.files, gzipped when asked, so the picker can be tried on plain
        // and packed files.
        InputStream in = TextTest.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf");
        File file = new File(Phone.files, "c/Fonts/" + name);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        if (gzip) {
            out = new GZIPOutputStream(out);
        }
        byte buffer[] = new byte[4096];
        // read returns -1 at the end, which ends the loop; closing out also writes the gzip
        // trailer.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
    }

    @Test
    public void trueTypeFontsLoadTurnFillAndUnload() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        copyFont("sans.ttf", false);
        copyFont("sans.ttf.gz", true);
        copyFont("sans.ttz", true);
        FileOutputStream bad = new FileOutputStream(new File(Phone.files, "c/Fonts/bad.ttf"));
        bad.write("not a font".getBytes());
        bad.close();
        // The font picker lists path_new after its first entry for the system font, so four files
        // make five entries.
        midlet.path_new = "c/Fonts/";
        canvas.stringColor(0x00ff00);
        canvas.curX = 20;
        canvas.curY = 20;

        String names[] = {"sans.ttf", "sans.ttf.gz", "sans.ttz"};
        for (int i = 0; i < names.length; i++) {
            Phone.menu(9);
            Phone.shows(canvas.files);
            assertEquals(midlet.lng.getString(Language.TXT_SYSTEM_FONT), canvas.files.getString(0));
            assertEquals(5, canvas.files.size());
            // Each of the three good files must register a font when picked; the bad file is only
            // listed here.
            Phone.pick(names[i]);
            assertTrue(names[i], canvas.truetype.isRegister());
        }

        text(midlet, "HH", false);
        canvas.picture = Image.createImage(176, 220);
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        int hollow = count(canvas.picture, 0x00ff00);
        assertTrue(hollow > 30);
        int bounds[] = greenBounds(canvas.picture);
        // Two H's at the chosen size must be more than 20 pixels wide and more than 15 tall.
        assertTrue(bounds[3] - bounds[1] > 15 && bounds[2] - bounds[0] > 20);

        // Key 5 switches to filled letters, which must mark at least 20 more pixels than the
        // outlines alone.
        Phone.keys(Canvas.KEY_NUM5);
        canvas.picture = Image.createImage(176, 220);
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        assertTrue(count(canvas.picture, 0x00ff00) > hollow + 20);

        for (int i = 0; i < 6; i++) {
            Phone.keys(Canvas.KEY_NUM3);
        }
        // Six presses of key 3 must bring canvas.angle to 180 before the turned text is drawn.
        assertEquals(180, canvas.angle);
        canvas.picture = Image.createImage(176, 220);
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        int turned[] = greenBounds(canvas.picture);
        // a quarter turn clockwise about the start of the baseline
        assertTrue(turned[3] - turned[1] > 20 && turned[2] - turned[0] < 20 && turned[1] > bounds[1] + 10);

        Phone.menu(9);
        Phone.pick(midlet.lng.getString(Language.TXT_SYSTEM_FONT));
        // Choosing the system font entry leaves no TrueType font registered.
        assertFalse(canvas.truetype.isRegister());

        Phone.menu(9);
        Phone.pick("bad.ttf");
        // An unreadable file leaves no font registered.
        assertFalse(canvas.truetype.isRegister());
        // With nothing registered, a direct drawString must return without throwing, and FIRE must
        // still write the text in the colour.
        canvas.truetype.drawString(canvas.picture.getGraphics(), "HH", 20, 40, 24, 30, 0, 0);
        canvas.picture = Image.createImage(176, 220);
        Phone.keys(canvas.getKeyCode(Canvas.FIRE));
        assertTrue(count(canvas.picture, 0x00ff00) > 10);
    }

    // left, top, right, bottom of what is not white
    static int[] greenBounds(Image picture) {
        // The bounds start from sentinels, so an all-white picture returns 9999 for left and top
        // and -1 for right and bottom.
        int b[] = {9999, 9999, -1, -1};
        int rgb[] = EditingTest.pixels(picture);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                // Pixels come row by row, so the remainder by the width gives the column and the
                // quotient gives the row.
                int x = i % picture.getWidth();
                int y = i / picture.getWidth();
                b[0] = Math.min(b[0], x);
                b[1] = Math.min(b[1], y);
                b[2] = Math.max(b[2], x);
                b[3] = Math.max(b[3], y);
            }
        }
        return b;
    }
}
