import javax.microedition.midlet.MIDlet;

/**
 * Runs on every startApp, the first start and each resume. The engine loop itself was started
 * by the MIDlet's constructor, so this only lifts the pause.
 */
public final class GameLoop implements Runnable {
    public GameLoop(MIDlet midlet) {
    }

    public void run() {
        Progress.setPaused(false);
    }
}
