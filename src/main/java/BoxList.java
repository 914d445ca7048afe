/**
 * Keeps a growing list of boxes. Each box is an id paired with a byte record: signed x, y and z,
 * then unsigned width, height and a sixth value. getSlot reads that sixth value, and the collision
 * code uses it as depth. add grows both arrays by one slot per call. copy duplicates every record,
 * and moveAll rewrites x, y, width and height in place through GfxUtil.transformBox. collide can
 * first require the two ids to share a bit. It then tests overlap in z, then in x and y, using
 * half-open ranges.
 */
public final class BoxList {
 
 public int[] ids = new int[0];
 public int count = 0;
 public byte[][] records = new byte[0][];
 
 public BoxList() {
  
 }
 
 public final void add(int id, byte[] boxRecord)
 {
  // The arrays grow by exactly one element per add, so n adds copy O(n²) elements in total.
  // boxRecord is stored as the same array reference, so later changes to it show through.
  ids = GfxUtil.insertInts(ids, count, 1); 
  
  byte[][] newRecords = new byte[count + 1][];
  System.arraycopy(records, 0, newRecords, 0, count);
  records = newRecords;
  ids[count] = id;
  records[count] = boxRecord;
  count++;
 }
 
 public final int getX(int index) {
  // x, y and z come back as signed bytes (-128..127), while width, height and slot are masked to
  // 0..255.
  return records[index][0];
 }
 
 public final int getY(int index) {
  return records[index][1];
 }
 
 public final int getZ(int index) {
  return records[index][2];
 }
 
 public final int getWidth(int index) {
  return records[index][3] & 0xFF;
 }
 
 public final int getHeight(int index) {
  return records[index][4] & 0xFF;
 }
 
 public final int getSlot(int index) {
  return records[index][5] & 0xFF;
 }
 
 public final int getRight(int index) {
  // The edge is exclusive: x 10 with width 20 gives 30, the first column outside the box.
  return getX(index) + getWidth(index);
 }
 
 public final int getBottom(int index) {
   return getY(index) + getHeight(index);
 }
 
 public final int getBottomEdge(int index) {
  return getY(index) + getHeight(index);
 }
 
 public final BoxList copy() {
  BoxList copy = new BoxList();
  copy.ids = new int[count];
  System.arraycopy(ids, 0, copy.ids, 0, count);
  copy.records = new byte[count][];
  
  // Each record is cloned, so moveAll on the copy leaves this list unchanged.
  for (int i = count - 1; i >= 0; --i) {
   copy.records[i] = new byte[records[i].length];
   System.arraycopy(records[i], 0, copy.records[i], 0, records[i].length);
  }
  
  copy.count = count; 
  return copy;
 }
 
 public final void moveAll(int orientation, int centerX, int centerY, boolean rect) 
 {
  for (int i = 0; i < count; ++i) {
   // The centers are shifted right by 6 (divided by 64, rounding down) before the transform, and z
   // and the sixth byte are left as they are. The results are cast to byte, so a width of 300 is
   // stored as 44.
   int[] moved = GfxUtil.transformBox(records[i][0], records[i][1], records[i][3] & 0xFF, records[i][4] & 0xFF, centerX >> 6, centerY >> 6, orientation, rect);
   records[i][0] = (byte) moved[0];
   records[i][1] = (byte) moved[1];
   records[i][3] = (byte) moved[2];
   records[i][4] = (byte) moved[3];
  }
 } 
 
 /* checks if collision with exact bounding boxes */
 public static final boolean collide(BoxList boxes1, int box1Index, int box1OffsetX, int box1OffsetY, 
                                     int box1OffsetZ, BoxList boxes2, int box2Index, int box2OffsetX, 
                                     int box2OffsetY, int box2OffsetZ, boolean testSlots)
 {
  // With testSlots set, ids act as bit masks: ids 0b0101 and 0b0010 share no bit, so the result is
  // false and no geometry is tested.
  if (!testSlots || (boxes1.ids[box1Index] & boxes2.ids[box2Index]) != 0) 
   return collideBoxes(boxes1, box1Index, box1OffsetX, box1OffsetY, box1OffsetZ, boxes2, box2Index, 
                   box2OffsetX, box2OffsetY, box2OffsetZ);
  else return false;
 }
 
 /* checks if collision with exact bounding boxes if they overlap */
 private static boolean collideBoxes(BoxList boxes1, int box1Index, int box1OffsetX, int box1OffsetY, 
                      int box1OffsetZ, BoxList boxes2, int box2Index, int box2OffsetX, 
                      int box2OffsetY, int box2OffsetZ) {
  return boxesIntersect(
         boxes1.records[box1Index][0] + box1OffsetX, boxes1.records[box1Index][1] + box1OffsetY, boxes1.records[box1Index][2] + box1OffsetZ, 
         boxes1.records[box1Index][3] & 0xFF, boxes1.records[box1Index][4] & 0xFF, boxes1.records[box1Index][5] & 0xFF, 
         boxes2.records[box2Index][0] + box2OffsetX, boxes2.records[box2Index][1] + box2OffsetY, boxes2.records[box2Index][2] + box2OffsetZ, 
         boxes2.records[box2Index][3] & 0xFF, boxes2.records[box2Index][4] & 0xFF, boxes2.records[box2Index][5] & 0xFF
  );
 }
 
 /* checks if two rectangles intersect */
 public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
  // Ranges are half-open, so boxes that only touch do not intersect: x1=0, w1=10, x2=10 fails 10 <
  // 10. Any size of zero or less gives false.
  return !(w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
 }
 
 /* checks if two rectangles intersect + their depth */
 private static boolean boxesIntersect(int x1, int y1, int z1, int w1, int h1, int d1, int x2, int y2, 
                                        int z2, int w2, int h2, int d2) {
  // The depth ranges [z, z+d) are checked before the cheaper-looking 2D test, and a depth of zero
  // or less never collides.
  return !(d1 <= 0 || d2 <= 0) && z1 < z2 + d2 && z2 < z1 + d1
               && rectsIntersect(x1, y1, w1, h1, x2, y2, w2, h2);
 }
}
