/*
 * Ties the platform lifecycle to the game: the constructor registers the MIDlet with GfxUtil,
 * builds a Progress and starts the tick thread, while each startApp call starts another GameLoop
 * thread. pauseApp stops sound and sets Progress.paused, and the delegate methods only forward to
 * the lifecycle methods.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private Progress game;

    /**
     * Runs the engine loop on its own thread; when tick returns, the MIDlet destroys itself.
     */
    public GameMIDlet() {
        GfxUtil.midlet = this;
        game = new Progress();
        new Thread(this).start();
    }

    public void startApp() {
        new Thread(new GameLoop(this)).start();
    }

    public void pauseApp() {
        Sound.stop();
        Progress.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        game.tick();
        destroyApp(true);
    }

    public void startAppEmpty() { }

    public void pauseAppDelegate() {
        pauseApp();
    }

    public void destroyAppDelegate(boolean unconditional) {
        destroyApp(unconditional);
    }
}
