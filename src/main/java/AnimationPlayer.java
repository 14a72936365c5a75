/**
 * Steps through one sequence of an Animation and draws its current frame. setType picks the
 * Animation by type code and must come before a non-negative setSequence or playSequence, which
 * read its sequences. setSequence does nothing when asked for the current sequence, while
 * playSequence always restarts at step 0. render draws frame at x,y, mirrored when flipped, then
 * on matching clock ticks calls nextFrame, which moves index toward count and holds the last frame
 * with atEnd set. A frame of -1 means stopped, and parts and cbList point at the current frame's
 * rows in the Animation.
 */
public final class AnimationPlayer
{
	public int type;

	public Animation animation = null;

	public int sequence = -1;

	public int index;

	public int count;

	public int frame;

	public boolean atEnd = false;

	public int ticksPerFrame = 1;

	public int x;

	public int y;

	public boolean flipped = false;

	public short parts[];

	public short cbList[];

    public AnimationPlayer() {
    }

    public AnimationPlayer(int type, int reserved)
    {
		this();
        this.setType(type, reserved);
    }

    /**
     * Copies the current SpriteDrawer field, so that animation must be loaded first, and a later
     * reload does not reach this player. An unlisted type leaves animation unchanged.
     */
    public final void setType(int type, int reserved)
    {
		this.type = type;

        switch (this.type)
		{
            case 2:
                animation = SpriteDrawer.cursorFrames;
                break;
            case 3:
                animation = SpriteDrawer.speed2Frames;
                break;
            case 4:
                animation = SpriteDrawer.flashFrames;
                break;
            case 5:
                animation = SpriteDrawer.lightningFrames;
                break;
            case 6:
                animation = SpriteDrawer.speed1Frames;
                break;
            case 7:
                animation = SpriteDrawer.bombFrames;
                break;
            case 8:
                animation = SpriteDrawer.eraseFrames;
                break;
            case 9:
                animation = SpriteDrawer.walkFrames;
                break;
            case 10:
                animation = SpriteDrawer.bombEraseFrames;
                break;
            case 11:
                animation = SpriteDrawer.speed3Frames;
                break;
            case 12:
                animation = SpriteDrawer.levelClearFrames;
                break;
		}
    }

    public final void setSequence(int seq)
    {
		if(seq==this.sequence) return;

		this.atEnd = false;

		if (seq < 0)
		{
			this.sequence = -1;
			this.count = 0;
			this.index = -1;
			this.frame = -1;
		} else
		{
			this.sequence = seq;
			this.count = animation.sequences[this.sequence].length;
			this.index = 0;
			this.frame = animation.getSequenceValue(this.sequence,this.index);
            loadParts(this.frame);
		}
    }

	public final void playSequence(int sequence, int loopType)
	{
        this.atEnd = false;

		if (sequence < 0)
		{
			this.sequence = -1;
			this.count = 0;
			this.index = -1;
			this.frame = -1;
		} else
		{
			this.sequence = sequence;
			this.count = animation.sequences[this.sequence].length;
			this.index = 0;
			this.frame = animation.getSequenceValue(this.sequence,this.index);
			loadParts(this.frame);
		}

	}

	public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }


    public final void loadParts(int f)
    {
		if (f < 0) return;
		this.parts = animation.transforms[f];
		this.cbList = animation.cbList[f];
	}

	public final void render()
	{
		// A stopped player (frame -1) draws nothing.
		if (this.frame >= 0)
        animation.drawParts(this.x, this.y, this.frame, this.flipped);

		// Advances only on ticks divisible by ticksPerFrame, so 2 steps every other tick and 0
		// throws ArithmeticException.
		if(BoardCanvas.clock%this.ticksPerFrame==0)
		nextFrame();
      }

    public final int nextFrame()
    {
        if (this.index < 0||this.frame<0)
        {
            this.count=0;
            this.index=-1;
            this.frame=-1;
            this.atEnd = true;
            return this.frame;
        }
        this.index++;
        // At the end the index stays on the last frame and atEnd is set. The sequence holds
        // there until rewind or restartIfDone.
        if (this.index >= this.count)
        {
            this.index--;
            this.atEnd = true;
        }
        this.frame = this.animation.getSequenceValue(this.sequence,this.index);

		 loadParts(this.frame);

        return this.frame;
    }

	public final void rewind()
    {
        this.index = 0;
        this.frame = this.animation.getSequenceValue(this.sequence,this.index);
        this.atEnd = false;
    }

    public final void restartIfDone()
    {
        if (this.atEnd)
        {
            this.rewind();
        }
    }

}
