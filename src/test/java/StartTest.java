import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsIntoTheCanvas() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        assertEquals(176, canvas.width);
        System.out.println("left " + PhotoEditorMIDlet.leftSK[0] + " right " + PhotoEditorMIDlet.rightSK[0] + " tsc " + canvas.tsc + " ver " + midlet.getAppProperty("MIDlet-Version"));
    }
}
