/*
 * MIDlet lifecycle entry: the first startApp builds the Display and GameScreen, while later calls
 * clear GameScreen.updating, request a redraw and show the same screen again; pauseApp sets
 * updating.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init
  extends MIDlet
{
  private Display display;
  private GameScreen gameScreen;
  
  public final void startApp()
  {
    if (display == null)
    {
      display = Display.getDisplay(this);
      gameScreen = new GameScreen(this, display);
    }
    else
    {
      GameScreen.updating = false;
      GameScreen.redraw = true;
      Display.getDisplay(this).setCurrent(gameScreen);
    }
  }
  
  public final void pauseApp()
  {
    GameScreen.updating = true;
  }
  
  public final void destroyApp(boolean unconditional) {}
}
