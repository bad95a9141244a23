import javax.microedition.lcdui.Graphics;

//Sprite frame renderer backed by image ids of the shared image store.
public final class Sprite {

    /**
     * For each logical frame: [0] is an index into imageIds, [1] the x offset, [2] the y offset.
     */
    private int[][] frameTable;

    private byte[][] frameSequences;

    private int[] imageIds;

    public int[] frameOffsets;

    public int[] frameBounds;

    private int[][] imageKeys;

    private int imageCount;

    //Loads all frames of sprite resource {@code resourceId}.
    public Sprite(int resourceId) {
        this(resourceId, -1);
    }

    //Loads a single frame of sprite resource {@code resourceId}.
    public Sprite(int resourceId, int frame, byte unused) {
        // Only the record of frame is read and filled. The other frameTable rows stay zero and
        // point to the single image at index 0.
        GameBase.loadSet(GameBase.packOf(resourceId));
        byte[] data = GameBase.loadResource(resourceId);

        //Read object bounds
        int offset = 0;
        // Bytes 0–15 hold the frame offsets, which are skipped here; frameBounds follows at bytes
        // 16–31.
        offset += 16;
        this.frameBounds = new int[4];
        for (int index = 0; index < 4; index++) {
            this.frameBounds[index] = GameBase.readInt(data, offset);
            offset += 4;
        }
        this.frameTable = new int[data[33]][3];

        //Read the selected frame
        int idx = 34 + frame * (data[32] > 0 ? 16 : 12);
        // Frame records start at byte 34 and are 12 bytes each: image id, x offset, y offset, or
        // 16 when the flag at byte 32 adds the extra value.
        int imageId = GameBase.readInt(data, idx);
        idx += 4;
        this.frameTable[frame][1] = GameBase.readInt(data, idx);
        idx += 4;
        this.frameTable[frame][2] = GameBase.readInt(data, idx);
        this.frameTable[frame][0] = 0;
        this.imageIds = new int[1];
        this.imageIds[0] = GameBase.createImage(imageId, -1, data[32] > 0 ? GameBase.readInt(data, idx + 4) : -1, 1, false);
    }

    //Creates a sprite from resource {@code resourceId}; {@code palette} other than -1 overrides each image's own value.
    public Sprite(int resourceId, int palette) {
        // Resource layout: four offset ints, four bound ints, an extra-value flag at byte 32, the
        // record count at byte 33, the records from byte 34, then the sequences.
        GameBase.loadSet(GameBase.packOf(resourceId));
        byte[] data = GameBase.loadResource(resourceId);

        //Read object bounds
        int offset = 0;
        this.frameOffsets = new int[4];
        this.frameBounds = new int[4];
        for (int index = 0; index < 4; index++) {
            this.frameOffsets[index] = GameBase.readInt(data, offset);
            offset += 4;
        }
        for (int index = 0; index < 4; index++) {
            this.frameBounds[index] = GameBase.readInt(data, offset);
            offset += 4;
        }
        //Flag: frames carry an extra value
        offset++;
        // These increments mirror the direct reads of bytes 32 and 33 and leave offset at 34. Both
        // counts are signed bytes, so each is at most 127.
        boolean hasExtra = data[32] > 0;

        //Read the number of frames
        offset++;
        byte frameCount = data[33];

        this.imageIds = new int[frameCount];
        this.frameTable = new int[frameCount][3];
        this.imageKeys = new int[frameCount][2];
        this.imageCount = 0;

        //Read frames
        for (int idx = 0; idx < frameCount; idx++) {
            // Each record is 12 bytes, or 16 when it carries the extra value.
            int imageId = GameBase.readInt(data, offset);
            int recordPalette = -1;
            offset += 4;
            this.frameTable[idx][1] = GameBase.readInt(data, offset);
            offset += 4;
            this.frameTable[idx][2] = GameBase.readInt(data, offset);
            offset += 4;

            if (hasExtra) {
                recordPalette = GameBase.readInt(data, offset);
                offset += 4;
            }
            int found;
            // Records with the same image id and value share one created image, and
            // frameTable[idx][0] points to the shared entry. Example: three records using two
            // distinct pairs create two images.
            if ((found = this.findImage(imageId, recordPalette)) == -1) {
                this.imageKeys[this.imageCount][0] = imageId;
                this.imageKeys[this.imageCount][1] = recordPalette;
                this.frameTable[idx][0] = this.imageCount++;
            } else {
                this.frameTable[idx][0] = found;
            }
        }

        //Load frame
        this.imageIds = new int[this.imageCount];
        for (int i = 0; i < this.imageCount; i++) {
            // A palette of -1 keeps each image's own value; any other value overrides it for every
            // image.
            this.imageIds[i] = GameBase.createImage(this.imageKeys[i][0], -1, palette == -1 ? this.imageKeys[i][1] : palette, 1, false);
        }

        // findImage reads imageKeys, so it can only be called before this point.
        this.imageKeys = null;
        //Load sequence
        byte sequenceCount = data[offset++];
        // Each sequence is a length byte followed by that many frame numbers.
        this.frameSequences = new byte[sequenceCount][];
        for (int seq = 0; seq < sequenceCount; seq++) {
            this.frameSequences[seq] = new byte[data[offset++]];
            for (int k = 0; k < this.frameSequences[seq].length; k++) {
                this.frameSequences[seq][k] = data[offset++];
            }
        }
    }

    //Draws one logical frame.
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        GameBase.drawImage(g,
                this.imageIds[this.frameTable[frame][0]],
                -1, x, y, anchor);
    }

    //Draws a logical frame with the frame table offsets applied.
    public final void drawFrameOffset(Graphics g, int frame, int x, int y, int anchor) {
        GameBase.drawImage(g,
                this.imageIds[this.frameTable[frame][0]], -1,
                x + this.frameTable[frame][1],
                y + this.frameTable[frame][2], anchor);
    }

    //Draws a frame sequence.
    public final void drawAt(Graphics g, int seq, int x, int y) {
        for (int idx = 0; idx < this.frameSequences[seq].length; idx++) {
            byte frame = this.frameSequences[seq][idx];
            // The table offsets are added here, so drawFrame is used; drawFrameOffset would add
            // them a second time.
            this.drawFrame(g, frame, x + this.frameTable[frame][1], y + this.frameTable[frame][2], 0);
        }
    }

    //Width of a frame's image.
    public final int frameWidth(int frame) {
        // The last argument selects the dimension: 0 for width, 1 for height.
        return GameBase.imageSize(this.imageIds[this.frameTable[frame][0]], -1, 0, 0);
    }

    //Height of a frame's image.
    public final int frameHeight(int frame) {
        return GameBase.imageSize(this.imageIds[this.frameTable[frame][0]], -1, 0, 1);
    }

    // Get the x offset of frame.
    public final int frameOffsetX(int frame) {
        return this.frameTable[frame][1];
    }

    // Get the y offset of frame.
    public final int frameOffsetY(int frame) {
        return this.frameTable[frame][2];
    }

    //Frees the cached images used by this sprite.
    public final void release() {
        // The ids remain in imageIds after they are released.
        for (int i = 0; i < this.imageIds.length; i++) {
            GameBase.releaseImage(this.imageIds[i]);
        }
    }

    private int findImage(int imageId, int palette) {
        for (int i = 0; i < this.imageCount; i++) {
            if (this.imageKeys[i][0] == imageId && this.imageKeys[i][1] == palette) return i;
        }
        return -1;
    }
}
