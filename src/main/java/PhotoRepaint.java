/*
 * Timer task that requests a repaint of the canvas each time it runs.
 */
import java.util.TimerTask;

public class PhotoRepaint extends TimerTask {

    PhotoCanvas canvas;

    public PhotoRepaint(PhotoCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
    }
}
