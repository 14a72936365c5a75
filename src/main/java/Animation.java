/*
 * Parses a binary animation description, read as big-endian shorts, into flat tables and draws its
 * frames. load fills the tables in this order: the part boxes, then for each frame its placement
 * list and two more 4-short lists, then the sequences of frame numbers. load must run before the
 * other methods, because the arrays are null until then. getSequenceValue maps a sequence step to
 * a frame number. drawParts resolves each placement of a frame to its box and passes it to
 * SpriteDrawer.drawIndexedFrame.
 */
import java.io.DataInputStream;

public final class Animation {
    public int boxCount;
    public int transformCount;
    public int sequenceCount;
    public short cbCount;
    public short frameDataCount;
    public short[][] sequences;
    public short[][] transforms;
    public short[] bboxes;
    public short[][] frameData;
    public short[][] cbList;

    public final void load(DataInputStream in) throws Exception {
        int i, j;
        short len;
        this.boxCount = in.readShort();
        // Flat table with five shorts per box: box i starts at i*5, so box 3 sits at 15..19. A
        // count read above 32767 comes back negative, and this allocation then throws.
        this.bboxes = new short[boxCount * 5];
        for (i = 0; i < boxCount; i++) {
            this.bboxes[i * 5    ] = in.readShort(); //sprite
            this.bboxes[i * 5 + 1] = in.readShort(); //imgX
            this.bboxes[i * 5 + 2] = in.readShort(); //imgY
            this.bboxes[i * 5 + 3] = in.readShort(); //w
            this.bboxes[i * 5 + 4] = in.readShort(); //h
        }

        this.transformCount = in.readShort();
        this.transforms = new short[transformCount][];
        this.cbList = new short[transformCount][];
        this.frameData = new short[transformCount][];

        for (i = 0; i < transformCount; i++)
        {
            len = in.readShort();
            // Four shorts per placement, so len << 2 is len*4: three placements take 12 shorts.
            this.transforms[i] = new short[len << 2];
            for (j = 0; j < len; j++)
            {
                this.transforms[i][(j << 2) ] = in.readShort(); // frame
                this.transforms[i][(j << 2) + 1] = in.readShort(); // dx
                this.transforms[i][(j << 2) + 2] = in.readShort(); // dy
                this.transforms[i][(j << 2) + 3] = in.readShort(); // flipping
            }

            // cbCount and frameDataCount are overwritten for each frame, so after load they hold
            // only the last frame's counts.
            this.cbCount = in.readShort();
            // A zero count yields a one-element array holding 0 rather than an empty one, so
            // cbList[i] always has at least one element.
            this.cbList[i] = ((cbCount == 0) ? new short[1] : new short[cbCount << 2]);
            for (j = 0; j < cbCount; j++) {
                this.cbList[i][(j << 2) ] = in.readShort();
                this.cbList[i][(j << 2) + 1] = in.readShort();
                this.cbList[i][(j << 2) + 2] = in.readShort();
                this.cbList[i][(j << 2) + 3] = in.readShort();
            }

            this.frameDataCount = in.readShort();
            this.frameData[i] = ((frameDataCount == 0) ? new short[1] : new short[frameDataCount << 2]);
            for (j = 0; j < frameDataCount; j++) {
                this.frameData[i][(j << 2) ] = in.readShort();
                this.frameData[i][(j << 2) + 1] = in.readShort();
                this.frameData[i][(j << 2) + 2] = in.readShort();
                this.frameData[i][(j << 2) + 3] = in.readShort();
            }
        }

        this.sequenceCount = in.readShort();
        this.sequences = new short[sequenceCount][];

        // flag that is read but not used
        in.readBoolean();

        // Each sequence entry is a frame number, that is, an index into transforms.
        for (i = 0; i < sequenceCount; i++) {
            len = in.readShort();
            this.sequences[i] = new short[len];
            for (j = 0; j < len; j++) {
                this.sequences[i][j] = in.readShort();
            }
        }
    }

    public final int getSequenceValue(int seq, int idx) {
        // Returns -1 for any out-of-range request, and AnimationPlayer treats a frame of -1 as
        // stopped.
        if (seq < 0 || seq >= this.sequenceCount) return -1;
        if (idx < 0 || idx >= this.sequences[seq].length) return -1;
        return this.sequences[seq][idx];
    }

    // toggles horizontal mirroring of a flip code
    public final int flipLowBit(int flip) {
        // 0 and 1, 2 and 3, 4 and 5, 8 and 9, and 16 and 17 swap, which are the pairs drawFrame
        // handles.
        return flip ^ 1;
    }

    public final void drawParts(int x, int y, int frame, boolean flip) {
        int i, index, dx, dy, flipping, imgW, imgH, sprite, imgX, imgY;
        int cX, cY;
        // There is no bounds check here: frame must lie in 0..transformCount-1, or this line
        // throws.
        short[] array = this.transforms[frame];
        for (i = 0; i < array.length; i += 4) {
            // Masking with 0xFFFF reads the stored shorts as unsigned, so box numbers and sizes up
            // to 65535 stay positive, while dx and dy keep their sign.
            index = (array[i] & 0xFFFF);
            dx = array[i + 1];
            dy = array[i + 2];
            flipping = array[i + 3];
            sprite = (this.bboxes[index * 5] & 0xFFFF);
            imgX = (this.bboxes[(index * 5) + 1] & 0xFFFF);
            imgY = (this.bboxes[(index * 5) + 2] & 0xFFFF);
            imgW = (this.bboxes[(index * 5) + 3] & 0xFFFF);
            imgH = (this.bboxes[(index * 5) + 4] & 0xFFFF);

            if (flip) {
                flipping = flipLowBit(flipping);
                // Mirrors the part about x: unflipped it spans x+dx to x+dx+imgW, flipped it spans
                // x-dx-imgW to x-dx. With x=88, dx=10 and imgW=20, the left edge moves from 98 to
                // 58.
                cX = x - (dx + imgW);
            } else {
                cX = x + dx;
            }
            cY = y + dy;
            SpriteDrawer.drawIndexedFrame(cX, cY, imgX, imgY, imgW, imgH, flipping,
                    sprite);
        }
    }
}
