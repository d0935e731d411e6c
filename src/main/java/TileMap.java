/**
 * Keeps up to three tilesets and three layers of a sparse, pixel-positioned tile map, and draws
 * the current layer into a viewport on a MIDP Graphics. A tileset is an image with frames cut from
 * it, plus looping frame sequences, both read from a byte stream. A layer is a list of cells kept
 * sorted by left x; loadLayer reads it from a tagged map stream and loads the tilesets the map
 * names. Most members are static and work on shared state: the tile size set by the constructor,
 * the current layer chosen by selectLayer, and a per-column index table rebuilt after each layout
 * change. A typical order is: construct, loadLayer, setViewport, clampScrollX/Y, then
 * advanceAnimations and paint on each frame; paint also steps queued cell animations.
 */
public final class TileMap
{
    /**
     * Reads the raw bytes of tileset data and map files; images are loaded through ResourceUtil's
     * static loadImage instead.
     */
    static private ResourceUtil resources = new ResourceUtil();

    /* Width in pixels of each cell */
    public static byte tileWidth;
    /**
     * tileWidth and tileHeight are set by the constructor, and every tile-to-pixel conversion and
     * column lookup multiplies or divides by them, so a TileMap must be constructed before any
     * layer or tileset is loaded.
     */
    public static byte tileHeight;

    /* The screen coordinates to draw the tilemap at */
    public static short offsetX;
    public static short offsetY;
    /* The width and height in pixels of the tilemap viewport */
    public static short viewWidth;
    public static short viewHeight;
    /**
     * Stored by paint so that drawCells can reach it; it holds a usable value only while paint
     * runs.
     */
    static private javax.microedition.lcdui.Graphics graphics;
    /**
     * Copies of the clamped viewport size made by setViewport; paint clips, fills and draws
     * exactly this area.
     */
    static private short clipWidth;
    static private short clipHeight;
    /* Top-left corner of the viewport within the tilemap */
    public static int scrollX;
    /**
     * In this class scrollX and scrollY are written only by clampScrollX and clampScrollY; paint
     * draws the map region that starts at this pixel.
     */
    public static int scrollY;

    /**
     * Five parallel queue slots. A slot is free when its data is null. animationPos is the next
     * entry to apply, animationTile is passed to updateCell as the tileset index, and animationX/Y
     * give the exact top-left pixel of the cell being changed.
     */
    static private byte[][] animationData = new byte[5][];
    static private int[] animationPos = new int[5];
    static private int[] animationTile = new int[5];
    static private int[] animationX = new int[5];
    static private int[] animationY = new int[5];

    /* Frames, frame groups and crop information */
    public static class Tileset
    {
        /* Name of this tileset */
        public String name;
        /* Image bank for this tileset */
        public javax.microedition.lcdui.Image image;
        /* Tile sequence data */
        public byte[][] sequences = new byte[10][16]; /* Frame numbers for each sequence */
        /**
         * Each row of sequences ends at its first zero entry, and a row whose first entry is zero
         * counts as unused by advanceAnimations.
         */
        public byte[] sequenceIndex = new byte[10]; /* Current index into the frame array */
        public byte[] sequenceCounter = new byte[10]; /* Number of frame changes of each sequence */
        /* Frame source positions and dimensions (in pixels) */
        public short[] srcX = new short[129];
        public short[] srcY = new short[129];
        public short[] frameWidth = new short[129];
        public short[] frameHeight = new short[129];
        /**
         * Layer value for each frame, read by collectCells to filter cells by minLayer and
         * maxLayer.
         */
        public byte[] frameLayer = new byte[129];
        /**
         * Starts at 1, so frame index 0 is never handed out and can mean an empty cell.
         */
        public int frameCount = 1;
    }
    /**
     * Three slots; cells store the slot index, so a tileset keeps its index until it is unloaded.
     */
    public static Tileset[] tilesets = new Tileset[3];

    /**
     * A layer is a flat list of cells held in parallel arrays. Each cell is a frame placed at a
     * pixel position, and the cells are kept sorted by cellX so the per-column lookup can bound
     * searches.
     */
    public static class Layer
    {
        public String name;
        /**
         * Names of the tilesets this layer's map loaded; removeLayer checks them to decide which
         * tilesets no other layer still needs.
         */
        public String[] tilesetNames = new String[3];
        public int tilesetCount;
        /**
         * Size of the map in tiles, not pixels.
         */
        public int mapWidth, mapHeight;
        /**
         * Largest frame width and height placed through setCellData. They only grow, and drawCells
         * widens its search to the left by maxCellWidth.
         */
        public int maxCellWidth, maxCellHeight;
        /**
         * A 24-bit 0xRRGGBB value that paint fills behind the cells.
         */
        public int backgroundColor;
        /* Map, reduced to cells */
        public int cellCount;
        /**
         * A positive cellFrame is a frame index; a negative -n selects sequence row n-1; zero
         * marks a removed cell. cellTilesetIndex is -1 for cells from map tag 5. Inserts stop at
         * 359 cells.
         */
        public byte[] cellTilesetIndex = new byte[360], cellFrame = new byte[360];
        public short[] cellX = new short[360], cellY = new short[360];
        /**
         * Exclusive edges: x plus frame width, so a 16-pixel frame at x 32 has cellRight 48.
         */
        public short[] cellRight = new short[360], cellBottom = new short[360];
    }

    /**
     * Every cell, lookup and drawing operation works on this layer, so it must be non-null before
     * any of them is called.
     */
    public static Layer currentLayer;
    public static Layer[] layers = new Layer[3];

    /**
     * Indexed by tile column; the entry for a column is the index of the first cell whose column
     * is at or beyond it, which callers use as a scan bound.
     */
    static private short[] cellLookup;
    /**
     * Set to 1 by loadLayer while it parses, so the per-cell rebuilds are skipped.
     */
    static private byte layoutLocked;
    /**
     * Set to 1 by removeCell when a cell has been blanked but not yet compacted away.
     */
    static private byte dirty;

    /* Set the fixed size of cells */
    public TileMap (int _tileWidth, int _tileHeight) throws IllegalArgumentException
    {
        // A zero size would make the later divisions by tileWidth or tileHeight throw
        // ArithmeticException.
        if (_tileWidth <= 0 || _tileHeight <= 0)
        {
            throw new IllegalArgumentException("1");
        }

        // The size is kept in static fields, so every TileMap instance shares the last size set.
        TileMap.tileWidth = (byte) _tileWidth;
        TileMap.tileHeight = (byte) _tileHeight;
    }

    /* Remove deleted cells in a layer */
    static private final void compact ()
    {
        // newCellCount is the write position and cellIndex the read position, so live cells move
        // down in their original order and stay sorted by x. Example: frames [3,0,0,5] copies the
        // last cell to index 1 and leaves a count of 2.
        int newCellCount = 0, cellIndex;

        for (cellIndex = 0; cellIndex < currentLayer.cellCount; cellIndex++)
        {
            if (currentLayer.cellFrame[cellIndex] != 0)
            {
                // Until the first removed cell is reached both positions are equal, so nothing
                // needs copying.
                if (newCellCount == cellIndex)
                {
                    newCellCount++;
                }
                else
                {
                    copyCell(newCellCount++, cellIndex);
                }
            }
        }

        // Slots past the new count keep stale data; only cellCount marks the end of the list.
        currentLayer.cellCount = newCellCount;
        dirty = 0;
    }

    /* Rebuild the per-column lookup of cell indices */
    static private final void rebuildLookup (boolean compaction)
    {
        // lastX is the last column already filled in the table; it starts at -1, before column 0.
        int i, lastX = -1;
        int gridLength = currentLayer.mapWidth;

        // While loadLayer parses a map this returns at once, so no compaction or rebuild happens
        // for each placed cell; loadLayer then calls selectLayer to build the table once.
        if (layoutLocked == 1)
        {
            return;
        }

        if (compaction && dirty == 1)
        {
            compact();
        }

        // The table only grows. A narrower layer reuses a longer array, and only its first
        // mapWidth entries are refreshed.
        if (cellLookup == null || cellLookup.length < gridLength)
        {
            cellLookup = null;
            cellLookup = new short[gridLength];
        }

        // Example with 16-pixel tiles, cells at x 0, 0 and 32 (columns 0, 0, 2) and mapWidth 4:
        // column 0 gets cell 0, and the jump to column 2 fills columns 1 and 2 with cell 2. The
        // tail loop below then sets columns 2 and 3 to cell 2, giving [0,2,2,2].
        for (i = 0; i < currentLayer.cellCount; i++)
        {
            if (currentLayer.cellX[i] / tileWidth > lastX)
            {
                lastX++;
                while (lastX < currentLayer.cellX[i] / tileWidth)
                {
                    cellLookup[lastX++] = (short) i;
                }
                cellLookup[lastX] = (short) i;
            }
        }
        // With no cells, lastX stays -1 and the table keeps whatever it held before.
        if (lastX >= 0)
        {
            // From the last occupied column to the map's end, every entry points at the final
            // cell, including that column itself, so a lookup there bounds a scan that covers
            // every cell.
            while (lastX < gridLength)
            {
                cellLookup[lastX++] = (short) (currentLayer.cellCount - 1);
            }
        }
    }

    static private final int findCell (int x, int y)
    {
        // Before any table exists this gives index 0.
        if (cellLookup == null || cellLookup.length == 0)
        {
            return 0;
        }

        // Only x chooses the entry, because the table is per column; y is ignored. Out-of-range
        // columns are clamped to the map's first or last column, so x -40 reads column 0.
        int index = x / tileWidth;

        if (index < 0)
        {
            index = 0;
        }
        if (index >= currentLayer.mapWidth)
        {
            index = currentLayer.mapWidth - 1;
        }

        return (int) cellLookup[index];
    }

    /**
     * Linear search of the three slots by exact name; returns the slot, or -1 when no slot has
     * that name.
     */
    static public final int findTileset (String name)
    {
        int ind;

        for (ind = 0; ind < 3; ind++)
        {
            if (tilesets[ind] != null && tilesets[ind].name.compareTo(name) == 0)
            {
                break;
            }
        }

        return ind == 3 ? -1 : ind;
    }

    /* Load a tileset from resources */
    public final int loadTileset (String tilesetName, String dataFileName) throws IllegalArgumentException
    {
        byte[] data = null;
        int ind;
        javax.microedition.lcdui.Image image = null;

        // A tileset that is already loaded is reused, so a name is never loaded twice and its slot
        // index stays stable.
        for (ind = 0; ind < 3; ind++)
        {
            if (tilesets[ind] != null && tilesets[ind].name.compareTo(tilesetName) == 0)
            {
                break;
            }
        }
        if (ind != 3)
        {
            return ind;
        }

        // Throws IllegalArgumentException when the image cannot be loaded, before any slot is
        // touched.
        image = ResourceUtil.loadImage(tilesetName);
        if (image == null)
        {
            throw new IllegalArgumentException("2");
        }

        // Without an explicit data file, the frame data is read from the tileset name plus ".bin".
        if (dataFileName == null)
        {
            data = resources.readResource(tilesetName + ".bin");
        }
        else
        {
            data = resources.readResource(dataFileName);
        }

        return registerTileset(tilesetName, image, data);
    }

    /**
     * obj is a tileset slot. Position and size arrive in tiles and are stored in pixels; the
     * returned index is what cells store as their frame. Example with 16x16 tiles: texX 2, texY 1,
     * texW 1, texH 2 gives srcX 32, srcY 16, width 16 and height 32.
     */
    static public final int addFrame (int obj, int texX, int texY, int texW, int texH, int layer)
    {
        int ind = tilesets[obj].frameCount;

        // With frameCount starting at 1 and capped here, frames get indices 1 to 127.
        if (tilesets[obj].frameCount >= 128)
        {
            return -1;
        }

        // Fails when the slot's image has been dropped.
        if (tilesets[obj].image == null)
        {
            return -1;
        }

        tilesets[obj].srcX[ind] = (short) (texX * tileWidth);
        tilesets[obj].srcY[ind] = (short) (texY * tileHeight);
        tilesets[obj].frameWidth[ind] = (short) (texW * tileWidth);
        tilesets[obj].frameHeight[ind] = (short) (texH * tileHeight);
        tilesets[obj].frameLayer[ind] = (byte) layer;
        return tilesets[obj].frameCount++;
    }

    /**
     * Reads a tag stream into slot ind: tag 1 starts a sequence, and tag 2 starts the frame block,
     * which runs to the end of the data. Returns -1 for null data or when the frame table fills
     * up.
     */
    static private final int parseTilesetData (byte[] data, int ind)
    {
        int numSequence;
        int j, k, frameCount;

        if (data == null)
        {
            return -1;
        }

        numSequence = 0;
        // Bytes other than the two tags are skipped one at a time without error.
        for (j = 0; j < data.length; j++)
        {
            switch ((int) data[j])
            {
                case 1: /* Sequence */
                    // A count byte is followed by that many frame numbers; the for loop's own
                    // increment then steps past the last one.
                    frameCount = (int) data[++j];
                    for (k = 0; k < frameCount; k++)
                    {
                        tilesets[ind].sequences[numSequence][k] = data[++j];
                    }
                    numSequence++;
                    break;
                case 2: /* Frames up to the end of the data */
                    j++; /* Skip the frame tag */
                    // The remaining bytes are read in groups of five: x, y, width and height in
                    // tiles, then a layer value. Java evaluates arguments left to right, so the
                    // five post-increments read them in that order.
                    while (j < data.length)
                    {
                        if (addFrame(ind, data[j++],
                                data[j++],
                                data[j++],
                                data[j++],
                                data[j++])
                                < 0)
                        {
                            // A full frame table aborts the whole parse.
                            return -1;
                        }
                    }
                    // After the frame block j is at or past the end, so the outer loop ends as
                    // well.
                    break;
            }
        }

        return 0;
    }

    /* Set up a new tile set */
    public final int registerTileset (String name, javax.microedition.lcdui.Image image, byte[] data) throws IllegalArgumentException
    {
        // An image that is missing or has no area is refused with IllegalArgumentException.
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0)
        {
            throw new IllegalArgumentException("3");
        }

        int ind;

        // Takes the first empty slot; when all three are used the call throws.
        for (ind = 0; ind < 3; ind++)
        {
            if (tilesets[ind] == null)
            {
                break;
            }
        }
        if (ind == 3)
        {
            throw new IllegalArgumentException("4");
        }

        tilesets[ind] = new Tileset();
        tilesets[ind].image = image;
        // The slot is filled before parsing, so a tileset whose data fails to parse still holds
        // the slot when the exception is thrown.
        tilesets[ind].name = new String(name);

        // Null data makes the parse return -1, so a tileset registered here needs frame data.
        if (parseTilesetData(data, ind) < 0)
        {
            throw new IllegalArgumentException("5");
        }

        return ind;
    }

    /**
     * Does nothing for an unknown name. Cells in any layer that refer to this slot keep their
     * index; drawCells skips slots that are null.
     */
    static public final void unloadTileset (String name)
    {
        int ind;

        for (ind = 0; ind < 3; ind++)
        {
            if (tilesets[ind] != null && tilesets[ind].name.compareTo(name) == 0)
            {
                break;
            }
        }
        if (ind == 3)
        {
            return;
        }

        tilesets[ind].image = null;
        tilesets[ind].name = null;
        tilesets[ind].srcX = null;
        tilesets[ind].srcY = null;
        tilesets[ind].frameWidth = null;
        tilesets[ind].frameHeight = null;
        tilesets[ind].frameLayer = null;
        tilesets[ind].sequences = null;
        tilesets[ind].sequenceIndex = null;
        tilesets[ind].sequenceCounter = null;
        tilesets[ind] = null;
    }

    /* Update an existing cell with new data */
    static public final int updateCell (int tilesetIndex, int frame, int left, int top)
    {
        int cellIndex;

        // Matches only a cell whose stored top-left equals (left, top) exactly, including a
        // removed cell still in the list. A miss returns -1 and adds nothing. Because x is
        // unchanged, the x-order and the column lookup stay valid.
        for (cellIndex = 0; cellIndex < currentLayer.cellCount; cellIndex++)
        {
            if (left == currentLayer.cellX[cellIndex]
                    && top == currentLayer.cellY[cellIndex])
            {
                break;
            }
        }
        if (cellIndex == currentLayer.cellCount)
        {
            return -1;
        }

        setCellData(cellIndex, tilesetIndex, frame, left, top);

        return 0;
    }

    /**
     * Writes one cell and derives its right and bottom edges from the frame size; callers handle
     * cellCount and the lookup.
     */
    static private final void setCellData (int cellIndex, int tilesetIndex, int frame, int x, int y)
    {
        currentLayer.cellTilesetIndex[cellIndex] = (byte) tilesetIndex;
        currentLayer.cellFrame[cellIndex] = (byte) frame;
        currentLayer.cellX[cellIndex] = (short) x;
        currentLayer.cellY[cellIndex] = (short) y;

        // A positive frame gives its own size. Otherwise -frame is a 1-based sequence number:
        // frame -2 reads row 1, and that row's first frame supplies the size. cellFrame keeps -2,
        // so drawing follows the running sequence.
        if (frame > 0)
        {
            currentLayer.cellRight[cellIndex] = (short) (x + tilesets[tilesetIndex].frameWidth[frame]);
            currentLayer.cellBottom[cellIndex] = (short) (y + tilesets[tilesetIndex].frameHeight[frame]);
        }
        else
        {
            /* Animated cell: use the first frame of the sequence */
            int animFrame = -1 * frame;
            animFrame = (int) tilesets[tilesetIndex].sequences[animFrame - 1][0];
            currentLayer.cellRight[cellIndex] = (short) (x + tilesets[tilesetIndex].frameWidth[animFrame]);
            currentLayer.cellBottom[cellIndex] = (short) (y + tilesets[tilesetIndex].frameHeight[animFrame]);
            frame = animFrame;
        }

        // At this point frame names the concrete frame measured above. The layer-wide maxima only
        // grow, even if cells are removed later.
        if (currentLayer.maxCellWidth < tilesets[tilesetIndex].frameWidth[frame])
        {
            currentLayer.maxCellWidth = tilesets[tilesetIndex].frameWidth[frame];
        }
        if (currentLayer.maxCellHeight < tilesets[tilesetIndex].frameHeight[frame])
        {
            currentLayer.maxCellHeight = tilesets[tilesetIndex].frameHeight[frame];
        }
    }

    /**
     * Returns the first index whose x is greater than left, so a new cell goes after all cells
     * with the same x and the list stays sorted; top does not affect the position. Example: xs
     * [0,16,16,48] with left 16 gives 3.
     */
    static private final int findInsertIndex (int left, int top)
    {
        int ind = 0;

        while (ind < currentLayer.cellCount)
        {
            if (left < currentLayer.cellX[ind])
            {
                break;
            }
            ind++;
        }

        return ind;
    }

    /* Copy the cell at src over the cell at dest */
    static private final void copyCell (int dest, int src)
    {
        currentLayer.cellTilesetIndex[dest] = currentLayer.cellTilesetIndex[src];
        currentLayer.cellFrame[dest] = currentLayer.cellFrame[src];
        currentLayer.cellX[dest] = currentLayer.cellX[src];
        currentLayer.cellY[dest] = currentLayer.cellY[src];
        currentLayer.cellRight[dest] = currentLayer.cellRight[src];
        currentLayer.cellBottom[dest] = currentLayer.cellBottom[src];
    }

    /* Insert a new cell into the layer */
    static public final int insertCell (int tilesetIndex, int frame, int left, int top, int right, int bottom)
    {
        int cellIndex;

        // At 359 cells the list is full. If removals are pending, a compaction is tried first;
        // rebuildLookup performs it only when the layout is not locked.
        if (currentLayer.cellCount >= 359 && dirty == 1)
        {
            rebuildLookup(true);
        }
        if (currentLayer.cellCount >= 359)
        {
            return -1;
        }

        cellIndex = findInsertIndex(left, top);

        /* Shift the following cells up by one to make room */
        for (int ind = currentLayer.cellCount - 1; ind >= cellIndex; ind--)
        {
            // Copying from the top down moves each cell before its old slot is overwritten.
            copyCell(ind + 1, ind);
        }

        // Unlike placeCell, the right and bottom edges come from the caller, and maxCellWidth and
        // maxCellHeight are not updated.
        currentLayer.cellTilesetIndex[cellIndex] = (byte) tilesetIndex;
        currentLayer.cellFrame[cellIndex] = (byte) frame;
        currentLayer.cellX[cellIndex] = (short) left;
        currentLayer.cellY[cellIndex] = (short) top;
        currentLayer.cellRight[cellIndex] = (short) right;
        currentLayer.cellBottom[cellIndex] = (short) bottom;
        currentLayer.cellCount++;

        // Rebuilds without compaction; during loadLayer this does nothing.
        rebuildLookup(false);

        return cellIndex;
    }

    /* Place a cell at pixel coordinates, which may already have a cell occupying them. */
    static public final int placeCell (int tilesetIndex, int frame, int x, int y)
    {
        int cellIndex;
        int updatedCell = 0;

        // Frame values above 128 are refused; negative values select a sequence.
        if (frame > 128)
        {
            return -1;
        }
        // Bounds are checked in tiles: with 16-pixel tiles and mapWidth 20, x 320 falls in column
        // 20 and is rejected.
        if (x / tileWidth >= currentLayer.mapWidth || y / tileHeight >= currentLayer.mapHeight)
        {
            return -1;
        }

        // A cell already at this exact position, even a removed one, is overwritten in place,
        // which also brings it back.
        cellIndex = indexOfCell(x, y);
        if (cellIndex < 0)
        {
            if (currentLayer.cellCount >= 359 && dirty == 1)
            {
                rebuildLookup(true);
            }
            if (currentLayer.cellCount >= 359)
            {
                return -1;
            }
            // The slot is opened here, but cellCount grows only after setCellData has written it.
            cellIndex = findInsertIndex(x, y);

            /* Shift the following cells up by one to make room */
            for (int index = currentLayer.cellCount - 1; index >= cellIndex; index--)
            {
                copyCell(index + 1, index);
            }
        }
        else
        {
            updatedCell++;
        }

        setCellData(cellIndex, tilesetIndex, frame, x, y);
        // Overwriting keeps x, so the count and the column lookup stay unchanged.
        if (updatedCell == 0)
        {
            currentLayer.cellCount++;
            rebuildLookup(false);
        }

        return cellIndex;
    }

    /**
     * Linear scan over all entries, including removed ones; returns the first exact top-left match
     * or -1.
     */
    static public final int indexOfCell (int left, int top)
    {
        int cellIndex;

        for (cellIndex = 0; cellIndex < currentLayer.cellCount; cellIndex++)
        {
            if (left == currentLayer.cellX[cellIndex]
                    && top == currentLayer.cellY[cellIndex])
            {
                return cellIndex;
            }
        }

        return -1;
    }

    static public final int removeCell (int left, int top)
    {
        // Only blanks the cell by setting frame 0 and flags the layer dirty. The entry stays until
        // a compaction, so indexOfCell still finds it and placeCell reuses it. Returns the count
        // including that entry, or -1 when nothing is at (left, top).
        int ind = indexOfCell(left, top);

        if (ind < 0)
        {
            return -1;
        }

        currentLayer.cellFrame[ind] = 0;
        dirty = 1;

        return currentLayer.cellCount;
    }

    /**
     * Decodes a tagged map stream into currentLayer: 1 background colour, 2 a tileset name with
     * its cells, 3 width, 4 height, 5 a cell with explicit bounds. Returns -1 on an unknown tag or
     * a failed placement.
     */
    private final int parseMapData (byte[] data)
    {
        int nameEndInd, nameStartInd;

        int numCells, index, j;
        int frame, texX, texY, tilesetIndex;
        int right, bottom;

        if (data == null)
        {
            return -1;
        }

        index = 0;
        while (index < data.length)
        {
            switch ((int) data[index])
            {
                case 1: /* Background color */
                    // Three bytes as red, green and blue. The first byte is sign-extended, and the
                    // final mask removes that. Example: 0x80 0x10 0x20 gives 0x801020.
                    currentLayer.backgroundColor = data[++index] << 16;
                    currentLayer.backgroundColor |= (data[++index] & 0xFF) << 8;
                    currentLayer.backgroundColor |= data[++index] & 0xFF;
                    currentLayer.backgroundColor = currentLayer.backgroundColor & 0xffffff;
                    break;
                case 2: /* Tileset name followed by its cells */
                    // The name runs up to a zero byte or to the end of the data.
                    nameStartInd = ++index;
                    nameEndInd = index;

                    while (nameEndInd < data.length && data[nameEndInd] != 0)
                    {
                        nameEndInd++;
                    }

                    // Stored at tilesetCount, which advances only after this tag's cells have been
                    // read.
                    currentLayer.tilesetNames[currentLayer.tilesetCount] = new String(data, nameStartInd, nameEndInd - nameStartInd);
                    // loadTileset reuses a tileset already loaded under this name or throws if its
                    // image is missing; the slot is then found by name.
                    loadTileset(currentLayer.tilesetNames[currentLayer.tilesetCount], null);
                    index = nameEndInd;

                    for (tilesetIndex = 0; tilesetIndex < 3; tilesetIndex++)
                    {
                        if (tilesets[tilesetIndex] != null && tilesets[tilesetIndex].name.compareTo(currentLayer.tilesetNames[currentLayer.tilesetCount]) == 0)
                        {
                            break;
                        }
                    }

                    // A 16-bit big-endian count; the mask removes the sign extension of the first
                    // byte. Example: bytes 0x01 0x2C give 300.
                    numCells = (data[++index] << 8) | (data[++index] & 0xFF);
                    numCells &= 0xFFFF;
                    for (j = 0; j < numCells; j++)
                    {
                        // The frame byte is signed, so values above 127 arrive negative and place
                        // a sequence.
                        frame = data[++index];
                        // Coordinates take two bytes only on maps wider or taller than 256 tiles.
                        // Tags 3 and 4 therefore have to come before any cell data, both for this
                        // choice and for placeCell's bounds check.
                        if (currentLayer.mapWidth > 256)
                        {
                            texX = (data[++index] << 8) | (data[++index] & 0xFF);
                            texX &= 0xFFFF;
                        }
                        else
                        {
                            texX = data[++index] & 0xFF;
                        }
                        // Converted from tiles to pixels before placing.
                        texX *= tileWidth;
                        if (currentLayer.mapHeight > 256)
                        {
                            texY = (data[++index] << 8) | (data[++index] & 0xFF);
                            texY &= 0xFFFF;
                        }
                        else
                        {
                            texY = (data[++index] & 0xFF);
                        }
                        texY *= tileHeight;

                        if (placeCell(tilesetIndex, frame, texX, texY) < 0)
                        {
                            return -1;
                        }
                    }
                    currentLayer.tilesetCount++;
                    break;
                case 3: /* Map width in tiles */
                    // Same 16-bit big-endian decoding as the cell count.
                    currentLayer.mapWidth = data[++index] << 8 | (data[++index] & 0xFF);
                    currentLayer.mapWidth &= 0xFFFF;
                    break;
                case 4: /* Map height in tiles */
                    currentLayer.mapHeight = data[++index] << 8 | (data[++index] & 0xFF);
                    currentLayer.mapHeight &= 0xFFFF;
                    break;
                case 5: /* Cell with explicit bounds and no tileset */
                    // Here the frame byte is read unsigned, and the cell gets tileset -1:
                    // drawCells skips it, while collectCells reports its frame value as its layer.
                    frame = data[++index] & 0xFF;
                    if (currentLayer.mapWidth > 256)
                    {
                        texX = (data[++index] << 8) | (data[++index] & 0xFF);
                        texX &= 0xFFFF;
                    }
                    else
                    {
                        texX = data[++index] & 0xFF;
                    }
                    texX *= tileWidth;
                    if (currentLayer.mapHeight > 256)
                    {
                        texY = (data[++index] << 8) | (data[++index] & 0xFF);
                        texY &= 0xFFFF;
                    }
                    else
                    {
                        texY = (data[++index] & 0xFF);
                    }
                    texY *= tileHeight;
                    if (currentLayer.mapWidth > 256)
                    {
                        right = (data[++index] << 8) | (data[++index] & 0xFF);
                        right &= 0xFFFF;
                    }
                    else
                    {
                        right = (data[++index] & 0xFF);
                    }
                    // bottom is scaled to pixels in the insertCell call rather than here.
                    right *= tileWidth;
                    if (currentLayer.mapHeight > 256)
                    {
                        bottom = (data[++index] << 8) | (data[++index] & 0xFF);
                        bottom &= 0xFFFF;
                    }
                    else
                    {
                        bottom = (data[++index] & 0xFF);
                    }
                    insertCell(-1, frame, texX, texY, right, bottom * tileHeight);
                    break;
                default:
                    // An unknown tag fails the whole parse.
                    return -1;
            }
            // Each case leaves index on its last consumed byte; this step moves to the next tag.
            index++;
        }

        return 0;
    }

    static private final void clearLayer (Layer layer)
    {
        // The cell arrays are kept, and the next parse overwrites them from index 0.
        layer.cellCount = 0;
        layer.tilesetCount = 0;
        layer.mapWidth = 0;
        layer.mapHeight = 0;
    }

    /* Make the named layer the current one */
    static public final void selectLayer (String name) throws IllegalArgumentException
    {
        // Throws IllegalArgumentException for a null name or a name that no layer has.
        if (name == null)
        {
            throw new IllegalArgumentException("10");
        }

        int ind;

        for (ind = 0; ind < 3; ind++)
        {
            if (layers[ind] != null && layers[ind].name.compareTo(name) == 0)
            {
                break;
            }
        }

        if (ind == 3)
        {
            throw new IllegalArgumentException("6");
        }

        currentLayer = layers[ind];
        // Rebuilds the lookup for the new current layer so findCell matches it; during loadLayer
        // the lock skips this.
        rebuildLookup(false);
    }

    static public final String getLayerName ()
    {
        return currentLayer != null ? currentLayer.name : null;
    }

    /* Remove a layer and unload its unused tilesets */
    static public final void removeLayer (String name)
    {
        int ind;

        for (ind = 0; ind < 3; ind++)
        {
            if (layers[ind] != null && layers[ind].name.compareTo(name) == 0)
            {
                break;
            }
        }
        if (ind == 3)
        {
            return;
        }

        // The cell arrays are released first; tilesetNames is still needed by the loop below.
        layers[ind].name = null;
        layers[ind].cellTilesetIndex = null;
        layers[ind].cellFrame = null;
        layers[ind].cellX = null;
        layers[ind].cellY = null;
        layers[ind].cellRight = null;
        layers[ind].cellBottom = null;

        // For each tileset name of this layer, checks whether any other layer lists the same name.
        // The inner break stops at the first user, so the count is 0 or 1, and only tilesets with
        // no other user are unloaded.
        for (int j = 0; j < 3; j++)
        {
            int tilesetUsages = 0;
            if (layers[ind].tilesetNames[j] != null)
            {
                for (int i = 0; i < 3; i++)
                {
                    if (i != ind && layers[i] != null)
                    {
                        int k;
                        for (k = 0; k < 3; k++)
                        {
                            if (layers[i].tilesetNames[k] != null && layers[i].tilesetNames[k].compareTo(layers[ind].tilesetNames[j]) == 0)
                            {
                                break;
                            }
                        }
                        if (k != 3)
                        {
                            tilesetUsages++;
                            break;
                        }
                    }
                }
                if (tilesetUsages == 0)
                {
                    unloadTileset(layers[ind].tilesetNames[j]);
                }
                layers[ind].tilesetNames[j] = null;
            }
        }
        // When the current layer is removed, currentLayer becomes null, and selectLayer must be
        // called before drawing or editing again.
        if (currentLayer == layers[ind])
        {
            currentLayer = null;
        }
        layers[ind] = null;
        // Asks the VM to collect the arrays just released.
        System.gc();
    }

    /* Load a layer from "<name>.bin", reusing an existing layer of that name */
    public final void loadLayer (String mapFile) throws IllegalArgumentException
    {
        byte[] data;
        int ind;

        String fileName = mapFile + ".bin";

        // The data is read before any layer is touched, so a missing file leaves every layer
        // unchanged.
        data = resources.readResource(fileName);
        if (data == null)
        {
            throw new IllegalArgumentException("7");
        }

        for (ind = 0; ind < 3; ind++)
        {
            if (layers[ind] != null && layers[ind].name.compareTo(mapFile) == 0)
            {
                break;
            }
        }
        // Reloading an existing name reuses its slot, and clearLayer resets only the cell and
        // tileset counts and map size.
        if (ind != 3)
        {
            clearLayer(layers[ind]);
        }
        else
        {
            for (ind = 0; ind < 3; ind++)
            {
                if (layers[ind] == null)
                {
                    break;
                }
            }
            // All three slots hold other layers.
            if (ind == 3)
            {
                throw new IllegalArgumentException("8");
            }
            layers[ind] = new Layer();
            layers[ind].name = new String(mapFile);
        }

        // The lock stops each placeCell and insertCell from rebuilding the lookup. selectLayer
        // inside the lock makes this layer current so the parse fills it.
        layoutLocked = 1;
        try
        {
            selectLayer(mapFile);
            if (parseMapData(data) < 0)
            {
                layoutLocked = 0;
                throw new IllegalArgumentException("9");
            }
        }
        finally
        {
            // Released on every exit path, including exceptions thrown by loadTileset.
            layoutLocked = 0;
        }
        // Called again after unlocking so the lookup is built once for the finished layer. A
        // failed parse throws before this, leaving the partly filled layer in its slot and
        // current.
        selectLayer(mapFile);
    }

    public static final int getPixelWidth ()
    {
        // Map size in pixels; needs a current layer.
        return currentLayer.mapWidth * tileWidth;
    }

    public static final int getPixelHeight ()
    {
        return currentLayer.mapHeight * tileHeight;
    }

    /* Set the viewport offset and size */
    public static final void setViewport (int x, int y, int x_length, int y_length)
    {
        offsetX = (short) x;
        offsetY = (short) y;
        viewWidth = (short) x_length;
        viewHeight = (short) y_length;
        // The requested size is clamped to the map's pixel size of the layer current at call time.
        // Example: 16-pixel tiles and mapWidth 10 turn a request of 240 into 160.
        if (viewWidth > tileWidth * currentLayer.mapWidth)
        {
            viewWidth = (short) (tileWidth * currentLayer.mapWidth);
        }
        if (viewHeight > tileHeight * currentLayer.mapHeight)
        {
            viewHeight = (short) (tileHeight * currentLayer.mapHeight);
        }
        clipWidth = viewWidth;
        clipHeight = viewHeight;
    }

    public static final int clampScrollX (int x)
    {
        // Keeps the view inside the map. Example: map 320 pixels wide, view 160, x 200 becomes
        // 160. When the view is wider than the map the result goes negative and is then raised to
        // 0.
        if (x + viewWidth >= currentLayer.mapWidth * tileWidth)
        {
            x = currentLayer.mapWidth * tileWidth - viewWidth;
        }
        if (x < 0)
        {
            x = 0;
        }

        scrollX = x;

        return scrollX;
    }

    public static final int clampScrollY (int y)
    {
        // Same clamping as clampScrollX, using the map height and viewHeight.
        if (y + viewHeight >= currentLayer.mapHeight * tileHeight)
        {
            y = currentLayer.mapHeight * tileHeight - viewHeight;
        }
        if (y < 0)
        {
            y = 0;
        }

        scrollY = y;

        return scrollY;
    }

    /* Change the current frame of all animation sequences */
    public static final void advanceAnimations ()
    {
        // Steps every used sequence of every loaded tileset by one entry; cells showing a sequence
        // pick up the change at the next paint.
        for (int tilesetIndex = 0; tilesetIndex < 3; tilesetIndex++)
        {
            if (tilesets[tilesetIndex] != null)
            {
                for (int sequenceIndex = 0; sequenceIndex < 10; sequenceIndex++)
                {
                    int nextFrameIndex;

                    // A zero first entry marks an unused sequence row.
                    if (tilesets[tilesetIndex].sequences[sequenceIndex][0] == 0)
                    {
                        continue;
                    }

                    nextFrameIndex = tilesets[tilesetIndex].sequenceIndex[sequenceIndex];
                    // Wraps to the start at the end of the 16 entries or at the first zero entry.
                    // Example: row {5,6,0,...} at index 1 moves to index 2, finds 0 and wraps to
                    // 0.
                    if (++nextFrameIndex >= 16 || tilesets[tilesetIndex].sequences[sequenceIndex][nextFrameIndex] == 0)
                    {
                        nextFrameIndex = 0;
                    }
                    // The counter counts only real changes of the shown frame: in the example, 6
                    // then 5 differ, so it increments. A row holding the same frame twice does not
                    // count that step.
                    if (tilesets[tilesetIndex].sequences[sequenceIndex][tilesets[tilesetIndex].sequenceIndex[sequenceIndex]] != tilesets[tilesetIndex].sequences[sequenceIndex][nextFrameIndex])
                    {
                        tilesets[tilesetIndex].sequenceCounter[sequenceIndex]++;
                    }
                    tilesets[tilesetIndex].sequenceIndex[sequenceIndex] = (byte) nextFrameIndex;
                }
            }
        }
    }

    /*
      Collect the cells whose bounding boxes overlap the given box and whose layer is at least minLayer
      (and at most maxLayer, if maxLayer is above minLayer) into query, until query is full.
      Returns how many cells were collected, or one if query is null and any cell matches.
    */
    public static final int collectCells (CellQuery query, int left, int top, int length_x, int length_y, int minLayer, int maxLayer)
    {
        int right, bottom;
        int frames_length = 0;
        int cellIndex, sequenceIndex;
        byte layer;

        right = left + length_x;
        bottom = top + length_y;

        // The upper scan bound comes from the column just past the box's right edge; scanning
        // still starts at index 0.
        int last = findCell(right + tileWidth, bottom + tileHeight);

        for (cellIndex = 0; cellIndex <= last; cellIndex++)
        {
            // A cell passes on x when its left edge or right edge lies in [left, right), or when
            // it spans the whole box. Example: box 32 to 64 keeps a cell 16 to 40 (right edge
            // inside) and a cell 0 to 100 (spans), but skips a cell 64 to 80.
            if ((currentLayer.cellX[cellIndex] < left || currentLayer.cellX[cellIndex] >= right)
                    && (currentLayer.cellRight[cellIndex] < left || currentLayer.cellRight[cellIndex] >= right)
                    && (left <= currentLayer.cellX[cellIndex] || right > currentLayer.cellRight[cellIndex]))
            {
                continue;
            }

            // The same test on the vertical edges against [top, bottom).
            if ((currentLayer.cellY[cellIndex] < top || currentLayer.cellY[cellIndex] >= bottom)
                    && (currentLayer.cellBottom[cellIndex] < top || currentLayer.cellBottom[cellIndex] >= bottom)
                    && (top <= currentLayer.cellY[cellIndex] || bottom > currentLayer.cellBottom[cellIndex]))
            {
                continue;
            }

            // Removed cells are skipped.
            byte frameIndex = currentLayer.cellFrame[cellIndex];
            if (frameIndex == 0)
            {
                continue;
            }
            byte tilesetIndex = currentLayer.cellTilesetIndex[cellIndex];
            if (tilesetIndex >= 0)
            {
                if (frameIndex < 0)
                {
                    sequenceIndex = -1 * frameIndex;
                    // A sequence cell is resolved to the frame the sequence shows now; an empty
                    // entry skips the cell.
                    frameIndex = tilesets[tilesetIndex].sequences[sequenceIndex - 1][tilesets[tilesetIndex].sequenceIndex[sequenceIndex - 1]];
                    if (frameIndex == 0)
                    {
                        continue;
                    }
                }
                layer = tilesets[tilesetIndex].frameLayer[frameIndex];
            }
            else
            {
                // Cells from map tag 5 have no tileset, and their frame value is used directly as
                // their layer.
                layer = (byte) frameIndex;
            }
            // maxLayer applies only when it is above minLayer. Example: min 2 with max 0 accepts
            // any layer of 2 or more, while min 1 with max 3 accepts 1 to 3.
            if (layer < minLayer || (maxLayer > minLayer && layer > maxLayer))
            {
                continue;
            }

            if (query == null)
            {
                return 1;
            }

            // Results go into CellQuery's static arrays, and the query argument is only tested for
            // null. kind receives the resolved layer, subtype the frame and layer the tileset
            // slot.
            CellQuery.kind[frames_length] = layer;
            CellQuery.subtype[frames_length] = (short) frameIndex;
            CellQuery.layer[frames_length] = tilesetIndex;
            CellQuery.minX[frames_length] = currentLayer.cellX[cellIndex];
            CellQuery.minY[frames_length] = currentLayer.cellY[cellIndex];
            CellQuery.maxX[frames_length] = currentLayer.cellRight[cellIndex];
            CellQuery.maxY[frames_length] = currentLayer.cellBottom[cellIndex];
            frames_length++;
            if (frames_length >= CellQuery.kind.length)
            {
                break;
            }
        }

        return frames_length;
    }

    /* Draw the given area of the layer onto the viewport */
    static private final void drawCells (int x, int x_end, int y, int y_end)
    {
        int frameIndex;
        int cellIndex;

        // Starting one maximum cell width to the left catches cells that begin left of the view
        // but reach into it. Example: x 100 with maxCellWidth 48 looks up x 52, which is column 3
        // with 16-pixel tiles.
        int first = findCell(x - currentLayer.maxCellWidth, y - currentLayer.maxCellHeight);
        int last = findCell(x_end + tileWidth, y_end + tileHeight);

        for (cellIndex = first; cellIndex <= last; cellIndex++)
        {
            // The range x to x_end is inclusive; a cell is kept when its left or right edge falls
            // inside it, and the same applies vertically below.
            if ((currentLayer.cellX[cellIndex] < x || currentLayer.cellX[cellIndex] > x_end)
                    && (currentLayer.cellRight[cellIndex] < x || currentLayer.cellRight[cellIndex] > x_end))
            {
                continue;
            }

            if ((currentLayer.cellY[cellIndex] < y || currentLayer.cellY[cellIndex] > y_end)
                    && (currentLayer.cellBottom[cellIndex] < y || currentLayer.cellBottom[cellIndex] > y_end))
            {
                continue;
            }

            frameIndex = currentLayer.cellFrame[cellIndex];
            if (frameIndex == 0)
            {
                continue;
            }

            byte tilesetIndex = currentLayer.cellTilesetIndex[cellIndex];
            // Skips tag-5 cells and cells whose tileset has been unloaded.
            if (tilesetIndex < 0 || tilesets[tilesetIndex] == null)
            {
                continue;
            }

            Tileset ts = tilesets[tilesetIndex];
            if (frameIndex < 0)
            {
                frameIndex = -1 * frameIndex;
                // A sequence cell draws the frame its sequence shows now.
                frameIndex = ts.sequences[frameIndex - 1][ts.sequenceIndex[frameIndex - 1]];
                if (frameIndex == 0)
                {
                    continue;
                }
            }
            // Drawn relative to the scroll position in the translated space. Anchor 0 is treated
            // as top-left by MIDP.
            graphics.drawRegion(ts.image,
                    ts.srcX[frameIndex], ts.srcY[frameIndex],
                    ts.frameWidth[frameIndex], ts.frameHeight[frameIndex],
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    currentLayer.cellX[cellIndex] - x,
                    currentLayer.cellY[cellIndex] - y,
                    0);
        }
    }

    /* The tilemap draw function */
    public static final void paint (javax.microedition.lcdui.Graphics graphics)
    {
        TileMap.graphics = graphics;
        // The translation lets drawCells draw from 0,0 while the output lands at the viewport's
        // screen position.
        TileMap.graphics.translate(offsetX, offsetY);

        TileMap.graphics.setClip(0, 0, clipWidth, clipHeight);
        TileMap.graphics.setColor(currentLayer.backgroundColor);
        TileMap.graphics.fillRect(0, 0, clipWidth, clipHeight);

        // The end coordinates are inclusive, hence the -1: a 160-pixel view at scroll 0 covers
        // pixels 0 to 159.
        drawCells(scrollX, scrollX + clipWidth - 1, scrollY, scrollY + clipHeight - 1);

        // Each paint applies one entry of every queued animation after drawing, so those changes
        // show on the next paint.
        for (int animIndex = 0; animIndex < 5; animIndex++)
        {
            if (animationData[animIndex] != null)
            {
                stepAnimation(animIndex);
            }
        }

        // Removes the translation; the clip set above stays as it is.
        TileMap.graphics.translate(-offsetX, -offsetY);
    }

    /* Queue a frame sequence for a cell; when all slots are busy, the one closest to its end is finished first */
    public static final void queueAnimation (byte[] data, int dstCellIndex, int left, int top)
    {
        // Only slots with fewer than 100 entries left can be chosen for eviction; if none
        // qualifies, slot 0 is used.
        int minVal = 100;
        int ind = 0;

        int minInd = 0;
        for (ind = 0; ind < 5; ind++)
        {
            if (animationData[ind] == null)
            {
                break;
            }
            else if (animationData[ind].length - animationPos[ind] < minVal)
            {
                minInd = ind;
                minVal = animationData[ind].length - animationPos[ind];
            }
        }
        // With all five slots busy, the slot with the fewest entries left is finished at once. Its
        // position jumps to the last entry and one step applies that final change. Example: slots
        // with 3 and 7 entries left give up the one with 3.
        if (ind == 5)
        {
            ind = minInd;
            animationPos[ind] = animationData[ind].length - 1;
            stepAnimation(ind);
        }
        // The new sequence takes the freed slot and its first entry is applied immediately.
        animationPos[ind] = 0;
        animationData[ind] = data;
        animationTile[ind] = dstCellIndex;
        animationX[ind] = left;
        animationY[ind] = top;

        stepAnimation(ind);
    }

    static private final void stepAnimation (int queueIndex)
    {
        if (animationData[queueIndex] == null)
        {
            return;
        }
        // A nonzero entry is passed to updateCell as the frame, so a negative entry selects a
        // sequence. A change at a position with no cell does nothing, because updateCell returns
        // -1. A zero entry removes the cell there.
        if (animationData[queueIndex][animationPos[queueIndex]] != 0)
        {
            updateCell(animationTile[queueIndex],
                    animationData[queueIndex][animationPos[queueIndex]],
                    animationX[queueIndex],
                    animationY[queueIndex]);
        }
        else
        {
            removeCell(animationX[queueIndex],
                    animationY[queueIndex]);
        }
        // After the last entry the slot is cleared and becomes free for queueAnimation.
        animationPos[queueIndex]++;
        if (animationPos[queueIndex] >= animationData[queueIndex].length)
        {
            animationData[queueIndex] = null;
        }
    }
}
