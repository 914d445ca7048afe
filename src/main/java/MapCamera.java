/*
 * Draws a scrolling tile map through an off-screen image used as a ring buffer, sized by resize to
 * cover the view plus one spare tile. scrollTo moves the ring's tile and pixel offsets and redraws
 * only the newly exposed columns and rows. paint then copies the buffer to the screen in four
 * pieces that undo the wraparound. It next draws a full-screen color animation and the registered
 * objects of layers 1 to 3 with tile overlays on top, then blacks out margins around a map smaller
 * than the view. resize must run before scrolling or painting, since reset leaves no buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCamera {
 
 /**
  * Provides grid and map sizes, tile lookups and the sprite sheets used for drawing.
  */
 private TileMap map;
 
 /* camera offset applied to paint (used to apply camera shake) */
 public byte shakeStrength = 0;
 /**
  * shakeTicks counts down from shakeDuration, one step per paint call.
  */
 public byte shakeDuration = 0;
 public byte shakeTicks = 0;
 public byte shakeDirection = 0;
 
 /**
  * Shake offset of the current paint call, set by paintAt and added by toScreenX/toScreenY.
  */
 public byte offsetX;
 public byte offsetY = 0;
 
 /* if false, tiles are not drawn and only objects will be visible */
 public boolean drawTiles = true;
 
 /* camera viewport position & buffer */
 public short viewX, viewY;
 /**
  * Holds columns × rows tiles. Buffer column tileOffsetX shows map column tileCol, and later
  * columns wrap around to index 0.
  */
 public Image buffer;
 
 /**
  * Draws into buffer; it is null whenever the buffer has been released.
  */
 private Graphics g;
 private short bufferWidth, bufferHeight;
 private byte columns, rows;
 
 /* viewport position & dimensions */
 public short viewWidth, viewHeight;
 /**
  * Clamped to the map's pixel size, so it is smaller than the view when the map is smaller.
  */
 public short visibleWidth, visibleHeight; 
 
 /* scroll position & margins (origin) */
 public short scrollX, scrollY;
 /**
  * The margins center a small map inside the view. The origin is the screen point where map pixel
  * scrollX, scrollY appears.
  */
 public short marginX, marginY;
 public short originX, originY; 
 
 /* scroll and maximum scroll position */
 private short tileCol, tileRow;
 /**
  * Zero when the map fits in the view on that axis.
  */
 public short maxScrollX, maxScrollY;
 /**
  * Pixel position inside the buffer that corresponds to scrollX/scrollY. scrollTo may push it past
  * either end, then folds it back by one buffer size.
  */
 private short pixelOffsetX, pixelOffsetY;
 private byte tileOffsetX;
 /**
  * Buffer row that holds map row tileRow, which is the top of the view.
  */
 public byte tileOffsetY;
 
 /* objects to be painted below or above the tiles */
 public Sprite[][] objects;
 
 /**
  * Each frame is {ticks, color}: the first entry is how many paints it lasts, the second the fill
  * color.
  */
 public int[][] animation;
 public int frameTicks;
 /**
  * In loop mode, repeatCount is decremented on every painted frame, not on every pass through the
  * frames.
  */
 public short frameIndex, repeatCount;
 public boolean loopAnimation;
 
 public final void clearObjects() {
  // Five layers are created, but paintAt only draws layers 1 to 3.
  objects = new Sprite[5][0];
 }
 
 public final void addObject(Sprite object) 
 {
  if (!isOutsideView(object))
  {
   int layer = object.drawLayer;
   // By default the object is appended, so layers other than 2 keep insertion order.
   int index = objects[layer].length;
   
   /* insert layer 2 objects based on their depth (screenY) */
   if (layer == 2) 
    for (int i = 0; i < objects[layer].length; i++)
     if (object.screenY <= objects[layer][i].screenY) {
      // The object goes before the first one with an equal or larger screenY, so layer 2 stays
      // sorted by ascending screenY. Example: existing screenY values 10 and 20 and a new 20 give
      // index 1.
      index = i; 
      break; 
     }
   
   objects[layer] = Sprite.resizeArray(objects[layer], index, 1);
   // The object is written at index, which relies on resizeArray returning an array with room
   // there.
   objects[layer][index] = object;
  }
 }
 
 /* checks if the object is outside the current viewport */
 private boolean isOutsideView(Sprite object) {
  // The bounds box starts at screenX + minOffsetX and is raised by screenZ. Comparisons are
  // strict, so an object that only touches the view edge counts as outside.
  return !object.visible || !(object.screenX + object.minOffsetX 
         < scrollX + visibleWidth && object.screenX + object.minOffsetX 
         + object.getBoundsWidth() > scrollX && object.screenY 
         - object.screenZ + object.minOffsetY < scrollY + visibleHeight
         && object.screenY - object.screenZ + object.minOffsetY + 
         object.getBoundsHeight() > scrollY);
 }
 
 public MapCamera(TileMap map) {
  this.map = map;
  // Leaves no buffer; resize must be called before scrolling or painting.
  reset();
 }
 
 private void releaseBuffer() {
  buffer = null;
  g = null;
 }
 
 private final void createBuffer(int width, int height) {
  buffer = GfxUtil.createImage(width, height);
  // Every tile draw goes through g, so it has to be rebuilt together with buffer.
  g = buffer.getGraphics();
  bufferWidth = (short) width;
  bufferHeight = (short) height;
 }
 
 public final void reset() {
  releaseBuffer();
  clearObjects();
  columns = 0;
  rows = 0;
  viewWidth = 0;
  viewHeight = 0;
  visibleWidth = 0;
  visibleHeight = 0;
  scrollX = 0;
  scrollY = 0;
  tileCol = 0;
  tileRow = 0;
  maxScrollX = 0;
        marginX = 0;
        maxScrollY = 0;
        marginY = 0;
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        tileOffsetX = 0;  
        tileOffsetY = 0;
 }
 
 public final void setViewPosition(int x, int y) {
  // Screen position of the view's top-left corner; the origin is recomputed because it depends on
  // it.
  viewX = (short) x;
  viewY = (short) y;
  updateOrigin();
 }
 
 private final void updateOrigin() {
  originX = (short) (viewX + marginX);
  originY = (short) (viewY + marginY);
 }
 
 public final int toScreenX(int x) {
  // Example: originX 8, scrollX 100, no shake, map x 120 gives screen x 28. toMapX undoes this.
  return offsetX + originX - scrollX + x;
 }
 
 public final int toScreenY(int y) {
  return offsetY + originY - scrollY + y;
 }
 
 public final int toMapX(int x) {
  return x - offsetX - originX + scrollX;
 }
 
 public final int toMapY(int y) {
  return y - offsetY - originY + scrollY;
 }
 
 public final void resize(int width, int height) 
 {
  releaseBuffer();
  clearObjects();
  viewWidth = (short) width;
  viewHeight = (short) height;
  // When the view spans the map width minus one tile, the whole map width is used. Otherwise
  // ceil(width/gridWidth) + 1 columns cover any partial scroll. Example: grid 16, width 176 gives
  // 191/16 + 1 = 12.
  columns = (byte) (width >= map.mapPixelWidth - map.gridWidth? map.mapWidth : (width + map.gridWidth - 1) / map.gridWidth + 1);
  rows = (byte) (height >= map.mapPixelHeight - map.gridHeight? map.mapHeight : (height + map.gridHeight - 1) / map.gridHeight + 1);
  createBuffer(columns * map.gridWidth, rows * map.gridHeight);
  visibleWidth = (short) Math.min(viewWidth, map.mapPixelWidth);
  visibleHeight = (short) Math.min(viewHeight, map.mapPixelHeight);
  // A map narrower than the view gives a negative value, so half the excess becomes the margin.
  // Example: map 160, view 176 gives -16, so marginX 8 and maxScrollX 0.
  maxScrollX = (short) (map.mapPixelWidth - width);
  
  if (maxScrollX < 0) {
   marginX = (short) (-maxScrollX >> 1); 
   maxScrollX = 0;
  }
  else marginX = 0;
  
  maxScrollY = (short) (map.mapPixelHeight - height);
  
  if (maxScrollY < 0) {
   marginY = (short) (-maxScrollY >> 1); 
   maxScrollY = 0;
  }
  else marginY = 0;
  
  // recomputeTiles needs columns, rows and the new buffer, which is why it comes after
  // createBuffer.
  updateOrigin(); 
  recomputeTiles();
 }
 
 public final void scrollTo(int x, int y)
 {
  /* clamp to valid range */
  x = x < 0? 0 : (x > maxScrollX? maxScrollX : x);
  y = y < 0? 0 : (y > maxScrollY? maxScrollY : y);
  
  // No movement means no tiles or offsets change.
  if (x == scrollX && y == scrollY) return;
  
  int dx = x - scrollX; 
  int dy = y - scrollY; 
  scrollX = (short) x;
  scrollY = (short) y;
  // tileCol and tileRow are the map tiles at the view's top-left, which drawTileRange maps
  // against.
  tileCol = (short) (scrollX / map.gridWidth);
  tileRow = (short) (scrollY / map.gridHeight);
  byte previousOffsetX = tileOffsetX;
  byte previousOffsetY = tileOffsetY;
  
  // The offset is divided rounding toward minus infinity. With gridWidth 16, -1 gives (0/16)-1 =
  // -1 and -17 gives (-16/16)-1 = -2.
  pixelOffsetX += dx;
  tileOffsetX = (byte) (pixelOffsetX >= 0? pixelOffsetX / map.gridWidth 
                        : (pixelOffsetX + 1) / map.gridWidth - 1);
  pixelOffsetY += dy;
  tileOffsetY = (byte) (pixelOffsetY >= 0? pixelOffsetY / map.gridHeight 
                        : (pixelOffsetY + 1) / map.gridHeight - 1);
  // Number of buffer tile columns and rows the scroll crossed.
  int deltaX = tileOffsetX - previousOffsetX;
  int deltaY = tileOffsetY - previousOffsetY;
  
  // Still inside the same tiles, so only the pixel offset used by paintAt changes.
  if (deltaX == 0 && deltaY == 0) return;
  
  // A jump of a whole buffer width or height leaves nothing reusable, so everything is redrawn.
  if (!(Math.abs(deltaX) < columns 
        && Math.abs(deltaY) < rows))
   recomputeTiles();
  else 
  {
   /* new columns to redraw (left..right, internalLeft..internalRight) and 
      columns kept from before (oldLeft..oldRight, oldInternalLeft..oldInternalRight) */
   int left = -1;
   int right = -1;
   int internalLeft = -1;
   int internalRight = -1;
   int oldInternalLeft = -1;
   int oldInternalRight = -1;
   // oldLeft..oldRight and oldInternalLeft..oldInternalRight are the columns that still hold valid
   // map columns. They only need the newly exposed rows, and -1 marks an unused range.
   int oldLeft;
   int oldRight;
   
   /* compute horizontal update region */
   if (deltaX > 0)
   {
    // Scrolling right reuses the columns from previousOffsetX onward for the map columns entering
    // on the right.
    left = previousOffsetX;
    
    // Wrapped past the end. Example: columns 12, previous 10, new 13 becomes 1, so columns 10..11
    // and 0..0 are new and 1..9 are kept.
    if (tileOffsetX >= columns) 
    {
     pixelOffsetX -= bufferWidth;
     tileOffsetX -= columns;
     right = columns - 1;
     internalLeft = 0;
     internalRight = tileOffsetX - 1;
     oldLeft = tileOffsetX;
     oldRight = previousOffsetX - 1;
    }
    else {
     // No wrap: columns previousOffsetX..tileOffsetX-1 are new, and the rest are kept as two
     // ranges on either side.
     right = tileOffsetX - 1;
     oldLeft = 0;
     oldRight = previousOffsetX - 1;
     oldInternalLeft = tileOffsetX;
     oldInternalRight = columns - 1;
    }
   }
   else if (deltaX < 0) 
   {
    // Scrolling left reuses columns ending at previousOffsetX-1 for the map columns entering on
    // the left.
    internalRight = previousOffsetX - 1;
    
    // Wrapped below zero: the new columns are 0..previousOffsetX-1 plus tileOffsetX..columns-1
    // after folding.
    if (tileOffsetX < 0) 
    {
     pixelOffsetX += bufferWidth;
     tileOffsetX += columns;
     internalLeft = 0;
     right = columns - 1;
     left = tileOffsetX;
     oldLeft = previousOffsetX;
     oldRight = tileOffsetX - 1;
    }
    else {
     internalLeft = tileOffsetX;
     oldLeft = 0;
     oldRight = tileOffsetX - 1;
     oldInternalLeft = previousOffsetX;
     oldInternalRight = columns - 1;
    }
   }
   else {
    // With no horizontal move, every column is kept. They are split at tileOffsetX because
    // drawTileRange maps columns before and after it differently.
    oldLeft = 0;
    oldRight = tileOffsetX - 1;
    oldInternalLeft = tileOffsetX;
    oldInternalRight = columns - 1;
   }
   
   /* compute vertical update region */
   int top = -1;
   int bottom = -1;
   int internalTop = -1;
   int internalBottom = -1;
   
   if (deltaY > 0) 
   {
    // Scrolling down: the rows from previousOffsetY up to the new offset receive map rows entering
    // at the bottom. They wrap in the same way as the columns.
    top = previousOffsetY;
    
    if (tileOffsetY >= rows) 
    {
     pixelOffsetY -= bufferHeight;
     tileOffsetY -= rows;
     bottom = rows - 1;
     internalTop = 0;
     internalBottom = tileOffsetY - 1;
    }
    else bottom = tileOffsetY - 1;
   }
   else if (deltaY < 0)
   {
    internalBottom = previousOffsetY - 1;
    
    if (tileOffsetY < 0) 
    {
     pixelOffsetY += bufferHeight;
     tileOffsetY += rows;
     internalTop = 0;
     bottom = rows - 1;
     top = tileOffsetY;
    } 
    else internalTop = tileOffsetY;
   }
   
   // New columns are redrawn at full height. The call is split at tileOffsetY because rows above
   // it map to later map rows.
   if (left >= 0) {
    drawTileRange(left, 0, right, tileOffsetY - 1);
    drawTileRange(left, tileOffsetY, right, rows - 1);
   }
   if (internalLeft >= 0) {
    drawTileRange(internalLeft, 0, internalRight, tileOffsetY - 1);
    drawTileRange(internalLeft, tileOffsetY, internalRight, rows - 1);
   }
   // New rows are drawn only in the kept columns, since the new columns were already redrawn in
   // full.
   if (top >= 0) {
    if (oldLeft >= 0) drawTileRange(oldLeft, top, oldRight, bottom);
    if (oldInternalLeft >= 0) drawTileRange(oldInternalLeft, top, oldInternalRight, bottom);
   } 
   if (internalTop >= 0) {
    if (oldLeft >= 0) drawTileRange(oldLeft, internalTop, oldRight, internalBottom); 
    if (oldInternalLeft >= 0) drawTileRange(oldInternalLeft, internalTop, oldInternalRight, internalBottom);
   }
  }
 }
 
 public final void centerOn(int x, int y) {
  // Clamping in scrollTo means a point near the map edge does not end up centered.
  scrollTo(x - (visibleWidth >> 1), y - (visibleHeight >> 1));
 }
 
 /**
  * Moves xa percent of the remaining distance on each call, but at least xmin pixels. Example:
  * target offset 100, xa 25 gives 25; a distance of 2 gives 0, which is raised to 1.
  */
 private void scrollEased(int x, int y, int xa, int ya, int xmin, int ymin) 
 {
  x -= visibleWidth >> 1;
  y -= visibleHeight >> 1;
  int dx = 0;
  int dy = 0;
  
  if (x != scrollX) {
   dx = ((x - scrollX) * xa) / 100;
   
   if (Math.abs(dx) < xmin) {
    dx = x < scrollX? -xmin : xmin;
   }
  }
  
  if (y != scrollY) {
   dy = ((y - scrollY) * ya) / 100;
   
   if (Math.abs(dy) < ymin) {
    dy = y < scrollY? -ymin : ymin;
   }
  }
  
  scrollTo(scrollX + dx, scrollY + dy);
 }
 
 public final void followTarget(int x, int y, int xa, int ya) {
  // A minimum step of one pixel makes the camera reach the target instead of stalling when the
  // percentage rounds to zero.
  scrollEased(x, y, xa, ya, 1, 1);
 }
 
 public final int getCenterX() {
  return scrollX + (visibleWidth >> 1);
 }
 
 public final int getCenterY() {
  return scrollY + (visibleHeight >> 1);
 }
 
 /* redraws all tiles */
 private final void recomputeTiles() {
  // Realigns the ring to the current scroll position, then fills it as four quadrants split at the
  // offsets. Empty quadrants return at once.
  pixelOffsetX = (short) (scrollX % bufferWidth);
  pixelOffsetY = (short) (scrollY % bufferHeight);
  tileOffsetX = (byte) (pixelOffsetX / map.gridWidth);
  tileOffsetY = (byte) (pixelOffsetY / map.gridHeight);
  drawTileRange(0, 0, tileOffsetX - 1, tileOffsetY - 1);
  drawTileRange(tileOffsetX, 0, columns - 1, tileOffsetY - 1);
  drawTileRange(0, tileOffsetY, tileOffsetX - 1, rows - 1);
  drawTileRange(tileOffsetX, tileOffsetY, columns - 1, rows - 1);
 }
 
 /**
  * Takes inclusive buffer tile coordinates. The range must lie entirely on one side of tileOffsetX
  * and tileOffsetY, because col_a and row_a alone decide the wrap mapping.
  */
 private final void drawTileRange(int col_a, int row_a, int col_b, int row_b) {
  
  if (col_a > col_b || row_a > row_b) {
   return;
  }
  
  int y = row_a * map.gridHeight;
  int sourceRow1 = 0;
  int sourceRow2 = 0;
  
  // Buffer rows from tileOffsetY onward show tileRow onward, and earlier rows wrap. Example: rows
  // 10, tileOffsetY 3, tileRow 20 maps buffer row 3 to 20 and row 0 to 27.
  if (row_a >= tileOffsetY) 
  {
   sourceRow1 = row_a + tileRow - tileOffsetY;
   sourceRow2 = row_b + tileRow - tileOffsetY;
  }
  else {
   sourceRow1 = row_a + tileRow - tileOffsetY + rows;
   sourceRow2 = row_b + tileRow - tileOffsetY + rows;
  }
  
  // Only the end is clamped; a start past the map edge leaves the loops empty.
  if (sourceRow2 >= map.mapHeight) sourceRow2 = map.mapHeight - 1;
  
  int x = col_a * map.gridWidth;
  int sourceCol1 = 0;
  int sourceCol2 = 0;
  
  if (col_a >= tileOffsetX) 
  {
   sourceCol1 = col_a + tileCol - tileOffsetX;
   sourceCol2 = col_b + tileCol - tileOffsetX;
  }
  else {
   sourceCol1 = col_a + tileCol - tileOffsetX + columns;
   sourceCol2 = col_b + tileCol - tileOffsetX + columns;
  }
  
  if (sourceCol2 >= map.mapWidth) sourceCol2 = map.mapWidth - 1;
  
  int ry = y;

  for (int i = sourceRow1; i <= sourceRow2; ++i)
  {
   int rx = x;
   
   for (int j = sourceCol1; j <= sourceCol2; ++j) {
    // Static tiles are drawn with their per-cell frame and transform, one grid step apart.
    map.staticSprites.drawFrame(g, map.getTileOffset(j, i), rx, ry, map.getTileTransform(j, i));
    rx += map.gridWidth;
   }

   ry += map.gridHeight;
  }
  
  /* draw sprites if there are any loaded */
  if (map.dirtyFlags != null)
  {
   /* ensure sprite drawing rectangle does not overlap */
   g.setClip(x, y, (sourceCol2 - sourceCol1 + 1) * map.gridWidth, (sourceRow2 - sourceRow1 + 1) * map.gridHeight);  
   // The scan is widened by the map's scan margins. That finds multi-tile sprites anchored outside
   // the range that still reach into it, while the clip keeps their drawing inside.
   int scanRow1 = sourceRow1 - map.scanMarginTop;
   int scanRow2 = sourceRow2 + map.scanMarginBottom;
   int scanCol1 = sourceCol1 - map.scanMarginLeft;
   int scanCol2 = sourceCol2 + map.scanMarginRight;
   int yy = y - map.scanMarginTop * map.gridHeight;
   int xx = x - map.scanMarginLeft * map.gridWidth;
   
   // Clamped at the top and left map edges; the pixel start moves by the rows and columns cut off.
   if (scanRow1 < 0) {
    yy += -scanRow1 * map.gridHeight;
    scanRow1 = 0;
   }
 
   if (scanCol1 < 0) {
    xx += -scanCol1 * map.gridWidth;
    scanCol1 = 0;
   }
  
   if (scanRow2 >= map.mapHeight) scanRow2 = map.mapHeight - 1;
   if (scanCol2 >= map.mapWidth) scanCol2 = map.mapWidth - 1;
 
   int rowsStart = scanRow1;
   int colsStart = scanCol1;
   int iy = yy;
   int ix = xx;

   // Three passes draw sprite layers 0, 1 and 2 in order, so later layers cover earlier ones. A
   // pass is skipped when its dirtyFlags entry is false.
   for (int i = 0; i < 3; ++i) 
   {
    if (!map.dirtyFlags[i]) continue;
    yy = iy;
    scanRow1 = rowsStart;

    for (; scanRow1 <= scanRow2; ++scanRow1)
    {
      xx = ix;
      scanCol1 = colsStart;

      for (; scanCol1 <= scanCol2; ++scanCol1)
      {
      if (map.isSolid(scanCol1, scanRow1))
      {
       int spriteIndex = map.getTileVariant(scanCol1, scanRow1);
       byte[] spriteData = map.spriteDefs[spriteIndex];
       // Only sprites whose anchor cell, widened by spriteData[8] columns on both sides and
       // spriteData[7] rows upward and sized by spriteData[2] × spriteData[3] tiles, overlaps the
       // source range are drawn.
       if (i == spriteData[5] && scanCol1 - spriteData[8] <= sourceCol2 && scanCol1 + spriteData[2] + spriteData[8] > sourceCol1 && scanRow1 - spriteData[7] <= sourceRow2 && scanRow1 + spriteData[3] > sourceRow1)
       {
        map.dynamicSprites.drawFrameClipped(g, spriteIndex, xx, yy, map.gridWidth * spriteData[2], map.gridHeight * spriteData[3] - spriteData[4], map.getTileKind(scanCol1, scanRow1), 33);
       }
      }
      xx += map.gridWidth;
      }
      
      yy += map.gridHeight;
     }
    }
   
   // Restores the full-buffer clip for the next draw into the buffer.
   g.setClip(0, 0, bufferWidth, bufferHeight);
  }
 }
 
 /* redraws a region */ 
 public final void redrawRegion(int x1, int y1, int x2, int y2)
 {  
  // Takes inclusive map tile coordinates. It clips them to the buffered area, moves them into ring
  // coordinates, and splits wrapped ranges. Example: columns 12, tileOffsetX 8, map columns
  // tileCol+2..tileCol+5 give 10..13, so buffer columns 10..11 and 0..1 are drawn.
  int x_start = x1 - tileCol;
  int y_start = y1 - tileRow;
  int x_end = x2 - tileCol;
  int y_end = y2 - tileRow;
  
  if (x_start < 0) x_start = 0;
  if (x_end >= columns) x_end = columns - 1;
  if (y_start < 0) y_start = 0;
  if (y_end >= rows) y_end = rows - 1;
  if (x_start > x_end || y_start > y_end) return;
  x_start += tileOffsetX;
  x_end += tileOffsetX;
  
  if (x_end >= columns) {
   x_end -= columns;
   if (x_start >= columns) x_start -= columns;
  }
  
  y_start += tileOffsetY;
  y_end += tileOffsetY;
  
  if (y_end >= rows) {
   y_end -= rows;
   if (y_start >= rows) y_start -= rows;
  }
  
  if (x_start > x_end) {
   if (y_start > y_end) { 
    drawTileRange(0, 0, x_end, y_end);
    drawTileRange(x_start, 0, columns - 1, y_end);
    drawTileRange(0, y_start, x_end, rows - 1);
    drawTileRange(x_start, y_start, columns - 1, rows - 1);
   }
   else { 
    drawTileRange(0, y_start, x_end, y_end);
    drawTileRange(x_start, y_start, columns - 1, y_end);
   } 
  }
  else if (y_start > y_end) {
   drawTileRange(x_start, 0, x_end, y_end);
   drawTileRange(x_start, y_start, x_end, rows - 1);
  }
  else drawTileRange(x_start, y_start, x_end, y_end);
 }
 
 public final void paint(Graphics g) 
 {
  if (shakeTicks > 0)
  {
   int shake = GfxUtil.shakeOffset(shakeStrength, shakeDirection, shakeDuration, shakeTicks);
   
   // Even directions shake vertically and odd ones horizontally. Negating keeps the parity, since
   // -3 % 2 is -1 and not 0.
   if (shakeDirection % 2 == 0) paintAt(g, 0, shake);
   else paintAt(g, shake, 0);
   
   shakeTicks--;
   // The sign flips every frame, so the view moves back and forth.
   shakeDirection = (byte) -shakeDirection;
  }
  else paintAt(g, 0, 0);
 }
 
 private void paintAt(Graphics g, int x, int y) 
 {
  // Stored so that toScreenX/toScreenY include the shake for the rest of this paint.
  offsetX = (byte) x;
  offsetY = (byte) y;
  // The caller's clip is saved so it can be restored before the margins are drawn.
  int clip_x = g.getClipX();
  int clip_y = g.getClipY();
  int clip_w = g.getClipWidth();
  int clip_h = g.getClipHeight();
  g.clipRect(originX, originY, visibleWidth, visibleHeight);
  x = originX + x;
  y = originY + y;

  if (drawTiles)
  {
   // Undoes the ring wrap. Example: bufferWidth 192, pixelOffsetX 40: buffer x 40..191 goes to
   // screen x..x+151, and buffer x 0..39 goes to x+152 onward; the same happens vertically.
   GfxUtil.drawRegion(g, buffer, pixelOffsetX, pixelOffsetY, bufferWidth - pixelOffsetX, bufferHeight - pixelOffsetY, x, y);
   GfxUtil.drawRegion(g, buffer, pixelOffsetX, 0, bufferWidth - pixelOffsetX, pixelOffsetY, x, y + bufferHeight - pixelOffsetY);
   GfxUtil.drawRegion(g, buffer, 0, 0, pixelOffsetX, pixelOffsetY, x + bufferWidth - pixelOffsetX, y + bufferHeight - pixelOffsetY);
   GfxUtil.drawRegion(g, buffer, 0, pixelOffsetY, pixelOffsetX, bufferHeight - pixelOffsetY, x + bufferWidth - pixelOffsetX, y);
  }
  
  // The animation fill covers the tiles but is drawn before the objects.
  paintAnimation(g); 
  // From here on, x and y are the screen position of map pixel 0,0, which object.paint and
  // paintLayerTiles expect.
  x -= scrollX;
  y -= scrollY;
  
  /* paint the objects, drawing below and above what's needed */
  for (int i = 1; i <= 3; ++i)
  {
   // Entries 1 and 2 choose which tile sprite layers are drawn over the objects; entry 3 turns the
   // overlay on at all.
   boolean[] solidTypes = map.collisionMask[i];
   boolean drawShadows = solidTypes[3] && drawTiles;
   Sprite[] objects = this.objects[i];
   
   for (int j = 0; j < objects.length; ++j)
   {
    Sprite object = objects[j];
    
    // Objects with paletteIndex 1 first get a black box with a tiled border, covering the first
    // box of their currentShape.
    if (object.paletteIndex == 1)
    {
     int shape_x = toScreenX(object.screenX + object.currentShape.getX(0));
     int shape_y = toScreenY(object.screenY + object.currentShape.getY(0));
     GfxUtil.fillRect(g, shape_x, shape_y, object.currentShape.getWidth(0), object.currentShape.getHeight(0), 0xFF000000);
     GfxUtil.drawTiled(g, GameScreen.borderCorner, GameScreen.borderEdge, shape_x, shape_y, object.currentShape.getWidth(0), object.currentShape.getHeight(0));
    }
    
    object.paint(g, x, y);

    /* draw tile shape over object to simulate shadows */
    if (drawShadows)
    {
     // The clip is narrowed to the object's raised bounds, so the tile overlay only covers the
     // object, and then restored.
     int object_clip_x = g.getClipX();
     int object_clip_y = g.getClipY();
     int object_clip_w = g.getClipWidth();
     int object_clip_h = g.getClipHeight();
     g.clipRect(x + object.screenX + object.minOffsetX, y + object.screenY + object.minOffsetY - object.screenZ, object.getBoundsWidth(), object.getBoundsHeight());
     // Tiles under the object's unraised bounds, in map tile coordinates.
     int col_a = (object.screenX + object.minOffsetX) / map.gridWidth;
     int row_a = (object.screenY + object.minOffsetY) / map.gridHeight;
     int col_b = (object.screenX + object.minOffsetX + object.getBoundsWidth() - 1) / map.gridWidth;
     int row_b = (object.screenY + object.minOffsetY + object.getBoundsHeight() - 1) / map.gridHeight;
     
     // For layer 2 objects, the layer-1 overlay starts at screenY rounded to the nearest row.
     // Example: grid 16, screenY 40: 40/16 = 2 and 8·2 ≥ 16, so row 3.
     if (solidTypes[1]) 
      paintLayerTiles(g, x, y, col_a, i == 2? 
                      object.screenY / map.gridHeight + (object.screenY % map.gridHeight << 1 >= map.gridHeight? 1 : 0) 
                      : row_a, col_b, row_b, 1);
      if (solidTypes[2]) paintLayerTiles(g, x, y, col_a, row_a, col_b, row_b, 2);

     g.setClip(object_clip_x, object_clip_y, object_clip_w, object_clip_h);
    }
   }
  }
  
  g.setClip(clip_x, clip_y, clip_w, clip_h);
  
  /* draw black rectangles to hide areas beyond the map bounds when using larger viewport than needed */
  if (visibleWidth < viewWidth) {
   g.setColor(0x000000);
   g.fillRect(viewX, originY, marginX, viewHeight - marginY);
   g.fillRect(originX + visibleWidth, viewY, viewWidth - marginX - visibleWidth, marginY + visibleHeight);
  }
  
  if (visibleHeight < viewHeight) {
   g.setColor(0x000000);
   g.fillRect(viewX, viewY, marginX + visibleWidth, marginY);
   g.fillRect(originX, originY + visibleHeight, viewWidth - marginX, viewHeight - marginY - visibleHeight);
  }
 }
 
 /* paints a specific layer (1 or 2) */
 private final void paintLayerTiles(Graphics g, int x, int y, int col_a, int row_a, int col_b, int row_b, int layer)
 {
  // Draws straight onto the target graphics at x, y, not into the buffer, using map tile
  // coordinates. Otherwise it uses the same margin widening and overlap test as drawTileRange.
  if (!drawTiles) return;
  int sourceCol1 = col_a;
  int sourceCol2 = col_b;
  int sourceRow1 = row_a;
  int sourceRow2 = row_b;
  row_a -= map.scanMarginTop;
  row_b += map.scanMarginBottom;
  col_a -= map.scanMarginLeft;
  col_b += map.scanMarginRight;
  
  // After clamping at the top, the pixel origin moves down to the first scanned row.
  if (row_a < 0) row_a = 0;
  
  y += row_a * map.gridHeight;
  
  if (row_b >= map.mapHeight) row_b = map.mapHeight - 1;
  if (col_a < 0) col_a = 0;
  
  x += col_a * map.gridWidth;
  
  if (col_b >= map.mapWidth) col_b = map.mapWidth - 1;
  
  int xx = x;
  
  for (int i = row_a; i <= row_b; ++i)
  {
   x = xx;
   
   for (int j = col_a; j <= col_b; ++j)
   {
    if (map.isSolid(j, i))
    {
     int spriteIndex = map.getTileVariant(j, i);
     byte[] spriteData = map.spriteDefs[spriteIndex];
     if (layer == spriteData[5] && j - spriteData[8] <= sourceCol2 && j + spriteData[2] + spriteData[8] > sourceCol1 && i - spriteData[7] <= sourceRow2 && i + spriteData[3] > sourceRow1)
     {
      map.dynamicSprites.drawFrameClipped(g, spriteIndex, x, y, map.gridWidth * spriteData[2], map.gridHeight * spriteData[3] - spriteData[4], map.getTileKind(j, i), 33);
     }
    }
    x += map.gridWidth;
   }
   
   y += map.gridHeight;
  }
 }
 
 public final void setShake(int direction, int strength, int duration) {
  shakeDirection = (byte) direction;
  shakeStrength = (byte) strength;
  shakeDuration = (byte) duration;
  // The countdown starts at the full duration, so a shake lasts duration paint calls.
  shakeTicks = shakeDuration;
 }
 
 public final void setAnimation(int[][] frames, boolean loop, short repeatTimes) 
 {
  animation = frames;
  // frames must have at least one entry; the first frame lasts frames[0][0] paint calls.
  frameTicks = frames[0][0];
  loopAnimation = loop;
  repeatCount = repeatTimes;
  frameIndex = 0;
 }
 
 private void paintAnimation(Graphics g)
 {  
  if (animation != null)
  {
   // Fills the whole screen, not just the view, with the current frame's color.
   GfxUtil.fillRect(g, 0, 0, Progress.screenWidth, Progress.screenHeight, animation[frameIndex][1]);

   if (loopAnimation)
   {
    // Loop mode wraps the frames and stops once repeatCount paints have passed.
    if (--frameTicks == 0) {
     if (++frameIndex >= animation.length) frameIndex = 0;
     frameTicks = animation[frameIndex][0];
    }
    
    if (--repeatCount == 0) {
     animation = null;
     frameIndex = 0;
    }
   } 
   else if (--frameTicks == 0) {
    if (++frameIndex >= animation.length) animation = null;
    else frameTicks = animation[frameIndex][0];
   }
  }
 }
}
