/*
 * Loads the level "/gs1" once and tests how TileMap parses it, how collectCells fills CellQuery's
 * static arrays, and how cells and layers are edited. Because TileMap's state is static and shared
 * by all tests, each test that loads another layer selects "/gs1" again, and any temporary cells
 * or tilesets are removed at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {
	@BeforeClass
	public static void level() throws Exception {
		Phone.start("Blank");
		// A CellQuery is created before the level loads.
		new CellQuery(10);
		new TileMap(8, 8).loadLayer("/gs1");
	}

	@Test
	public void aLevelParsesWithItsTilesetCellsAndMarkers() {
		// The level is 2048 by 192 pixels, which is 256 by 24 tiles of 8 pixels each.
		assertEquals(2048, TileMap.getPixelWidth());
		assertEquals(192, TileMap.getPixelHeight());
		// the coin block at tile (12, 16): kind 21, frame 12, tileset /ba
		assertEquals(1, TileMap.collectCells(new CellQuery(10), 100, 130, 2, 2, 20, 63));
		assertEquals(21, CellQuery.kind[0]);
		assertEquals(12, CellQuery.subtype[0]);
		assertEquals(TileMap.findTileset("/ba"), CellQuery.layer[0]);
		// 96 is tile column 12 times the 8-pixel tile width.
		assertEquals(96, CellQuery.minX[0]);
		assertEquals(144, CellQuery.maxY[0]);
		// a marker column (tag 5) answers with its kind and no tileset
		int found = TileMap.collectCells(null, 0, 0, 2048, 8, 64, 127);
		// Only the marker column is counted across the full width of the top row.
		assertEquals(1, found);
	}

	@Test
	public void cellsAreEditedRemovedAndRevivedInPlace() {
		// Frame 6 of the "/ba" tileset is placed at pixel (8, 64).
		TileMap.placeCell(TileMap.findTileset("/ba"), 6, 8, 64);
		assertEquals(1, TileMap.collectCells(null, 8, 64, 8, 8, 1, 1));
		// Changing the frame to 12 in place turns the cell into a coin block of kind 21, which
		// reaches down to y 80, 16 pixels below its top at 64.
		TileMap.updateCell(TileMap.findTileset("/ba"), 12, 8, 64);
		TileMap.collectCells(new CellQuery(10), 8, 64, 8, 8, 1, 1);
		assertEquals(21, CellQuery.kind[0]);
		assertEquals(80, CellQuery.maxY[0]);
		TileMap.removeCell(8, 64);
		assertEquals(0, TileMap.collectCells(null, 8, 64, 8, 8, 1, 1));
		// Placing frame 6 again after the removal brings the cell back with kind 2.
		TileMap.placeCell(TileMap.findTileset("/ba"), 6, 8, 64);
		assertEquals(1, TileMap.collectCells(new CellQuery(10), 8, 64, 8, 8, 1, 1));
		assertEquals(2, CellQuery.kind[0]);
	}

	@Test
	public void aLayerLoadsAgainUnderItsName() {
		TileMap map = new TileMap(8, 8);
		for (int i = 0; i < 4; i++) {
			// Loading the same name four times still leaves a single 320-pixel-wide layer.
			map.loadLayer("/b1");
		}
		assertEquals(320, TileMap.getPixelWidth());
		TileMap.removeLayer("/b1");
		// "/gs1" is selected again so later tests run against the level.
		TileMap.selectLayer("/gs1");
	}

	@Test
	public void aMapThatFailsToParseLeavesLaterCellsFindable() {
		try {
			// The truncated map "/cut" throws a RuntimeException while it is parsed.
			new TileMap(8, 8).loadLayer("/cut");
			fail();
		} catch (RuntimeException truncated) {
		}
		TileMap.removeLayer("/cut");
		TileMap.selectLayer("/gs1");
		// The cell is placed in the last column, at x 2040, which is 2048 minus 8, to show the map
		// still works after the failed load.
		TileMap.placeCell(TileMap.findTileset("/ba"), 6, 2040, 0);
		assertEquals(1, TileMap.collectCells(null, 2040, 0, 8, 8, 1, 1));
		TileMap.removeCell(2040, 0);
	}

	@Test
	public void framesPastTheFirst128PixelsOfATilesetKeepTheirPlaceAndSize() {
		int wide = new TileMap(8, 8).registerTileset("/wide", Image.createImage(256, 8), new byte[] {2, 16, 0, 16, 1, 30});
		TileMap.placeCell(wide, 1, 0, 0);
		TileMap.collectCells(new CellQuery(10), 0, 0, 8, 8, 30, 31);
		assertEquals(128, CellQuery.maxX[0]);
		// Frame 1 starts at source x 128, past the first 128 pixels of the 256-pixel image.
		assertEquals(128, TileMap.tilesets[wide].srcX[1]);
		TileMap.removeCell(0, 0);
		// The cell and the tileset are removed so later tests do not find them.
		TileMap.unloadTileset("/wide");
	}
}
