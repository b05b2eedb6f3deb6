import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        Phone.keys(-6);
        midlet.canvas.menuIndex = 14;
        Phone.keys(-6);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
