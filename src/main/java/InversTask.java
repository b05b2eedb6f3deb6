/*
 * Timer task that flips the canvas's inverse flag each time it runs.
 */
import java.util.TimerTask;

public class InversTask extends TimerTask {

    PhotoCanvas canvas;

    public InversTask(PhotoCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.inverse = !canvas.inverse;
    }
}
