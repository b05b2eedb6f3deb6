/*
 * Runs the real midlet through Phone, selects canvas menu rows and presses keys, then checks the
 * resulting pixels and form fields. It covers the effects list and the lens, white paper and
 * resize through the size form, the adjust screen, and direct calls to setAdjust, setHistogram,
 * invertChanels and rotateImage. Phone.menu counts rows from 1, so menu(5) selects row 4, which
 * opens the effects list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class EditingTest {

    // 16 x 8: a horizontal gray ramp over a red upper and a blue lower half
    static Image ramp() {
        // The first 64 pixels (4 rows) carry a red ramp x * 16 with green and blue at 0x20; the
        // rest carry a blue ramp with red and green at 0x20.
        int rgb[] = new int[16 * 8];
        for (int i = 0; i < rgb.length; i++) {
            int x = i % 16;
            rgb[i] = 0xff000000 | (i < 64 ? (x * 16) << 16 | 0x2020 : 0x2020 << 8 | x * 16);
        }
        return Image.createRGBImage(rgb, 16, 8, true);
    }

    static int[] pixels(Image image) {
        int rgb[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void effectsFromTheSubMenuChangeThePicture() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        int before[] = pixels(ramp());

        // All 16 rows, the lens at 15 included; the ramp is rebuilt each time because every effect
        // replaces the picture.
        for (int item = 0; item < 16; item++) {
            canvas.picture = ramp();
            Phone.menu(5);
            assertTrue(canvas.menu && canvas.effects);
            canvas.menuIndex = item;
            // In the menu, FIRE calls select(), which applies the effect and closes the menu.
            Phone.keys(canvas.getKeyCode(Canvas.FIRE));
            assertFalse(canvas.menu);
            int after[] = pixels(canvas.picture);
            assertFalse("effect " + item, java.util.Arrays.equals(before, after));

            // Index 5 is x = 5 in a red row, originally (80, 0x20, 0x20); item 2 reads index 15
            // instead. Item 1 expects those channels inverted, and item 5 expects pure black or
            // white.
            int p = after[item == 2 ? 15 : 5];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            if (item == 0) {
                assertTrue(r == g && g == b);
            } else if (item == 1) {
                assertEquals(0xff000000 | (255 - 80) << 16 | (255 - 0x20) << 8 | (255 - 0x20), p);
            } else if (item == 2) {
                assertEquals(83, r - b);
            } else if (item == 5) {
                assertTrue(r == g && g == b && (r == 0 || r == 255));
            }
        }
    }

    @Test
    public void lensChangesOnlyTheMiddle() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        // 60 by 60 picture with green growing by column and blue by row, so each pixel differs
        // from its neighbours.
        int rgb[] = new int[60 * 60];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0xff000000 | (i % 60) * 4 << 8 | (i / 60) * 4;
        }
        canvas.picture = Image.createRGBImage(rgb, 60, 60, true);
        Phone.menu(5);
        canvas.menuIndex = 15;
        // In the menu, the left soft key selects just as FIRE does.
        Phone.keys(PhotoEditorMIDlet.leftSK[0]);
        int after[] = pixels(canvas.picture);
        // The lens radius is 60 / 4 = 15, so pixels near the corners keep their value and one near
        // the centre changes.
        assertEquals(rgb[2 * 60 + 2], after[2 * 60 + 2]);
        assertEquals(rgb[57 * 60 + 57], after[57 * 60 + 57]);
        assertFalse(rgb[33 * 60 + 35] == after[33 * 60 + 35]);
    }

    @Test
    public void whitePaperOfTheFormsSizeKeepingAspect() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        midlet.canvas.picture = ramp();
        // Row 1 of select() is white paper, and its form opens at the screen's size (176 by 220
        // here). Setting the width to 88 makes the form fill in a height of 110 in the same ratio.
        Phone.menu(2);
        Phone.shows(midlet.frm_wp);
        assertEquals("176", midlet.tf_width.getString());
        assertEquals("220", midlet.tf_height.getString());
        midlet.tf_width.setString("88");
        midlet.itemStateChanged(midlet.tf_width);
        assertEquals("110", midlet.tf_height.getString());
        midlet.commandAction(midlet.saveCommand, midlet.frm_wp);
        Phone.shows(midlet.canvas);
        assertEquals(88, midlet.canvas.picture.getWidth());
        assertEquals(110, midlet.canvas.picture.getHeight());
        assertEquals(0xffffffff, Phone.pixel(midlet.canvas.picture, 40, 50));

        Phone.menu(2);
        Phone.shows(midlet.frm_wp);
        // An empty height is expected to end in the image-creation alert, with the picture kept at
        // 88 wide.
        midlet.tf_height.setString("");
        midlet.commandAction(midlet.saveCommand, midlet.frm_wp);
        assertEquals("Cant not create Image", Phone.alert());
        assertEquals(88, midlet.canvas.picture.getWidth());
    }

    @Test
    public void resizeScalesThePictureInProportion() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        midlet.canvas.picture = ramp();
        // Row 2 of select() resizes, so the form opens at the picture's own 16 by 8, and a height
        // of 32 brings a width of 64.
        Phone.menu(3);
        Phone.shows(midlet.frm_wp);
        assertEquals("16", midlet.tf_width.getString());
        midlet.tf_height.setString("32");
        midlet.itemStateChanged(midlet.tf_height);
        assertEquals("64", midlet.tf_width.getString());
        midlet.commandAction(midlet.saveCommand, midlet.frm_wp);
        Phone.shows(midlet.canvas);
        Image picture = midlet.canvas.picture;
        assertEquals(64, picture.getWidth());
        assertEquals(32, picture.getHeight());
        // Scaling keeps the layout: green and blue are still 0x20 near the top, and red and green
        // still 0x20 near the bottom.
        assertEquals(0x2020, Phone.pixel(picture, 40, 2) & 0xffff);
        assertEquals(0x2020, Phone.pixel(picture, 40, 30) >> 8 & 0xffff);
    }

    @Test
    public void adjustScreenAppliesOrReturnsUnchanged() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        canvas.picture = ramp();
        Phone.menu(6);
        PhotoAdjust adjust = midlet.adjust;
        Phone.shows(adjust);
        assertEquals(176, adjust.preview.getWidth());
        assertEquals(88, adjust.preview.getHeight());
        // The preview is the 2:1 ramp fitted to the 176-pixel screen width.
        assertEquals(8, adjust.histogram[46]); // x = 5 in the red rows and x = 10 in the blue ones

        Phone.keys(adjust.getKeyCode(Canvas.RIGHT));
        Phone.keys(adjust.getKeyCode(Canvas.RIGHT));
        // Two RIGHT presses set the first value to 10, and the left soft key applies it: at x = 5,
        // red 80 becomes 90 and the 0x20 channels become 0x2a.
        assertEquals(10, adjust.values[0]);
        Phone.keys(PhotoEditorMIDlet.leftSK[0]);
        Phone.shows(canvas);
        assertEquals(0xff000000 | 90 << 16 | 0x2a2a, Phone.pixel(canvas.picture, 5, 0));

        Phone.menu(6);
        adjust = midlet.adjust;
        for (int i = 0; i < 4; i++) {
            Phone.keys(adjust.getKeyCode(Canvas.DOWN));
        }
        // The right soft key returns without applying, so the width stays 16.
        Phone.keys(PhotoEditorMIDlet.rightSK[0]);
        Phone.shows(canvas);
        assertEquals(16, canvas.picture.getWidth());

        Phone.menu(6);
        adjust = midlet.adjust;
        for (int i = 0; i < 4; i++) {
            Phone.keys(adjust.getKeyCode(Canvas.DOWN));
        }
        // FIRE on that row returns a picture 8 wide, the ramp's height.
        Phone.keys(adjust.getKeyCode(Canvas.FIRE));
        Phone.shows(canvas);
        assertEquals(8, canvas.picture.getWidth());

        Phone.menu(6);
        adjust = midlet.adjust;
        Phone.keys(adjust.getKeyCode(Canvas.UP));
        Phone.keys(Canvas.KEY_NUM2);
        Phone.keys(Canvas.KEY_NUM2);
        Phone.keys(Canvas.KEY_NUM1);
        assertTrue(adjust.channels[0] && !adjust.channels[1] && !adjust.channels[2]);
        Phone.keys(adjust.getKeyCode(Canvas.FIRE));
        Phone.shows(canvas);
        // OR-ing the colour bits leaves only alpha to compare, which must now be 0.
        assertEquals(0x00ffffff, Phone.pixel(canvas.picture, 0, 0) | 0xffffff);
    }

    @Test
    public void adjustmentRules() throws Exception {
        PhotoCanvas canvas = Phone.start().canvas;
        canvas.picture = Image.createRGBImage(new int[] {0x80102030, 0xff80c0f0}, 2, 1, true);
        // +250 clamps every channel to 255 and keeps alpha 0x80.
        canvas.setAdjust(0, 250);
        assertArrayEquals(new int[] {0x80ffffff, 0xffffffff}, pixels(canvas.picture));

        canvas.picture = Image.createRGBImage(new int[] {0x80102030, 0xff80c0f0}, 2, 1, true);
        canvas.setAdjust(1, 50);
        assertArrayEquals(new int[] {0x80000008, 0xff80e0ff}, pixels(canvas.picture));
        // Contrast -100 flattens every channel to 128.
        canvas.setAdjust(1, -100);
        assertArrayEquals(new int[] {0x80808080, 0xff808080}, pixels(canvas.picture));

        canvas.picture = Image.createRGBImage(new int[] {0x80102030, 0xff80c0f0}, 2, 1, true);
        canvas.setHistogram(0x20, 0);
        assertArrayEquals(new int[] {0x80000012, 0xff6db6ed}, pixels(canvas.picture));
        // Mode 1 with position 0xba: 0x12 gives 18 * 255 / 186 = 24, that is 0x18.
        canvas.setHistogram(0xba, 1);
        assertArrayEquals(new int[] {0x80000018, 0xff95f9ff}, pixels(canvas.picture));

        canvas.picture = Image.createRGBImage(new int[] {0xff102030}, 1, 1, true);
        // Worked example for invertChanels: alpha inverted to 0, then red and blue swapped, then
        // the channels rotated.
        canvas.invertChanels(true, true, true);
        assertArrayEquals(new int[] {0x00201030}, pixels(canvas.picture));
        canvas.invertChanels(false, false, true);
        assertArrayEquals(new int[] {0x00103020}, pixels(canvas.picture));

        // A 3 by 2 picture numbered 1 to 6 in the blue byte; each row of turns gives a transform
        // and the numbers expected in row-major order, for example ROT90 yields rows 4 1, 5 2, 6
        // 3.
        int rgb[] = {1, 2, 3, 4, 5, 6};
        for (int i = 0; i < 6; i++) {
            rgb[i] |= 0xff000000;
        }
        int turns[][] = {
            {Sprite.TRANS_ROT90, 4, 1, 5, 2, 6, 3},
            {Sprite.TRANS_ROT270, 3, 6, 2, 5, 1, 4},
            {Sprite.TRANS_ROT180, 6, 5, 4, 3, 2, 1},
            {Sprite.TRANS_MIRROR, 3, 2, 1, 6, 5, 4},
            {Sprite.TRANS_MIRROR_ROT180, 4, 5, 6, 1, 2, 3},
        };
        for (int t = 0; t < turns.length; t++) {
            canvas.picture = Image.createRGBImage(rgb, 3, 2, true);
            canvas.rotateImage(turns[t][0]);
            int after[] = pixels(canvas.picture);
            for (int i = 0; i < 6; i++) {
                assertEquals("transform " + t, turns[t][i + 1], after[i] & 0xff);
            }
        }
    }
}
