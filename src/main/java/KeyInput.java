/*
 * Tracks held keys in one static bit mask shared by all callers. The constructor installs negative
 * codes for the four directions, fire and both soft keys; each isXKey accepts its installed code
 * or one fixed alternative; pressKey and releaseKey set or clear the matching bits and return the
 * whole mask. Before any instance exists the direction fields stay 0, so only the fixed
 * alternatives match.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput
{
  public static int leftSoftKey = 0;
  public static int rightSoftKey = 0;
  public static int upKey = 0;
  public static int downKey = 0;
  public static int leftKey = 0;
  public static int rightKey = 0;
  public static int fireKey = 0;
  public static int keyMask = 0;
  
  /**
   * The Canvas is only checked for null; the installed codes are fixed and do not depend on it.
   */
  public KeyInput(Canvas canvas)
    throws IllegalArgumentException
  {
    if (canvas == null) {
      throw new IllegalArgumentException("n");
    }
    upKey = -1;
    downKey = -2;
    leftKey = -3;
    rightKey = -4;
    fireKey = -5;
    leftSoftKey = -6;
    rightSoftKey = -7;
  }
  
  public static final boolean isUpKey(int keyCode)
  {
    // Code 0 is rejected first so it never matches a field still at its initial 0.
    if (keyCode == 0) {
      return false;
    }
    if ((keyCode == upKey) || (keyCode == 50)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isDownKey(int keyCode)
  {
    if (keyCode == 0) {
      return false;
    }
    if ((keyCode == downKey) || (keyCode == 56)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isLeftKey(int keyCode)
  {
    if (keyCode == 0) {
      return false;
    }
    if ((keyCode == leftKey) || (keyCode == 52)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isRightKey(int keyCode)
  {
    if (keyCode == 0) {
      return false;
    }
    if ((keyCode == rightKey) || (keyCode == 54)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isFireKey(int keyCode)
  {
    if (keyCode == 0) {
      return false;
    }
    if ((keyCode == fireKey) || (keyCode == 53)) {
      return true;
    }
    return false;
  }
  
  public static final int pressKey(int keyCode)
  {
    if ((keyCode >= 48) && (keyCode <= 57)) {
      // Codes 48 to 57 map to bits 6 to 15: 48 gives 2 << 5 = 0x40 and 57 gives 2 << 14 = 0x8000.
      keyMask |= 2 << keyCode - 48 + 5;
    } else if (keyCode == 42) {
      keyMask |= 0x10000;
    } else if (keyCode == 35) {
      keyMask |= 0x20000;
    } else if (keyCode == leftSoftKey) {
      keyMask |= 0x40000;
    } else if (keyCode == rightSoftKey) {
      keyMask |= 0x80000;
    }
    // This chain runs independently of the one above, so one code can set two bits: 53 sets 0x800
    // there and 0x20 here as fire.
    if (isFireKey(keyCode)) {
      keyMask |= 0x20;
    } else if (isLeftKey(keyCode)) {
      keyMask |= 0x8;
    } else if (isRightKey(keyCode)) {
      keyMask |= 0x10;
    } else if (isUpKey(keyCode)) {
      keyMask |= 0x1;
    } else if (isDownKey(keyCode)) {
      keyMask |= 0x2;
    }
    return keyMask;
  }
  
  public static final int releaseKey(int keyCode)
  {
    if ((keyCode >= 48) && (keyCode <= 57)) {
      // Clears exactly the bits pressKey set for the same code, so other held keys stay in the
      // mask.
      keyMask &= (2 << keyCode - 48 + 5 ^ 0xFFFFFFFF);
    } else if (keyCode == 42) {
      keyMask &= 0xFFFEFFFF;
    } else if (keyCode == 35) {
      keyMask &= 0xFFFDFFFF;
    } else if (keyCode == leftSoftKey) {
      keyMask &= 0xFFFBFFFF;
    } else if (keyCode == rightSoftKey) {
      keyMask &= 0xFFF7FFFF;
    }
    if (isFireKey(keyCode)) {
      keyMask &= 0xFFFFFFDF;
    } else if (isLeftKey(keyCode)) {
      keyMask &= 0xFFFFFFF7;
    } else if (isRightKey(keyCode)) {
      keyMask &= 0xFFFFFFEF;
    } else if (isUpKey(keyCode)) {
      keyMask &= 0xFFFFFFFE;
    } else if (isDownKey(keyCode)) {
      keyMask &= 0xFFFFFFFD;
    }
    return keyMask;
  }
}
