/*
 * Full-screen adjustment screen with a scaled preview on top, a ten-item list below it, and Apply
 * and Back labels at the bottom. The constructor builds a gray-level histogram of the source image
 * and the preview. Key handlers move the selection, step the four numeric values or toggle channel
 * flags, then repaint. apply hands the selected item's setting to the midlet, while the right soft
 * key closes the screen without applying.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PhotoAdjust extends Canvas {

    PhotoEditorMIDlet midlet;

    int width;
    int height;

    Image preview;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int lineH;
    int previewH;

    String items[];
    int item = 0;

    // brightness, contrast, black point, white point
    int values[] = {0, 0, 0, 255};
    /**
     * Bounds per values index for the ±5 steps in key: brightness −255..255, contrast −100..100,
     * black point 0..254, white point 1..255.
     */
    int minimum[] = {-255, -100, 0, 1};
    int maximum[] = {255, 100, 254, 255};

    /**
     * Matches items 4 to 8 in order; apply indexes it with item − 4.
     */
    static final int TRANSFORMS[] = {Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180,
                                     Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180};

    boolean channels[] = new boolean[3];

    int histogram[] = new int[256];
    /**
     * Starts at 1 so the bar scaling in paint never divides by zero.
     */
    int histMax = 1;

    public PhotoAdjust(PhotoEditorMIDlet midlet, Image img) {
        this.midlet = midlet;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();

        items = new String[10];
        for (int i = 0; i < items.length; i++) {
            items[i] = midlet.lng.getString(Language.TXT_ADJ_BRIGHTNESS + i);
        }

        lineH = font.getHeight();
        // Leaves one row per item plus one for the soft key labels; a height of 320 with lineH 20
        // gives 100.
        previewH = height - (items.length + 1) * lineH;

        int w = img.getWidth();
        int h = img.getHeight();
        int rgb[] = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // The weights sum to 1 and the cast truncates, keeping c within 0..255.
            int c = (int) (0.3 * ((rgb[i] >> 16) & 0xff) + 0.59 * ((rgb[i] >> 8) & 0xff) + 0.11 * (rgb[i] & 0xff));
            histogram[c]++;
            histMax = Math.max(histMax, histogram[c]);
        }

        // Cross-multiplied aspect test: a 640x480 image with width 240 and previewH 100 fails it,
        // so the else branch scales it to 133x100.
        if (w * previewH > h * width) {
            preview = ImageEffects.resizeImage(img, width, Math.max(1, h * width / w), true);
        } else {
            preview = ImageEffects.resizeImage(img, Math.max(1, w * previewH / h), previewH, true);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.drawImage(preview, width / 2, previewH / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(font);

        if (item == 2 || item == 3) {
            g.setColor(0xffffff);
            for (int c = 0; c < 256; c++) {
                int bar = histogram[c] * (previewH / 2) / histMax;
                g.drawLine(c * width / 256, previewH - 1, c * width / 256, previewH - 1 - bar);
            }
            g.setColor(0xff0000);
            int x = values[item] * width / 256;
            g.drawLine(x, previewH / 2, x, previewH - 1);
        }

        if (item == 9) {
            for (int k = 0; k < 3; k++) {
                // Keys 1 to 3 toggle these flags, matching the digit in each label. Each line is
                // drawn in black through ImageEffects.drawString, then in white at the same place.
                String s = (channels[k] ? "[x] " : "[ ] ") + midlet.lng.getString(Language.TXT_ADJ_ALPHA + k);
                g.setColor(0x000000);
                ImageEffects.drawString(g, s, 2, previewH - (3 - k) * lineH, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(s, 2, previewH - (3 - k) * lineH, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int i = 0; i < items.length; i++) {
            int y = previewH + i * lineH;
            String s = items[i];
            if (i < 4) {
                s += ": " + values[i];
            }
            if (i == item) {
                g.setColor(0xBD1000);
                g.fillRect(0, y, width, lineH);
            }
            g.setColor(0xffffff);
            g.drawString(s, 2, y, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString(midlet.lng.getString(Language.TXT_APPLY), 2, height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(midlet.lng.getString(Language.TXT_BACK), width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        key(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        key(keyCode);
    }

    void key(int keyCode) {
        if (midlet.RIGHT_SOFT_KEY(keyCode)) {
            midlet.closeAdjust();
            return;
        }

        // KEY_NUM1 to KEY_NUM3 are consecutive, so keyCode − KEY_NUM1 gives flag index 0..2.
        if (item == 9 && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3) {
            channels[keyCode - KEY_NUM1] = !channels[keyCode - KEY_NUM1];
            repaint();
            return;
        }

        int action = getGameAction(keyCode);

        if (midlet.LEFT_SOFT_KEY(keyCode) || action == FIRE) {
            apply();
        } else if (action == UP) {
            // Adding items.length − 1 instead of subtracting 1 keeps the modulo non-negative, so
            // Up from item 0 wraps to 9.
            item = (item + items.length - 1) % items.length;
        } else if (action == DOWN) {
            item = (item + 1) % items.length;
        } else if ((action == LEFT || action == RIGHT) && item < 4) {
            // Steps of 5 clamped to the item's range; contrast 98 stepped right becomes 100.
            values[item] = Math.max(minimum[item], Math.min(maximum[item], values[item] + (action == LEFT ? -5 : 5)));
        }
        repaint();
    }

    /**
     * Items 0–1 pass their value to setAdjust. Items 2–3 pass the level, plus 0 for black or 1 for
     * white, to setHistogram. Items 4–8 pass a sprite transform to rotateImage, and item 9 passes
     * the three channel flags to invertChanels.
     */
    void apply() {
        if (item < 2) {
            midlet.setAdjust(item, values[item]);
        } else if (item < 4) {
            midlet.setHistogram(values[item], item - 2);
        } else if (item < 9) {
            midlet.rotateImage(TRANSFORMS[item - 4]);
        } else {
            midlet.invertChanels(channels[0], channels[1], channels[2]);
        }
    }
}
