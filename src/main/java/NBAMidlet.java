import javax.microedition.midlet.MIDlet;

public class NBAMidlet extends MIDlet {

    public static AppController game = null;
    public static boolean paused = false;
    
    /**
     * Lifecycle entry point. The first start builds and starts the controller. A start after a
     * pause resumes it. A paused state with no controller is treated as unrecoverable and ends the
     * MIDlet.
     */
    public final void startApp() {
        if (!paused && game == null) {
            game = new AppController(this);
            game.start();
        } else if (paused && game != null) {
            paused = false;
            game.resume();
        } else if (paused && game == null ) {
            destroyApp(true);
        }
    }
    
    public final void pauseApp() {
        // The flag is set before pausing so that the next startApp call takes the resume branch.
        paused = true;
        if (game != null) {
            game.pause();
        }
        System.gc();
        this.notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            game.cleanup();
        }
        // Clearing the static reference and the pause lets a later startApp in the same VM build
        // a fresh controller.
        game = null;
        paused = false;
        System.gc();
        this.notifyDestroyed();
    }
}
