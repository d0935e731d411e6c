/*
 * Holds a sheet image cut into equal frames, a playback sequence of frame indices, a world
 * position and a collision box. Nothing is drawn until setFrames supplies an image; nextFrame,
 * prevFrame and setSequence move through the sequence, and paint maps the current entry to a sheet
 * region. When viewport is set, isVisible and paint cull against TileMap's static scroll window
 * and translate by its screen offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  private short[] frameXs;
  private short[] frameYs;
  public Image image;
  private byte[] frameIndices;
  private byte[] sequence;
  private short frameCount;
  public byte currentFrame;
  public short frameWidth;
  public short frameHeight;
  public short x;
  public short y;
  private short anchorX;
  private short anchorY;
  public TileMap viewport;
  public short boundsX;
  public short boundsY;
  public short boundsWidth;
  public short boundsHeight;
  
  public Sprite()
  {
    reset();
  }
  
  public final void reset()
  {
    frameXs = (this.frameYs = null);
    image = null;
    frameIndices = (this.sequence = null);
    frameCount = 0;
    currentFrame = 0;
    viewport = null;
  }
  
  // A count of 0 uses every whole frame found from (startX, startY) onwards.
  public final void setFrames(Image img, int startX, int startY, int width, int height, int count)
  {
    if ((startX < 0) || (startY < 0) || (count < 0) || (width <= 0) || (height <= 0) || (img == null)) {
      return;
    }
    image = img;
    frameWidth = ((short)width);
    frameHeight = ((short)height);
    if (count == 0) {
      // Example: a 64x32 sheet, 16x16 frames, startX 32 and startY 0 give 2 frames on the first
      // row and 4 on the second, so count is 6.
      for (int i = startY; i < img.getHeight(); i += height) {
        for (int j = i == startY ? startX : 0; j + width <= img.getWidth(); j += width) {
          count++;
        }
      }
    }
    frameCount = ((short)count);
    // The arrays only grow, and new arrays take the default sequence; a smaller frame set reuses
    // larger arrays, so slots past frameCount keep earlier values.
    if ((frameXs == null) || (frameXs.length < frameCount))
    {
      frameXs = new short[frameCount];
      frameYs = new short[frameCount];
      frameIndices = new byte[frameCount];
      sequence = frameIndices;
      currentFrame = 0;
    }
    if (frameCount < frameXs.length)
    {
      sequence = frameIndices;
      currentFrame = 0;
    }
    if (sequence == null) {
      sequence = frameIndices;
    }
    int k = 0;
    for (int m = startY; (m < img.getHeight()) && (k < count); m += height) {
      for (int n = m == startY ? startX : 0; (n + width <= img.getWidth()) && (k < count); n += width)
      {
        frameXs[k] = ((short)n);
        frameYs[k] = ((short)m);
        // Builds the identity sequence 0..count-1; stored as bytes, so frame numbers above 127
        // wrap negative.
        frameIndices[k] = (byte)k++;
      }
    }
    // Every setFrames resets the collision box to the full frame and the position to the origin.
    boundsX = (this.boundsY = 0);
    boundsWidth = frameWidth;
    boundsHeight = frameHeight;
    anchorX = (anchorY = x = y = 0);
  }
  
  public final void nextFrame()
  {
    if (sequence == null) {
      return;
    }
    currentFrame = ((byte)(currentFrame + 1));
    // Wraps on the sequence length, which can exceed frameCount when arrays are reused; paint
    // skips such entries.
    if (currentFrame >= sequence.length) {
      currentFrame = 0;
    }
  }
  
  public final void prevFrame()
  {
    if (sequence == null) {
      return;
    }
    currentFrame = ((byte)(currentFrame - 1));
    if (currentFrame < 0) {
      currentFrame = ((byte)(sequence.length - 1));
    }
  }
  
  public final void setSequence(byte[] frames)
  {
    if (frames == null) {
      sequence = frameIndices;
    } else {
      sequence = frames;
    }
    currentFrame = 0;
  }
  
  public final void setFrame(int index)
  {
    // No range check is made: paint indexes sequence with this value, so it must lie within the
    // current sequence.
    currentFrame = ((byte)index);
  }
  
  public final void setPosition(int newX, int newY)
  {
    x = ((short)newX);
    y = ((short)newY);
  }
  
  public final void setBounds(int left, int top, int width, int height)
  {
    boundsX = ((short)left);
    boundsY = ((short)top);
    boundsWidth = ((short)width);
    boundsHeight = ((short)height);
  }
  
  public final int collideWithMap(CellQuery query, int low, int high)
  {
    // The box is passed in world coordinates, position plus bounds offset.
    return TileMap.collectCells(query, x + boundsX, y + boundsY, boundsWidth, boundsHeight, low, high);
  }
  
  public final boolean overlaps(Sprite other)
  {
    int left = x + boundsX;
    int top = y + boundsY;
    int right = left + boundsWidth;
    int bottom = top + boundsHeight;
    int otherLeft = other.x + other.boundsX;
    int otherTop = other.y + other.boundsY;
    int otherRight = otherLeft + other.boundsWidth;
    int otherBottom = otherTop + other.boundsHeight;
    // Per axis, the other box overlaps if its near edge is inside this one, its far edge is, or it
    // spans this one. Far edges use >=, so touching boxes count: left 0 width 10 against left -5
    // width 5 gives otherRight 0, so true.
    if ((((otherLeft >= left) && (otherLeft < right)) || ((otherRight >= left) && (otherRight < right)) || ((otherLeft < left) && (otherRight >= right))) && (((otherTop >= top) && (otherTop < bottom)) || ((otherBottom >= top) && (otherBottom < bottom)) || ((otherTop < top) && (otherBottom >= bottom)))) {
      return true;
    }
    return false;
  }
  
  public final boolean isVisible()
  {
    if (viewport == null) {
      return true;
    }
    int left = x - anchorX;
    int top = y - anchorY;
    // Edges are inclusive, so a frame whose right edge equals scrollX still counts as visible.
    if ((left + frameWidth >= TileMap.scrollX) && (top + frameHeight >= TileMap.scrollY) && (left <= TileMap.scrollX + TileMap.viewWidth) && (top <= TileMap.scrollY + TileMap.viewHeight)) {
      return true;
    }
    return false;
  }
  
  public final void paint(Graphics g)
  {
    if (image == null) {
      return;
    }
    // The clip is saved because the viewport path narrows it, and is restored afterwards so later
    // drawing is not confined.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    byte frame = sequence[currentFrame];
    // Entries at or past frameCount, left by reused arrays or a custom sequence, draw nothing.
    if (frame >= frameCount) {
      return;
    }
    int drawX = x - anchorX;
    int drawY = y - anchorY;
    if (viewport != null)
    {
      if ((drawX > TileMap.scrollX + TileMap.viewWidth) || (drawY > TileMap.scrollY + TileMap.viewHeight) || (drawX + frameWidth < TileMap.scrollX) || (drawY + frameHeight < TileMap.scrollY)) {
        return;
      }
      // World to screen: x 100, scrollX 40 and offsetX 8 give drawX 68.
      drawX += TileMap.offsetX - TileMap.scrollX;
      drawY += TileMap.offsetY - TileMap.scrollY;
      g.clipRect(TileMap.offsetX, TileMap.offsetY, TileMap.viewWidth, TileMap.viewHeight);
    }
    g.drawRegion(image, frameXs[frame], frameYs[frame], frameWidth, frameHeight, 0, drawX, drawY, 0);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
