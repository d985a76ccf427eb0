/*
 * Drives the app through a small state number: start builds the Game canvas, shows it with a load
 * bar and runs it, setting state 1; advance then cycles 1 to 2 to 3 to 2 and runs the action for
 * the new state, where 2 opens the menu and 3 starts play. Pause and resume branch on the same
 * number, and cleanup saves buffered state only during play before releasing the canvas. The
 * midlet, display, canvas, log and sound flag are static and shared with other classes.
 */
import javax.microedition.lcdui.Display;

public class AppController {

    /**
     * 0 before start, 1 once the canvas runs, then 2 for the menu and 3 for play; advance and the
     * lifecycle methods all branch on it.
     */
    public int state = 0;

    public static StringBuffer log = new StringBuffer();
    public static boolean sound = true;

    public static NBAMidlet midlet = null;
    public static Display display = null;

    public static Game canvas = null;

    public AppController(NBAMidlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
    }

    public final void start() {
        this.canvas = new Game(this);

        if (this.canvas != null) {
            this.state = 1;
            Game.startLoadBar(true, 19);

            display.setCurrent(this.canvas);
            Game.active = true;
            // run is called directly on the caller's thread, so start returns only when it
            // returns.
            this.canvas.run();
        } else
            midlet.destroyApp(false);
    }

    public final void pause() {
        switch (this.state) {
            case 2:
            case 3:
                canvas.pauseGame();
                break;
        }
    }

    public final void resume() {
        System.gc();

        Game.startLoadBar(true, 8);
        Game.active = true;

        switch (this.state) {
            case 1:
                if (canvas == null)
                    start();
                break;

            case 2:
                Game.stateChanged = true;

                // Sound stays off on resume while a menu action is pending.
                if (MenuScreen.actionPending)
                    sound = false;
                else
                    sound = true;

                runStateAction();
                break;

            case 3:
                if (!Game.startingGame)
                    canvas.startGame();
                break;
        }
    }

    public final void cleanup() {
        if (this.state == 3)
            BufferUtil.commitState();

        if (this.canvas != null)
            this.canvas.release();

        System.gc();
    }

    private final void runStateAction() {
        switch (this.state) {
            case 2:
                pauseGame();
                break;
            case 3:
                sound = false;
                restoreGame();
                break;
        }
    }

    public final void advance() {
        System.gc();

        switch (this.state) {
            case 1:
                this.state = 2;
                break;
            case 2:
                this.state = 3;
                break;
            case 3:
                this.state = 2;
                break;
        }

        runStateAction();
    }

    private final void pauseGame() {
        canvas.showMenu();

        Game.clearPending = true;
    }

    private final void restoreGame() {
        canvas.startGame();

        Game.clearPending = true;
    }

    public final void exit() {
        midlet.destroyApp(false);
    }

}
