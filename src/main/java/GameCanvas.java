/*
 * Runs a full-screen game canvas whose thread loop in run() ticks the game, repaints synchronously
 * and rolls per-frame key state, while keyPressed and keyReleased fill small four-slot key arrays
 * that the query methods read. Static helpers read and write short-counted binary arrays, load
 * sprite sheet records plus a size-ordered image list, and cache images by reference count with
 * oldest-first eviction when memory runs short. drawSprite turns a packed sprite id into one image
 * region or a composite drawn part by part. Fixed-point helpers (16.16, full turn 411776) supply
 * trig, angles and vector math, and a stack of soft-key label states feeds the labels paint()
 * draws. initialize() and loadResources() must run before key handling, the loop, painting or
 * sprite drawing, since those use the arrays they create.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable
{
  /**
   * Pause state run() last acted on; a mismatch with paused triggers one key reset and mute
   * change.
   */
  private boolean wasPaused;
  
  // Set by pause() and resume(); the run loop idles while paused.
  public boolean paused;
  // Ends the run loop once set.
  public boolean stopped;

  // The GameCanvas' width and height.
  public static int screenWidth = 176;
  public static int screenHeight = 220;
  
  /**
   * Computed once at class load from the initial sizes; later changes to screenWidth or
   * screenHeight do not update these.
   */
  public static int halfWidth = screenWidth / 2;
  public static int halfHeight = screenHeight / 2;
  
  /**
   * Wrapper whose g field points at the platform Graphics only for the length of a paint() call.
   */
  private GraphicsSurface painter;
  
  // The MIDlet that owns the GameCanvas.
  public static MIDlet midlet;
  /**
   * Set by the constructor; static helpers such as openResource and loadResources reach resources
   * through it, so a GameCanvas must exist before they run.
   */
  public static GameCanvas instance;
  
  private static Display display;  

  /**
   * Wall-clock milliseconds of the current frame, set at the top of each run() iteration and again
   * on resume.
   */
  public static long currentTime;
  /**
   * Milliseconds since the previous frame, capped at 200, and 0 for the first frame after start or
   * pause.
   */
  private long frameDelta = 0;
  /**
   * 0 means no previous frame, which makes the next delta 0.
   */
  private long lastFrameTime = 0;
  /**
   * Incremented once per unpaused frame; reset() sets it back to 0.
   */
  private static int frameCount;
  
  /**
   * Soft-key labels: slot 0 pairs with key code -7 and slot 1 with -6. A null label hides it and
   * stops keyPressed treating that key as a soft key.
   */
  private String[] dialogTexts = new String[2];
  /**
   * Text id behind each label, -1 when popState clears it.
   */
  public int[] dialogValues = new int[2];
  
  /**
   * Cleared to 0 at the start of each paint().
   */
  public int paintPending = 0;
  
  /**
   * Held flags last until keyReleased; the pressed flags below last one frame and are cleared by
   * run() after onUpdate.
   */
  private boolean softKey1Held;
  private boolean softKey2Held;
  private boolean softKey1Pressed;
  private boolean softKey2Pressed;
  
  /**
   * Scratch bounds in [x1, y1, x2, y2] layout shared by drawSprite, spriteWidth and spriteHeight;
   * only the first four slots are written.
   */
  private static int[] tmpRect = new int[5];
  /**
   * Current clip in the same layout, filled by drawSprite before its visibility test.
   */
  private static int[] clipRect = new int[5];
  
  private static Random random = new Random();
  
  // Sine over a quarter turn in 16.16 fixed point.
  private static int[] sinTable = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079,
                                   28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340,
                                   48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547,
                                   61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
  /**
   * Index of the last entry, 32, which is also the number of equal segments a quarter turn is
   * split into by sinFixed and atan2Fixed.
   */
  private static int sinTableLast = sinTable.length - 1;
  
  // The number keys 2, 4, 6 and 8, used as directions.
  private static int[] dpadKeys = { Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8 };
  
  // Angles in 16.16 fixed-point radians (102944 is a quarter turn).
  private static int[] angleTable = { 257360, 308832, 360304, 205888, 0, 154416, 102944, 51472 };

  /**
   * Angle for each entry of dpadKeys, in the same order; currentAngle() returns the match for the
   * first held key.
   */
  private static int[] dirAngles =
    { angleTable[2],
      angleTable[0],
      angleTable[7],
      angleTable[5] };
  
  // The game actions that directionally map to the keypad.
  private static int[] gameActions = { Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN };
  
  /**
   * Same values as dirAngles, indexed by gameActions instead of dpadKeys.
   */
  private static int[] dirAnglesAlt =
    { angleTable[2],
      angleTable[0],
      angleTable[7],
      angleTable[5] };
  
  // The result of the last call to updateAngle().
  public static int angleResult;
  
  // The offset computed by setOffsets() from an angle and a distance.
  public static int offsetX;
  public static int offsetY;
  
  // The GameCanvas' font.
  public static Font font;
  
  // The keys that are currently held down, the keys pressed during the current frame,
  // and the keys pressed during the previous frame.
  private static int[] heldKeys;
  /**
   * Presses since the last frame ended; run() copies them into releasedKeys and clears them.
   */
  private static int[] pressedKeys;
  private static int[] releasedKeys;
  
  /**
   * Read from the list file on the first openResource call and cached; stays null until a read
   * succeeds.
   */
  private static String[] resourceNames;
  
  public static boolean soundOn = true;

  /**
   * Number of sprite sheets loadResources reads; every per-image array is sized to it, and a
   * sheet's index is also its image index.
   */
  private static final int totalImages = 56;
  private static String[] imageNames;
  private static int[] imageSizes;
  /**
   * Image indices sorted by file size, largest first; preloadImages walks images in this order.
   */
  public static int[] imageOrder;
  /**
   * Outstanding retainImage calls per image; preloadImages keeps only images with a positive
   * count.
   */
  public static byte[] imageRefCounts;
  /**
   * Cached images; null when never loaded, released or evicted.
   */
  private static Image[] images;
  
  /**
   * Per sheet, how many of its entries are plain frames; entries at or above this count are
   * composites.
   */
  private static short[] spriteFrameCount;
  /**
   * Seven shorts per frame: anchor x and y in slots 0-1, width and height in 2-3, flip bits in 4
   * (1 horizontal, 2 vertical), and the source position in the image in 5-6.
   */
  private static short[][] frameRects;
  /**
   * Seven shorts per composite: anchor and size in slots 0-3 as for frames, slot 4 left 0, and the
   * half-open range of its parts in slots 5-6.
   */
  private static short[][] frameOffsets;
  /**
   * All parts of a sheet's composites, concatenated in composite order, three shorts each: x
   * offset, y offset, entry index.
   */
  private static short[][] frameParts;
  
  /**
   * Set when preloadImages finishes; retainImage on a previously unreferenced image clears it so
   * the next preload runs again.
   */
  private static boolean imagesLoaded = false;
  /**
   * ageCounter value when each image was last fetched by loadImage; evictOldestImage drops the
   * smallest.
   */
  private static int[] imageAges;
  /**
   * Advanced only by evictOldestImage, so images fetched after an eviction rank newer than all
   * earlier ones.
   */
  private static int ageCounter;
  
  /**
   * Filled by readSprites; getFrameInfo returns one entry.
   */
  public short[][][] sprites;
  
  /**
   * Object[4] entries of left text, right text, left id and right id, pushed by pushState and
   * popped by popState.
   */
  private Stack savedStates = new Stack();
  
  // Constructor.
  public GameCanvas(MIDlet midlet)
  {
    // Start in full-screen mode.
    this.setFullScreenMode(true);
    
    // Initialize the instance variable.
    instance = this;
    
    // Save a reference to the MIDlet that owns the GameCanvas.
    GameCanvas.midlet = midlet;
    
    // The canvas becomes the displayed screen as soon as it is constructed.
    display = Display.getDisplay(midlet);
    display.setCurrent(this);
  }
  
  /**
   * Reads a signed 16-bit count then that many ints, the layout writeIntArray produces. A negative
   * count makes the allocation throw; that and any IOException leave through rethrow unchecked.
   */
  public static int[] readIntArray(DataInputStream stream)
  {
    try
    {
      int[] dest = new int[stream.readShort()];
      
      for (int index = 0; index < dest.length; index++)
        dest[index] = stream.readInt();
      
      return dest;
    }
    catch (Throwable thrown)
    {
      // rethrow never returns normally; writing throw here lets the method end without a return
      // value.
      throw rethrow(thrown);
    }
  }
  
  /**
   * Writes the length as a short, so only arrays of at most 32767 elements read back with
   * readIntArray.
   */
  public static void writeIntArray(DataOutputStream stream, int[] source)
  {
    try
    {
      stream.writeShort(source.length);
      
      for (int index = 0; index < source.length; index++)
        stream.writeInt(source[index]);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  /**
   * Reads a short row count, then for each row a short length and that many bytes; rows may differ
   * in length.
   */
  public static byte[][] readByteMatrix(DataInputStream stream)
  {
    try
    {
      byte[][] dest = new byte[stream.readShort()][];
      
      for (int x = 0; x < dest.length; x++)
      {
        byte[] row = new byte[stream.readShort()];
        
        for (int y = 0; y < row.length; y++)
          row[y] = stream.readByte();
        
        dest[x] = row;
      }
      
      return dest;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Mirrors readByteMatrix: short row count, then per row a short length and its bytes.
   */
  public static void writeByteMatrix(DataOutputStream stream, byte[][] source)
  {
    try
    {
      stream.writeShort(source.length);
      
      for (int x = 0; x < source.length; x++)
      {
        byte[] row = source[x];
        
        stream.writeShort(row.length);
        
        for (int y = 0; y < row.length; y++)
          stream.writeByte(row[y]);
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  /**
   * A short count followed by that many readIntArray records.
   */
  public static int[][] readIntMatrix(DataInputStream stream)
  {
    try
    {
      int[][] dest = new int[stream.readShort()][];
      
      for (int index = 0; index < dest.length; index++)
        dest[index] = readIntArray(stream);
      
      return dest;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * A short count followed by that many readIntMatrix records, nested one level deeper.
   */
  public static int[][][] readIntMatrix3(DataInputStream stream)
  {
    try
    {
      int[][][] dest = new int[stream.readShort()][][];
      
      for (int index = 0; index < dest.length; index++)
        dest[index] = readIntMatrix(stream);
      
      return dest;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Three nested levels, each a short count, ending in arrays of shorts.
   */
  public static short[][][] readSpriteData(DataInputStream stream)
  {
    try
    {
      short[][][] dest = new short[stream.readShort()][][];
      
      for (int x = 0; x < dest.length; x++)
      {
        short[][] subDest = new short[stream.readShort()][];
        
        for (int y = 0; y < subDest.length; y++)
        {
          short[] subSubDest = new short[stream.readShort()];
          for (int z = 0; z < subSubDest.length; z++)
            subSubDest[z] = stream.readShort();
          subDest[y] = subSubDest;
        }
        
        dest[x] = subDest;
      }
      
      return dest;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Writes the layout readIntMatrix reads: a short count, then one writeIntArray record per row.
   */
  public static void writeIntMatrix(DataOutputStream stream, int[][] source)
  {
    try
    {
      stream.writeShort(source.length);
      
      for (int index = 0; index < source.length; index++)
        writeIntArray(stream, source[index]);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  /**
   * Writes the layout readIntMatrix3 reads.
   */
  public static void writeIntMatrix3(DataOutputStream stream, int[][][] source)
  {
    try
    {
      stream.writeShort(source.length);
      
      for (int index = 0; index < source.length; index++)
        writeIntMatrix(stream, source[index]);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  public final void readSprites(DataInputStream stream)
  {
    sprites = readSpriteData(stream);
  }
  
  /**
   * The first call reads fileName as a list of a short count, then per entry a UTF name and an int
   * that is skipped; later calls ignore fileName and reuse the cached names. Returns null when
   * reading the list fails, and an index outside the list throws.
   */
  public static DataInputStream openResource(String fileName, int resourceIndex)
  {
    if (resourceNames == null)
    {
      DataInputStream stream =
        new DataInputStream(instance.getClass().getResourceAsStream(fileName));
      
      try
      {
        resourceNames = new String[stream.readShort()];
        
        for (int index = 0; index < resourceNames.length; index++)
        {
          resourceNames[index] = stream.readUTF();
          stream.readInt();
        }
        
        stream.close();
      }
      catch (Exception e)
      {
        // A list read only in part is dropped, so a later call reads it again.
        resourceNames = null;
        try
        {
          stream.close();
        }
        catch (Exception closeFailure)
        {
        }
        return null;
      }
    }
    
    return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[resourceIndex]));
  }
  
  /**
   * Reads totalImages sprite sheet records from stream, then the image list resource, whose
   * entries are a UTF name and an int size, and orders images by size. Must run before drawSprite,
   * preloadImages, retainImage or releaseImage, which index the arrays created here.
   */
  public static void loadResources(InputStream stream)
  {
    try
    {
      System.gc();
      
      DataInputStream dataStream = new DataInputStream(stream);
      
      imageRefCounts = new byte[totalImages];
      images = new Image[totalImages];
      imageAges = new int[totalImages];
      
      spriteFrameCount = new short[totalImages];
      frameRects = new short[totalImages][];
      frameOffsets = new short[totalImages][];
      frameParts = new short[totalImages][];
      
      for (int sheetIndex = 0; sheetIndex < totalImages; sheetIndex++)
        GameCanvas.readSpriteSheet(dataStream, sheetIndex);
      
      dataStream.close();
      
      // Entry i of this list is the image drawSprite loads for sheet i, so its order must match
      // the sheet order of the stream above.
      DataInputStream listStream =
        new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
      
      imageNames = new String[listStream.readShort()];
      
      imageSizes = new int[imageNames.length];
      imageOrder = new int[imageNames.length];
      
      for (int index = 0; index < imageNames.length; index++)
      {
        imageNames[index] = listStream.readUTF();
        imageSizes[index] = listStream.readInt();
        imageOrder[index] = index;
      }
      
      boolean changed;
      
      // Sort the load order by image size, largest first.
      do
      {
        changed = false;
        
        // Bubble sort that moves only the indices in imageOrder. Equal sizes are never swapped, so
        // ties keep index order. Example: sizes {10, 30, 20} end as order {1, 2, 0}.
        for (int x = 0; x < imageSizes.length - 1; x++)
          if (imageSizes[imageOrder[x]] < imageSizes[imageOrder[x + 1]])
          {
            int temp = imageOrder[x];
            imageOrder[x] = imageOrder[x + 1];
            imageOrder[x + 1] = temp;
            changed = true;
          }
      } while (changed);
      
      listStream.close();
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Reads one sheet: a short frame count and its frame records, then a short composite count and
   * its composite records, each followed by its parts. Frame fields arrive as source x, source y,
   * width, height, anchor x, anchor y, then a flags byte, and are stored in the slots frameRects
   * describes.
   */
  private static void readSpriteSheet(DataInputStream stream, int index)
    throws IOException
  {
    short frameCount = stream.readShort();
    
    short[] frames = new short[frameCount * 7];
    
    for (int recordIndex = 0; recordIndex < frames.length; recordIndex += 7)
    {
      frames[recordIndex + 5] = stream.readShort();
      frames[recordIndex + 6] = stream.readShort();
      frames[recordIndex + 2] = stream.readShort();
      frames[recordIndex + 3] = stream.readShort();
      frames[recordIndex] = stream.readShort();
      frames[recordIndex + 1] = stream.readShort();
      frames[recordIndex + 4] = stream.readByte();
    }
    
    spriteFrameCount[index] = frameCount;
    frameRects[index] = frames;
    
    // Composite bounds arrive as width, height, anchor x, anchor y; slot 4 is never written, so
    // composites carry no flip bits.
    short spriteCount = stream.readShort();
    
    short[] sprites = new short[spriteCount * 7];
    
    short[][] spriteCoordinates = new short[spriteCount][];
    
    short partIndex = 0;
    int totalSize = 0;
    
    for (int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex += 7)
    {
      sprites[spriteIndex + 2] = stream.readShort();
      sprites[spriteIndex + 3] = stream.readShort();
      sprites[spriteIndex] = stream.readShort();
      sprites[spriteIndex + 1] = stream.readShort();
      
      // Number of parts in this composite; each takes three shorts.
      short spriteSize = stream.readShort();
      int coordinateCount = spriteSize * 3;
      
      // Two bytes that are not used.
      stream.readByte();
      stream.readByte();
      
      // Slots 5 and 6 get the half-open part range, counted in parts. Example: composites with 2
      // and 3 parts get [0, 2) and [2, 5).
      sprites[spriteIndex + 5] = partIndex;
      
      partIndex += spriteSize;
      totalSize += coordinateCount;
      
      sprites[spriteIndex + 6] = partIndex;
      
      short[] coordinates = new short[coordinateCount];
      
      // Each part is x and y as shorts, then its entry index as a signed byte.
      for (int coordIndex = 0; coordIndex < coordinates.length; coordIndex += 3)
      {
        coordinates[coordIndex] = stream.readShort();
        coordinates[coordIndex + 1] = stream.readShort();
        coordinates[coordIndex + 2] = stream.readByte();
      }
      
      spriteCoordinates[spriteIndex / 7] = coordinates;
    }
    
    // Concatenating in composite order makes part p start at allCoords[p * 3], which drawSprite
    // relies on.
    short[] allCoords = new short[totalSize];
    
    int offset = 0;
    
    for (int x = 0; x < spriteCount; x++)
      if (spriteCoordinates[x] != null)
      {
        System.arraycopy(spriteCoordinates[x], 0, allCoords, offset, spriteCoordinates[x].length);
        offset += spriteCoordinates[x].length;
      }
    
    frameOffsets[index] = sprites;
    frameParts[index] = allCoords;
  }
  
  /**
   * Decrements the count and ignores calls when it is already 0; reaching 0 drops the image at
   * once rather than at the next preloadImages.
   */
  public static void releaseImage(int imageIndex)
  {
    if (imageRefCounts[imageIndex] == 0)
      return;
    else if (--imageRefCounts[imageIndex] == 0)
    {
      images[imageIndex] = null;
      System.gc();
    }
  }
  
  /**
   * Loads every image with a positive reference count, largest first, and drops every image with
   * none, then marks the set loaded so repeat calls return at once. When interactive, progress
   * runs linearly over the order from startProgress to endProgress: with 56 images and 0 to 100,
   * index 11 reports 100 * 11 / 55 = 20.
   */
  public static void preloadImages(boolean interactive, int startProgress, int endProgress)
  { 
    if (imagesLoaded)
      return;
    
    for (int index = 0; index < imageRefCounts.length; index++)
    {
      int imageIndex = imageOrder[index];
      
      if (imageRefCounts[imageIndex] > 0)
      {
        if (images[imageIndex] == null)
        {
          System.gc();
          loadImage(imageIndex);
        } 
      }
      else
        images[imageIndex] = null;
      
      if (interactive)
        instance.onLoadImage(lerp(startProgress, endProgress, 0,
                                  imageRefCounts.length - 1, index));
    }
    
    imagesLoaded = true;
  }
  
  /**
   * Only the count changes; the image itself loads at the next preloadImages or on first draw.
   */
  public static void retainImage(int imageIndex)
  {
    if (imageRefCounts[imageIndex]++ == 0)
      imagesLoaded = false;
  }
  
  /**
   * Progress hook for preloadImages; empty here.
   */
  public void onLoadImage(int progress)
  { 
  }
  
  /**
   * Returns the cached image or creates it, trying up to 10 times and evicting the oldest cached
   * image after each failure. Creation errors, out-of-memory included, are swallowed, so the
   * result is null if every attempt fails. Each call stamps the image with the current ageCounter.
   */
  private static Image loadImage(int imageIndex)
  {
    if (imageIndex < 0)
      return null;
    
    int attempt = 0;
    
    do
    {
      try
      {
        if (images[imageIndex] == null)
        {
          System.gc();
          images[imageIndex] = Image.createImage(imageNames[imageIndex]);
        }
        
        if (images[imageIndex] != null)
          break;
      }
      catch (Throwable t)
      {
      }
      
      evictOldestImage();
    } while (++attempt < 10);
    
    imageAges[imageIndex] = ageCounter;
    
    return images[imageIndex];
  }
  
  /**
   * Advances ageCounter first, then drops the loaded image with the smallest age, the lowest index
   * winning ties. With nothing loaded it only collects garbage.
   */
  private static void evictOldestImage()
  {
    ageCounter++;
    
    int oldestIndex = -1;
    
    for (int index = 0; index < totalImages; index++)
      if (images[index] != null)
        if (oldestIndex < 0 || imageAges[index] < imageAges[oldestIndex])
          oldestIndex = index;
    
    if (oldestIndex >= 0)
      images[oldestIndex] = null;
    
    System.gc();
  }
  
  /**
   * Replaces the clip with area given as [x1, y1, x2, y2]; width and height are x2 - x1 and y2 -
   * y1.
   */
  public static void setClipArea(GraphicsSurface g, int[] area)
  {
    g.setClip(area[0], area[1], area[2] - area[0],
              area[3] - area[1]);
  }
  
  /**
   * Intersects the existing clip with area instead of replacing it as setClipArea does.
   */
  public static void setClip(GraphicsSurface g, int[] area)
  {
    g.g.clipRect(area[0], area[1], area[2] - area[0],
                        area[3] - area[1]);
  }
  
  /**
   * Writes the current clip as [x1, y1, x2, y2].
   */
  public static void getClipRect(GraphicsSurface g, int[] dest)
  {
    dest[0] = g.g.getClipX();
    dest[1] = g.g.getClipY();
    dest[2] = g.g.getClipX() +
              g.g.getClipWidth();
    dest[3] = g.g.getClipY() +
              g.g.getClipHeight();
  }
  
  public static void drawBorderedRect(GraphicsSurface drawer, int borderColor,
                                      int fillColor, int x, int y,
                                      int width, int height)
  {
    // Fill the interior of the rectangle.
    drawer.setColor(fillColor);
    drawer.fillRect(x, y, width, height);
    
    // Draw the border over it.
    drawer.setColor(borderColor);
    drawer.drawRect(x, y, width, height);
  }
  
  public static int fontHeight()
  {
    return font.getHeight();
  }
  
  public static int textWidth(String text)
  {
    return font.stringWidth(text);
  }
  
  /**
   * Sets the no-outline bit, so the outline colour 0 passed on is never drawn.
   */
  public static void drawText(GraphicsSurface drawer, String text, int style,
                              int x, int y, int textAlignment,
                              int color)
  {
    drawTextStyled(drawer, text, style | 0x10000,
                   x, y, textAlignment, color, 0);
  }
  
  // Bit 0x10000 of style suppresses the outline.
  public static void drawTextStyled(GraphicsSurface drawer, String text,
                                    int style, int x, int y,
                                    int textAlignment, int color,
                                    int outlineColor)
  {
    // Alignment bits move the top-left anchor: 1 centres horizontally, 8 right-aligns, 2 centres
    // vertically, 0x20 bottom-aligns. Example: width 40, x 88 and bit 1 draw from x 68. Anchor 20
    // passed to drawString is Graphics.TOP | Graphics.LEFT, matching that computed corner.
    int width = font.stringWidth(text);
    int height = font.getHeight();
    
    if ((textAlignment & 1) != 0)
      x -= width / 2;
    if ((textAlignment & 8) != 0)
      x -= width;
    if ((textAlignment & 2) != 0)
      y -= height / 2;
    if ((textAlignment & 0x20) != 0)
      y -= height;
    
    drawer.g.setFont(font);
    
    if ((style & 0x10000) == 0)
    {
      // Paint an outline to allow the text to be seen against any background.
      drawer.setColor(outlineColor);
      // Four copies shifted one pixel in each direction; the main text is drawn last so it stays
      // on top.
      drawer.drawString(text, x - 1, y, 20);
      drawer.drawString(text, x + 1, y, 20);
      drawer.drawString(text, x, y - 1, 20);
      drawer.drawString(text, x, y + 1, 20);
    }
    
    // Actually draw the text on the GameCanvas.
    drawer.setColor(color);
    drawer.drawString(text, x, y, 20);
  }
  
  public static void drawTextLines(GraphicsSurface drawer, Vector lines, int style,
                                   int x, int y, int textAlignment,
                                   int color)
  {
    int totalHeight = font.getHeight() * lines.size();
    
    if ((textAlignment & 2) != 0)
      y = y - totalHeight / 2 + font.getHeight() / 2;
    if ((textAlignment & 0x20) != 0)
      y = y - totalHeight + font.getHeight();
    
    for (int index = 0; index < lines.size(); index++)
      drawTextStyled(drawer, (String)lines.elementAt(index), style | 0x10000,
                     x, y + index * font.getHeight(), textAlignment, color, 0);
  }
  
  /**
   * Splits text into lines no wider than maxWidth, breaking at the last space before overflow, at
   * each newline, or before the overflowing character when the line has no space. Lines are
   * trimmed, consecutive newlines give empty lines, and empty text gives one empty line. Example:
   * each character 5 wide and maxWidth 20 turn "ab cd ef" into "ab", "cd", "ef".
   */
  public static Vector wrapText(String text, int maxWidth)
  {
    Vector lines = new Vector();
    int lineStart = 0;
    int breakIndex = 0;
    int lineWidth = 0;
    int length = text.length();
    int index = 0;
    
    // A virtual line break past the end flushes the last line.
    while (index <= length)
    {
      boolean lineEnd = false;
      char c = '\n';
      
      if (index < length)
        c = text.charAt(index);
      
      if (c == ' ')
        breakIndex = index;
      
      if (c == '\n')
        lineEnd = true;
      else if ((lineWidth += font.charWidth(c)) > maxWidth)
        lineEnd = true;
      
      if (lineEnd)
      {
        // Without a space on the line the break falls at the current character, which then begins
        // the next line.
        if (breakIndex == lineStart || c == '\n')
          breakIndex = index;
        if (breakIndex != lineStart)
          index = breakIndex;
        // A newline or a space at the break is consumed; a space left at the start of the next
        // line is removed by trim().
        if (c == '\n' || c == ' ')
          index++;
        
        lines.addElement(text.substring(lineStart, breakIndex).trim());
        
        lineStart = index;
        breakIndex = index;
        lineWidth = 0;
        continue;
      }
      
      index++;
    }
    
    return lines;
  }
  
  /**
   * Scales distance by the 16.16 cosine and sine of angle. Example: angle 0 and distance 65536
   * give offsetX 65536 and offsetY 0.
   */
  public static void setOffsets(int angle, int distance)
  {
    offsetX = mulFixed(distance, cosFixed(angle));
    offsetY = mulFixed(distance, sinFixed(angle));
  }
  
  /**
   * type holds the sheet index above bit 8 and the entry in the low 8 bits. Entries below the
   * sheet's frame count are frames cut from the sheet image; higher entries are composites whose
   * parts are drawn by recursion. Sprites outside the clip are skipped, and any exception, such as
   * an index out of range, is swallowed so nothing is drawn.
   */
  public static void drawSprite(GraphicsSurface drawer, int type, int x, int y)
  {
    try
    {
      int sheetIndex = type >> 8;
      int entryIndex = type & 0xFF;
      
      Image image = null;
      
      short[] rects = null;
      
      boolean paintAsRect;
      
      int recordIndex = entryIndex * 7;
      
      int count = spriteFrameCount[sheetIndex];
      rects = frameRects[sheetIndex];
      paintAsRect = !(entryIndex >= count);
      
      computeSpriteBounds(type, x, y, tmpRect);
      
      clipRect[0] = drawer.g.getClipX();
      clipRect[1] = drawer.g.getClipY();
      clipRect[2] = clipRect[0] +
                    drawer.g.getClipWidth();
      clipRect[3] = clipRect[1] +
                    drawer.g.getClipHeight();
      
      // Skips drawing when the sprite bounds and the clip fail to overlap on either axis.
      if (Math.max(tmpRect[0], clipRect[0]) >=
          Math.min(tmpRect[2], clipRect[2]) ||
          Math.max(tmpRect[1], clipRect[1]) >=
          Math.min(tmpRect[3], clipRect[3]))
        return;
      
      if (paintAsRect)
      {
        // Fetching here also refreshes the image's age, so images drawn often survive eviction.
        image = loadImage(sheetIndex);
        
        int offsetX = rects[recordIndex + 5];
        int offsetY = rects[recordIndex + 6];
        int width = tmpRect[2] - tmpRect[0];
        int height = tmpRect[3] - tmpRect[1];
        int drawX = tmpRect[0];
        int drawY = tmpRect[1];
        boolean flipX = (rects[recordIndex + 4] & 1) != 0;
        boolean flipY = (rects[recordIndex + 4] & 2) != 0;
        
        if (image != null)
        {
          // Transform 2 mirrors horizontally and 1 vertically; XOR gives 3 when both flip bits are
          // set.
          drawer.g.drawRegion(image, offsetX, offsetY, width,
                                     height, (flipX ? 2 : 0) ^
                                     (flipY ? 1 : 0),
                                     drawX, drawY, 20);
          return;
        }
      }
      else
      {
        // A composite sprite: draw each of its parts.
        int drawX = tmpRect[0];
        int drawY = tmpRect[1];
        // Part offsets are relative to the composite's top-left corner, and every part is taken
        // from the same sheet.
        int compositeIndex = entryIndex - count;
        int currentIndex = frameOffsets[sheetIndex][compositeIndex * 7 +
                                                  5] * 3;
        short[] coordinates = frameParts[sheetIndex];
        
        for (int index =
                    frameOffsets[sheetIndex][compositeIndex * 7 + 5];
             index < frameOffsets[sheetIndex][compositeIndex * 7 + 6];
             ++index)
        {
          int newX = coordinates[currentIndex++];
          int newY = coordinates[currentIndex++];
          
          GameCanvas.drawSprite(drawer, sheetIndex << 8 | coordinates[currentIndex++],
                                drawX + newX, drawY + newY);
        }
      }
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Approximates the length of a three-component vector without a square root. The absolute values
   * are sorted with three compare-swaps so third is the largest, then the result is largest + 11 *
   * (middle >> 5) + (smallest >> 2). Example: (64, 128, 256) gives 256 + 44 + 16 = 316.
   */
  public static int octagonNorm(int[] value)
  {
    int firstComponent = value[0];
    int secondComponent = value[1];
    int thirdComponent = value[2];
    
    if (firstComponent < 0)
      firstComponent = -firstComponent;
    
    if (secondComponent < 0)
      secondComponent = -secondComponent;
    
    if (thirdComponent < 0)
      thirdComponent = -thirdComponent;
    
    if (secondComponent < firstComponent)
    {
      int temp = firstComponent;
      firstComponent = secondComponent;
      secondComponent = temp;
    }
    
    if (thirdComponent < secondComponent)
    {
      int temp = secondComponent;
      secondComponent = thirdComponent;
      thirdComponent = temp;
    }
    
    if (secondComponent < firstComponent)
    {
      int temp = firstComponent;
      firstComponent = secondComponent;
      secondComponent = temp;
    }
    
    return thirdComponent + 11 * (secondComponent >> 5) + (firstComponent >> 2);
  }
  
  /**
   * Multiplies the first two components by a 16.16 scalar; each slot is read before it is written,
   * so destination may be source.
   */
  public static void scaleVector(int[] destination, int[] source, int scalar)
  {
    destination[0] = mulFixed(source[0], scalar);
    destination[1] = mulFixed(source[1], scalar);
  }
  
  /**
   * Two-component dot product of 16.16 values, rounded per product by mulFixed.
   */
  public static int dotProduct(int[] a, int[] b)
  {
    return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
  }
  
  /**
   * Maps current from start..end onto from..to without clamping, so values outside the input range
   * extrapolate. The long product keeps large spans from overflowing; the division truncates
   * toward zero. Returns from when either span is 0.
   */
  private static int lerp(int from, int to, int start, int end, int current)
  {
    int result = from;
    int outputSpan = to - from;
    int inputSpan = end - start;
    
    if (outputSpan != 0 && inputSpan != 0)
      result += (int)((long)outputSpan * (current - start) / inputSpan);
    
    return result;
  }
  
  public static void lerpVector(int[] destination, int[] from, int[] to,
                                int start, int end, int current)
  {
    for (int index = 0; index < 3; index++)
      destination[index] = lerp(from[index], to[index], start, end, current);
  }
  
  public static int signum(int value)
  {
    if (value > 0)
      return 1;
    else if (value < 0)
      return -1;
    else
      return 0;
  }
  
  /**
   * Shifts into 16.16; only -32768..32767 fit, and anything else returns 0.
   */
  public static int toFixed(int value)
  {
    long product = ((long)value << 16);

    if (product > 2147483647 || product < -2147483648)
      return 0;
    
    return (int)product;
  }
  
  /**
   * For a positive divisor, removing the non-negative remainder first makes the division exact and
   * rounds down. Example: -7 by 2 gives (-7 - 1) / 2 = -4.
   */
  public static int floorDivide(int dividend, int divisor)
  {
    return (dividend - positiveMod(dividend, divisor)) / divisor;
  }
  
  /**
   * Adds half a unit, 32768, before the shift so the 16.16 product rounds to nearest; results
   * outside the int range return 0. Example: 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
   */
  public static int mulFixed(int multiplicand, int multiplier)
  {
    long product = ((long)multiplicand * multiplier + 32768 >> 16);
    
    if (product > 2147483647 || product < -2147483648)
      return 0;
    
    return (int)product;
  }
  
  /**
   * Shifts the dividend 16 bits in a long before dividing and truncates toward zero; results
   * outside the int range return 0, and a zero divisor throws ArithmeticException.
   */
  public static int divFixed(int dividend, int divisor)
  {
    long quotient = (((long)dividend << 16) / divisor);
    
    if (quotient > 2147483647 || quotient < -2147483648)
      return 0;
    
    return (int)quotient;
  }
  
  /**
   * For a positive divisor the result lies in 0..divisor - 1. Example: -1 mod 411776 gives 411775.
   */
  public static int positiveMod(int dividend, int divisor)
  {
    int remainder = dividend % divisor;
    
    if (remainder < 0)
      remainder += divisor;
    
    return remainder;
  }
  
  /**
   * Approximates sqrt(a² + b²) as a + b minus 11/16 of the smaller part, built from shifts: 1/2 +
   * 1/4 - 1/16. Example: (30, 40) gives 70 - 15 - 7 + 1 = 49.
   */
  public static int approxHypot(int firstComponent, int secondComponent)
  {
    if (firstComponent < 0)
      firstComponent = -firstComponent;
    if (secondComponent < 0)
      secondComponent = -secondComponent;
      
    int smallest = firstComponent;
    if (secondComponent < smallest)
      smallest = secondComponent;
    
    return firstComponent + secondComponent - (smallest >> 1) - (smallest >> 2) + (smallest >> 4);
  }
  
  /**
   * Grows dest ([x1, y1, x2, y2]) to cover rect. An axis of dest whose two bounds are both 0
   * counts as unset and takes rect's span.
   */
  public static void unionRect(int[] dest, int[] rect)
  {
    if (dest[0] == 0 && dest[2] == 0)
    {
      dest[0] = rect[0];
      dest[2] = rect[2];
    }
    else
    {
      dest[0] = Math.min(dest[0], rect[0]);
      dest[2] = Math.max(dest[2], rect[2]);
    }
    
    // Example: a zeroed dest and rect [5, 6, 9, 9] make dest equal rect; rect [1, 8, 3, 12] then
    // grows it to [1, 6, 9, 12].
    if (dest[1] != 0 || dest[3] != 0)
    {
      dest[1] = Math.min(dest[1], rect[1]);
      dest[3] = Math.max(dest[3], rect[3]);
    }
    else
    {
      dest[1] = rect[1];
      dest[3] = rect[3];
    }
  }
  
  /**
   * Folds the angle into the first quadrant: wraps to one turn, treats the second half turn as the
   * negated first, and mirrors the second quadrant about the quarter turn. It then finds the table
   * segment holding x and interpolates between its ends. Example: 102944 lands in the last segment
   * and gives 65536.
   */
  private static int sinFixed(int x)
  {
    x = positiveMod(x, 411776);
    
    int sign = 1;
    
    if (x > 102944 + 102944)
    {
      sign = -1;
      x -= 102944 + 102944;
    }
    
    if (x > 102944)
      x = 102944 + 102944 - x;
    
    int lastValue = 0;
    int nextValue = 0;
    
    for (int currentIndex = 0; currentIndex < sinTableLast; ++currentIndex)
    {
      // Integer division rounds the boundaries down; lastValue carries over so segments meet
      // without gaps.
      nextValue = 102944 * (currentIndex + 1) / sinTableLast;
      
      if (x >= lastValue && x <= nextValue)
        return sign * lerp(sinTable[currentIndex], sinTable[currentIndex+1],
                           lastValue, nextValue, x);
      
      lastValue = nextValue;
    }
    
    return 0;
  }
  
  /**
   * Cosine as the sine a quarter turn further on.
   */
  public static int cosFixed(int x)
  {
    return sinFixed(x + 102944);
  }
  
  /**
   * Returns the angle of (x, y) in 16.16 radians, or Integer.MIN_VALUE for the zero vector or when
   * no crossing is found. The signs of x and y choose a starting quarter turn and the direction
   * the scanned angle moves from it. Example: x = y = 65536 crosses exactly at index 15 and
   * returns 102944 - 51472 = 51472.
   */
  private static int atan2Fixed(int x, int y)
  {    
    if (x == 0 && y == 0)
      return Integer.MIN_VALUE;
    
    int sign = -1;
    int startAngle = 102944;
    
    if (x < 0)
    {
      sign = 1;
      x = -x;
    }
    
    if (y < 0)
    {
      sign = -sign;
      startAngle = -startAngle;
      y = -y;
    }
    
    // With both parts folded to be non-negative, y·sin t − x·cos t is scanned over the 32 table
    // segments of a quarter turn. It starts at −x and rises, and the segment where it crosses zero
    // holds the angle. sinTable[sinTableLast - 1 - index] is the cosine at step index + 1.
    int prevProduct = mulFixed(y, sinTable[0]) - mulFixed(x, sinTable[sinTableLast]);
    
    for (int index = 0; index < sinTableLast; index++)
    {
      int currentProduct = mulFixed(y, sinTable[index + 1]) - mulFixed(x, sinTable[sinTableLast - 1 - index]);
      
      if (prevProduct <= 0 && currentProduct >= 0)
      {
        int startVal = startAngle + sign * 102944 * index / sinTableLast;
        int endVal = startAngle + sign * 102944 * (index + 1) / sinTableLast;
        
        // Solves for the angle where the product reaches zero, using the two products as the input
        // range.
        return lerp(startVal, endVal, prevProduct, currentProduct, 0);
      }
      else
        prevProduct = currentProduct;
    }
    
    return Integer.MIN_VALUE;
  }
  
  public static void updateAngle(int x, int y)
  {
    // Stored rather than returned; callers read angleResult afterwards.
    angleResult = atan2Fixed(x, y);
  }
  
  // The difference of two angles, wrapped to a half turn either way.
  public static int angleDifference(int angle1, int angle2)
  {
    // Result lies in -205887..205888. Example: 10000 minus 400000 gives 21776, and 400000 minus
    // 10000 gives -21776.
    int difference = positiveMod(angle1 - angle2, 411776);
    
    if (difference > 205888)
      difference -= 411776;
    
    return difference;
  }
  
  /**
   * Three components; subtractVectors below does only the first two.
   */
  public static void diffVector(int[] destination, int[] a, int[] b)
  {
    destination[0] = a[0] - b[0];
    destination[1] = a[1] - b[1];
    destination[2] = a[2] - b[2];
  }
  
  public static void subtractVectors(int[] destination, int[] a, int[] b)
  {
    destination[0] = a[0] - b[0];
    destination[1] = a[1] - b[1];
  }
  
  /**
   * Bounds are computed at the origin since only the size matters; the result overwrites tmpRect.
   */
  public static short spriteWidth(int type)
  {
    computeSpriteBounds(type, 0, 0, tmpRect);
    return (short)(tmpRect[2] - tmpRect[0]);
  }
  
  public static short spriteHeight(int type)
  {
    computeSpriteBounds(type, 0, 0, tmpRect);
    return (short)(tmpRect[3] - tmpRect[1]);
  }
  
  public static int angleOf(int[] direction)
  {
    return atan2Fixed(direction[0], direction[1]);
  }
  
  public static boolean intersects(int[] rect1, int[] rect2)
  {
    return intersect(rect1, rect2, null);
  }
  
  /**
   * Writes the overlap to destination even when it is empty, leaving x1 >= x2 or y1 >= y2; shared
   * edges do not count. Example: [0, 0, 10, 10] and [10, 0, 20, 10] give [10, 0, 10, 10] and
   * false.
   */
  public static boolean intersect(int[] rectangle1, int[] rectangle2, int[] destination)
  {
    int firstX = Math.max(rectangle1[0], rectangle2[0]);
    int firstY = Math.max(rectangle1[1], rectangle2[1]);
    int secondX = Math.min(rectangle1[2], rectangle2[2]);
    int secondY = Math.min(rectangle1[3], rectangle2[3]);
    
    if (destination != null)
    {
      destination[0] = firstX;
      destination[1] = firstY;
      destination[2] = secondX;
      destination[3] = secondY;
    }
    
    return (firstX < secondX && firstY < secondY);
  }
  
  public static int approxLength(int[] value)
  {
    return approxHypot(value[0], value[1]);
  }
  
  /**
   * Returns 0..max - 1, or 0 when max is not positive. A 31-bit draw whose block of max values
   * would run past the int range makes temp - result + max - 1 overflow negative and is redrawn,
   * so every result is equally likely.
   */
  public static int randomInt(int max)
  {
    int result = 0;
    
    if (max > 0)
      do
      {
        int temp = random.nextInt();
        
        temp &= 0x7FFFFFFF;
        result = temp % max;
        temp -= result;
        temp += max - 1;
        
        if (temp >= 0)
          break;
      }
      while (true);
    
    return result;
  }
  
  public static int wrapAngle(int angle)
  {
    return positiveMod(angle, 411776);
  }
  
  public static void copyVector(int[] destination, int[] source)
  {
    destination[0] = source[0];
    destination[1] = source[1];
    destination[2] = source[2];
  }
  
  /**
   * Clears only four slots, the size of the key arrays.
   */
  private static void clearArray(int[] arr)
  {
    for (int index = 0; index < 4; index++)
      arr[index] = 0;
  }
  
  public static long now()
  {
    return System.currentTimeMillis();
  }
  
  /**
   * Frame loop started by startThread. Each frame applies pause changes, computes the capped
   * delta, calls onTick, repaints and waits for paint, calls onUpdate, then moves this frame's
   * presses into releasedKeys. A throwable ends the loop, and WRAPPER.exit then receives the
   * MIDlet.
   */
  public void run()
  {
    try
    {
      while (!stopped)
      {
        synchronized (this)
        {
          if (paused != wasPaused)
          {
            wasPaused = paused;
            // Pause changes reset all key state, so a key held across the change is not reported
            // afterwards; the music mute follows paused.
            resetKeys();
            
            if (paused)
              MusicPlayer.setMuted(paused);
            else
            {
              MusicPlayer.setMuted(paused);
              currentTime = System.currentTimeMillis();
            }
          }
        }
        
        if (paused)
        {
          // While paused the loop polls every 200 ms; clearing lastFrameTime makes the first frame
          // after resuming get delta 0 rather than the paused time.
          Thread.sleep(200);
          lastFrameTime = 0;
          continue;
        }
        
        currentTime = System.currentTimeMillis();
        frameDelta = (lastFrameTime == 0) ? 0 : (currentTime - lastFrameTime);
        
        // Example: a 350 ms gap is passed to onTick as 200, which also keeps the int cast exact.
        if (frameDelta > 200)
          frameDelta = 200;
        
        lastFrameTime = currentTime;
        
        ++frameCount;
        onTick((int)frameDelta);
        // serviceRepaints inside repaintNow blocks until paint() returns, so onUpdate runs after
        // the frame is drawn.
        repaintNow();
        onUpdate();
        
        // Cleared after painting, so a soft-key label shows pressed for exactly one frame.
        softKey1Pressed = softKey2Pressed = false;
        
        synchronized (this)
        {
          // Shares the lock with addKey, so a press arriving from the event thread cannot slip in
          // between the copy and the clear.
          System.arraycopy(pressedKeys, 0, releasedKeys, 0, 4);
          
          clearArray(pressedKeys);
        }
      }
    }
    catch (Throwable t)
    {
    }
    
    WRAPPER.exit(midlet);
  }
  
  public void onTick(int interval)
  {
  }
  
  public void onUpdate()
  {
  }
  
  /**
   * Only sets the flag; run() acts on it at the start of its next iteration.
   */
  public final synchronized void pause()
  {
    paused = true;
  }
  
  public synchronized void resume()
  {
    paused = false;
  }
  
  /**
   * Called when the canvas is shown.
   */
  public void showNotify()
  {
    resume();
  }
  
  /**
   * Skipped once stopped, so shutdown's cleared pause flag is kept.
   */
  public void hideNotify()
  {
    if (!stopped)
      pause();
  }
  
  /**
   * Starts run() on a new thread; initialize() must have run, since run() copies the key arrays it
   * creates.
   */
  public final void startThread()
  {
    Thread thread = new Thread(this);
    thread.start();
  }
  
  public final void collectGarbage()
  {
    System.gc();
  }
  
  /**
   * Evicts images, least recently drawn first, until at least minimum bytes are free or every
   * image has been evicted.
   */
  public static void waitForMemory(int minimum)
  {
    // Up to totalImages + 1 rounds, each collecting garbage before checking free memory.
    for (int evicted = 0; evicted <= totalImages; evicted++)
    {
      System.gc();
      
      if (Runtime.getRuntime().freeMemory() >= minimum)
        break;
      
      evictOldestImage();
    }
  }
  
  /**
   * Called once per key press from keyPressed, soft keys included; empty here.
   */
  public void onKey(int keyCode)
  {
  }
  
  /**
   * Replaces the first occurrence of each placeholder %1..%n with the matching value, null
   * becoming "null". Numbers are handled from highest to lowest so %1 cannot match the start of
   * %10 before %10 is replaced. Example: "%1 of %2" with {3, 5} gives "3 of 5".
   */
  public static String formatString(String text, Object[] values)
  {
    String result = new String(text);
    
    if (values == null)
      return result;
    
    for (int index = values.length - 1; index >= 0; index--)
    {
      String placeholder = new StringBuffer().append("%").append(index + 1).toString();
      int startIndex = result.indexOf(placeholder);
      
      if (startIndex >= 0)
      {
        String remainder = result.substring(startIndex + placeholder.length());
        String value = (values[index] == null) ? "null" : values[index].toString();
        result = new StringBuffer().append(result.substring(0, startIndex)).append(value).append(remainder).toString();
      }
    }
    
    return result;
  }
  
  public final boolean wasReleased(int keyCode)
  {
    // releasedKeys holds the presses run() carried over from the last frame.
    return arrayContains(releasedKeys, keyCode);
  }
  
  public final boolean isHeld(int keyCode)
  {
    return arrayContains(heldKeys, keyCode);
  }
  
  /**
   * Key code 0 marks an empty slot, so it is never reported as present; exactly four slots are
   * scanned.
   */
  private static boolean arrayContains(int[] arr, int value)
  {
    if (value == 0)
      return false;
    
    int index = 0;
    
    do
      if (arr[index] == value)
        return true;
    while (++index < 4);
    
    return false;
  }
  
  /**
   * Puts value in the first empty of four slots, ignoring 0 and duplicates; when all four are
   * taken the key is dropped and false returned.
   */
  private synchronized boolean addKey(int[] destination, int value)
  {
    if (value == 0 || arrayContains(destination, value))
      return false;
    
    int index = 0;
    
    do
    {
      if (destination[index] == 0)
      {
        destination[index] = value;
        return true;
      }
    }
    while (++index < 4);
    
    return false;
  }
  
  /**
   * Notifies onKey and records the press for this frame without marking the key held.
   */
  private void pressKey(int keyCode)
  {
    onKey(keyCode);
    addKey(pressedKeys, keyCode);
  }
  
  /**
   * paint() draws soft-key labels only when this returns true; false here.
   */
  public boolean canPaint(GraphicsSurface drawer)
  {
    return false;
  }
  
  public void drawLabels(GraphicsSurface drawer, String leftText, String rightText, boolean leftPressed, boolean rightPressed)
  {
  }
  
  /**
   * True when keyArray holds a key mapping to gameAction: 5 counts as FIRE, each stored key goes
   * through getGameAction, and 2, 4, 6 and 8 count as UP, LEFT, RIGHT and DOWN. getGameAction
   * throws IllegalArgumentException for a code that is not a valid key, which is caught and gives
   * false.
   */
  private boolean isActionHeld(int[] keyArray, int gameAction)
  {
    try
    {
      if (gameAction == Canvas.FIRE && arrayContains(keyArray, Canvas.KEY_NUM5))
        return true;
      
      int index = 0;
      
      do
        if (keyArray[index] != 0 &&
            getGameAction(keyArray[index]) == gameAction)
          return true;
      while (++index < 4);
      
      if (gameAction == Canvas.UP)
        return arrayContains(keyArray, Canvas.KEY_NUM2);
      else if (gameAction == Canvas.DOWN)
        return arrayContains(keyArray, Canvas.KEY_NUM8);
      else if (gameAction == Canvas.LEFT)
        return arrayContains(keyArray, Canvas.KEY_NUM4);
      else if (gameAction == Canvas.RIGHT)
        return arrayContains(keyArray, Canvas.KEY_NUM6);
    }
    catch (IllegalArgumentException e)
    {  
    }
    
    return false;
  }
  
  public final boolean isGameActionHeld(int gameAction)
  {
    return isActionHeld(heldKeys, gameAction);
  }
  
  public final boolean isGameActionReleased(int gameAction)
  {
    // Checks releasedKeys, so it reports actions pressed during the previous frame.
    return isActionHeld(releasedKeys, gameAction);
  }
  
  /**
   * Checks number keys 2, 4, 6, 8 before game actions and returns the first held direction's angle
   * in 0..411775, or Integer.MIN_VALUE when none is held. With two directions held the earlier in
   * the list wins, so no diagonal is formed.
   */
  public final int currentAngle()
  {
    for (int index = 0; index < dpadKeys.length; index++)
    {
      if (arrayContains(heldKeys, dpadKeys[index]))
        return positiveMod(dirAngles[index], 411776);
    }
    
    for (int index = 0; index < gameActions.length; index++)
    {
      if (isGameActionHeld(gameActions[index]))
        return positiveMod(dirAnglesAlt[index], 411776);
    }
    
    return Integer.MIN_VALUE;
  }
  
  public final void repaintNow()
  {
    synchronized (this)
    {
      // The lock is released before painting, so paint() does not run while holding it.
      if (paused) return;
    }
    
    repaint();
    serviceRepaints();
  }
  
  /**
   * The pressed soft-key flags are left for run() to clear at the end of the frame.
   */
  public final void resetKeys()
  {
    clearArray(heldKeys);
    clearArray(pressedKeys);
    clearArray(releasedKeys);
    
    softKey1Held = softKey2Held = false;
  }
  
  public void reset()
  {
    resetKeys();
    // Zeroing lastFrameTime makes the next frame's delta 0.
    lastFrameTime = currentTime = 0;
    frameCount = 0;
  }
  
  public static void toggleSound()
  {
    setSoundOn(!soundOn);
  }
  
  /**
   * Playback is stopped before the flag changes, in both directions.
   */
  public static void setSoundOn(boolean enabled)
  {
    MusicPlayer.stopPlayer();
    soundOn = enabled;
  }
  
  /**
   * Key code -10 is ignored. -7 and -6 act as soft keys only while their label slot holds text,
   * setting the held and pressed flags the label drawing uses. All keys, soft keys included, are
   * then recorded as held and pressed for this frame, and onKey runs once per press.
   */
  public void keyPressed(int keyCode)
  {
    boolean update = false;

    if (-10 == keyCode)
      return;
    
    if (dialogTexts[0] != null &&
        keyCode == -7)
    {
      softKey1Held = softKey1Pressed = true;
      pressKey(-7);
      
      update = true;
    }
    if (dialogTexts[1] != null &&
        keyCode == -6)
    {
      softKey2Held = softKey2Pressed = true;
      pressKey(-6);
      
      update = true;
    }
    
    addKey(heldKeys, keyCode);
    addKey(pressedKeys, keyCode);
    
    if (!update)
      onKey(keyCode);
  }

  /**
   * Clears only the held slot and soft-key held flag; pressedKeys is untouched, so a press and
   * release within one frame still reads as pressed.
   */
  public void keyReleased(int keyCode)
  {
    if (keyCode == -7)
      softKey1Held = false;
    if (keyCode == -6)
      softKey2Held = false;
    
    if (keyCode != 0)
      for (int index = 0; index < heldKeys.length; index++)
        if (heldKeys[index] == keyCode)
        {
          heldKeys[index] = 0;
          break;
        }
  }
  
  /**
   * Creates the key arrays, font and painter that key events, the run loop and painting use.
   */
  public void initialize()
  {
    heldKeys = new int[4];
    pressedKeys = new int[4];
    releasedKeys = new int[4];
    
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    painter = new GraphicsSurface(screenWidth, screenHeight);
  }
  
  public void cleanup()
  {
    MusicPlayer.stopPlayer();
  }
  
  // The GameCanvas calls paint() to draw the screen's contents.
  public void paint(Graphics graphics)
  {
    // The shared painter wraps the platform Graphics only for this call and is cleared afterwards,
    // even when drawing throws. Labels are drawn only when canPaint returns true and a label is
    // set; each shows pressed while its key is held or was pressed this frame.
    try
    {
      if (paintPending != 0)
      {
        paintPending = 0;
      }
      
      if (graphics == null || painter == null)
        return;
      
      painter.g = graphics;
      GraphicsSurface drawer = painter;
      
      if (canPaint(drawer))
      {
        drawer.setClip(0, 0, screenWidth, screenHeight);
        
        if (dialogTexts[0] != null || dialogTexts[1] != null)
          drawLabels(drawer, dialogTexts[0], dialogTexts[1], softKey1Held || softKey1Pressed, softKey2Held || softKey2Pressed);
      }
    }
    catch (Throwable t)
    {
    }
    
    painter.g = null;
  }
  
  /**
   * A negative text id clears the label; the id itself is kept in dialogValues either way.
   */
  public final void setDialog(int slot, int textId)
  {
    storeDialog(slot,
                (textId >= 0) ? GameCore.getString(textId) : null,
                textId);
  }
  
  /**
   * Compares text by reference; the stored values end the same whether or not the early return is
   * taken.
   */
  private void storeDialog(int slot, String text, int id)
  {
    if (dialogTexts[slot] == text && dialogValues[slot] == id)
      return;
    
    dialogTexts[slot] = text;
    dialogValues[slot] = id;
  }
  
  /**
   * Saves both current labels and ids, then shows the new ones; popState restores them last in,
   * first out.
   */
  public final void pushState(int leftTextId, int rightTextId)
  {
    savedStates.push(new Object[]
      { dialogTexts[0], dialogTexts[1],
        new Integer(dialogValues[0]), new Integer(dialogValues[1]) });
    
    String leftText = (leftTextId >= 0) ? GameCore.getString(leftTextId) : null;
    String rightText = (rightTextId >= 0) ? GameCore.getString(rightTextId) : null;
    
    restoreState(leftText, rightText, leftTextId, rightTextId);
  }
  
  /**
   * An empty stack clears both labels, sets both ids to -1 and returns null.
   */
  public final Object[] popState()
  {
    Object[] state = savedStates.empty() ? null : (Object[])savedStates.pop();
    
    if (state == null)
      restoreState(null, null, -1, -1);
    else
      restoreState((String)state[0], (String)state[1], ((Integer)state[2]).intValue(), ((Integer)state[3]).intValue());
    
    return state;
  }
  
  private void restoreState(String leftText, String rightText, int leftValue, int rightValue)
  {
    storeDialog(0, leftText, leftValue);
    storeDialog(1, rightText, rightValue);
  }
  
  public final short[][] getFrameInfo(int spriteId)
  {
    return sprites[spriteId];
  }
  
  /**
   * Writes [x1, y1, x2, y2] for the sprite anchored at (x, y), using frameRects for frames and
   * frameOffsets for composites. A set flip bit mirrors the anchor, using width - anchor - 1.
   * Example: width 16, anchor x 4 and x 100 give x1 96 unflipped and 89 flipped. Each bound is
   * truncated to a short.
   */
  public static void computeSpriteBounds(int type, int x, int y, int[] dest)
  {
    short[] rects = null;
    boolean paintAsRect;
    
    int sheetIndex = type >> 8;
    int entryIndex = type & 0xFF;
    int recordIndex = entryIndex * 7;
    
    int count = spriteFrameCount[sheetIndex];
    rects = entryIndex >= count ? frameOffsets[sheetIndex] :
            frameRects[sheetIndex];
    paintAsRect = !(entryIndex >= count);
    
    int currentIndex = paintAsRect ? recordIndex :
                         (entryIndex - count) * 7;
    
    dest[0] = (short)(x - (((rects[currentIndex +
                                   4] & 1) == 0) ? rects[currentIndex] :
                                                     (rects[currentIndex + 2] -
                                          rects[currentIndex] - 1)));
    dest[1] = (short)(y - (((rects[currentIndex +
                                   4] & 2) == 0) ? rects[currentIndex + 1] :
                                                     (rects[currentIndex + 3] -
                                          rects[currentIndex + 1] - 1)));
    dest[2] = (short)(dest[0] + rects[currentIndex + 2]);
    dest[3] = (short)(dest[1] + rects[currentIndex + 3]);
  }
  
  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
  {
    // Generic erasure makes the cast to T do nothing at runtime, so checked exceptions such as
    // IOException leave methods that declare none; the RuntimeException return type lets callers
    // write throw rethrow(t).
    throw (T)throwable;
  }
  
  /**
   * Sets stopped so run() leaves its loop after the current frame and exits the MIDlet; clearing
   * paused first lets a paused loop reach that check, and cleanup stops the music.
   */
  public static void shutdown()
  {
    instance.paused = false;
    instance.stopped = true;
    instance.cleanup();
  }
}
