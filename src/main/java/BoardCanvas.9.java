import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BoardCanvas extends FullCanvas implements Runnable
{
    public int boardOffsetX = 16;
    public int boardOffsetY = 16;
    public byte fadeLevel = 0;
    public int cursorPositionX = 0;
    public int cursorPositionY = 0;
    public int commandDelaySet = 0;
    public int aniSpeedOffset = 0;
    public int firePositionY = 122;
    public boolean resultShown = false;
    public boolean bubbleAdded = false;
    public boolean musicBoss = false;
    public boolean bossSelected = false;
    public int volumeStep = 35;
    public boolean debugMode = false;
    public boolean notStarted = true;
    public static Player Player_array[] = new Player[15];
    public static boolean mediaApiIsAvailable = false;
    public static int CurrentPlay = -1;
    public static VolumeControl vc;
    public boolean wideCursor = false;
    public boolean dropping = false;
    public boolean firing = false;
    public boolean bigFrame = false;
    public boolean quit = false;
    public boolean animationsReady = false;
    public boolean falling = false;
    public boolean bossAttacking = false;
    public boolean levelFailed = false;
    public boolean levelCleared = false;
    public boolean settled = false;
    public boolean bossStage = false;
    public byte countdown = 6;
    public byte animPhase = 0;
    public boolean paused = false;
    public boolean canAct = true;
    public byte blinkState = 0;
    public byte level = 1;
    public byte volumeValue = 11;
    public static int posTable[][];
    public int stage = 6;
    public static Image img[];
    public static int board[][];
    public static Animation animFrame;
    public static Animation animAttack;
    public static Animation animBossBullet;
    public static Animation animBackground;
    public static Animation animOwl;
    public static Animation animEffect;
    public static Animation animBoss;
    public static Animation animStage;
    public static Animation animChain;
    public static Graphics g;
    public static long tick;
    public static int screenHeight;
    public int cursorFrameX = -7;
    public int cursorFrameY = -7;
    public int bigFrameX;
    public int bigFrameY;
    private long frameDelay = 10L;


	public final void drawBubble ( int tile, int x, int y, int srcX, int srcY, int col, int row )
	{
	    int drawY = y + boardOffsetY;
	    if ( tile < 38 )
	    {
	        srcX = posTable[ tile ][ 0 ];
	        srcY = posTable[ tile ][ 1 ];
	    }
	    if ( tile > 69 )
	    {
	        srcX = posTable[ tile - 70 ][ 0 ];
	        srcY = posTable[ tile - 70 ][ 1 ];
	    }
	    else if ( tile > 59 )
	    {
	        srcX = posTable[ tile - 60 ][ 0 ];
	        srcY = posTable[ tile - 60 ][ 1 ];
	    }
	    if ( tile > 19 && tile < 28 )
	    {
	        if ( level != 5 && level != 8 )
	        {
	            g.setClip( x + 2, drawY, 19, 20 );
	            g.drawImage( img[ 39 ], x + 2 - srcX, drawY - srcY, 20 );
	            // countdown reached zero: the tile turns into a plain bubble
	            if ( countdown == 0 && !firing && !dropping && !falling && !paused && canAct && !bossAttacking && !bossSelected )
	            {
	                // The countdown tile becomes tile 38 during drawing, but only when nothing is
	                // moving, paused or boss-driven. Clearing settled and setting bubbleAdded lets
	                // the game loop pick up the change.
	                board[ col ][ row ] = 38;
	                settled = false;
	                bubbleAdded = true;
	            }
	        }
	        else
	        {
	            // Only levels 5 and 8 use this table. tile-20 maps tiles 20 to 27 onto its eight
	            // entries.
	            byte offsets[][] = { { 60, 70 }, { 20, 70 }, { 0, 70 }, { 40, 50 }, { 40, 70 }, { 20, 50 }, { 0, 50 }, { 60, 50 } };
	            g.setClip( x + 1, drawY + 1, 20, 20 );
	            g.drawImage( img[ 39 ], x + 1 - offsets[ tile - 20 ][ 0 ], drawY + 1 - offsets[ tile - 20 ][ 1 ], 20 );
	        }
	        // countdown digit
	        g.setClip( x + 8, drawY + 7, 7, 10 );
	        // Countdown digits sit 7 px apart in a row 40 px down the strip. For example,
	        // countdown 3 shifts the image 21 px left.
	        g.drawImage( img[ 39 ], x + 8 - countdown * 7, drawY + 7 - 40, 20 );
	    }
	    else if ( tile == 38 )
	    {
	        g.setClip( x, drawY, 22, 20 );
	        g.drawImage( img[ 50 ], x - 76, drawY, 20 );
	    }
	    else if ( tile > 39 && tile < 58 )
	    {
	        if ( tile > 49 )
	        {
	            // Tiles 50 to 57 fold onto 40 to 47 so both ranges share one offset table.
	            tile -= 10;
	        }
	        int offsets[][] = { { 57, 19 }, { 19, 19 }, { 0, 19 }, { 38, 0 }, { 38, 19 }, { 19, 0 }, { 0, 0 }, { 57, 0 } };
	        g.setClip( x + 1, drawY - 1, 19, 19 );
	        g.drawImage( img[ 50 ], x + 1 - offsets[ tile - 40 ][ 0 ], drawY - 1 - offsets[ tile - 40 ][ 1 ], 20 );
	    }
	    else if ( tile == 28 )
	    {
	        g.setClip( x + 1, drawY, 20, 19 );
	        // Cycles three 20 px frames with tick. For example, tick 5 gives 5 % 3 = 2 and a 40 px
	        // shift.
	        g.drawImage( img[ 40 ], ( int ) ( x + 1 - tick % 3L * 20L ), drawY, 20 );
	    }
	    else
	    {
	        g.setClip( x, drawY, 22, 20 );
	        if ( stage != 1 && animPhase <= 3 )
	        {
	            if ( stage == 18 )
	            {
	                g.drawImage( img[ 42 ], x - srcX, drawY - srcY, 20 );
	            }
	            else
	            {
	                g.drawImage( img[ 44 ], x - srcX, drawY - srcY, 20 );
	            }
	        }
	        else if ( blinkState > 1 )
	        {
	            // The tile matching level - 1 always gets a different sprite from other tiles.
	            if ( tile == level - 1 )
	            {
	                g.drawImage( img[ 44 ], x - srcX, drawY - srcY, 20 );
	            }
	            else
	            {
	                g.drawImage( img[ 43 ], x - srcX, drawY - srcY, 20 );
	            }
	        }
	        else
	        {
	            int normal = 1;
	            // cells lit on each step of the diagonal shine sweep: { column, line }
	            int waveCells[][][] = { { { 0, -2 } }, { { 0, 0 }, { 1, -1 }, { 2, -2 } }, { { 0, 2 }, { 1, 1 }, { 2, 0 }, { 3, -1 }, { 4, -2 } },
	                    { { 0, 4 }, { 1, 3 }, { 2, 2 }, { 3, 1 }, { 4, 0 }, { 5, -1 }, { 6, -2 } },
	                    { { 0, 6 }, { 1, 5 }, { 2, 4 }, { 3, 3 }, { 4, 2 }, { 5, 1 }, { 6, 0 } },
	                    { { 0, 8 }, { 1, 7 }, { 2, 6 }, { 3, 5 }, { 4, 4 }, { 5, 3 }, { 6, 2 } },
	                    { { 2, 8 }, { 3, 7 }, { 4, 6 }, { 5, 5 }, { 6, 4 } }, { { 4, 8 }, { 5, 7 }, { 6, 6 } }, { { 6, 8 } } };
	            // Only ticks 0 to 8 of every 30 light one step of the shine; the other 21 ticks
	            // draw every bubble plain. The sweep is skipped during boss attacks and boss
	            // stages.
	            if ( tick % 30 >= 0L && tick % 30 < 9L && !bossAttacking && !bossStage )
	            {
	                for ( int k = 0 ; k < waveCells[ ( int ) ( tick % 30 ) ].length ; k++ )
	                {
	                    if ( x / 17 == waveCells[ ( int ) ( tick % 30 ) ][ k ][ 0 ] && ( drawY - boardOffsetY ) / 10 - 2 == waveCells[ ( int ) ( tick % 30 ) ][ k ][ 1 ] )
	                    {
	                        normal = 0;
	                        if ( tile == level - 1 )
	                        {
	                            // Images load lazily, so each sprite is loaded just before
	                            // drawing. loadImage does nothing once the slot is filled.
	                            loadImage( 44 );
	                            g.drawImage( img[ 44 ], x - srcX, drawY - srcY, 20 );
	                        }
	                        else
	                        {
	                            loadImage( 43 );
	                            g.drawImage( img[ 43 ], x - srcX, drawY - srcY, 20 );
	                        }
	                    }
	                }
	            }
	            if ( normal != 0 )
	            {
	                if ( tile == level - 1 )
	                {
	                    loadImage( 42 );
	                    g.drawImage( img[ 42 ], x - srcX, drawY - srcY, 20 );
	                }
	                else
	                {
	                    loadImage( 41 );
	                    g.drawImage( img[ 41 ], x - srcX, drawY - srcY, 20 );
	                }
	            }
	        }
	    }
	    if ( tile > 59 )
	    {
	        // Red and green drop 15 per fadeLevel and stop at 0. For example, fadeLevel 5 gives
	        // (180, 180, 255), and from 17 on the circle is pure blue.
	        g.setColor( Math.max( 0, 255 - fadeLevel * 15 ), Math.max( 0, 255 - fadeLevel * 15 ), 255 );
	        g.fillArc( x + 5, drawY + 4, 12, 12, 0, 360 );
	    }
	    // Restores the full 128 px wide clip so later drawing is not cut to the last cell.
	    g.setClip( 0, 0, 128, screenHeight );
	} // ---- end of method drawBubble ----


	public final void drawLargeBubble ( int tile, int x, int y, int srcX, int srcY )
	{
	    // The overlay test at the end needs the tile before the -60 and -10 reductions.
	    int originalTile = tile;
	    int drawY = y + boardOffsetY;
	    if ( tile > 59 )
	    {
	        tile -= 60;
	    }
	    if ( tile > 19 && tile < 28 )
	    {
	        if ( level != 5 && level != 8 )
	        {
	            g.setClip( x + 2, drawY, 19, 20 );
	            g.drawImage( img[ 39 ], x + 2 - srcX, drawY - srcY, 20 );
	        }
	        else
	        {
	            byte offsets[][] = { { 60, 70 }, { 20, 70 }, { 0, 70 }, { 40, 50 }, { 40, 70 }, { 20, 50 }, { 0, 50 }, { 60, 50 } };
	            g.setClip( x + 1, drawY + 1, 20, 20 );
	            g.drawImage( img[ 39 ], x + 1 - offsets[ tile - 20 ][ 0 ], drawY + 1 - offsets[ tile - 20 ][ 1 ], 20 );
	        }
	        g.setClip( x + 8, drawY + 7, 7, 10 );
	        g.drawImage( img[ 39 ], x + 8 - countdown * 7, drawY + 7 - 40, 20 );
	    }
	    else if ( tile == 38 )
	    {
	        g.setClip( x, drawY, 22, 20 );
	        g.drawImage( img[ 50 ], x - 76, drawY, 20 );
	    }
	    else if ( tile > 39 && tile < 58 )
	    {
	        if ( tile > 49 )
	        {
	            tile -= 10;
	        }
	        int offsets[][] = { { 57, 19 }, { 19, 19 }, { 0, 19 }, { 38, 0 }, { 38, 19 }, { 19, 0 }, { 0, 0 }, { 57, 0 } };
	        g.setClip( x + 1, drawY - 1, 19, 19 );
	        g.drawImage( img[ 50 ], x + 1 - offsets[ tile - 40 ][ 0 ], drawY - 1 - offsets[ tile - 40 ][ 1 ], 20 );
	    }
	    else if ( tile == 28 )
	    {
	        g.setClip( x + 1, drawY, 20, 19 );
	        g.drawImage( img[ 40 ], ( int ) ( x + 1 - tick % 3L * 20L ), drawY, 20 );
	    }
	    else
	    {
	        // Large bubbles use a 31 x 28 clip, and the caller's srcX and srcY are always used
	        // here.
	        g.setClip( x, drawY, 31, 28 );
	        if ( tile == level - 1 )
	        {
	            g.drawImage( img[ 46 ], x - srcX, drawY - srcY, 20 );
	        }
	        else if ( stage == 18 )
	        {
	            g.drawImage( img[ 46 ], x - srcX, drawY - srcY, 20 );
	        }
	        else
	        {
	            g.drawImage( img[ 45 ], x - srcX, drawY - srcY, 20 );
	        }
	    }
	    if ( originalTile > 59 )
	    {
	        g.setColor( Math.max( 0, 255 - fadeLevel * 15 ), Math.max( 0, 255 - fadeLevel * 15 ), 255 );
	        g.fillArc( x + 5, drawY + 4, 12, 12, 0, 360 );
	    }
	    g.setClip( 0, 0, 128, screenHeight );
	} // ---- end of method drawLargeBubble ----


	public final void drawCursorFrame ( )
	{
	    // Action 0 is the narrow cursor, 1 the wide one and 2 the big frame. Exactly one of the
	    // two branches runs.
	    if ( !bigFrame )
	    {
	        if ( debugMode )
	        {
	            System.out.println( "\u7ed8\u5236\u5c0f\u6846" );
	        }
	        if ( wideCursor )
	        {
	            animFrame.setAction( 1 );
	            animFrame.setPosition( cursorFrameX + 28, cursorFrameY + 29 + boardOffsetY );
	        }
	        else
	        {
	            animFrame.setAction( 0 );
	            animFrame.setPosition( cursorFrameX + 22, cursorFrameY + 29 + boardOffsetY );
	        }
	    }
	    if ( bigFrame )
	    {
	        if ( debugMode )
	        {
	            System.out.println( "\u7ed8\u5236\u5927\u6846" );
	        }
	        animFrame.setAction( 2 );
	        animFrame.setPosition( bigFrameX + 43 - 4, bigFrameY + 43 );
	    }
	    animFrame.draw( );
	    // Leaves the colour white for whoever draws next.
	    g.setColor( 16777215 );
	} // ---- end of method drawCursorFrame ----


	public final void updateAnimations ( )
	{
	    // The other animations are updated only while animFrame exists and animationsReady is set.
	    // The boss animation is updated only on level 9.
	    if ( animFrame != null && animationsReady )
	    {
	        animFrame.update( );
	        animAttack.update( );
	        animChain.update( );
	        animBackground.update( );
	        animBossBullet.update( );
	        animOwl.update( );
	        if ( level == 9 )
	        {
	            animBoss.update( );
	        }
	        animStage.update( );
	        animEffect.update( );
	    }
	} // ---- end of method updateAnimations ----


	public final void loadImage ( int number )
	{
	    try
	    {
	        if ( img[ number ] == null )
	        {
	            // Image N is read from resource "/N.png". On failure the slot stays null and the
	            // next call tries again.
	            img[ number ] = Image.createImage( "/" + number + ".png" );
	            System.out.println( "load " + number );
	        }
	    }
	    catch ( Exception ex )
	    {
	        ex.printStackTrace( );
	        System.out.println( "5" );
	    }
	} // ---- end of method loadImage ----


    public  static void unloadImage ( int number )
	{
		if ( img[ number ]!=null){
			img[ number ] = null;
			System.out.println("clear "+number);

		}

		// A null slot makes the next loadImage read the image again.
		img[ number ] = null;
	} // ---- end of method unloadImage ----


	private static void loadPlayers()
	{
	    for ( int i = 0 ; i < Player_array.length ; i ++ )
	    {
	        // Returns at the first filled slot, so once slot 0 holds a player a repeat call loads
	        // nothing.
	        if ( Player_array[ i ] != null )
	          return;
	        try
	        {
	            InputStream _as = "a".getClass()
	                                    .getResourceAsStream( "/" + i + ".mid" );

                // Track N comes from "/N.mid". A failed track leaves its slot null and loading
                // continues with the next one.
                Player_array[ i ] = Manager.createPlayer( _as, "audio/midi" );
	            Player_array[ i ].realize();
	        }
	        catch(Exception ex )
	        {
	        }
	    }
	} // ---- end of method loadPlayers ----


	/**
	 * Play Specified player
	 */
	private void playPlayer ( int i )
	{
	    if( !mediaApiIsAvailable )
	        return;
	    // While a boss track is playing, tracks 10 and 11 are not restarted.
	    if( (i == 10 || i == 11) && musicBoss)
	        return;
	    // A track that is already playing is left alone, except track 2, which goes through
	    // realize, prefetch and the volume step again.
	    if ( CurrentPlay == i )
	        if ( Player_array[ CurrentPlay ].getState( ) == Player.STARTED )
	            if ( (i != 2) )
	                return;
	    try
	    {
	        if ( CurrentPlay != -1 && CurrentPlay != i )
	            stopPlayer();
	        Player_array[ i ].realize( );
	        Player_array[ i ].prefetch( );
	        // In stage 50 the track is only prefetched. CurrentPlay and musicBoss keep their old
	        // values.
	        if ( stage != 50 )
	        	Player_array[ i ].start( );
	        try
	        {
	            vc
	                    = ( VolumeControl )( ( Controllable )Player_array[ i ] ).getControl( "VolumeControl" );
	        }
	        catch (Exception ex )
	        {
	            ex.printStackTrace( );
	        }
	        // The volume level is (4 - volumeValue / 11) * volumeStep. For example, 11 gives 105,
	        // which VolumeControl clamps to 100, 33 gives 35, and 44 gives 0.
	        vc.setLevel( ( 4 - volumeValue / 11 ) * volumeStep );

	        // Polls every 50 ms until the player reports STARTED, and calls start again only when
	        // no track is current.
	        while ( Player_array[ i ].getState( ) != Player.STARTED && stage != 50 )
	        {
	            if ( CurrentPlay == -1 && stage != 50 )
	            {
	                 Player_array[ i ].start( );
	            }
	            try
	            {
	                synchronized ( this )
	                {
	                     wait( 50L );
	                }
	            }
	            catch ( Exception ex )
	            {
	            }
	        }
	        if( stage != 50 )
	        {
	            CurrentPlay = (byte) i;
                if ( (i == 10 || i == 11) )
                     musicBoss = true;
                else
                    musicBoss = false;
            }
        }
        catch ( Exception ex )
        {
        }
    } // ---- end of method playPlayer ----


	/**
	 * Stop Current Player
	 */
	private void stopPlayer ( )
	{
	    // Stage 6, the starting stage, never stops music.
	    if ( stage  == 6 )
	        return;
	    try
	    {
	        if ( CurrentPlay != -1 )
	        {
	            if( Player_array[ CurrentPlay ].getState() ==
	                Player.STARTED )
	            {
	            	Player_array[ CurrentPlay ].stop();
	            }
	            // deallocate releases the prefetched data, which is why playPlayer runs realize
	            // and prefetch before each start.
	            Player_array[ CurrentPlay ].deallocate( );
	        }
	        CurrentPlay = -1;
	    }
	    catch (Exception ex )
	    {
	        ex.printStackTrace();
	    }
	} // ---- end of method stopPlayer ----


	/**
	 * Main thread: updates the game and picks the music for the current stage.
	 */
	public final void run ( )
	{
		try
		{
			try
			{
				while ( !quit )
				{
				    updateAnimations( );
				    updateGame( );
				    // volumeValue 44 means silence, so media playback is turned off for the rest
				    // of the run.
				    if ( volumeValue == 44 )
				        mediaApiIsAvailable = false;
				    // Stage 1 plays track 9 before the game starts and on the result screen, track
				    // 11 on boss stages, and track 14 otherwise.
				    if ( stage == 1 )
				    {
				        if ( notStarted )
				            playPlayer( 9 );
				        else if ( resultShown )
				            playPlayer( 9 );
				        else if ( bossStage )
				            playPlayer( 11 );
				        else
				            playPlayer( 14 );
				    }
				    else if ( stage != 10 )
				    {
				        if ( stage == 11 )
				        {
				            // If stage 11 is neither cleared nor failed, the current track keeps
				            // playing.
				            if ( levelCleared )
				                playPlayer( 8 );
				            else if ( levelFailed )
				                playPlayer( 6 );
				        }
				        else if ( stage == 12 )
				        {
				            if ( bossStage )
				                playPlayer( 7 );
				            else
				                playPlayer( 10 );
				        }
				        else if ( stage != 1 && stage != 50 && stage != 6 )
				            playPlayer( 6 );
				        else if ( stage == 20 )
				            playPlayer( 6 );
				        else if ( stage != 10 && stage != 50 )
				            blinkState = 0;
				    }

					// One frame is 10 ms plus commandDelaySet.
					Thread.sleep( frameDelay + commandDelaySet );

					// tick stays frozen in stage 20, which also freezes the tick-driven animation
					// and the shine.
					if( stage != 20 )
				          tick += 1L;
				} // end of while
			}
			catch ( Exception ex )
			{
			}

			// Any exception leaves the loop the same way quit does, so music stops before the
			// application exits.
			stopPlayer( );

			GMIDlet.quitApp();
		} // end of try
		catch ( Exception ex )
		{
		    return;
		}
	} // ---- end of method run ----

}
