import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int offsetX = 0;
    public int offsetY = 0;
    public byte minTileX;
    public byte minTileY;
    public boolean mirrored;
    // Collision shapes, indexed by orientation.
    // Each orientation holds one BoxList per shape index.
    public BoxList[][] shapes = new BoxList[8][0];
    // Index into the current orientation's shape array for the active frame.
    public byte shapeIndex;
    // Shape data for the current frame and orientation.
    public BoxList currentShape;
    // Per-cell bookkeeping, split into orientations.
    //  - tileIds[frame][cell]      : image id within images
    //  - offsetsX/Y[orient][frame] : sub-position of each cell
    //  - flipBits[orient][frame]   : per-cell transform index for the orientation
    //  - shapeByFrame[frame]       : shape index applied for this frame
    public byte[][] tileIds;
    public byte[] shapeByFrame;
    public byte[][][] offsetsX = new byte[8][][];
    public byte[][][] offsetsY = new byte[8][][];
    public byte[][][] flipBits = new byte[8][][];
    // Animation playback state: the sequences of frame indices, the
    // currently playing sequence, and which frame of it we are on.
    public byte[][] sequences = new byte[0][];
    public byte sequenceIndex = 0;
    public byte frameInSequence = 0;
    // The image strip backing this sprite. Each cell references one image
    // by index.
    public ImageBank images;
    // Values read from the end of the data block.
    public byte drawLayer;
    public byte layer;
    public byte paletteIndex;
    public byte tag;
    // Scratch registers.
    // extraBytes/extraShorts/extraInts are sized by the data block;
    // extraShort/extraByte are single registers.
    public byte[] extraBytes;
    public short[] extraShorts;
    public int[] extraInts;
    public short extraShort;
    public byte extraByte = 0;
    // Integer pixel position derived from the fixed-point fields below.
    public short screenX = 0;
    public short screenY = 0;
    public short screenZ = 0;
    // Orientation is one of the eight orientations of FLIP_TABLE (0..7);
    // -1 until the first frame is applied.
    public byte orientation = -1;
    public short facing = 2;
    public boolean visible = true;

    public int fixedX;
    public int fixedY;
    public int fixedZ;

    public int deltaX;
    public int deltaY;
    public int deltaZ;

    // Derived bounding box (in pixels) covering every cell of the current
    // frame in the current orientation.
    public byte minOffsetX = 127;
    public byte minOffsetY = 127;
    public byte maxOffsetX = -128;
    public byte maxOffsetY = -128;

    public String name;
    public Sprite[] children = null;
    public Sprite parent = null;
    // Index of the definition in TileMap.sprites, kept by copy().
    public int typeId;
    // Enemy AI state (-1 until the first one is chosen) and the one an enemy script forces.
    public byte behavior = -1;
    public byte pendingBehavior;
    // Extra byte of the map object that placed the sprite.
    public byte rowIndex;
    public int timer;
    public byte specialFlag;
    // Shadow of an actor, or the actor of a shadow.
    public Sprite partner;

    /** Orientation composition table: FLIP_TABLE[a][b] is orientation a with b applied. */
    public static final byte[][] FLIP_TABLE = {
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
    };

    /*
     * Parses the image descriptor block from the raw data buffer. Resolves
   * shared frames from different page sources via the page map and builds
   * a local ImageBank from all frames used by this sprite.
   */
    private void loadImages(byte[] data, Image[] pageImages, short[] pageMap) {
        int offset = 1;
        int remaining = data[0] & 255;
        this.images = new ImageBank();
        while (remaining > 0) {
            int pageRef = data[offset++] & 255;
            int startFrame = data[offset++] & 255;
            int count = data[offset++] & 255;
            for (int i = 0; i < count; i++)
                // resolve the frame image and add it to our local bank
                this.images.add(pageImages[pageMap[pageRef] + startFrame + i]);
            remaining -= count;
        }
    }

    /*
     * Parses the main sprite data block. First it skips past the image
     * descriptor block already read by loadImages so the offset can
     * be positioned correctly for all subsequent reads. Then it reads the frame/cell
     * layout, expanding each
     * cell's compact representation into parallel byte arrays (image index, x/y
     * offset, flip flags). After
     * the frame data it reads the sequences and collision shape definitions,
     * builds the orientations flagged in the data,
     * and finally reads the trailing values and the sizes of the scratch registers.
     */
    private void parseData(byte[] data) {
        // Skip the image descriptor block (we only need to advance the offset)
        int offset = 1;
        int remaining = data[0] & 255;
        while (remaining > 0) {
            offset += 2;
            remaining -= data[offset++] & 255;
        }
        // header
        int frameCount = data[offset++] & 255;
        this.tileIds = new byte[frameCount][];
        this.shapeByFrame = new byte[frameCount];

        this.offsetsX[0] = new byte[frameCount][];
        this.offsetsY[0] = new byte[frameCount][];
        this.flipBits[0] = new byte[frameCount][];

        for (int f = 0; f < frameCount; f++) {
            this.shapeByFrame[f] = data[offset++];
            int frameSize = data[offset++] & 255;
            this.tileIds[f] = new byte[frameSize];
            this.offsetsX[0][f] = new byte[frameSize];
            this.offsetsY[0][f] = new byte[frameSize];
            this.flipBits[0][f] = new byte[frameSize];
            for (int i = 0; i < frameSize; i++) {
                this.tileIds[f][i] = data[offset++];
                this.offsetsX[0][f][i] = data[offset++];
                this.offsetsY[0][f][i] = data[offset++];
                this.flipBits[0][f][i] = data[offset++];
            }
        }

        // read sequences
        int sequenceCount = data[offset++] & 255;
        this.sequences = new byte[sequenceCount][];
        for (int s = 0; s < sequenceCount; s++) {
            byte seq_length = data[offset++];
            this.sequences[s] = new byte[seq_length];
            System.arraycopy(data, offset, this.sequences[s], 0, seq_length);
            offset += seq_length;
        }

        // shape
        int shapeCount = data[offset++] & 255;
        this.shapes[0] = new BoxList[shapeCount];
        for (int i = 0; i < shapeCount; i++) {
            int shape_point_count = data[offset++] & 255;
            // create a new shape
            this.shapes[0][i] = new BoxList();
            for (int s = 0; s < shape_point_count; s++) {
                int point_id = GfxUtil.readInt(data, offset);
                offset += 4;
                byte[] point_data = new byte[6];
                point_data[0] = data[offset++];
                point_data[1] = data[offset++];
                point_data[2] = data[offset++];
                point_data[3] = data[offset++];
                point_data[4] = data[offset++];
                point_data[5] = data[offset++];
                this.shapes[0][i].add(point_id, point_data);
            }
        }
        // build the orientations flagged in the data
        byte presetOrientations = data[offset++];
        for (int i = 1; i < 8; i++) {
            if (GfxUtil.testBit(presetOrientations, 1 << i))
                buildOrientation(i);
        }

        applyOrientation(0, 0, 0);

        // metadata
        this.drawLayer = (byte) (data[offset] & 0x0f);
        this.layer = (byte) ((data[offset++] & 255) >>> 4);
        this.paletteIndex = data[offset++];
        int byteCount = data[offset++] & 255;
        int shortCount = data[offset++] & 255;
        int intCount = data[offset] & 255;

        this.extraBytes = new byte[byteCount];
        this.extraShorts = new short[shortCount];
        this.extraInts = new int[intCount];
    }

    private final void buildOrientation(int orientation) {
        // tile
        int frame_count = this.offsetsX[0].length;

        this.offsetsX[orientation] = new byte[frame_count][];
        this.offsetsY[orientation] = new byte[frame_count][];
        this.flipBits[orientation] = new byte[frame_count][];

        for (int s = 0; s < frame_count; s++) {
            int cell_count = this.offsetsX[0][s].length;

            this.offsetsX[orientation][s] = new byte[cell_count];
            this.offsetsY[orientation][s] = new byte[cell_count];
            this.flipBits[orientation][s] = new byte[cell_count];

            for (int i = 0; i < cell_count; i++) {
                // rotate the cell's image according to the orientation
                this.flipBits[orientation][s][i] = FLIP_TABLE[this.flipBits[0][s][i]][orientation];
                int imageWidth, imageHeight;
                if (this.flipBits[0][s][i] < 4) {
                    imageWidth = this.images.getWidth(this.tileIds[s][i] & 255);
                    imageHeight = this.images.getHeight(this.tileIds[s][i] & 255);
                } else {
                    imageWidth = this.images.getHeight(this.tileIds[s][i] & 255);
                    imageHeight = this.images.getWidth(this.tileIds[s][i] & 255);
                }

                // rotate the cell's offset according to the orientation
                int[] rotatedOffsets = GfxUtil.transformBox(this.offsetsX[0][s][i], this.offsetsY[0][s][i],
                        imageWidth, imageHeight, 0, 0, orientation, true);
                this.offsetsX[orientation][s][i] = (byte) rotatedOffsets[0];
                this.offsetsY[orientation][s][i] = (byte) rotatedOffsets[1];
            }
        }

        // shape
        int shape_count = this.shapes[0].length;
        this.shapes[orientation] = new BoxList[shape_count];
        for (int i = 0; i < shape_count; i++) {
            BoxList shape = this.shapes[0][i];
            if (shape.ids[0] == -1)
                this.shapes[orientation][i] = shape;
            else {
                this.shapes[orientation][i] = shape.copy();
                this.shapes[orientation][i].moveAll(orientation, 0, 0, true);
            }
        }
    }

    // Static factory method that creates and fully initialises a sprite from raw
    // binary data, the page images and the page map
    public static final Sprite load(byte[] data, Image[] pageImages, short[] pageMap) {
        Sprite sprite = new Sprite();
        sprite.loadImages(data, pageImages, pageMap);
        sprite.parseData(data);
        return sprite;
    }

    // Resizes a sprite array to make room for additional sprites, optionally
    // removing some at the same time. Copies the head of the old array, opens a
    // gap for the new entries, then copies the tail.
    public static final Sprite[] resizeArray(Sprite[] old, int pos, int count) {
        int l = old.length;
        int l2 = l + count;
        Sprite[] newS = new Sprite[l2];
        System.arraycopy(old, 0, newS, 0, pos);
        if (count > 0) {
            System.arraycopy(old, pos, newS, pos + count, l - pos);
        } else {
            System.arraycopy(old, pos - count, newS, pos, l2 - pos);
        }
        return newS;
    }

    public final void setFrame(int frame) {
        applyFrame(frame, 0);
    }

    public final void setFrameIndex(int sequenceIndex, int frameInSequence) {
        applyFrame(sequenceIndex, frameInSequence);
    }

    public final void setFrameInSequence(int frameInSequence) {
        applyFrame(this.sequenceIndex, frameInSequence);
    }

    public final boolean nextFrame() {
        if (this.frameInSequence < this.sequences[this.sequenceIndex].length - 1) {
            applyFrame(this.sequenceIndex, this.frameInSequence + 1);
            return false;
        } else {
            return true;
        }
    }

    public final void nextFrameLooping() {
        advanceFrame(0, Integer.MAX_VALUE);
    }

    // Moves to the next frame in the current sequence, wrapping back to the
    // specified loop point when maxFrame is passed or the sequence ends.
    private void advanceFrame(int loopFrame, int maxFrame) {
        int next = this.frameInSequence + 1;
        if (next > maxFrame || next >= this.sequences[this.sequenceIndex].length) {
            next = loopFrame;
        }
        applyFrame(this.sequenceIndex, next);
    }

    private void applyFrame(int sequenceIndex, int frameInSequence) {
        applyOrientation(sequenceIndex, frameInSequence, this.orientation);
    }

    // Applies a frame index and orientation to the sprite's state. Looks up the
    // collision shape for the frame; unless the shape is empty, initialises the
    // bounding box from the primary tile, then extends it by iterating the
    // remaining tiles to cover the full sprite area.
    private void applyOrientation(int sequenceIndex, int frameInSequence, int orientation) {
        int oldS = this.sequences[this.sequenceIndex][this.frameInSequence] & 255;
        byte oldOrientation = this.orientation;
        int s = this.sequences[sequenceIndex][frameInSequence] & 255;

        this.sequenceIndex = (byte) sequenceIndex;
        this.frameInSequence = (byte) frameInSequence;
        this.orientation = (byte) orientation;

        if (s == oldS && this.orientation == oldOrientation) {
            return;
        }

        this.shapeIndex = this.shapeByFrame[s];
        this.currentShape = this.shapes[this.orientation][this.shapeIndex];

        if (this.currentShape.ids[0] == -1) {
            return;
        }

        int imageIndex = this.tileIds[s][0] & 255;
        this.minOffsetX = this.offsetsX[this.orientation][s][0];
        this.minOffsetY = this.offsetsY[this.orientation][s][0];

        if (this.flipBits[this.orientation][s][0] < 4) {
            this.maxOffsetX = (byte) (this.minOffsetX + this.images.getWidth(imageIndex));
            this.maxOffsetY = (byte) (this.minOffsetY + this.images.getHeight(imageIndex));
        } else {
            this.maxOffsetX = (byte) (this.minOffsetX + this.images.getHeight(imageIndex));
            this.maxOffsetY = (byte) (this.minOffsetY + this.images.getWidth(imageIndex));
        }

        for (int i = this.tileIds[s].length - 1; i > 0; i--) {
            imageIndex = this.tileIds[s][i] & 255;
            byte offsetXV = this.offsetsX[this.orientation][s][i];
            byte offsetYV = this.offsetsY[this.orientation][s][i];

            byte maxOffsetXV;
            byte maxOffsetYV;
            if (this.flipBits[this.orientation][s][i] < 4) {
                maxOffsetXV = (byte) (offsetXV + this.images.getWidth(imageIndex));
                maxOffsetYV = (byte) (offsetYV + this.images.getHeight(imageIndex));
            } else {
                maxOffsetXV = (byte) (offsetXV + this.images.getHeight(imageIndex));
                maxOffsetYV = (byte) (offsetYV + this.images.getWidth(imageIndex));
            }

            if (offsetXV < this.minOffsetX)
                this.minOffsetX = offsetXV;
            if (maxOffsetXV > this.maxOffsetX)
                this.maxOffsetX = maxOffsetXV;
            if (offsetYV < this.minOffsetY)
                this.minOffsetY = offsetYV;
            if (maxOffsetYV > this.maxOffsetY)
                this.maxOffsetY = maxOffsetYV;
        }
    }

    // Switches to the given orientation, keeping the current frame.
    public final void setDirection(int direction) {
        if (direction == this.orientation) {
            return;
        }
        applyOrientation(this.sequenceIndex, this.frameInSequence, direction);
    }

    // Composes the current orientation with the given one through FLIP_TABLE.
    // Turning by 2 also moves facing four steps round its eight values.
    public final void turn(int direction) {
        setDirection(FLIP_TABLE[this.orientation][direction]);
        if (direction == 2) {
            this.facing = (short) ((facing + 4) % 8);
        }
    }

    // Renders the sprite by iterating every cell of the current frame,
    // applying its per-orientation offsets and flip flag, then calling the
    // image bank's drawFrame to blit it.
    public final void paint(Graphics g, int x, int y) {
        // Skip hidden sprites
        if (!this.visible)
            return;
        int s = this.sequences[this.sequenceIndex][this.frameInSequence] & 255;
        for (int i = this.tileIds[s].length - 1; i >= 0; i--)
            this.images.drawFrame(g, this.tileIds[s][i] & 255, this.screenX + this.offsetsX[this.orientation][s][i] + x,
                    this.screenY + this.offsetsY[this.orientation][s][i] + y - this.screenZ, this.flipBits[this.orientation][s][i]);
    }

    // Static collision check that delegates to BoxList.collide with both
    // sprites' current shapes and pixel positions.
    public static final boolean collides(Sprite sprite1, int shapeIndex1, Sprite sprite2, int shapeIndex2, boolean strict) {
        return BoxList.collide(sprite1.currentShape, shapeIndex1, sprite1.screenX, sprite1.screenY, sprite1.screenZ,
                sprite2.currentShape, shapeIndex2, sprite2.screenX, sprite2.screenY,sprite2.screenZ, strict);
    }

    public final Sprite copy() {
        Sprite sprite = new Sprite();
        sprite.images = this.images;

        sprite.paletteIndex = this.paletteIndex;
        sprite.layer = this.layer;
        sprite.drawLayer = this.drawLayer;

        sprite.screenX = this.screenX;
        sprite.screenY = this.screenY;
        sprite.screenZ = this.screenZ;

        sprite.fixedX = this.fixedX;
        sprite.fixedY = this.fixedY;
        sprite.fixedZ = this.fixedZ;

        sprite.minOffsetX = this.minOffsetX;
        sprite.maxOffsetX = this.maxOffsetX;
        sprite.minOffsetY = this.minOffsetY;
        sprite.maxOffsetY = this.maxOffsetY;

        sprite.orientation = this.orientation;

        sprite.visible = this.visible;

        sprite.shapes = this.shapes;
        sprite.currentShape = this.currentShape;
        sprite.tileIds = this.tileIds;
        sprite.shapeByFrame = this.shapeByFrame;
        sprite.offsetsX = this.offsetsX;
        sprite.offsetsY = this.offsetsY;
        sprite.flipBits = this.flipBits;
        sprite.sequences = this.sequences;
        sprite.sequenceIndex = this.sequenceIndex;
        sprite.frameInSequence = this.frameInSequence;
        sprite.shapeIndex = this.shapeIndex;

        if (this.extraBytes != null) {
            sprite.extraBytes = new byte[this.extraBytes.length];
            System.arraycopy(this.extraBytes, 0, sprite.extraBytes, 0, this.extraBytes.length);
        }

        if (this.extraShorts != null) {
            sprite.extraShorts = new short[this.extraShorts.length];
            System.arraycopy(this.extraShorts, 0, sprite.extraShorts, 0, this.extraShorts.length);
        }

        if (this.extraInts != null) {
            sprite.extraInts = new int[this.extraInts.length];
            System.arraycopy(this.extraInts, 0, sprite.extraInts, 0, this.extraInts.length);
        }

        sprite.facing = this.facing;
        sprite.extraByte = this.extraByte;
        sprite.typeId = this.typeId;

        return sprite;
    }

    // Positions are kept in fixed point with 6 fractional bits; the deltas are
    // added and the pixel fields refreshed.
    public final void updatePosition() {
        fixedX += deltaX;
        fixedY += deltaY;
        screenX = (short) FixedMath.toPixels(fixedX);
        screenY = (short) FixedMath.toPixels(fixedY);
        fixedZ += deltaZ;
        screenZ = (short) FixedMath.toPixels(fixedZ);
    }

    public final void setPosition(int x, int y) {
        fixedX = x;
        fixedY = y;
        screenX = (short) FixedMath.toPixels(fixedX);
        screenY = (short) FixedMath.toPixels(fixedY);
    }

    public final void setPositionShifted(int x, int y) {
        screenX = (short) x;
        screenY = (short) y;
        fixedX = x << 6;
        fixedY = y << 6;
    }

    public final void setPosition3D(int x, int y, int z) {
        screenX = (short) x;
        screenY = (short) y;
        screenZ = (short)z;

        fixedX = x << 6;
        fixedY = y << 6;
        fixedZ = z << 6;
    }

    public final int getBoundsHeight() {
        return maxOffsetY - minOffsetY;
    }

    public final int getBoundsWidth() {
        return maxOffsetX - minOffsetX;
    }
}
