/*
 * Constructing the MIDlet stores it in a static field and creates the splash canvas; exitApp uses
 * that field to shut down.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
	static GMIDlet instance;

	public GMIDlet() {
		instance = this;
		new SplashCanvas();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
