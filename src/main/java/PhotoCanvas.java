/*
 * Keeps one picture, a cursor and an optional pending text or icon, and edits the picture in
 * response to keys and to choices made on other screens. Every key goes through key(): the left
 * soft key opens a two-level menu over a backdrop, select() acts on the chosen row, and outside
 * the menu the arrows move the cursor and scroll the view while FIRE stamps the pending item. Rows
 * that need a file open a List of matching names, and commandAction uses listMode to load the
 * chosen file as the new picture, an icon, a frame or a TrueType font. The public sizing, rotating
 * and pixel methods replace picture with a newly built Image instead of drawing into it.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class PhotoCanvas extends Canvas implements CommandListener {

    PhotoEditorMIDlet midlet;

    int width;
    int height;

    /**
     * Added to the cursor position only for the on-screen readout, so with 1 the top left pixel
     * reads 1:1.
     */
    int coordBase = 1;
    /**
     * Margin in screen pixels that moveCursor keeps between the cursor and the view's edge; with 0
     * the view scrolls only when the cursor would leave the screen.
     */
    int scrollInset = 0;

    /**
     * When true, the preview of the pending item and the crosshair are drawn in inverted colours.
     */
    boolean inverse = false;

    /**
     * May be immutable (loaded from a file or built by createRGBImage), so every drawing step
     * works on a copy from mutablePicture.
     */
    Image picture;
    /**
     * Checkerboard painted under the picture and clipped to its area, so transparent pixels show
     * it.
     */
    Image field;

    /**
     * The cursor is in picture coordinates; its screen position is curX - scrollX, curY - scrollY.
     */
    int curX;
    int curY;
    int scrollX = 0;
    int scrollY = 0;

    /**
     * Pending item: drawItem prefers icon over text, srcString clears icon, and picking an icon
     * clears text.
     */
    int textColor = 0x0;
    String text = null;
    boolean graph = false;
    Image icon = null;
    Image iconInverse = null;

    TrueType truetype = new TrueType();
    /**
     * Changed in steps of 30 by keys 1 and 3 and passed to the TrueType renderer.
     */
    int angle = 0;

    boolean menu = false;
    boolean effects = false;
    /**
     * Row selected in whichever list is shown, effectItems when effects is true, otherwise
     * menuItems.
     */
    int menuIndex = 0;
    /**
     * Backdrop built each time the menu opens and drawn under its rows.
     */
    Image drap;
    String menuItems[];
    String effectItems[];

    /**
     * Set by select() to tell createImage whether to scale the current picture or make a blank
     * one.
     */
    boolean resize = false;

    static final int LIST_OPEN = 0;
    static final int LIST_FONT = 1;
    static final int LIST_ICON = 2;
    static final int LIST_FRAME = 3;

    /**
     * Compared against lowercased file names with endsWith, so A.PNG also matches.
     */
    static final String IMAGE_FILES[] = {".png", ".jpg", ".jpeg", ".gif"};
    static final String FONT_FILES[] = {".ttf", ".ttf.gz", ".ttz"};

    /**
     * State for the open List; commandAction reads listMode and listFolder when a name is picked.
     */
    List files;
    int listMode;
    String listFolder;
    Command command_cancel;

    /**
     * Starts with a blank, mutable, screen-sized picture and the cursor at its centre. Menu
     * strings come from consecutive language ids, so the order of menuItems must match the cases
     * in select() and effectItems must match the effect numbers select() passes on.
     */
    public PhotoCanvas(PhotoEditorMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();

        picture = Image.createImage(width, height);
        field = ImageEffects.createCheckedField(0xffffff, 0xcccccc, width, height, 8);
        curX = width / 2;
        curY = height / 2;

        Language lng = midlet.lng;
        menuItems = new String[15];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = lng.getString(Language.TXT_MENU_OPEN + i);
        }
        effectItems = new String[16];
        for (int i = 0; i < effectItems.length; i++) {
            effectItems[i] = lng.getString(Language.TXT_EFF_GRAY_SCALE + i);
        }
        command_cancel = new Command(lng.getString(Language.TXT_CANCEL), Command.CANCEL, 2);
    }

    /**
     * Paints in layers: grey background, the checkerboard clipped to the picture's on-screen
     * rectangle, the picture, then either the menu or the item preview, crosshair and text.
     */
    public void paint(Graphics g) {
        int pw = picture.getWidth();
        int ph = picture.getHeight();

        g.setColor(0x808080);
        g.fillRect(0, 0, width, height);
        g.setClip(-scrollX, -scrollY, pw, ph);
        g.drawImage(field, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
        g.drawImage(picture, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);

        if (menu) {
            paintMenu(g);
            // While the menu is open, the cursor, preview and readout are not drawn.
            return;
        }

        int x = curX - scrollX;
        int y = curY - scrollY;
        drawItem(g, x, y, inverse);

        g.setColor(inverse ? 0xffffff : 0x000000);
        g.drawLine(x - 5, y, x + 5, y);
        g.drawLine(x, y - 5, x, y + 5);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String cord = (curX + coordBase) + ":" + (curY + coordBase);
        g.setColor(0x000000);
        ImageEffects.drawString(g, cord, 2, 1, Graphics.TOP | Graphics.LEFT);
        ImageEffects.drawString(g, midlet.lng.getString(Language.TXT_MENU), 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(cord, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(midlet.lng.getString(Language.TXT_MENU), 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Shows a window of rows around menuIndex. Example with 15 items, a row height of 20 and
     * height 220: rows = min(15, 216 / 20) = 10, and for menuIndex 12 first = max(0, min(12 - 5,
     * 15 - 10)) = 5, so rows 5 to 14 appear.
     */
    void paintMenu(Graphics g) {
        String items[] = effects ? effectItems : menuItems;
        int itemH = midlet.getHeight() + 2;
        int rows = Math.min(items.length, (height - 4) / itemH);
        int first = Math.max(0, Math.min(menuIndex - rows / 2, items.length - rows));

        g.drawImage(drap, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Sets the colour used by midlet.drawString for the row labels.
        midlet.setColor(0xffffff);

        for (int i = 0; i < rows; i++) {
            int y = 2 + i * itemH;
            if (first + i == menuIndex) {
                g.setColor(0xBD1000);
                g.fillRect(0, y, width, itemH);
            }
            midlet.drawString(g, items[first + i], 4, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    // the pending text or icon, its top left at (x, y)
    void drawItem(Graphics g, int x, int y, boolean inv) {
        if (icon != null) {
            g.drawImage(inv ? iconInverse : icon, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (text != null) {
            // XOR with 0xffffff flips each channel, so 0xff0000 becomes 0x00ffff.
            int c = inv ? textColor ^ 0xffffff : textColor;

            if (graph) {
                midlet.setColor(c);
                midlet.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (truetype.isRegister()) {
                // Maps the small, medium and large font sizes to 12, 18 and 24; the baseline is
                // passed as y + size so the text's top sits near y.
                int size = midlet.FONT_SIZE == Font.SIZE_SMALL ? 12 : midlet.FONT_SIZE == Font.SIZE_LARGE ? 24 : 18;
                truetype.setView(picture.getWidth(), picture.getHeight());
                truetype.drawString(g, text, x, y + size, size, angle, c, c);
            } else {
                g.setColor(c);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, midlet.FONT_STYLE, midlet.FONT_SIZE));
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        key(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        key(keyCode);
    }

    /**
     * Checks run in a fixed order: left soft key, then the back keys, then keys 1, 3 and 5 for a
     * pending TrueType text, then game actions. Because the digit test comes first, key 5 toggles
     * filling instead of acting as FIRE while such a text is pending.
     */
    void key(int keyCode) {
        if (midlet.LEFT_SOFT_KEY(keyCode)) {
            if (menu) {
                select();
            } else {
                menu = true;
                effects = false;
                menuIndex = 0;
                drap = ImageEffects.createDrap(midlet.filltool ? 0xff202040 : 0xa0000000, width, height, !midlet.filltool);
            }
        } else if (midlet.RIGHT_SOFT_KEY(keyCode) || midlet.CLEAR_KEY(keyCode) || midlet.BACK_KEY(keyCode)) {
            if (effects) {
                effects = false;
                // Leaving the effects list returns to row 4, the main menu row that opened it.
                menuIndex = 4;
            } else if (menu) {
                menu = false;
            } else {
                // Outside the menu, back drops the pending item without touching the picture.
                text = null;
                icon = null;
            }
        } else if (!menu && text != null && !graph && truetype.isRegister()
                && (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM5)) {
            if (keyCode == KEY_NUM5) {
                truetype.changeFilling();
            } else {
                angle += keyCode == KEY_NUM1 ? -30 : 30;
            }
        } else {
            int action = getGameAction(keyCode);

            if (menu) {
                int count = effects ? effectItems.length : menuItems.length;
                if (action == UP) {
                    // Adding count before subtracting keeps the index non-negative, so UP from row
                    // 0 of 15 wraps to row 14.
                    menuIndex = (menuIndex + count - 1) % count;
                } else if (action == DOWN) {
                    menuIndex = (menuIndex + 1) % count;
                } else if (action == FIRE) {
                    select();
                }
            } else if (action == UP) {
                moveCursor(0, -1);
            } else if (action == DOWN) {
                moveCursor(0, 1);
            } else if (action == LEFT) {
                moveCursor(-1, 0);
            } else if (action == RIGHT) {
                moveCursor(1, 0);
            } else if (action == FIRE && (text != null || icon != null)) {
                // Draws in picture coordinates, not screen coordinates, into a copy that then
                // replaces picture.
                Image m = mutablePicture();
                drawItem(m.getGraphics(), curX, curY, false);
                picture = m;
            }
        }
        repaint();
    }

    /**
     * Clamps the cursor into the picture, scrolls so it stays inside the inset, then clamps the
     * scroll. Example: screen width 176, picture 400, inset 0, scrollX 0, curX 180: 180 > 175, so
     * scrollX becomes 5. When the picture is narrower than the screen, pw - width is negative and
     * the final max sets scroll to 0. moveCursor(0, 0) is called after a size change to bring the
     * cursor back inside.
     */
    void moveCursor(int dx, int dy) {
        int pw = picture.getWidth();
        int ph = picture.getHeight();
        curX = Math.max(0, Math.min(pw - 1, curX + dx));
        curY = Math.max(0, Math.min(ph - 1, curY + dy));

        if (curX - scrollX < scrollInset) scrollX = curX - scrollInset;
        if (curX - scrollX > width - 1 - scrollInset) scrollX = curX - (width - 1 - scrollInset);
        if (curY - scrollY < scrollInset) scrollY = curY - scrollInset;
        if (curY - scrollY > height - 1 - scrollInset) scrollY = curY - (height - 1 - scrollInset);

        scrollX = Math.max(0, Math.min(pw - width, scrollX));
        scrollY = Math.max(0, Math.min(ph - height, scrollY));
    }

    void select() {
        // The menu closes first; row 4 sets it again to open the effects list.
        menu = false;

        if (effects) {
            effects = false;
            // Rows 0 to 14 pass effect numbers 1 to 15; row 15 is a lens whose radius is a quarter
            // of the shorter side, laid over the picture.
            if (menuIndex < 15) {
                picture = ImageEffects.setEffect(picture, menuIndex + 1);
            } else {
                ImageEffects.initLens(Math.min(picture.getWidth(), picture.getHeight()) / 4, picture.getWidth());
                drawOver(ImageEffects.imageLens(picture));
            }
            return;
        }

        switch (menuIndex) {
            case 0: showList(LIST_OPEN, midlet.path_new, IMAGE_FILES); break;
            case 1:
                resize = false;
                midlet.createWP(width, height);
                midlet.display.setCurrent(midlet.frm_wp);
                break;
            case 2:
                resize = true;
                midlet.createWP(picture.getWidth(), picture.getHeight());
                midlet.display.setCurrent(midlet.frm_wp);
                break;
            case 3: save(); break;
            case 4:
                menu = true;
                effects = true;
                menuIndex = 0;
                break;
            case 5: midlet.adjust(picture); break;
            case 6: midlet.display.setCurrent(midlet.form_text); break;
            case 7: midlet.changeColor(textColor); break;
            case 8: showList(LIST_FONT, midlet.path_new, FONT_FILES); break;
            case 9: showList(LIST_ICON, midlet.path_icon, IMAGE_FILES); break;
            case 10: showList(LIST_FRAME, midlet.path_frame, IMAGE_FILES); break;
            case 11: midlet.display.setCurrent(midlet.form_setting); break;
            case 12:
                midlet.refresh();
                midlet.display.setCurrent(midlet.form_heap);
                break;
            case 13: midlet.display.setCurrent(midlet.form_info); break;
            case 14: midlet.destroyApp(true); break;
        }
    }

    /**
     * Encodes before touching the file system, so a failed encode leaves no file. Alert codes: 3
     * for lack of memory, 1 for an encode error, 2 for any write error, including a missing
     * folder, and 0 for success.
     */
    void save() {
        byte data[];
        try {
            data = JpegEncoder.encode(picture, midlet.quality);
        } catch (OutOfMemoryError e) {
            midlet.alertError(3);
            return;
        } catch (Exception e) {
            midlet.alertError(1);
            return;
        }

        try {
            FileConnection fc = null;
            // Tries PSM_1.jpg, PSM_2.jpg and so on, closing each name that exists, until it
            // reaches a free one.
            for (int n = 1; fc == null; n++) {
                fc = new FileConnection(midlet.filec + midlet.path_save + "PSM_" + n + ".jpg");
                if (fc.exists()) {
                    fc.close();
                    fc = null;
                }
            }
            fc.create();
            OutputStream os = fc.openOutputStream();
            os.write(data);
            os.close();
            fc.close();
            midlet.alertError(0);
        } catch (OutOfMemoryError e) {
            midlet.alertError(3);
        } catch (Exception e) {
            midlet.alertError(2);
        }
    }

    /**
     * The list is titled with the current menu row's text. Listing errors are ignored, so the list
     * still appears with whatever names were gathered, possibly none.
     */
    void showList(int mode, String folder, String extensions[]) {
        listMode = mode;
        listFolder = folder;
        files = new List(menuItems[menuIndex], Choice.IMPLICIT);

        if (mode == LIST_FONT) {
            // The font list's entry 0 stands for the system font, and commandAction relies on that
            // position.
            files.append(midlet.lng.getString(Language.TXT_SYSTEM_FONT), null);
        }

        try {
            FileConnection fc = new FileConnection(midlet.filec + folder);
            Enumeration e = fc.list();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                for (int i = 0; i < extensions.length; i++) {
                    if (name.toLowerCase().endsWith(extensions[i])) {
                        files.append(name, null);
                        break;
                    }
                }
            }
            fc.close();
        } catch (Exception e) {
        }

        files.addCommand(command_cancel);
        files.setCommandListener(this);
        midlet.display.setCurrent(files);
    }

    /**
     * Returns to the canvas on any command; Cancel, or no selection, changes nothing.
     */
    public void commandAction(Command c, Displayable d) {
        midlet.display.setCurrent(this);
        int index = files.getSelectedIndex();

        if (c != List.SELECT_COMMAND || index < 0) {
            return;
        }

        // Folder-relative path; loadImage adds midlet.filec in front.
        String file = listFolder + files.getString(index);

        if (listMode == LIST_FONT) {
            // The current font is always destroyed, and entry 0 loads nothing in its place.
            truetype.destroy();
            if (index > 0) {
                truetype.inFile(file);
            }
            return;
        }

        Image img = loadImage(file);
        if (img == null) {
            midlet.alertError(4);
        } else if (listMode == LIST_OPEN) {
            picture = img;
            // Brings the cursor and scroll back inside the new picture's bounds.
            moveCursor(0, 0);
        } else if (listMode == LIST_ICON) {
            icon = img;
            // Precomputed so paint can show the inverted preview without converting on each frame.
            iconInverse = ImageEffects.setEffect(img, ImageEffects.INVERT_COLOURS_MODE);
            text = null;
        } else {
            // The frame is scaled to the picture's size and drawn over it, so its transparent
            // parts let the picture show through.
            drawOver(ImageEffects.resizeImage(img, picture.getWidth(), picture.getHeight(), true));
        }
    }

    /**
     * Returns null on any failure; callers show alert 4.
     */
    Image loadImage(String file) {
        try {
            FileConnection fc = new FileConnection(midlet.filec + file);
            InputStream is = fc.openInputStream();
            Image img = Image.createImage(is);
            is.close();
            fc.close();
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    Image mutablePicture() {
        Image m = Image.createImage(picture.getWidth(), picture.getHeight());
        m.getGraphics().drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
        return m;
    }

    void drawOver(Image img) {
        Image m = mutablePicture();
        m.getGraphics().drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        picture = m;
    }

    /**
     * Empty text becomes null, which drops the pending text; any icon is dropped either way.
     */
    public void srcString(String text, boolean graph) {
        icon = null;
        this.text = text.length() > 0 ? text : null;
        this.graph = graph;
    }

    public void stringColor(int c) {
        textColor = c;
    }

    /**
     * A zero width or height only raises alert 4 and keeps the picture. Otherwise it either scales
     * the picture or makes a blank mutable one.
     */
    public void createImage(int w, int h) {
        if (w == 0 || h == 0) {
            midlet.alertError(4);
            return;
        }

        if (resize) {
            picture = ImageEffects.resizeImage(picture, w, h, true);
        } else {
            picture = Image.createImage(w, h);
        }
        moveCursor(0, 0);
    }

    /**
     * Mode 0 adds param to each channel (brightness). Any other mode scales the distance from 128
     * by (100 + param) percent (contrast). Example with param 50 and a channel value of 48: (48 -
     * 128) * 150 / 100 + 128 = 8. With param -100 every channel becomes 128.
     */
    public void setAdjust(int mode, int param) {
        int table[] = new int[256];
        for (int c = 0; c < 256; c++) {
            table[c] = mode == 0 ? c + param : (c - 128) * (100 + param) / 100 + 128;
        }
        applyTable(table);
    }

    /**
     * Mode 0 stretches position..255 onto 0..255 and any other mode stretches 0..position onto
     * 0..255, so mode 0 needs a position below 255 and the other mode a position above 0 to avoid
     * division by zero. Example with mode 0, position 32 and a value of 48: 16 * 255 / 223 = 18.
     */
    public void setHistogram(int position, int mode) {
        int table[] = new int[256];
        for (int c = 0; c < 256; c++) {
            table[c] = mode == 0 ? (c - position) * 255 / (255 - position) : c * 255 / position;
        }
        applyTable(table);
    }

    // maps R, G and B through the table, clamped to 0..255; alpha is kept
    void applyTable(int table[]) {
        for (int c = 0; c < 256; c++) {
            table[c] = Math.max(0, Math.min(255, table[c]));
        }

        int rgb[] = getPixels();
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            rgb[i] = (p & 0xff000000) | (table[(p >> 16) & 0xff] << 16) | (table[(p >> 8) & 0xff] << 8) | table[p & 0xff];
        }
        picture = Image.createRGBImage(rgb, picture.getWidth(), picture.getHeight(), true);
    }

    /**
     * mode is a Sprite transform; the quarter turns swap width and height, so the cursor is
     * clamped again.
     */
    public void rotateImage(int mode) {
        picture = Image.createImage(picture, 0, 0, picture.getWidth(), picture.getHeight(), mode);
        moveCursor(0, 0);
    }

    /**
     * Inverts alpha, swaps red and blue, then rotates the channels (r takes g, g takes b, b takes
     * the old r), in that order. Example with all three on: 0xff102030 becomes alpha 0, then r
     * 0x30 and b 0x10, then 0x00201030.
     */
    public void invertChanels(boolean alpha, boolean red, boolean back) {
        int rgb[] = getPixels();
        for (int i = 0; i < rgb.length; i++) {
            int a = (rgb[i] >> 24) & 0xff;
            int r = (rgb[i] >> 16) & 0xff;
            int g = (rgb[i] >> 8) & 0xff;
            int b = rgb[i] & 0xff;
            int t;

            if (alpha) {
                a = 255 - a;
            }
            if (red) {
                t = r;
                r = b;
                b = t;
            }
            if (back) {
                t = r;
                r = g;
                g = b;
                b = t;
            }
            rgb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        picture = Image.createRGBImage(rgb, picture.getWidth(), picture.getHeight(), true);
    }

    /**
     * Row-major ARGB, one row per picture width.
     */
    int[] getPixels() {
        int rgb[] = new int[picture.getWidth() * picture.getHeight()];
        picture.getRGB(rgb, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        return rgb;
    }
}
