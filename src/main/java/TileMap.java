import java.io.DataInputStream;
import java.util.Vector;

/**
 * Map of placed tiles in three layers, an optional backdrop image tiled over the clip, and a
 * two-bit-per-cell coverage mask used for collision tests.
 */
public final class TileMap {

	/**
	 * Shared scratch box, filled by containsPoint as left, top, right, bottom; a call overwrites what
	 * the previous one left there.
	 */
	public static int[] hitBounds = new int[5];

	private boolean[] flagged;
	private short       backdropId;
	private short       cellWidth;
	private short       cellHeight;

	/**
	 * Three shorts per tile: x, y, then the sprite id.
	 */
	private short[] tileTriples;
	/**
	 * Layer L owns tiles layerStarts[L] up to layerStarts[L+1]; entry 0 stays 0.
	 */
	int[]   layerStarts;

	private byte[] layerHidden;
	/**
	 * One bit per tile; a set bit makes draw skip that tile.
	 */
	private byte[] hiddenBits;
	private int tileCount;

	private short mapWidth;
	private short mapHeight;
	private int     tileWidth;
	private int     tileHeight;

	/**
	 * Two bytes per shape: shape type at even index, attribute at odd index; only shapes whose
	 * attribute is 0 go into the coverage mask.
	 */
	private byte[] attributes;
	private Vector      shapes;

	// Two bits per map cell, four cells per byte.
	private byte[] coverageMask;

	private GameCore renderer;

	/**
	 * Coverage of the last cell isCovered looked at, so containsPoint can read it right after the call.
	 */
	private static byte lastCoverage;

	/**
	 * Layer codes 0, 3 and 4 map to layers 0, 1 and 2; any other code, or a layer whose hidden
	 * byte is non-zero, draws nothing.
	 */
	public final void draw(PixelCanvas target, byte layerCode) {
		int layerIndex = 3;

		if (layerCode == 0) {
			layerIndex = 0;
		} else if (layerCode == 3) {
			layerIndex = 1;
		} else if (layerCode == 4) {
			layerIndex = 2;
		}

		if (layerIndex != 3 && layerHidden[layerIndex] == 0) {
			int left   = target.getClipX();
			int top    = target.getClipY();
			int right  = left + target.clipW;
			int bottom = top  + target.clipH;

			if (layerIndex == 0 && backdropId != -1) {
				// Snaps the start down to a whole cell so the backdrop grid lines up with the
				// world, not the clip; floorDiv keeps this right for negative coordinates.
				int startX = GameScreen.floorDiv(left, cellWidth) * cellWidth;
				int endX   = right;
				int startY = GameScreen.floorDiv(top, cellHeight) * cellHeight;
				int endY   = bottom;
				for (int x = startX; x < endX; x += cellWidth) {
					for (int y = startY; y < endY; y += cellHeight) {
						GameCore.instance.addDrawCommand(target, backdropId, x, y, y);
					}
				}
			}

			// Tiles are drawn in stored order, so later tiles in a layer paint over earlier ones.
			int start = layerStarts[layerIndex];
			int end   = layerStarts[layerIndex + 1];
			for (int tile = start; tile < end; tile++) {
				if ((hiddenBits[tile >> 3] >> (tile & 7) & 1) == 1) {
					continue;
				}
				int triple = tile * 3;
				GameCore.instance.addDrawCommand(target, tileTriples[triple + 2], tileTriples[triple], tileTriples[triple + 1], tileTriples[triple + 1]);
			}
		}
	}

	/**
	 * Releases every group that load marked as used.
	 */
	public final void release() {
		int id = 0;
		do {
			if (flagged[id]) {
				GameScreen.releaseSprite(id);
			}
		} while (++id < 55);
	}

	public TileMap() {
		new Vector();
	}

	/**
	 * Changing which shapes are active throws away the coverage mask, so the next containsPoint
	 * rebuilds it.
	 */
	public final void setRegionState(int index, byte value) {
		attributes[index * 2 + 1] = value;
		coverageMask = null;
	}

	private byte getAttribute(int index) {
		return attributes[index * 2 + 1];
	}

	/**
	 * Only flag values 0 and 1 change the bit; other values leave it as it is.
	 */
	public final void setObjectState(int tile, byte flag) {
		if (flag == 1) {
			hiddenBits[tile >> 3] |= 1 << (tile & 7);
		}
		if (flag == 0) {
			hiddenBits[tile >> 3] &= ~(1 << (tile & 7));
		}
	}

	/**
	 * Reads block id + 1 of /Levels.bin, marks the sprite groups it uses (id >> 8, range 0..54), then
	 * loads those groups.
	 */
	public final void load(int id) {
		renderer = GameCore.instance;
		flagged = new boolean[55];
		try {
			DataInputStream stream = GameScreen.openDataBlock("/Levels.bin", id + 1);
			backdropId = stream.readShort();

			int group = backdropId >> 8;
			if (group >= 0 && group < 55) {
				flagged[group] = true;
			}

			layerStarts = new int[4];
			layerHidden = new byte[3];

			int layer = 0;
			do {
				// Each layer count is added to the running start; tileCount ends up as the total
				// across all three layers.
				layerStarts[layer + 1] = tileCount = layerStarts[layer] + stream.readShort();
				layerHidden[layer] = 0;
			} while (++layer < 3);

			tileTriples = new short[tileCount * 3];
			// Rounds up to whole bytes, for example 10 tiles need 2 bytes.
			hiddenBits = new byte[tileCount + 7 >> 3];
			for (int tile = 0; tile < tileCount; tile++) {
				int base = tile * 3;
				tileTriples[base]     = stream.readShort();
				tileTriples[base + 1] = stream.readShort();
				tileTriples[base + 2] = stream.readShort();

				int tileGroup = tileTriples[base + 2] >> 8;
				if (tileGroup >= 0 && tileGroup < 55) {
					flagged[tileGroup] = true;
				}
			}

			mapWidth  = stream.readShort();
			mapHeight = stream.readShort();
			tileWidth  = stream.readInt();
			tileHeight = stream.readInt();

			byte shapeCount;
			// Shapes are read only for a map with a real size; otherwise shapes stays null and
			// containsPoint always returns false.
			if ((shapeCount = stream.readByte()) > 0 && mapWidth > 0 && mapHeight > 0) {
				attributes = new byte[shapeCount * 2];
				shapes = new Vector(shapeCount);

				for (int shape = 0; shape < shapeCount; shape++) {
					int attr = shape << 1;
					byte shapeType;
					attributes[attr] = shapeType = stream.readByte();
					attributes[attr + 1] = 0;

					if (shapeType == 1 && mapWidth > 0 && mapHeight > 0) {
						// Bitmap shapes hold two bits per map cell, for example a 10 by 8 map
						// takes 20 bytes.
						byte[] bitmap = new byte[(mapWidth * mapHeight) >> 2];
						stream.readFully(bitmap);
						shapes.addElement(bitmap);
					}
					if (shapeType == 2) {
						short[] rect = new short[4];
						rect[0] = stream.readShort();
						rect[1] = stream.readShort();
						// Width and height are stored on disk; the rect keeps exclusive right and
						// bottom edges.
						rect[2] = (short)(stream.readShort() + rect[0]);
						rect[3] = (short)(stream.readShort() + rect[1]);
						shapes.addElement(rect);
					}
				}
			}
			stream.close();
		} catch (Exception ex) { }

		int flaggedIndex = 0;
		do {
			if (flagged[flaggedIndex]) {
				GameScreen.retainSprite(flaggedIndex);
			}
		} while (++flaggedIndex < 55);

		// A backdropId of -1 means there is no backdrop, so the cell size stays 0 and draw skips
		// the backdrop loop.
		if (backdropId != -1) {
			cellWidth  = GameScreen.spriteWidth(backdropId);
			cellHeight = GameScreen.spriteHeight(backdropId);
		}

		GameCore.tileWidth = tileWidth;
		GameCore.tileHeight = tileHeight;
	}

	/**
	 * Tests the square of half-size radius around (x, y) against covered map cells.
	 */
	public final boolean containsPoint(int x, int y, int radius) {
		lastCoverage = 0;
		if (shapes == null) {
			return false;
		}

		// Built lazily: the first active bitmap is copied in, then every active rect forces its
		// cells to coverage 1.
		if (coverageMask == null && shapes != null) {
			// Rounded up, so the last cells of a map whose cell count is not a multiple of four
			// have their byte.
			int size = (mapWidth * mapHeight + 3) >> 2;
			coverageMask = new byte[size];

			for (int k = 0; k < shapes.size(); k++) {
				if (getAttribute(k) == 0 && attributes[k * 2] == 1) {
					System.arraycopy((byte[])shapes.elementAt(k), 0, coverageMask, 0, ((byte[])shapes.elementAt(k)).length);
					break;
				}
			}

			for (int k = 0; k < shapes.size(); k++) {
				if (getAttribute(k) == 0 && attributes[k * 2] == 2) {
					short[] rect = (short[])shapes.elementAt(k);
					short left = rect[0], top = rect[1], right = rect[2], bottom = rect[3];
					for (int col = left; col < right; col++) {
						for (int row = top; row < bottom; row++) {
							int idx  = col + row * mapWidth;
							// Cell 0 of a byte sits in the top two bits, for example idx 5 uses
							// shift 4 in byte 1.
							int shift = 6 - ((idx & 3) << 1);
							coverageMask[idx >> 2] &= ~(3 << shift);
							coverageMask[idx >> 2] |= 1  << shift;
						}
					}
				}
			}
		}

		hitBounds[0] = x - radius;
		hitBounds[2] = x + radius;
		hitBounds[1] = y - radius;
		hitBounds[3] = y + radius;

		// Only cells under the box, clamped to the map, are checked.
		int startCol = Math.max(GameScreen.floorDiv(hitBounds[0], tileWidth), 0);
		int endCol   = Math.min(GameScreen.floorDiv(hitBounds[2], tileWidth), mapWidth - 1);
		int startRow = Math.max(GameScreen.floorDiv(hitBounds[1], tileHeight), 0);
		int endRow   = Math.min(GameScreen.floorDiv(hitBounds[3], tileHeight), mapHeight - 1);

		for (int col = startCol; col <= endCol; col++) {
			for (int row = startRow; row <= endRow; row++) {
				if (isCovered(col, row)) {
					tileBounds[0] = col * tileWidth;
					tileBounds[2] = tileBounds[0] + tileWidth;
					tileBounds[1] = row * tileHeight;
					tileBounds[3] = tileBounds[1] + tileHeight;

					if (GameScreen.intersectRect(hitBounds, tileBounds, hitResult)) {

						// Coverage 3 marks a diagonal cell; the slope side depends on the covered neighbours.
						int hit;
						if (lastCoverage != 3) {
							hit = 1;
						} else if (isCovered(col - 1, row) && isCovered(col, row - 1)) {
							// Each branch tests the box corner against the diagonal that runs
							// across the tile between its two covered neighbours.
							if (hitResult[1] < tileBounds[3] - hitResult[0] + tileBounds[0]) {
								hit = 1;
							} else {
								hit = 0;
							}
						} else if (isCovered(col + 1, row) && isCovered(col, row - 1)) {
							if (hitResult[1] - tileBounds[1] < hitResult[2] - tileBounds[0]) {
								hit = 1;
							} else {
								hit = 0;
							}
						} else if (isCovered(col + 1, row) && isCovered(col, row + 1)) {
							if (hitResult[3] > tileBounds[3] - hitResult[2] + tileBounds[0]) {
								hit = 1;
							} else {
								hit = 0;
							}
						} else if (isCovered(col - 1, row) && isCovered(col, row + 1) && hitResult[3] - tileBounds[1] > hitResult[0] - tileBounds[0]) {
							hit = 1;
						} else {
							hit = 0;
						}

						if (hit != 0) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private boolean isCovered(int col, int row) {

		byte coverage;
		// Cells outside the map are not covered.
		if (coverageMask == null || col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
			coverage = 0;
		} else {
			int index = col + row * mapWidth;
			// Moves the cell's two bits to the top of the byte, then shifts them down to get a
			// value 0..3.
			coverage = (byte)((coverageMask[index >> 2] << ((index & 3) << 1) & 0xFF) >> 6);
		}

		lastCoverage = coverage;
		if (coverage != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void setLayerState(int layer, byte hidden) {
		layerHidden[layer] = hidden;
	}

	/**
	 * Fills bounds with the sprite box of one tile at its stored position.
	 */
	public final void getBounds(int tile, int[] bounds) {
		int base = tile * 3;
		GameScreen.getSpriteBounds(tileTriples[base + 2], tileTriples[base], tileTriples[base + 1], bounds);
	}

	private static int[] tileBounds = new int[5];
	private static int[] hitResult = new int[5];
}
