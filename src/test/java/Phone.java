import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless host, once for each test JVM.
public class Phone {

    static PhotoEditorMIDlet midlet;

    static File files = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    static PhotoEditorMIDlet start() throws Exception {
        if (midlet == null) {
            new File(files, "c").mkdirs();
            new File(files, "e").mkdirs();
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "target/classes/PhotoEditorMIDlet.jad", "PhotoEditorMIDlet"});
            midlet = (PhotoEditorMIDlet) MIDletBridge.getCurrentMIDlet();
            shows(midlet.canvas);
        }
        return midlet;
    }

    // waits until the display shows d
    static void shows(Displayable d) throws InterruptedException {
        for (int i = 0; i < 200 && midlet.display.getCurrent() != d; i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertSame(d, midlet.display.getCurrent());
    }

    static void keys(int... codes) {
        for (int code : codes) {
            midlet.canvas.keyPressed(code);
        }
    }
}
