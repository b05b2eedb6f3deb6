/*
 * Checks that choosing Exit, menu row 15, ends the running midlet so it is no longer current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        Phone.menu(15);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
