/*
 * Checks the MIDlet's start-up and the canvas behaviour that settings change: the splash sequence,
 * state kept across pause and resume, cursor movement by arrow keys, and scrolling that starts at
 * an inset from the screen edge. Key presses go through Phone.keys with the codes the canvas maps
 * from game actions. Settings changes are passed to itemStateChanged as the form would pass them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughTheSplashIntoTheCanvas() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        // Start-up must take the splash to step 10 or beyond and then drop the MIDlet's reference
        // to it.
        assertTrue(TitlePSM.step >= 10);
        assertNull(midlet.psmtitle);
        assertEquals(-6, PhotoEditorMIDlet.leftSK[0]);
        // Start-up creates a picture of 176 by 220 pixels.
        assertEquals(176, midlet.canvas.picture.getWidth());
        assertEquals(220, midlet.canvas.picture.getHeight());
    }

    @Test
    public void resumingKeepsTheCanvasAndItsPicture() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        Image picture = canvas.picture;
        midlet.pauseApp();
        // A second startApp after pauseApp must reuse the existing canvas and picture and not
        // build new ones.
        midlet.startApp();
        assertSame(canvas, midlet.canvas);
        assertSame(picture, canvas.picture);
    }

    @Test
    public void arrowsMoveTheCursorAndCoordinatesFollowTheSetting() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        int x = canvas.curX;
        int y = canvas.curY;
        Phone.keys(canvas.getKeyCode(Canvas.RIGHT), canvas.getKeyCode(Canvas.RIGHT), canvas.getKeyCode(Canvas.UP));
        assertEquals(x + 2, canvas.curX);
        assertEquals(y - 1, canvas.curY);
        // Each arrow press moves the cursor one pixel; coordBase stays 1 until setting index 2 is
        // checked, which makes it 0.
        assertEquals(1, canvas.coordBase);

        midlet.cg_settings.setSelectedIndex(2, true);
        midlet.itemStateChanged(midlet.cg_settings);
        assertEquals(0, canvas.coordBase);
        midlet.cg_settings.setSelectedIndex(2, false);
        midlet.itemStateChanged(midlet.cg_settings);
        assertEquals(1, canvas.coordBase);
    }

    @Test
    public void insideScrollsWithinAQuarterOfTheEdge() throws Exception {
        PhotoEditorMIDlet midlet = Phone.start();
        PhotoCanvas canvas = midlet.canvas;
        canvas.resize = true;
        // With resize set, a 400 by 400 picture is created, so there is room to scroll to the
        // right.
        canvas.createImage(400, 400);
        canvas.curX = 0;
        canvas.scrollX = 0;
        int right = canvas.getKeyCode(Canvas.RIGHT);

        midlet.cg_settings.setSelectedIndex(4, true);
        midlet.itemStateChanged(midlet.cg_settings);
        // Setting index 4 gives an inset of 44, a quarter of the 176 px width: from column 0 the
        // cursor reaches 131 without scrolling, and the 132nd press, at 176 - 44, scrolls by one.
        assertEquals(44, canvas.scrollInset);
        for (int i = 0; i < 131; i++) {
            Phone.keys(right);
        }
        assertEquals(0, canvas.scrollX);
        Phone.keys(right);
        assertEquals(1, canvas.scrollX);

        midlet.cg_settings.setSelectedIndex(4, false);
        midlet.itemStateChanged(midlet.cg_settings);
        // With no inset the view scrolls only when the cursor would leave the screen: 44 more
        // presses bring it to the last visible column, and the next press scrolls again.
        assertEquals(0, canvas.scrollInset);
        for (int i = 0; i < 44; i++) {
            Phone.keys(right);
        }
        assertEquals(1, canvas.scrollX);
        Phone.keys(right);
        assertEquals(2, canvas.scrollX);
    }
}
