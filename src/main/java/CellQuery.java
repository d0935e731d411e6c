/**
 * The cells TileMap.collectCells found, one slot per cell. The arrays are static and shared, so
 * the latest query decides what they hold; only the first count slots it returns are valid.
 */
public final class CellQuery {
	/**
	 * The frame's layer, or the frame byte of a cell with no tileset.
	 */
	public static byte[] kind;
	/**
	 * The frame index within the tileset.
	 */
	public static short[] subtype;
	/**
	 * The tileset index, -1 for a cell with no tileset.
	 */
	public static byte[] layer;
	public static short[] minX;
	public static short[] minY;
	public static short[] maxX;
	public static short[] maxY;

	public CellQuery(int size) {
		kind = new byte[size];
		subtype = new short[size];
		layer = new byte[size];
		minX = new short[size];
		minY = new short[size];
		maxX = new short[size];
		maxY = new short[size];
	}
}
