/*
 * Loads one map section at a time from packed resources and keeps it ready for queries and
 * drawing. The constructor reads "/gameconfig" first. loadSection then reads one phase record from
 * "/config.pak", works out which images its tile set, palette and sprite list need, drops the
 * other images and loads missing ones from the per-bank "/img<n>.pak" files. It then fills the
 * packed per-cell flags and returns the section's object entries. A caller passes those entries to
 * buildCellGrid, calls queryArea once, and then calls queryVisible as the view moves, so it gets
 * only objects that newly enter the window. Cell changes go to the MapCamera stored in renderer as
 * redraw regions, and render hands it layerSprites to paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	/**
	 * Index in images of the first image of each bank, built in the constructor as a running sum
	 * of the bank sizes; for example, banks of 3 and 5 images give {0, 3} and an images array of
	 * length 8. It is static, so each construction overwrites it for all instances.
	 */
	private static short[] imageOffsets;
	/**
	 * Pak entry index where each section starts; loadSection uses entry 1 for tile sets, 2 for
	 * palettes and 3 for sprite shapes, and the sprite shapes run to the end of the pak.
	 */
	private short[] sectionOffsets;

	/**
	 * Kept across sections so staticSprites and tileIds are rebuilt only when the tile set
	 * changes; the initial -1 forces the first build.
	 */
	private byte lastTileSetIndex = -1;
	private byte lastPaletteIndex = -1;

	/**
	 * Flat image cache over all banks, addressed as imageOffsets[bank] + index; entries stay null
	 * until loaded, and loadSection nulls entries the current section does not need.
	 */
	private Image[] images;
	public BoxList tileTypes;

	// map objects bucketed by cell
	private short[][][][] cellBuckets;	// [bucketX][bucketY][entryIdx][dataIdx]
	/**
	 * Bucket size in map cells, stored as bytes, so values above 127 wrap.
	 */
	private byte cellWidth, cellHeight;	// bucket size
	private byte bucketCountX, bucketCountY;
	/**
	 * Half-size of the query window in cells, set by queryArea and read by queryVisible.
	 */
	private byte viewMarginX, viewMarginY;
	// coordina dalle ultime chiamate
	private short lastCellX;
	private short lastCellY;

	public MapCamera renderer = null;

	public byte scanMarginTop;
	public byte scanMarginBottom;
	public byte scanMarginLeft;
	public byte scanMarginRight;
	
	public byte timeStepA;
	public byte timeStepB;
	
	/**
	 * Packed per-cell int, indexed [x][y]: bit 31 solid, bit 30 under structure, bits 27-29 kind,
	 * 21-26 variant, 18-20 shape transform, 12-17 tile index, 9-11 tile transform, 0-8 tile
	 * offset.
	 */
	private int[][] cellFlags;
	public ImageBank staticSprites;
	/**
	 * Maps a 9-bit tile offset to the 6-bit tile index stored in a cell; copied from the tile set
	 * bytes that follow its image runs.
	 */
	private byte[] tileIds;
	public short mapWidth;
	public short mapHeight;
	/** larghezza in pixel del tile */
	public byte gridWidth;
	/** altezza in pixel del tile */
	public byte gridHeight;
	public int mapPixelWidth;
	public int mapPixelHeight;
	/**
	 * Allocated lazily by markDirty and indexed by the layer field of a sprite def.
	 */
	public boolean[] dirtyFlags;
	/**
	 * Rows 0 and 4 are null and rows 1-3 hold four flags; mergeCollisionMask ORs a chosen column
	 * into column 3.
	 */
	public boolean[][] collisionMask;

	public ImageBank dynamicSprites;
	/**
	 * Nine bytes per palette entry: 0 bank, 1 image, 2 width and 3 height in cells, 4 vertical
	 * offset, 5 layer, 6 shape, and 7 and 8 the two nibbles of the section's layer table.
	 */
	public byte[][] spriteDefs;
	
	public Sprite[] sprites;
	
	/**
	 * Eleven draw layers (see initLayers); each array grows or shrinks by exactly one element per
	 * add or remove.
	 */
	public Sprite[][] layerSprites;

	private Sprite placeholderSprite;

	/**
	 * Progress moves only when to > from, in steps of 5, 10, 10, up to 50 across banks, and 20
	 * percent of (to - from), then is set to to; with from 0 and to 100 it passes 5, 15, 25, then
	 * up to 75, 95 and 100.
	 */
	public final short[][] loadSection(int phase, int from, int to) {
		boolean partialProgress = to - from > 0;
		if (partialProgress)
			GfxUtil.loadPercent += 5 * (to - from) / 100;

		// renderer is null from here, so updateCell and placeTile send no redraws while loading; a
		// camera made earlier must be created again afterwards.
		releaseRenderer();
		initLayers();
		resetMapState();
		sprites = null;

		if (partialProgress)
			GfxUtil.loadPercent += 10 * (to - from) / 100;

		// closePak can run at once because the entries stay referenced by pak.
		byte[][] pak = GfxUtil.loadPak("/config.pak");
		GfxUtil.closePak();
		sprites = new Sprite[pak.length - sectionOffsets[3]];

		byte[] phaseData = pak[phase];

		// Phase header: words at 4, 6 and 8 are offsets to the object entries, layer table and
		// sprite list, read as unsigned; byte 11 is the tile set, 12 the palette (-1 for none),
		// 13-20 margins, time steps and grid, and map cells start at 21.
		int cellOffset  = GfxUtil.readShort(phaseData, 4) & 0xffff;
		int layerOffset = GfxUtil.readShort(phaseData, 6) & 0xffff;
		int listOffset  = GfxUtil.readShort(phaseData, 8) & 0xffff;

		byte tileSetIndex = phaseData[11];
		if (lastTileSetIndex != tileSetIndex) {
			clearTileData();
		}
		// Read even when the tile set is unchanged, because its image runs must still mark images
		// as needed.
		byte[] tileSetData = pak[sectionOffsets[1] + tileSetIndex];

		byte paletteIndex = phaseData[12];
		if (lastPaletteIndex != paletteIndex) {
			clearSpriteLists();
		}
		byte[] paletteData = (paletteIndex != -1) ? pak[sectionOffsets[2] + paletteIndex] : null;

		byte[][] spriteData = new byte[pak.length - sectionOffsets[3]][];
		// Sprite shape entries are copied out before every pak entry is nulled, so they survive
		// for Sprite.load.
		System.arraycopy(pak, sectionOffsets[3], spriteData, 0, spriteData.length);
		for (int i = pak.length - 1; i >= 0; --i)
			pak[i] = null;
		if (partialProgress)
			GfxUtil.loadPercent += 10 * (to - from) / 100;

		// disable unneeded images
		boolean[] neededImages = new boolean[images.length];

		int count;

		// Tile set format: a short image count, then (bank, first, length) triples until that many
		// images are covered; for example, count 5 with (0,2,3),(1,0,2) marks images[0+2..4] and
		// images[3+0..1] when imageOffsets is {0, 3}.
		count = GfxUtil.readShort(tileSetData, 0);
		for (int p = 2, e = 0, t, i; e < count; p += 3) {
			for (t = 0, i = tileSetData[p + 2] & 0xff; t < i; ++t, ++e) {
				neededImages[imageOffsets[tileSetData[p]] + (tileSetData[p + 1] & 0xff) + t] = true;
			}
		}

		if (paletteData != null) {
			// Palette format: a count byte, then one 4-byte int per entry whose top 4 bits are the
			// bank and next 8 bits the image.
			for (int p = 1, t = 0, i; t < (0xff & paletteData[0]); ++t) {
				i = GfxUtil.readInt(paletteData, p);
				neededImages[imageOffsets[(0xf0000000 & i) >>> 28] + ((0x0ff00000 & i) >>> 20)] = true;
				p += 4;
			}
		}

		byte[] spriteShape;
		// Sprite list: a count byte followed by that many sprite shape indices.
		for (int j = listOffset + 1, i = 0xff & phaseData[listOffset], k, l, m; --i >= 0; ++j) {
			spriteShape = spriteData[phaseData[j] & 0xff];
			// the first byte holds the total number of images, followed by runs of (bank, first, length)
			for (int t = 0, u = spriteShape[t++] & 0xff, v; u > 0; u -= v) {
				k = spriteShape[t++] & 0xff;
				l = spriteShape[t++] & 0xff;
				for (m = 0, v = spriteShape[t++] & 0xff; m < v; ++m) {
					neededImages[imageOffsets[k] + l + m] = true;
				}
			}
		}

		// Freeing unneeded images before opening the banks lowers peak memory; images still needed
		// keep their object and are not decoded again.
		for (int i = 0; i < images.length; ++i) {
			if (images[i] != null && !neededImages[i]) {
				images[i] = null;
			}
		}

		int progress = GfxUtil.loadPercent;
		for (int p = 0, t; p < imageOffsets.length; ++p) {
			// 50 * p / banks is divided before scaling; with 4 banks and a 0-100 range this gives
			// 0, 12, 25 and 37 on top of progress.
			GfxUtil.loadPercent = progress + 50 * p / imageOffsets.length * (to - from) / 100;
			GfxUtil.loadPak("/img" + p + ".pak");
			for (t = 0; t < GfxUtil.imageBytes.length; ++t) {
				if (neededImages[t + imageOffsets[p]] && images[t + imageOffsets[p]] == null) {
					images[t + imageOffsets[p]] = GfxUtil.loadImage(t);
					Thread.yield();
				}
				// Raw bytes are released after each entry whether it was decoded or not.
				GfxUtil.imageBytes[t] = null;
			}
			GfxUtil.closePak();
		}

		// sprites
		for (int j = listOffset, k = phaseData[j], l; --k >= 0; ) {
			l = phaseData[++j] & 0xff;
			sprites[l] = Sprite.load(spriteData[l], images, imageOffsets);
			sprites[l].typeId = l;
		}

		// After the run triples, p points at the tile id bytes, so tileIds is copied from there.
		if (lastTileSetIndex != tileSetIndex) {
			count = GfxUtil.readShort(tileSetData, 0);
			int p = 2;
			staticSprites = new ImageBank();
			for (int e = 0, t, i; e < count; p += 3) {
				for (t = 0, i = tileSetData[p + 2] & 0xff; t < i; ++t, ++e) {
					staticSprites.add(images[imageOffsets[0xff & tileSetData[p]] + (tileSetData[p + 1] & 0xff) + t]);
				}
			}

			this.tileIds = new byte[count];
			System.arraycopy(tileSetData, p, this.tileIds, 0, this.tileIds.length);
			lastTileSetIndex = tileSetIndex;
		}

		// Entry bit layout: 28-31 bank, 20-27 image, 17-19 width, 14-16 height, 8-13 vertical
		// offset, 6-7 layer, 0-5 shape.
		if (paletteData != null && lastPaletteIndex != paletteIndex) {
			count = 0xff & paletteData[0];
			allocSpriteDefs(count);
			dynamicSprites = new ImageBank();
			for (int p = 1, t = 0, i; t < count; ++t) {
				i = GfxUtil.readInt(paletteData, p);
				spriteDefs[t][0] = (byte)((0xf0000000 & i) >>> 28); // idx
				spriteDefs[t][1] = (byte)((0x0ff00000 & i) >>> 20); // image
				spriteDefs[t][2] = (byte)((0x000e0000 & i) >>> 17); // w
				spriteDefs[t][3] = (byte)((0x0001c000 & i) >>> 14); // h
				spriteDefs[t][4] = (byte)((0x00003f00 & i) >>>  8); // Ydiff
				spriteDefs[t][5] = (byte)((0x000000c0 & i) >>>  6); // layer
				spriteDefs[t][6] = (byte)((0x0000003f & i) >>>  0); // shape
				dynamicSprites.add(images[imageOffsets[spriteDefs[t][0]] + (spriteDefs[t][1] & 0xff)]);
				p += 4;
			}
		}
		// Recorded even when there is no palette, so a later section that also uses -1 does not
		// clear the lists again.
		lastPaletteIndex = paletteIndex;

		// Header
		this.scanMarginTop = (byte)((phaseData[13] & 0xf0) >>> 4);
		// Margins are nibbles, 0-15: byte 13 holds top and bottom, byte 14 left and right.
		scanMarginBottom = (byte)((phaseData[13] & 0x0f) >>> 0);
		scanMarginLeft = (byte)((phaseData[14] & 0xf0) >>> 4);
		scanMarginRight = (byte)((phaseData[14] & 0x0f) >>> 0);
		this.timeStepA = phaseData[15];
		this.timeStepB = phaseData[16];

		short t;

		// Each grid word keeps the cell count in its low 9 bits and the cell pixel size above
		// them; for example, 0x0A14 gives 20 cells of 5 pixels.
		t = GfxUtil.readShort(phaseData, 17);
		short t2 = GfxUtil.readShort(phaseData, 19);
		initGrid(t & 0x01ff, t2 & 0x01ff, t >>> 9, t2 >>> 9);
		if (partialProgress)
			GfxUtil.loadPercent += 20 * (to - from) / 100;
		// A fresh mask is needed before the cells are read, because placeTile merges into it.
		initCollisionMask();

		// load map
		count = 21;
		short word;
		// Cell words are read from the bottom-right corner backwards. The low 9 bits are the tile
		// offset, 9-11 the transform, 12-14 the structure transform, and bit 15 means a signed
		// structure byte follows. Because a structure's footprint lies right of and below its
		// origin, those cells are written first, and the structure then overwrites their tile
		// index.
		for (int j, k = mapHeight - 1, l = mapWidth - 1; k >= 0; --k) {
			for (j = l; j >= 0; --j) {
				word = GfxUtil.readShort(phaseData, count);
				count += 2;
				updateCell(j, k, word & 0x01ff, (word >> 9) & 7);
				if (GfxUtil.testBit(word, 1 << 15))
					placeTile(j, k, phaseData[count++], (word >> 12) & 7);
			}
		}
		// object triggers
		short[][] objects = readObjectEntries(phaseData, cellOffset);

		// One layer-table byte per sprite def; without a palette the table is not read.
		if (spriteDefs != null) {
			for (int s = 0, p = layerOffset, b; s < spriteDefs.length; ++s, ++p) {
				spriteDefs[s][7] = (byte)((b = phaseData[p]) >> 4 & 0x0f);
				spriteDefs[s][8] = (byte)(b & 0x0f);
			}
		}

		if (partialProgress)
			GfxUtil.loadPercent = to;

		return objects;
	}

	public final void loadSprites(int[] ids) {
		boolean[] neededImages = new boolean[images.length];
		byte[][] pak = GfxUtil.loadPak("/config.pak");
		GfxUtil.closePak();
		byte[][] spriteData = new byte[pak.length - sectionOffsets[3]][];
		byte[] spriteShape;
		for (int i = ids.length, j, k, l, m, n, o; --i >= 0; ) {
			k = ids[i];
			if (sprites[k] != null) continue;
			spriteShape = spriteData[k] = pak[sectionOffsets[3] + k];
			for (m = 1, n = spriteShape[0] & 0xff; n > 0; n -= o) {
				j = spriteShape[m++] & 0xff;
				l = spriteShape[m++] & 0xff;
				o = spriteShape[m++] & 0xff;
				for (int t = 0, idx; t < o; ++t) {
					idx = imageOffsets[j] + l + t;
					if (images[idx] == null) {
						neededImages[idx] = true;
					}
				}
			}
		}
		for (int i = pak.length - 1; i >= 0; --i) {
			pak[i] = null;
		}
		for (int p = imageOffsets.length, c, base; --p >= 0; ) {
			base = imageOffsets[p];
			c = (p < imageOffsets.length - 1 ? imageOffsets[p + 1] : images.length) - base;
			while (--c >= 0) {
				if (neededImages[base + c]) {
					if (GfxUtil.imageBytes == null) {
						GfxUtil.loadPak("/img" + p + ".pak");
					}
					images[base + c] = GfxUtil.loadImage(c);
					Thread.yield();
				}
			}
			GfxUtil.closePak();
		}
		for (int i = ids.length, k; --i >= 0; ) {
			k = ids[i];
			if (sprites[k] == null) {
				sprites[k] = Sprite.load(spriteData[k], images, imageOffsets);
				sprites[k].typeId = k;
			}
		}
	}

	/**
	 * The header int holds the entry total in its low 28 bits and a mask of present quadrants in
	 * its top 4. Each quadrant adds 0x100 to x if bit 0 of q is set and to y if bit 1 is set, so
	 * byte coordinates reach 0-511; q = 3 turns a byte x of 10 into 266. A quadrant has a short
	 * count, then groups of (id, type, n) followed by n triples (x, y, signed extra). Rows become
	 * {id, x, y, type, extra}.
	 */
	private static short[][] readObjectEntries(byte[] b, int i) {
		int r = 0;
		int quadsMask = GfxUtil.readInt(b, i);
		i += 4;
		int total = quadsMask & 0xfffffff;
		quadsMask >>= 28;

		int fx, fy, count, n;
		short id, type;
		short[][] objects = new short[total][5];
		for (int q = 0; q < 4; ++q) {
			if (GfxUtil.testBit(quadsMask, (1 << q))) {
				fx = ((q & 1) == 1) ? 0x100 : 0;
				fy = ((q >> 1) > 0) ? 0x100 : 0;

				count = GfxUtil.readShort(b, i);
				i += 2;
				while (count > 0) {
					id = (short)(b[i++] & 0xff);
					type = (short)(b[i++] & 0xff);
					n = b[i++] & 0xff;
					for (int j = 0; j < n; ++j) {
						objects[r][0] = id;
						objects[r][3] = type;
						objects[r][1] = (short)((0xff & b[i++]) + fx); // X
						objects[r][2] = (short)((0xff & b[i++]) + fy); // Y
						objects[r++][4] = b[i++];
					}
					count -= n;
				}
			}
		}

		return objects;
	}

	/** removes the object placed at the given position */
	public final void removeObjectAt(int x, int y) {
		int cellX = x / cellWidth;
		int cellY = y / cellHeight;
		short[][] bucket = cellBuckets[cellX][cellY];
		for (int i = bucket.length; --i >= 0; ) {
			short[] objData = bucket[i];
			if (objData[1] == x && objData[2] == y) {
				cellBuckets[cellX][cellY] = GfxUtil.resizeArray(bucket, i, -1);
				break;
			}
		}
	}

	/**
	 * Bucket counts round up: 50 cells with a width of 8 give 7 buckets. Object x and y must lie
	 * inside the map. Objects are visited from the end and inserted at the front, so each bucket
	 * keeps their original order.
	 */
	public final void buildCellGrid(short[][] objects, int cellWidth, int cellHeight) {
		this.cellWidth = (byte) cellWidth;
		this.cellHeight = (byte) cellHeight;
		bucketCountX = (byte) ((mapWidth + this.cellWidth - 1) / this.cellWidth);
		bucketCountY = (byte) ((mapHeight + this.cellHeight - 1) / this.cellHeight);
		
		cellBuckets = new short[bucketCountX][bucketCountY][0][];
		
		// assign objects to bucket
		for (int i = objects.length; --i >= 0; ) {
			final short[] obj = objects[i];
			final int cx = obj[1] / cellWidth;
			final int cy = obj[2] / cellHeight;
			// insert at the front
			cellBuckets[cx][cy] = GfxUtil.resizeArray(cellBuckets[cx][cy], 0, 1);
			cellBuckets[cx][cy][0] = obj;
		}
	}

	/**
	 * Bounds are inclusive cell coordinates, clamped to the map; if nothing is left after
	 * clamping, the result is empty. Each match grows the result by one element.
	 */
	private short[][] collectCellObjects(int x1, int y1, int x2, int y2) {
		short[][] collected = new short[0][];

		// clamp values
		if (x1 < 0) x1 = 0;
		if (y1 < 0) y1 = 0;
		if (x2 >= mapWidth) x2 = mapWidth - 1;
		if (y2 >= mapHeight) y2 = mapHeight - 1;
		if (x1 > x2 || y1 > y2) return collected;

		final int startCellX = x1 / cellWidth;
		final int startCellY = y1 / cellHeight;
		final int endCellX = x2 / cellWidth;
		final int endCellY = y2 / cellHeight;

		for (int cy = endCellY, cx; cy >= startCellY; --cy) {
			for (cx = endCellX; cx >= startCellX; --cx) {
				final short[][] bucket = cellBuckets[cx][cy];
				for (int i = bucket.length; --i >= 0; ) {
					final short[] obj = bucket[i];
					if (GfxUtil.rectOverlap(obj[1], obj[2], x1, y1, x2, y2)) {
						collected = GfxUtil.resizeArray(collected, collected.length, 1);
						collected[collected.length - 1] = obj;
					}
				}
			}
		}

		return collected;
	}

	/**
	 * Sets the last cell 2w+1 cells away, so the next window cannot overlap it and queryVisible
	 * scans the full window; with w = 3 and a current cell of 10, the old span 0..6 and the new
	 * span 7..13 are disjoint.
	 */
	public final short[][] queryArea(int cx, int cy, int w, int h) {
		// cache margin info for delta queries
		this.viewMarginX = (byte) w;
		this.viewMarginY = (byte) h;
		// convert to cell coords
		final int xNow = GfxUtil.toCell(cx, gridWidth);
		final int yNow = GfxUtil.toCell(cy, gridHeight);
		lastCellX = (short) (xNow - (w << 1) - 1); // mark as uninitialized
		lastCellY = (short) (yNow - (h << 1) - 1);
		return queryVisible(cx, cy);
	}

	/**
	 * Returns the objects in the window around the current cell that were not in the window around
	 * the previous cell, or an empty array if the cell has not changed. oldL..oldB bound the
	 * current window, and visL..visB the previous window clipped to it. The first strip covers the
	 * newly exposed columns at full height. The second covers the remaining columns, but only the
	 * newly exposed rows. For example, with margin 2, moving from (5,5) to (6,5) yields column 8
	 * over rows 3..7 and an empty second strip.
	 */
	public final short[][] queryVisible(int cx, int cy) {
		short[][] result = new short[0][];
		final int cellX = GfxUtil.toCell(cx, gridWidth);
		final int cellY = GfxUtil.toCell(cy, gridHeight);

		// skip if same cell
		if (cellX == lastCellX && cellY == lastCellY) {
			return result;
		}

		// outer area bounds
		
		final int oldL = cellX - viewMarginX;	// left top
		final int oldT = cellY - viewMarginY;	// left top
		final int oldR = cellX + viewMarginX;	// right bottom
		final int oldB = cellY + viewMarginY;	// right bottom

		// area bounds
		int visL = lastCellX - viewMarginX;	// left top
		int visT = lastCellY - viewMarginY;	// left top
		int visR = lastCellX + viewMarginX;	// right bottom
		int visB = lastCellY + viewMarginY;	// right bottom

		// cuts inner zone
		if (visL < oldL) visL = oldL;
		if (visR > oldR) visR = oldR;
		if (visT < oldT) visT = oldT;
		if (visB > oldB) visB = oldB;

		if (visL > visR || visT > visB) {	// no overlap, full check
			result = collectCellObjects(oldL, oldT, oldR, oldB);
		} else {
			int s1a, s2a, s1b, s2b, ss;

			if (visL == oldL) {
				s1a = visR + 1;
				s2a = oldR;
			} else {
				s1a = oldL;
				s2a = visL - 1;
			}
			if (visT == oldT) {
				s1b = visB + 1;
				s2b = oldB;
			} else {
				s1b = oldT;
				s2b = visT - 1;
			}
			// check reduced strips
			result = collectCellObjects(s1a, oldT, s2a, oldB);
			int fromX, toX;
			if (s2a == oldR) {
				fromX = oldL;
				toX = s1a - 1;
			} else {
				fromX = s2a + 1;
				toX = oldR;
			}
			short[][] strip = collectCellObjects(fromX, s1b, toX, s2b);
			if ((ss = strip.length) > 0) {
				s1a = result.length;
				result = GfxUtil.resizeArray(result, s1a, ss);
				System.arraycopy(strip, 0, result, s1a, ss);
			}
		}
		
		lastCellX = (short) cellX;
		lastCellY = (short) cellY;
		return result;
	}
	
	/**
	 * Stored so notifyRenderer and render can reach it.
	 */
	public final MapCamera createRenderer() {
		return renderer = new MapCamera(this);
	}

	public final void releaseRenderer() {
		if (renderer != null) {
			renderer.reset();
			renderer = null;
		}
	}

	/**
	 * The camera's object list is rebuilt every frame from layers 0 to 10 in order; with no
	 * camera, nothing is drawn.
	 */
	public final void render(Graphics g) {
		if (renderer != null) {
			renderer.clearObjects();
			for (int i = 0; i < layerSprites.length; ++i) {
				Sprite[] layer = layerSprites[i];
				for (int j = 0; j < layer.length; ++j) {
					renderer.addObject(layer[j]);
				}
			}
			renderer.paint(g);
		}
	}

	////////////// gfx ////////////////

	private void setSolidBit(int x, int y, boolean flag) {
		cellFlags[x][y] = GfxUtil.setFlag(cellFlags[x][y], flag, 1 << 31);
	}

	public final int getTileKind(int x, int y) {
		return (cellFlags[x][y] & 0x38000000) >>> 27;
	}

	private void setTileKind(int x, int y, int val) {
		cellFlags[x][y] = GfxUtil.setBits(cellFlags[x][y], val,
				7 << 27, 27);
	}

	public final int getTileVariant(int x, int y) {
		return (cellFlags[x][y] & 0x7E00000) >>> 21;
	}

	private void setTileVariant(int x, int y, int val) {
		cellFlags[x][y] = GfxUtil.setBits(cellFlags[x][y], val,
				63 << 21, 21);
	}

	private boolean isUnderStructure(int x, int y) {
		return (cellFlags[x][y] & 0x40000000) != 0;
	}

	private void setUnderStructure(int x, int y, boolean flag) {
		cellFlags[x][y] = GfxUtil.setFlag(cellFlags[x][y], flag, 1 << 30);
	}

	private void setShapeTransform(int x, int y, int val) {
		cellFlags[x][y] = GfxUtil.setBits(cellFlags[x][y],
				val, 7 << 18, 18);
	}

	private void setTileIndex(int x, int y, int val) {
		cellFlags[x][y] = GfxUtil.setBits(cellFlags[x][y],
				val, 63 << 12, 12);
	}

	public final int getTileTransform(int x, int y) {
		return (cellFlags[x][y] & 0xE00) >>> 9;
	}

	private void setTileTransform(int x, int y, int val) {
		cellFlags[x][y] = GfxUtil.setBits(cellFlags[x][y], val,
				7 << 9, 9);
	}

	public final int getTileOffset(int x, int y) {
		return (cellFlags[x][y] & 0x001FF) >>> 0;
	}

	private void setTileOffset(int x, int y, int val) {
		cellFlags[x][y] = GfxUtil.setBits(cellFlags[x][y], val,
				511, 0);
	}

	private void clearTileData() {
		staticSprites = null;
		tileIds = null;
	}

	/**
	 * Leaves tile set and palette data untouched so they can be reused by the next section.
	 */
	private void resetMapState() {
		cellFlags = null;
		scanMarginTop = 0;
		scanMarginBottom = 0;
		scanMarginLeft = 0;
		scanMarginRight = 0;
		timeStepA = 0;
		timeStepB = 0;
		dirtyFlags = null;
		collisionMask = null;

		mapWidth = 0;
		mapHeight = 0;
		gridWidth = 0;
		gridHeight = 0;
		mapPixelWidth = 0;
		mapPixelHeight = 0;
	}

	/**
	 * cellFlags is indexed [x][y]; the pixel sizes are the cell counts times the cell size.
	 */
	private void initGrid(int gridCountH, int gridCountV, int gridWidth, int gridHeight) {
		mapWidth = (short)gridCountH;
		mapHeight = (short)gridCountV;
		this.gridWidth = (byte)gridWidth;
		this.gridHeight = (byte)gridHeight;
		mapPixelWidth = mapWidth * this.gridWidth;
		mapPixelHeight = mapHeight * this.gridHeight;
		cellFlags = new int[mapWidth][mapHeight];
	}

	private void markDirty(int which) {
		if (dirtyFlags == null)
			dirtyFlags = new boolean[3];
		dirtyFlags[which] = true;
	}

	/**
	 * Recreated for each section because mergeCollisionMask changes the rows in place.
	 */
	private void initCollisionMask() {
		collisionMask = new boolean[][] {null,
				{false, true, true, false},
				{false, true, true, false},
				{false, false, true, false},
				null};
	}

	/**
	 * For example, index 1 sets column 3 in rows 1 and 2 and leaves row 3's column 3 false.
	 */
	private void mergeCollisionMask(int index) {
		for (int i = 1; i <= 3; ++i) {
			boolean[] row = collisionMask[i];
			row[3] |= row[index];
		}
	}

	public final boolean isSolid(int x, int y) {
		return (cellFlags[x][y] & 0x80000000) != 0;
	}
	
	public final int getTileIndex(int x, int y) {
		return (cellFlags[x][y] & 0x3F000) >>> 12;
	}

	/**
	 * A structure value of 0 or more places that sprite def; a negative value removes the
	 * structure recorded in the cell's variant bits and restores base tiles from the offset and
	 * transform that updateCell saved. Footprints are clipped to the map. Afterwards, the cells
	 * under the sprite image are redrawn, using the old def's size on removal.
	 */
	private void placeTile(int x, int y, int structure, int transform) {
		byte[] d = null;
		if (structure >= 0) { // structure
			setSolidBit(x, y, true);
			setTileVariant(x, y, structure);
			setTileKind(x, y, transform);
			
			d = spriteDefs[structure];

			if (tileTypes.ids[d[6]] != 0) {
				byte w = d[2], h = d[3];
				final int endX = Math.min(x + w, mapWidth) - 1;
				final int endY = Math.min(y + h, mapHeight) - 1;
				for (int yy = endY; yy >= y; --yy) {
					for (int xx = endX; xx >= x; --xx) {
						setUnderStructure(xx, yy, true);
						setShapeTransform(xx, yy, transform);
						setTileIndex(xx, yy, d[6]);
					}
				}
			}
			markDirty(d[5]);
			mergeCollisionMask(d[5]);
		} else { // remove strct
			structure = getTileVariant(x, y); // old content
			setSolidBit(x, y, false);
			
			d = spriteDefs[structure];
			if (isUnderStructure(x, y)) {
				byte w = d[2], h = d[3];
				final int endX = Math.min(x + w, mapWidth) - 1;
				final int endY = Math.min(y + h, mapHeight) - 1;
				for (int yy = endY; yy >= y; --yy) {
					for (int xx = endX; xx >= x; --xx) {
						setUnderStructure(xx, yy, false);
						setShapeTransform(xx, yy, getTileTransform(xx, yy));
						setTileIndex(xx, yy, tileIds[getTileOffset(xx, yy)]);
					}
				}
			}
		}

		// notify compositor
		int w = dynamicSprites.getWidth(structure);
		int h = dynamicSprites.getHeight(structure);
		// find world pos
		int sx = x * gridWidth + (d[2] * gridWidth - w >> 1);
		// align to the bottom of the footprint
		int sy = (y + d[3]) * gridHeight - h - d[4];
		notifyRenderer(
			// from
			Math.max(sx / gridWidth, 0), Math.max(sy / gridHeight, 0),
			// to
			Math.min((sx + w - 1) / gridWidth, mapWidth - 1),
			Math.min((sy + h - 1) / gridHeight, mapHeight - 1));
	}

	/**
	 * The base offset and transform are always saved so placeTile can restore them on removal; the
	 * shown index changes only where no structure covers the cell.
	 */
	private void updateCell(int xFrom, int yFrom, int index, int transform) {
		if (!isUnderStructure(xFrom, yFrom)) {
			setTileIndex(xFrom, yFrom, tileIds[index]);
			setShapeTransform(xFrom, yFrom, transform);
		}
		setTileOffset(xFrom, yFrom, index);
		setTileTransform(xFrom, yFrom, transform);
		notifyRenderer(xFrom, yFrom, xFrom, yFrom);
	}

	private void notifyRenderer(int xFrom, int yFrom, int xTo, int yTo) {
		if (renderer != null)
			renderer.redrawRegion(xFrom, yFrom, xTo, yTo);
	}

	private void clearSpriteLists() {
		dynamicSprites = null;
		spriteDefs = null;
	}

	private void allocSpriteDefs(int count) {
		spriteDefs = new byte[count][9];
	}

	/**
	 * Appends at the end and records the layer on the sprite.
	 */
	public final void addLayerSprite(int layer, Sprite m) {
		int count = layerSprites[layer].length;
		layerSprites[layer] = Sprite.resizeArray(layerSprites[layer],
				count, 1);
		m.layer = (byte) layer;
		layerSprites[layer][count] = m;
	}

	private void removeLayerSpriteAt(int layer, int index) {
		layerSprites[layer] = Sprite.resizeArray(layerSprites[layer],
				index, -1);
	}

	/**
	 * Removes only the last occurrence of m, matched by reference.
	 */
	public final void removeLayerSprite(int layer, Sprite m) {
		for (int i = layerSprites[layer].length; --i >= 0; ) {
			if (m == layerSprites[layer][i]) {
				removeLayerSpriteAt(layer, i);
				break;
			}
		}
	}

	private void initLayers() {
		layerSprites = new Sprite[11][0];
	}

	/**
	 * Indices beyond either current shape's count never collide.
	 */
	public static boolean checkOverlap(Sprite sprite1, int index1, Sprite sprite2, int index2, boolean testSlots) {
		if (index1 < sprite1.currentShape.count && index2 < sprite2.currentShape.count) {
			return Sprite.collides(sprite1, index1, sprite2, index2, testSlots);
		}
		return false;
	}

	/**
	 * Collects indices into sprites, skipping m1; when chkFlags is set, a candidate needs a
	 * nonzero flags bit in its shape id at index2. Indices are prepended while scanning downward,
	 * so the result is ascending; with single set, only the highest colliding index is returned.
	 */
	public final byte[] findCollidingSprites(Sprite m1, int index1, Sprite[] sprites, int index2, int flags, boolean chkFlags, boolean single) {
		byte[] result = new byte[0];
		if (index1 >= m1.currentShape.count) {
			return result;
		}
		for (byte i = (byte) (sprites.length - 1); i >= 0; --i) {
			if (m1 != sprites[i] && !(chkFlags && (sprites[i].currentShape.ids[index2] & flags) == 0)
					&& checkOverlap(m1, index1, sprites[i], index2, chkFlags)) {
				result = GfxUtil.resizeArray(result, 0, 1);
				result[0] = i;
				if (single) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Must run before loadSection. "/gameconfig" holds a count byte and then 10-byte records (an
	 * int id and 6 bytes) for tileTypes, then a count byte and the section offsets, then a count
	 * byte and per-bank image counts.
	 */
	public TileMap() {
		byte[] d = GfxUtil.readFile("/gameconfig");
		int count = d[0] & 0xff;
		tileTypes = new BoxList();
		int p = 1;
		for (int t = 0; t < count; p += 10, ++t) {
			tileTypes.add(GfxUtil.readInt(d, p),
					new byte[] {d[p + 4],
						d[p + 5], d[p + 6], d[p + 7], d[p + 8],
						d[p + 9]});
		}

		count = d[p++] & 0xff;
		sectionOffsets = new short[count];
		for (int t = 0; t < count; ++t) {
			sectionOffsets[t] = (short)(d[p++] & 0xff);
		}

		count = d[p++] & 0xff;
		imageOffsets = new short[count];
		int imageCount = 0;
		for (int t = 0; t < count; ++t) {
			imageOffsets[t] = (short)imageCount;
			imageCount += d[p++] & 0xff;
		}
		images = new Image[imageCount];

		initLayers();
		placeholderSprite = new Sprite();
		placeholderSprite.currentShape = new BoxList();
		placeholderSprite.currentShape.add(0,
				new byte[] {
						0, 0, 0,
						1, 1,
						1
				});
	}

}
