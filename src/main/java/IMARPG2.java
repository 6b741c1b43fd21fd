import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas the first time it starts, shows it and runs its game
 * thread. Pausing is handled by the canvas (hideNotify/showNotify).
 */
public class IMARPG2 extends MIDlet {

    static IMARPG2 instance;

    private GameCanvas canvas;

    public IMARPG2() {
        instance = this;
    }

    protected void startApp() {
        // startApp is called again on every resume from pause; the null check keeps it to one
        // canvas and one game thread for the MIDlet's life.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    /** Ends the MIDlet; the canvas stops its thread (running = false) before it calls this. */
    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
