import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private GameEngine game;

    /**
     * Runs the engine loop on its own thread; when runLoop returns, the MIDlet destroys itself.
     */
    public GameMIDlet() {
        Assets.midlet = this;
        game = new GameEngine();
        new Thread(this).start();
    }

    public void startApp() {
        new Thread(new GameLoop(this)).start();
    }

    /**
     * Sound is stopped before the engine is flagged as paused.
     */
    public void pauseApp() {
        Sound.stop();
        GameEngine.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        game.runLoop();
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
