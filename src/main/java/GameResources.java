/*
 * Loads animation data files, runs the step-by-step loading screen and draws image regions with a
 * transform. drawLoadingScreen is called repeatedly, and each call handles the current
 * GameCanvas.loadStep and then increments it. Chosen steps build the background and gradient
 * images, load resources and start the preview players, and every step below 32 repaints the
 * progress bar. At step 32 the counter resets and gameState becomes 5. loadAnimation parses one
 * file into a static Animation field through the shared dataStream. drawFrameOn and drawFrame map
 * flip codes to Sprite transforms, clip to the part, draw it and restore the full-screen clip.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameResources
{
	/**
	 * Holds the stream of the load in progress; after a successful load it is closed and set back
	 * to null.
	 */
	public static DataInputStream dataStream;

	/**
	 * Indexed by spriteId in drawFrame.
	 */
	public static Image sprites[];

    /**
     * The leading slash makes the path absolute from the root of the application's resources. A
     * missing file gives a null stream, which DataInputStream wraps without complaint, so the
     * failure only shows at the first read.
     */
    public static final DataInputStream openResource(String file) {
            return new DataInputStream( "a".getClass().getResourceAsStream(file) );
    }

    public static int spriteCount;
	/**
	 * One call per loading frame: steps 0..31 do work, and the counter never rests at 32 because
	 * it is reset at once.
	 */
	public static final void drawLoadingScreen()
	{
		if ( GameCanvas.loadStep < 32)
		{
			// Step 10 builds the background: eight 22-pixel columns cover the full 176-pixel width
			// (8*22=176). Each column is filled 220 pixels tall regardless of screenHeight.
			if(GameCanvas.loadStep == 10)
			{
				GameCanvas.backgroundImage = Image.createImage(176, GameCanvas.screenHeight);
                GameCanvas.backgroundGraphics = GameCanvas.backgroundImage.getGraphics();
				GameCanvas.backgroundPlayer.ticksPerFrame = 2;
				GameCanvas.backgroundPlayer.setSequence(0);
				GameCanvas.backgroundPlayer.setPosition(176 / 2, GameCanvas.screenHeight / 2);
				// The colours are symmetric about the centre, with the green byte raised most in
				// the middle: 0x295EFF+0x005000 gives 0x29AEFF, since 0x5E+0x50=0xAE does not
				// carry into red.
				int otherColorArr[][] = {
					//X  ,Y  ,Color
					{0  , 0  , 0x295EFF} ,
					{22 , 0  , 0x295EFF+0x001B00},
					{44 , 0  , 0x295EFF+0x003500},
					{66 , 0  , 0x295EFF+0x005000},
					{88 , 0  , 0x295EFF+0x005000},
					{110, 0  , 0x295EFF+0x003500},
					{132, 0  , 0x295EFF+0x001B00},
					{154, 0  , 0x295EFF} ,
				};
				for(int i=0;i<otherColorArr.length;i++) {
                    GameCanvas.backgroundGraphics.setColor(otherColorArr[i][2]);
                    GameCanvas.backgroundGraphics.fillRect(otherColorArr[i][0], otherColorArr[i][1], 22, 220);
				}
			}
			// Step 14 fills the gradient image black, then paints the lower half two lines per
			// row. Row r gets colour (r, r, min(255, 5r)), so r=20 gives (20, 20, 100), and blue
			// saturates from row 51.
			if( GameCanvas.loadStep == 14)
			{
				GameCanvas.gradientImage = Image.createImage(176, GameCanvas.screenHeight);
                GameCanvas.gradientGraphics = GameCanvas.gradientImage.getGraphics();
                GameCanvas.gradientGraphics.setColor(0x000000);
                GameCanvas.gradientGraphics.fillRect(0, 0, 176, GameCanvas.screenHeight);
				for(int row=0;row<GameCanvas.screenHeight/2-1; row++ )
				{
                    GameCanvas.gradientGraphics.setColor( row, row, Math.min(255, row*5) );
                    GameCanvas.gradientGraphics.drawLine(0,row*2+GameCanvas.screenHeight/2,176,row*2+GameCanvas.screenHeight/2);
                    GameCanvas.gradientGraphics.drawLine(0,row*2+GameCanvas.screenHeight/2+1,176,row*2+GameCanvas.screenHeight/2+1);
				}
                // Each setClip limits the next drawImage to a strip. Here the image is placed at
                // x=-56 under a clip from x=10 to 74, so only its columns 66..130 show. The last
                // clip stays set on gradientGraphics afterwards.
                GameCanvas.gradientGraphics.setClip(10, 190, 64, 19);
                GameCanvas.gradientGraphics.drawImage(GameCanvas.images[26],-56,190, Graphics.TOP|Graphics.LEFT);
                GameCanvas.gradientGraphics.setClip(0, 165+10, GameCanvas.images[26].getWidth(), 44);
                GameCanvas.gradientGraphics.drawImage(GameCanvas.images[26],0,155, Graphics.TOP|Graphics.LEFT);
                GameCanvas.gradientGraphics.setClip(0, 210, GameCanvas.images[26].getWidth(), 44);
                GameCanvas.gradientGraphics.drawImage(GameCanvas.images[26],0,145, Graphics.TOP|Graphics.LEFT);
			}
			// Step 15 loads resources 21 and 4 through 11 in a single call.
			if(GameCanvas.loadStep==10+5)
			{
                GameCanvas.loadResource(21);
                GameCanvas.loadResource(4);
                GameCanvas.loadResource(5);
                GameCanvas.loadResource(6);
                GameCanvas.loadResource(7);
                GameCanvas.loadResource(8);
                GameCanvas.loadResource(9);
                GameCanvas.loadResource(10);
                GameCanvas.loadResource(11);
			}
			// Steps 20 and 21: the sequence is started only on step 20, so step 21 continues it,
			// and render may advance it depending on the clock.
			if(GameCanvas.loadStep>=10+10&&GameCanvas.loadStep<10+12)
			{
                GameCanvas.previewPlayer.ticksPerFrame=1;
				if(GameCanvas.loadStep==10+10)
                    GameCanvas.previewPlayer.playSequence(0,0);
                GameCanvas.previewPlayer.setPosition(176/2,GameCanvas.screenHeight/2);
                GameCanvas.previewPlayer.render();
			}
			// Steps 22..27 show mainPlayer's sequence 2, started once on step 22 and rendered on
			// each of the six steps.
			if(GameCanvas.loadStep>=10+12&&GameCanvas.loadStep<10+18)
			{
                GameCanvas.mainPlayer.ticksPerFrame=1;
				if(GameCanvas.loadStep==10+12)
                    GameCanvas.mainPlayer.playSequence(2,0);
                GameCanvas.mainPlayer.setPosition(176/2,GameCanvas.screenHeight/2);
                GameCanvas.mainPlayer.render();
			}
            // The whole screen is cleared on every step, so the text and the full bar are redrawn
            // from scratch each time.
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0,0,176,GameCanvas.screenHeight);
            GameCanvas.screenGraphics.setColor(0xFFFF00);
            GameCanvas.screenGraphics.drawString("数据载入中..........", 176/2, GameCanvas.screenHeight-60, Graphics.TOP|Graphics.HCENTER);
            // The outline is 101 pixels wide starting at x=37, leaving 37 pixels on the left and
            // 38 on the right of the 176-pixel screen.
            GameCanvas.screenGraphics.drawRoundRect(37,GameCanvas.screenHeight-20,101,6,2,2);
			// Draws loadStep segments, so step 0 shows none. Segment n sits at x=39+3n and shifts
			// from orange toward green: n=31 is at x=132 with colour (33, 243, 93).
			for(int n=0;n<GameCanvas.loadStep;n++)
			{
                GameCanvas.screenGraphics.setColor(250-n*7,150+n*3,n*3);
                GameCanvas.screenGraphics.fillRect(37+3*n+2,GameCanvas.screenHeight-20+2,2,3);
			}
		}
		GameCanvas.loadStep++;
		// mainPlayer was left on sequence 2, so setSequence(0) really switches it; if it were
		// already on 0, the call would change nothing.
		if(GameCanvas.loadStep==32)
		{
            GameCanvas.loadStep=0;
            GameCanvas.gameState=5;
            GameCanvas.mainPlayer.setSequence(0);
		}
	}

	/**
	 * Each field stays null until loadAnimation runs for its type, and a repeated load replaces it
	 * with a new Animation.
	 */
	public static Animation zhaDanAnim;
	public static Animation speed1Anim;
	public static Animation speed2Anim;
	public static Animation speed3Anim;
	public static Animation xiaoChuAnim;
	public static Animation biaoAnim;
	public static Animation zhaDanXiaoChuAnim;
	public static Animation zouAnim;
	public static Animation tongGuanAnim;
	public static Animation shanGuangAnim;
	public static Animation shanDianAnim;

	/**
	 * Type codes 2..12 each select one file and one field. Any exception is printed and not
	 * rethrown, so callers cannot tell whether loading succeeded.
	 */
	public static final void loadAnimation(int type)
	{
        try
		{
			switch (type)
			{
				case 6:
                    dataStream = openResource("/speed1.dat");
                    speed1Anim = new Animation();
                    speed1Anim.load(dataStream);
                    break;
				case 7:
                    dataStream = openResource("/zhaDan.dat");
                    zhaDanAnim = new Animation();
                    zhaDanAnim.load(dataStream);
                    break;
				case 8:
                    dataStream = openResource("/xiaoChu.dat");
                    xiaoChuAnim = new Animation();
                    xiaoChuAnim.load(dataStream);
                    break;
				case 9:
                    dataStream = openResource("/zou.dat");
                    zouAnim = new Animation();
                    zouAnim.load(dataStream);
                    break;
				case 10:
                    dataStream = openResource("/zhaDanXiaoChu.dat");
                    zhaDanXiaoChuAnim = new Animation();
                    zhaDanXiaoChuAnim.load(dataStream);
                    break;
				case 11:
                    dataStream = openResource("/speed3.dat");
                    speed3Anim = new Animation();
                    speed3Anim.load(dataStream);
                    break;
				case 2:
                    dataStream = openResource("/biao.dat");
                    biaoAnim = new Animation();
                    biaoAnim.load(dataStream);
                    break;
				case 3:
                    dataStream = openResource("/speed2.dat");
                    speed2Anim = new Animation();
                    speed2Anim.load(dataStream);
                    break;
				case 4:
                    dataStream = openResource("/shanGuang.dat");
                    shanGuangAnim = new Animation();
                    shanGuangAnim.load(dataStream);
                    break;
				case 5:
                    dataStream = openResource("/shanDian.dat");
                    shanDianAnim = new Animation();
                    shanDianAnim.load(dataStream);
                    break;
				case 12:
                    dataStream = openResource("/tongGuan.dat");
                    tongGuanAnim = new Animation();
                    tongGuanAnim.load(dataStream);
                    break;
			}
            // If load throws, control jumps to the catch: the stream is not closed, and the field
            // already holds the new, partly filled Animation. An unlisted type skips every case,
            // so close runs on whatever dataStream holds; after an earlier successful load that is
            // null, and the NullPointerException is caught and printed.
            dataStream.close();
            dataStream = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same transform mapping as drawFrame, but it draws onto the given Graphics and takes its
	 * source from GameCanvas.images.
	 */
	public static final void drawFrameOn(Graphics graphics, int x, int y, int xOff,
			int yOff, int w, int h, int flipType, int spriteId)
	{
		// Flip codes not listed below keep 0, which is Sprite.TRANS_NONE, and leave the clip as it
		// was before the call.
		int flip  = 0;
		// map the file's flip codes to Sprite transforms
		switch (flipType)
		{
			 case 0:
			 {
				flip  = Sprite.TRANS_NONE;
				graphics.setClip(x, y, w, h);
				break;
			 }
			 case 1:
			 {
				flip  = Sprite.TRANS_MIRROR;
				graphics.setClip(x, y, w, h);
				break;
			 }
			 case 2:
			 case 9:
			 {
				flip  = Sprite.TRANS_MIRROR_ROT180;
				graphics.setClip(x, y, w, h);
				break;
			 }
			 case 3:
			 case 8:
			 {
				flip  = Sprite.TRANS_ROT180;
				graphics.setClip(x, y, w, h);
				break;
			 }
			 case 4:
			 {
				flip  = Sprite.TRANS_ROT90;
				// A quarter turn swaps the on-screen width and height, so the clip is h wide and w
				// tall: a 20x10 region rotated 90 degrees covers 10x20.
				graphics.setClip(x, y, h, w);
				break;
			 }
			 case 5:
			 {
				flip  = Sprite.TRANS_MIRROR_ROT90;
				graphics.setClip(x, y, h, w);
				break;
			 }
			 case 16:
			 {
				flip  = Sprite.TRANS_ROT270;
				graphics.setClip(x, y, h, w);
				break;
			 }
			 case 17:
			 {
				flip  = Sprite.TRANS_MIRROR_ROT270;
				graphics.setClip(x, y, h, w);
				break;
			 }
		}
        // Any exception from drawRegion, such as a region outside the image, is swallowed, so that
        // part draws nothing but the clip is still reset below.
        try {
            graphics.drawRegion(GameCanvas.images[spriteId], xOff, yOff, w, h, flip, x, y, Graphics.TOP|Graphics.LEFT);
        }
        catch(Exception ignored) {
        }
        // Restores the full-screen clip so later drawing on graphics is not cut to this
        // part.
        graphics.setClip(0, 0, 176, GameCanvas.screenHeight);
	}

	/**
	 * Draws a region of sprites[spriteId] onto GameCanvas.screenGraphics with the same flip-code
	 * mapping as drawFrameOn.
	 */
	public static final void drawFrame(int x, int y, int xOff, int yOff, int w,
			int h, int pixelFlipType, int spriteId)
	{
		int flip = 0;

		// map the file's flip codes to Sprite transforms
		switch (pixelFlipType)
		{
            case 0:
                flip = Sprite.TRANS_NONE;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;

            case 1:
                flip = Sprite.TRANS_MIRROR;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;

            case 2:
            case 9:
                flip = Sprite.TRANS_MIRROR_ROT180;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;

            case 3:
            case 8:
                flip = Sprite.TRANS_ROT180;
                GameCanvas.screenGraphics.setClip(x, y, w, h);
                break;

            case 4:
                flip = Sprite.TRANS_ROT90;
                GameCanvas.screenGraphics.setClip(x, y, h, w);
                break;

            case 5:
                flip = Sprite.TRANS_MIRROR_ROT90;
                GameCanvas.screenGraphics.setClip(x, y, h, w);
                break;

            case 16:
                flip = Sprite.TRANS_ROT270;
                GameCanvas.screenGraphics.setClip(x, y, h, w);
                break;

            case 17:
                flip = Sprite.TRANS_MIRROR_ROT270;
                GameCanvas.screenGraphics.setClip(x, y, h, w);
                break;
		}
        try {
            GameCanvas.screenGraphics.drawRegion(sprites[spriteId], xOff, yOff, w, h, flip, x, y, Graphics.TOP|Graphics.LEFT);
        }
        catch(Exception ignored) {
        }
        // Resets the clip to the full 176-pixel-wide screen, so later drawing is not limited to
        // this part's rectangle.
        GameCanvas.screenGraphics.setClip(0, 0, 176, GameCanvas.screenHeight);

	}
}
