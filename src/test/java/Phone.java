import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless host, once for each test JVM.
public class Phone {

    /**
     * One MIDlet for the whole JVM; tests share its paths and picture.
     */
    static PhotoEditorMIDlet midlet;

    static File files = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    static PhotoEditorMIDlet start() throws Exception {
        if (midlet == null) {
            delete(files);
            // Roots c and e, under which the tests write their files.
            new File(files, "c").mkdirs();
            new File(files, "e").mkdirs();
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "target/classes/PhotoEditorMIDlet.jad", "PhotoEditorMIDlet"});
            midlet = (PhotoEditorMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        // Later calls only bring the canvas back, for example after an alert.
        midlet.display.setCurrent(midlet.canvas);
        shows(midlet.canvas);
        return midlet;
    }

    static void delete(File file) {
        File inside[] = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    // waits until the display shows d
    static void shows(Displayable d) throws InterruptedException {
        // Up to 200 polls of 20 ms, four seconds in all, then fails.
        for (int i = 0; i < 200 && midlet.display.getCurrent() != d; i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertSame(d, midlet.display.getCurrent());
    }

    // waits for an alert and gives its text
    static String alert() throws InterruptedException {
        for (int i = 0; i < 200 && !(midlet.display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(20);
        }
        return ((Alert) midlet.display.getCurrent()).getString();
    }

    // opens the canvas's menu and selects its item (1 = Open, ..., 15 = Exit)
    static void menu(int item) throws Exception {
        // Assumes the menu is closed. The first press opens it at entry 0, and the second selects
        // the entry set in between.
        keys(PhotoEditorMIDlet.leftSK[0]);
        midlet.canvas.menuIndex = item - 1;
        keys(PhotoEditorMIDlet.leftSK[0]);
    }

    // picks the named entry of the list shown
    static void pick(String name) throws InterruptedException {
        List list = midlet.canvas.files;
        shows(list);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                // If no name matches, the earlier selection stays.
                list.setSelectedIndex(i, true);
            }
        }
        midlet.canvas.commandAction(List.SELECT_COMMAND, list);
    }

    static void write(String path, BufferedImage image) throws IOException {
        File file = new File(files, path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    static int pixel(Image image, int x, int y) {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    // presses the keys on the screen shown, handed to the event thread as the host does, and waits for them or the end
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        }
        // A no-op queued behind the key events; once it has run, they have been handled.
        FutureTask<Object> done = new FutureTask<Object>(() -> { }, null);
        midlet.display.callSerially(done);
        // Also stops waiting once the MIDlet is gone, as after Exit.
        for (int i = 0; i < 200 && !done.isDone() && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertTrue(done.isDone() || MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
