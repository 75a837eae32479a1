/*
 * Connects the MIDlet lifecycle to the game canvas singleton. The first startApp builds a
 * GameCanvas and shows the splash, while later starts and resumeApp hand this MIDlet to
 * GameCanvasBase.startGame. Pause and destroy are forwarded to that singleton.
 */
import javax.microedition.midlet.MIDlet;

public class Seed extends MIDlet {

    public static int startCount = 0;

    protected void startApp() {
        // The static counter is zero only before the first start, so the splash is shown once per
        // loaded class.
        if (startCount == 0) {
            new GameCanvas(this).startSplash();
            startCount++;
        } else {
            startGame();
        }
    }

    protected void pauseApp() {
        GameCanvasBase.getInstance().onPause();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvasBase.getInstance().endGame();
    }

    public void doNothing() {
    }

    public void startGame() {
        GameCanvasBase.getInstance().startGame(this);
    }

    public void onSplashDone() {
        doNothing();
    }

    public void resumeApp() {
        startGame();
    }
}
