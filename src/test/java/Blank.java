import javax.microedition.midlet.MIDlet;

/** An empty MIDlet: it gives unit tests a running phone (fonts, record stores) without the game. */
public class Blank extends MIDlet {
	protected void startApp() {}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {}
}
