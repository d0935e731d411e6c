/*
 * Loads resources as bytes or images. loadPaletteImage reads a PNG through the byte readers,
 * recolours entries in its PLTE chunk, recomputes that chunk's checksum with crc32 and decodes the
 * patched bytes. Read failures yield null rather than an exception; only the final decode can
 * throw.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtil
{
  // Draws the text with a grey shadow one pixel up and to the left.
  public final void drawOutlinedText(Graphics g, String text, int x, int y, int shade)
  {
    int color = g.getColor();
    g.setColor(shade, shade, shade);
    g.drawString(text, 0 + x - 1, 0 + y - 1, 0);
    g.setColor(color);
    g.drawString(text, 0 + x, 0 + y, 0);
  }
  
  public final byte[] readResource(String name)
  {
    byte[] data = null;
    try
    {
      // A missing resource gives a null stream, so the read throws and the catch leaves data null;
      // otherwise bytes are copied one at a time until read returns -1.
      InputStream in = getClass().getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int b = in.read();
      while (b >= 0)
      {
        out.write(b);
        b = in.read();
      }
      data = out.toByteArray();
      out.close();
      in.close();
    }
    catch (Exception e) {}
    return data;
  }
  
  public final byte[] readResourceSized(String name, int size)
  {
    byte[] data;
    try
    {
      InputStream in = getClass().getResourceAsStream(name);
      byte[] buffer = new byte[size];
      in.read(buffer, 0, buffer.length);
      in.close();
      data = buffer;
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }
  
  public static final Image loadImage(String path)
  {
    try
    {
      // Tries the path as given, then with ".jpg", then with ".png"; returns null if all three
      // fail.
      return Image.createImage(path);
    }
    catch (Exception e)
    {
      try
      {
        return Image.createImage(path + ".jpg");
      }
      catch (Exception jpgError)
      {
        try
        {
          return Image.createImage(path + ".png");
        }
        catch (Exception pngError) {}
      }
    }
    return null;
  }
  
  private static final byte toSignedByte(int value)
  {
    // Maps 0 to 255 onto signed bytes: 200 becomes -(256 - 200) = -56, the same bit pattern as
    // 0xC8.
    if (value < 128) {
      return (byte)value;
    }
    return (byte)-(256 - value);
  }
  
  private static final byte toSignedByteLong(long value)
  {
    if (value < 128L) {
      return (byte)value;
    }
    return (byte)-(256L - value);
  }
  
  // Loads a PNG, swaps palette colours given as (from RGB, to RGB) groups of six and rewrites the PLTE chunk CRC.
  public final Image loadPaletteImage(String path, int size, short[] colorMap)
  {
    byte[] data;
    if (size != 0) {
      data = readResourceSized(path, size);
    } else {
      data = readResource(path);
    }
    if (data == null) {
      return null;
    }
    int i;
    // Finds the PLTE type bytes; the two bytes before them are the low half of the chunk's
    // big-endian length.
    for (i = 0; i < data.length - 4; i++) {
      if ((data[i] == 80) && (data[(i + 1)] == 76) && (data[(i + 2)] == 84) && (data[(i + 3)] == 69)) {
        break;
      }
    }
    int j = i - 2;
    int n = (data[(j++)] & 0xFF) * 256 + (data[(j++)] & 0xFF);
    int k;
    if (j != data.length)
    {
      k = j;
      j += 4;
      int pos = j;
      while ((pos < j + n) && (pos < data.length - 3))
      {
        // m / 6 < colorMap.length / 6 drops a trailing partial group, so a 13-entry map applies 2
        // groups. Groups are tried in order on the same entry, so a later group can recolour what
        // an earlier one wrote.
        for (int m = 0; m / 6 < colorMap.length / 6; m += 6) {
          if ((data[pos] == toSignedByte(colorMap[m])) && (data[(pos + 1)] == toSignedByte(colorMap[(m + 1)])) && (data[(pos + 2)] == toSignedByte(colorMap[(m + 2)])))
          {
            data[pos] = toSignedByte(colorMap[(m + 3)]);
            data[(pos + 1)] = toSignedByte(colorMap[(m + 4)]);
            data[(pos + 2)] = toSignedByte(colorMap[(m + 5)]);
          }
        }
        pos += 3;
      }
      // The CRC covers the type plus the n palette bytes and is written big-endian at pos, just
      // after the last entry.
      long l = crc32(data, k, n + 4);
      data[(pos++)] = toSignedByteLong(l >> 24 & 0xFF);
      data[(pos++)] = toSignedByteLong(l >> 16 & 0xFF);
      data[(pos++)] = toSignedByteLong(l >> 8 & 0xFF);
      data[(pos++)] = toSignedByteLong(l & 0xFF);
    }
    return Image.createImage(data, 0, data.length);
  }
  
  public static final long crc32(byte[] data, int offset, int length)
  {
    // Bitwise CRC-32 as used by PNG: start at all ones, shift with the reflected polynomial
    // 0xEDB88320, invert at the end; a long keeps the value unsigned.
    long l = 4294967295L;
    for (int i = 0; i < length; i++)
    {
      l ^= data[(i + offset)] & 0xFF;
      for (int k = 0; k < 8; k++) {
        l = (l & 1L) != 0L ? l >> 1 ^ 0xEDB88320L : l >> 1;
      }
    }
    return l ^ 0xFFFFFFFFL;
  }
}
