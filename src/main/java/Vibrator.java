/*
 * Wraps Display.vibrate behind a static mute flag; the constructor stores the Display in a static
 * field that vibrate then uses.
 */
import javax.microedition.lcdui.Display;

public final class Vibrator
{
  private static Display display;
  private static boolean muted;
  
  private static final void setDisplay(Display newDisplay)
  {
    display = newDisplay;
  }
  
  private static final void vibrateNow(int duration)
  {
    try
    {
      // Exceptions are swallowed, including the NullPointerException raised when no instance has
      // set a Display yet.
      display.vibrate(duration);
    }
    catch (Exception e) {}
  }
  
  public Vibrator(Display display)
    throws IllegalArgumentException
  {
    if (display == null) {
      throw new IllegalArgumentException("n");
    }
    setDisplay(display);
  }
  
  public static final void setMuted(boolean value)
  {
    muted = value;
  }
  
  public static final void vibrate(int duration)
  {
    if ((duration < 0) || (muted)) {
      return;
    }
    vibrateNow(duration);
  }
}
