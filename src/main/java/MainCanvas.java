import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

	public final class MainCanvas
extends GameCanvas
implements Runnable
{
	public					Random			random = new Random();
	public					TiledLayer		mapLayer;
	public					short			rulesPage;
	public					short			dropCount;
	public					short			dropInterval;
	public					short			waveCount;
	public					int				frameDelay;
	public					int				score;
	public					int				clearedCount;
	public					int				targetCount;
	public					int				secondsLeft;
	public					int				shownScore;
	public					int				shownSeconds;
	public					int				shownCleared;
	public					boolean			levelPending;
	public					boolean			bonusShowing;
	public					boolean			running;
	public					boolean			hidden;
	public					MyMIDlet		midlet;
	public					int				state;
	public					int				subState;
	public					int				level;
	public					int				animFrame;
	public					int				animTick;
	public					int				bgVariant;
	public					int				tileTick;
	public					int				tileFrame;
	public					int				lives;
	public					int				difficulty;
	public					boolean			leftPressed;
	public					boolean			rightPressed;
	public					boolean			upPressed;
	public					boolean			downPressed;
	public					boolean			firePressed;
	public					boolean			menuPressed;
	public					int				screenWidth;
	public					int				centerX;
	public					int				halfLogoWidth;
	public					int				screenHeight;
	public					int				boardLeft;
	public					int				boardRight;
	public					int				bonusY;
	// the game phase start time. it keeps the level time for 'time left'
	// and is also used for the animations of the menu pages.
	public					long			phaseStart;
	// the start of each frame, used to keep the frame rate.
	public					long			frameStart;
	public					long			frameElapsed;
	public					long			timeLimit;
	public					long			timeLeft;
	public					long			dropStart;
	public					long			bonusEnd;
	public					int				menuSelection			= 1;
	public					HighscoreStore	highscores;
	public					boolean			musicOn					= false;
	public					boolean			vibrationOn				= false;

	public					StringBuffer	hudText					= new StringBuffer();
	public					StringBuffer	scoreText				= new StringBuffer();
	public					StringBuffer	timeText				= new StringBuffer();
	public					StringBuffer	clearedText				= new StringBuffer();
	public					StringBuffer	goalText				= new StringBuffer();

	public					Graphics		gfx;
	public					Player			music;

	public					int				scratchIndex;
	public					int				moveDir;
	public					int				scratchX;
	public					int				scratchY;

	public					int				rankIndex;
	public					int				comboCount;
	public					int				gemTypes;
	public					int				fallSpeed;
	public					int				specialKinds;
	public					int				stoneCount;
	public					int				startRows;
	public					int				batchSize;
	public					int[][]			grid;
	public					int[][]			markGrid;
	public					char[]			nameChars;

	public					Image			menuImage;
	public					Image			gemsImage;
	public					Image			bgImage;
	public					Image			bgImage2;
	public					Image			meltImage;
	public					Image			fontImage;
	public					Image			barImage;
	public					Image			babeHairImage;
	public					Image			babeHairImage2;
	public					Image			butterflyImage;
	public					Image			butterflyFlashImage;
	public					Image			menuBabeImage1;
	public					Image			menuBabeImage2;
	public					Image			fireImage;
	public					Image			endscreenImage;
	public					Image			rulesImage;
	public					Image[]			gemIcons;

	public					SpriteGroup		gemSprites;
	public					SpriteGroup		meltSprites;
	public					SpriteGroup		butterflySprites;
	public					SpriteGroup		flashSprites;
	public					SpriteGroup		rowFireSprites;
	public					SpriteGroup		columnFireSprites;
	public					CellQueue		explosionQueue;
	public					CellQueue[]		chainQueues				= new CellQueue[64];
	private					int				chainDepth				= -1;

	static
	{
		// looks up the small monospace font once.
		Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}

	public final static		StringBuffer	loadGameLabel			= new StringBuffer( "load game" );
	public final static		StringBuffer	startGameLabel			= new StringBuffer( "start a new game" );
	public final static		StringBuffer	highscoreLabel			= new StringBuffer( "highscore" );
	public final static		StringBuffer	rulesLabel				= new StringBuffer( "rules" );
	public final static		StringBuffer	quitLabel				= new StringBuffer( "quit" );
	public final static		StringBuffer	vibrationOnLabel		= new StringBuffer( "vibration on" );
	public final static		StringBuffer	vibrationOffLabel		= new StringBuffer( "vibration off" );
	public final static		StringBuffer	setDifficultyLabel		= new StringBuffer( "set difficulty" );
	public final static		StringBuffer	easyLabel				= new StringBuffer( "easy" );
	public final static		StringBuffer	normalLabel				= new StringBuffer( "normal" );
	public final static		StringBuffer	hardLabel				= new StringBuffer( "hard" );
	public final static		StringBuffer	backLabel				= new StringBuffer( "back" );
	public final static		StringBuffer	pausedLabel				= new StringBuffer( "paused" );
	public final static		StringBuffer	resumeLabel				= new StringBuffer( "resume" );
	public final static		StringBuffer	giveUpLabel				= new StringBuffer( "give up" );
	public final static		StringBuffer	saveAndQuitLabel		= new StringBuffer( "save and quit" );
	public final static		StringBuffer	soundOnLabel			= new StringBuffer( "sound is on" );
	public final static		StringBuffer	soundOffLabel			= new StringBuffer( "sound is off" );
	public final static		StringBuffer	gameOverLabel			= new StringBuffer( "game over" );
	public final static		StringBuffer	outOfTimeLabel			= new StringBuffer( "out of time" );
	public final static		StringBuffer	gemOverflowLabel		= new StringBuffer( "gem overflow" );
	public final static		StringBuffer	levelCompletedLabel		= new StringBuffer( "level completed" );
	public final static		StringBuffer	slashLabel				= new StringBuffer( "/" );
	public final static		StringBuffer	pressLeftRightLabel		= new StringBuffer( "press left and right" );
	public final static		StringBuffer	keyReturnLabel			= new StringBuffer( "or key 5 to return." );
	public final static		StringBuffer	comboBonusLabel			= new StringBuffer( "combo bonus" );

	/**
	 * (16*6 - 4*6)/10 = 7 pixels, the shift per menu row from the longest label toward the
	 * shortest.
	 */
	private final static	int				menuGap					= (startGameLabel.length()*6 - quitLabel.length()*6) / 10;

	// texts for the rules pages.
	public final static		StringBuffer[][]
		rulesText = {
			{	// 0. basic instruction.
				new StringBuffer( " conquer the ladies" ), new StringBuffer( " of your dreams by " ),
				new StringBuffer( "the most effective " ), new StringBuffer( "method: bring them " ),
				new StringBuffer( "a lot of jewelery !" ), new StringBuffer( "give as much as you" ),
				new StringBuffer( "can at once. do not" ), new StringBuffer( "even try with less " ),
				new StringBuffer( "than three of them." ), new StringBuffer( "but do take care of" ),
				new StringBuffer( "the passing time..." )
			},
			{	// 1. basic gem instruction.
				new StringBuffer( "you can align the  " ), new StringBuffer( "falling gems left  " ),
				new StringBuffer( "and right with keys" ), new StringBuffer( "4 and 6. to change " ),
				new StringBuffer( "the order of them  " ), new StringBuffer( "press key 5. quicken" ),
				new StringBuffer( "the drop by pressing" ), new StringBuffer( "key 8. you can see  " ),
				new StringBuffer( "how many gems you  " ), new StringBuffer( "have to gather on the" ),
				new StringBuffer( "bottom of the screen." )
			},
			{	// 2. life and overflow instruction.
				new StringBuffer( "the remaining tries" ), new StringBuffer( "of yours are shown " ),
				new StringBuffer( "on the left side of" ), new StringBuffer( "the screen.you lose" ),
				new StringBuffer( "one each time when " ), new StringBuffer( "you run out of time" ),
				new StringBuffer( "or the gems have no" ), new StringBuffer( "more room on the top" ),
				new StringBuffer( "of the screen.but on" ), new StringBuffer( "every 10th level an" ),
				new StringBuffer( "extra life is awarded" )
			},
			{	// 3. special gems instruction.
				new StringBuffer( "-the explanation of-" ), new StringBuffer( " -the special gems- " ),
				new StringBuffer( "--------------------" ), new StringBuffer( "    a stone. try to " ),
				new StringBuffer( "           blast it." ), new StringBuffer( "   blows the adjacent" ),
				new StringBuffer( "                gems." ), new StringBuffer( "    detonates the row" ),
				new StringBuffer( "     next to itself." ), new StringBuffer( "    takes down the" ),
				new StringBuffer( "      whole column." )
			}
		};

	// this is a GameCanvas. It doesn't repaint automatically, it uses a thread to update.
	public MainCanvas( final MyMIDlet midlet )
	{
		// With false, key events still reach keyPressed and keyReleased, which handleKey needs.
		super( false );
		// the height before full screen mode, so that run() can sense when it changed.
		screenHeight = getHeight();
		setFullScreenMode( true );
		this.midlet = midlet;
		gfx = getGraphics();
	}

	// main loop of the game engine.
	public final void run()
	{
		// waits until the full screen mode has changed the screen size, at most a second, since on
		// some devices full screen mode keeps the height.
		for ( int wait = 0; wait < 50 && getHeight() == screenHeight; wait++ )
			try {
				Thread.sleep( 20 );
			} catch ( InterruptedException ex ) {}
		screenHeight	= getHeight();
		screenWidth		= getWidth();
		centerX			= screenWidth / 2;
		boardLeft		= centerX - 40;
		boardRight		= boardLeft + 80;

		try
		{
			// running is checked only between states, so stop() takes effect after the current
			// state method returns.
			while ( running ) {
				frameStart = System.currentTimeMillis();
				switch( state )
				{
					case 0: showSplash(); break;
					case 2: mainMenu(); break;
					case 5: difficultyMenu(); break;
					case 3: showHighscores(); break;
					case 4: showRules(); break;
					case 6: loadGame(); break;
					// Returning from the game always selects "start a new game" in the menu.
					case 1: playLoop(); menuSelection = 1; break;
				}
				// waits for the rest of the frame.
				waitFrame();
			}
			// the game has been quit.
			highscores.close();
			if ( music != null ) music.close();
		}
		// on an unexpected failure an error message is shown.
		catch ( Exception exc ) {
			firePressed = false;
			exc.printStackTrace();
			// white letters on black background.
			gfx.setColor( 0x000000 );
			gfx.fillRect( 0, 0, screenWidth, screenHeight );
			gfx.setColor( 0xffffff );
			gfx.drawString( "Sorry, an error has occured.", 0, 0, 0 );
			gfx.drawString( "Please try to reinstall the software.", 0, 20, 0 );
			gfx.drawString( exc.toString(), 0, 40, 0 );
			flushGraphics();
		}
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	// the state controlling while the player plays.
	private void playLoop()
	{
		while( state == 1 ) {
			frameStart = System.currentTimeMillis();
			switch( subState )
			{
				case 1: dropNewGems(); break;
				case 2: moveGems(); break;
				case 5: resolveMatches(); break;
				case 6: animateMelt(); break;
				case 7: collapseGems(); break;
				case 9: startLevel(); break;
				case 11: gameWon(); break;
				case 20: showFailure( 1 ); break;
				case 21: showFailure( 2 ); break;
				case  4: pushRow(); break;
				case 12: readyCountdown(); break;
				case 22: levelComplete(); break;
			}
			// the menu key or hiding the canvas pauses the game.
			if ( menuPressed | hidden ) {
				// hidden stays true until showNotify, so while the canvas is hidden the pause menu
				// reopens on the next frame after it closes.
				menuPressed = false;
				waitFrame();
				pauseMenu();
			}
			// the level time runs only in the playing sub states.
			if ( subState < 9 ) updateTimer();
			// gameWon() draws its own end screen, so the game screen isn't drawn under it.
			if ( subState != 11 ) drawGame();
			// the real screen update.
			flushGraphics();
			if ( subState == 3 ) {
				System.currentTimeMillis();
			}
			waitFrame();
		}
		clearSprites();
		// After a game over, subState is still 20 or 21, and after the last level 11, so the
		// highscore entry is offered. Give up leaves another sub state and skips it.
		if ( subState > 19 || subState == 11 ) enterHighscore();
	}

	// the level needs be created.
	private void startLevel()
	{
		// on a new level the parameters of that level are set.
		if ( levelPending ) {
			// Parameters add up from the last reset on level 1, 10, 20, 30 or 40. Example: on
			// normal, level 1 has 40 s and a target of 30; level 2 has 50 s and 35; level 3 has 65
			// s and 40.
			switch ( level ) {
				// Difficulty 0, 1 or 2 gives 30, 40 or 50 seconds on level 1.
				case 1: timeLimit = 40 + (difficulty * 10 - 10); fallSpeed = 1; targetCount = 30; startRows = 3; bgVariant = 0; gemTypes = 4; specialKinds = 0; stoneCount = 0; batchSize = 2; break;
				case 12: case 22: case 32: case 42:
				case 2: targetCount += 5; timeLimit += 10; break;
				case 13: case 23: case 33: case 43:
				case 3: timeLimit += 15; targetCount += 5; break;
				case 14: case 24: case 34: case 44:
				// dropInterval halves only above 2. Example: on level 10 it is 40, then 20 on
				// level 14 and 10 on level 18.
				case 4: if ( dropInterval > 2 ) dropInterval /= 2; break;
				case 25: case 35: case 45:
				case 15: case 5: targetCount += 10; timeLimit += 25; bgVariant = 1; break;
				case 16: case 26: case 36: case 46:
				case 6: startRows = 2; break;
				case 17: case 27: case 37: case 47:
				case 7:	targetCount += 10; timeLimit += 30; break;
				case 18: case 28: case 38: case 48:
				case 8: if ( dropInterval > 2 ) dropInterval /= 2; targetCount += 5; break;
				case 19: case 29: case 39: case 49:
				case 9: timeLimit += 30; targetCount += 15; startRows = 4; break;

				// more specials.
				case 10: timeLimit = 45 + (difficulty * 10 - 10); fallSpeed = 1; targetCount = 40; startRows = 1; bgVariant = 0; gemTypes = 5; specialKinds = 1; dropInterval = 40; stoneCount = 0; batchSize = 3; break;
				case 31: case 41: case 21:
				case 11: targetCount += 5; timeLimit += 5; break;
				case 20: timeLimit = 65 + (difficulty * 10 - 10); fallSpeed = 1; targetCount = 60; startRows = 2; bgVariant = 0; specialKinds = 2; dropInterval = 35; gemTypes = 6; stoneCount = 0; batchSize = 3; break;

				// more stones, more pushes, more speed.
				case 30: timeLimit = 80 + (difficulty * 10 - 10); fallSpeed = 2; startRows = 2; targetCount = 70; bgVariant = 0; specialKinds = 3; dropInterval = 30; gemTypes = 6; stoneCount = 2; batchSize = 3; break;
				case 40: timeLimit = 95 + (difficulty * 10 - 10); startRows = 2; fallSpeed = 2; targetCount = 90; bgVariant = 0; specialKinds = 4; dropInterval = 20; gemTypes = 6; stoneCount = 5; batchSize = 3; break;

				// rush!
				case 50: timeLimit = 150; fallSpeed = 3; startRows = 3; targetCount = 150; specialKinds = 4; dropInterval = 10; gemTypes = 6; stoneCount = 10; batchSize = 4; break;
			}
		}
		// every 10th level gives an extra life.
		if ( ( levelPending & ( level % 10 == 0 ) ) ) lives++;

		// A retry after a lost life arrives with levelPending false. The values stay as they are,
		// so there is no extra life and no further increase, but the board and the timer are
		// rebuilt.
		fillBoard( startRows ); syncBoardLayer();
		// Levels without specials still evaluate dropCount % dropInterval in dropNewGems(), so the interval
		// must not be 0. The value 1 is also left unchanged by the halving on levels 4 and 8,
		// because that halving needs a value above 2.
		if ( specialKinds == 0 ) dropInterval = 1;
		clearedCount	= 0;
		dropCount		= 1;
		waveCount		= 1;
		animFrame		= 0;
		shownScore		= -1;
		shownSeconds	= -1;
		shownCleared	= -1;
		comboCount		= 0;
		levelPending	= false;
		phaseStart = System.currentTimeMillis();
		// This sets timeLeft once so the bar and the seconds show full time during the start
		// message.
		updateTimer();
		// no cells are left in the queue from the previous level.
		while ( explosionQueue.count != 0 )
			explosionQueue.remove( 0 );
		// The sub state 12 doesn't count level time, since playLoop() runs updateTimer() only below 9.
		subState = 12;
		hudText.delete( 0, hudText.length() );
		hudText.append( new StringBuffer().append( "level " ).append( level ).toString() );
		goalText.delete( 0, goalText.length() );
		goalText.append( targetCount );
	}

	// let's be ready for new level.
	private void readyCountdown() {
		if ( System.currentTimeMillis() - phaseStart > 1200 ) {
			// The text is rebuilt only once; its first letter tells whether it already holds "get
			// ready!".
			if ( hudText.charAt( 0 ) != 'g' ) {
				hudText.delete( 0, hudText.length() );
				hudText.append( "get ready!" );
			}
			if ( System.currentTimeMillis() - phaseStart > 2200 ) {
				// The level time starts here, after 1.2 s of "level n" and 1 s of "get ready!".
				frameStart = phaseStart = System.currentTimeMillis();
				subState = 1;
			}
		}
	}

	// starts the next drop.
	private void dropNewGems() {
		comboCount = 0;

		// a gem in the top row means overflow.
		scratchIndex = 8;
		while( scratchIndex != 0 ) {
			scratchIndex--;
			// Row 0 must be empty before a push. This is why pushRow() can shift every row up without
			// losing gems.
			if ( grid[ scratchIndex ][ 0 ] != 0 ) {
				subState = 20;
				return;
			}
		}

		// after every 20 + level dropped gems a new row is pushed up.
		if ( dropCount / ( 20 + level ) >= waveCount ) {
			// Example: on level 1, rows push up at dropCount 21, 42, 63. dropCount starts at 1 in
			// startLevel().
			waveCount++;
			subState = 4;
			rowFireSprites.add( 0, boardLeft, 90 );
		} else {
			// The batch starts in column 3. Example: batch 2 uses columns 3 and 4, batch 4 uses
			// columns 3 to 6.
			for ( scratchY = 3; scratchY < 3 + batchSize; scratchY++ ) {
				// every dropInterval-th gem is a special one, if the level has specials.
				if ( ( ( specialKinds != 0 ) & ( dropCount % dropInterval == 0 ) ) ) {
					// Special frames run from 6 to 5 + specialKinds; the normal frames are below
					// gemTypes.
					scratchIndex = 6 + Math.abs( random.nextInt() % specialKinds );
				} else scratchIndex = Math.abs( random.nextInt() % gemTypes );
				dropCount++;
				gemSprites.add( scratchIndex, boardLeft + scratchY * 10, 0 );
			}
			dropStart = System.currentTimeMillis();
			subState = 2;
		}
	}

	// the falling gems are controlled by the player.
	private void moveGems()
	{
		moveDir = 0;
		if ( leftPressed ) {
			moveDir = -10;
			// The flag is consumed, so one press moves the gems one column; a held key moves again
			// only on keyRepeated.
			leftPressed = false;
		}
		else if ( rightPressed ) {
			moveDir = 10;
			rightPressed = false;
		}
		else if ( downPressed ) {
			// downPressed is not cleared, so the fast drop goes on each frame until the key is
			// released.
			fastDrop();
			return;
		}
		else if ( firePressed ) {
			gemSprites.rotateGems();
			firePressed = false;
		}
		if ( moveDir != 0 )
			gemSprites.shiftGems( moveDir, boardLeft, boardRight, grid, 10 );
		// The new gems hang still for 1.5 s, during which they can be moved. After that, settle
		// runs fallSpeed times every frame.
		if ( System.currentTimeMillis() - dropStart > 1500 )
			settleGems( fallSpeed );
		if ( gemSprites.count == 0 )
			// the falling gems have landed.
			subState = 5;
	}

	// fast drop: the falling gems are settled several steps at once.
	private void fastDrop()
	{
		// Callers reach here only while gems are falling, so sprite 0 exists. A y that is a
		// multiple of 4 settles 12 steps this frame; otherwise y % 4 steps. Example: y 6 gives 2.
		scratchIndex = gemSprites.sprites[ 0 ].getY() % 4;
		if ( scratchIndex == 0 ) settleGems( 12 ); else settleGems( scratchIndex );
		if ( gemSprites.count == 0 ) subState = 5;
	}

	private void settleGems( int count )
	{
		for ( ; count != 0 ; count-- )
			gemSprites.settle( grid, boardLeft, 10, explosionQueue, 9 );
		syncBoardLayer();
	}

	// marks the clusters around the landed gems and starts melting them.
	private void resolveMatches()
	{
		// The visited bits must not carry over, otherwise an earlier cluster would block this one.
		for ( scratchY = 0; scratchY < 9; scratchY++ )
			for ( scratchX = 0; scratchX < 8; scratchX++ )
				markGrid[ scratchX ][ scratchY ] = 0;

		// The cells queued by settle are consumed here; each one starts a cluster search.
		for( scratchIndex = explosionQueue.count; scratchIndex != 0; ) {
			scratchIndex--;
			markCluster( explosionQueue.cells[ scratchIndex ].x, explosionQueue.cells[ scratchIndex ].y );
			explosionQueue.remove( scratchIndex );
		}
		// the marked cells are removed from the grid and start to melt.
		for ( scratchY = 0; scratchY < 9; scratchY++ )
			for ( scratchX = 0; scratchX < 8; scratchX++ ) {
				if ( ( markGrid[ scratchX ][ scratchY ] & 2 ) != 0 ) {
					grid[ scratchX ][ scratchY ] = 0;
					meltSprites.add( 0, boardLeft + scratchX * 10, scratchY*10 );
				}
			}

		syncBoardLayer();
		if ( meltSprites.count > 0 ) {
			subState = 6;
			// comboCount counts the melt rounds caused by one drop; dropNewGems() resets it for the next
			// drop.
			comboCount++;
		} else {
			// Example: three or more chained rounds give comboCount * 10, so 3 rounds add 30
			// points.
			if ( comboCount > 2 ) {
				addBonusScore();
			}
			subState = 1;
		}
	}

	// pushes a new row of gems up from the bottom.
	private void pushRow()
	{
		// Moving 4 pixels a frame from 0, the layer reaches -12 after three frames; then the grid
		// shift replaces the scroll.
		if ( mapLayer.getY() > -10 )
			mapLayer.setPosition( boardLeft, mapLayer.getY() - 4 );
		else {
			// the scroll is complete, the layer is reset and the grid is shifted up.
			mapLayer.setPosition( boardLeft, 0 );
			scratchY = 0;
			while ( scratchY != 8 ) {
				scratchY++;
				for ( scratchX = 8 ; scratchX > 0; ) {
					scratchX--;
					grid[ scratchX ][ scratchY - 1 ] = grid[ scratchX ][ scratchY ];
				}
			}
			for ( scratchX = 8; scratchX > 0; ) {
				scratchX--;
				// The pushed row holds only normal gems, never specials or stones.
				grid[ scratchX ][ 8 ] = Math.abs( random.nextInt() ) % gemTypes + 1;
			}
			syncBoardLayer();
			subState = 1;
		}
	}

	// updates the melting gems.
	private void animateMelt()
	{
		meltSprites.update();
		// only the first item has the sequence.
		if ( meltSprites.sprites[ 0 ].getFrame() == 0 ) {
			// All melt sprites start together, so the first one wrapping to frame 0 means the
			// whole cluster has finished.
			clearedCount += meltSprites.count;
			if ( meltSprites.count > 3 ) {
				// bonus points for big clusters.
				scratchIndex = meltSprites.count - 2;
				// A cluster above 3 gems adds 0 + 1 + ... + (count - 3). Example: 5 gems add 3,
				// plus the 1 below gives 4 points; 4 gems give 2.
				while ( scratchIndex != 0 ) {
					scratchIndex--;
					score +=  scratchIndex;
				}
			}
			// Every melt round earns 1 point, whatever its size.
			score += 1;
			// the more gems melt, the longer the vibration.
			if ( vibrationOn & ( ( scratchIndex = meltSprites.count ) != 0 ) ) {
				// Example: 3 melted gems vibrate for 200 ms.
				Display.getDisplay( midlet ).vibrate( 125 + scratchIndex * 25 );
			}
			while ( scratchIndex != 0 ) {
				scratchIndex--;
				// The butterfly position is read from sprite 0 before it is removed last.
				if ( scratchIndex == 0 ) {
					// the butterfly starts from the position of the first melted gem.
					scratchX = meltSprites.sprites[ 0 ].getX();
					scratchY = meltSprites.sprites[ 0 ].getY();
				}
				meltSprites.remove( scratchIndex );
			}
			if ( clearedCount >= targetCount ) {
				// Reaching the goal skips the butterfly and the falling step; levelComplete() lets the loose
				// gems fall.
				subState = 22;
				return;
			}
			// The butterfly is added only while the group has at least two free places.
			if ( butterflySprites.count < ( butterflySprites.sprites.length - 1 ) )
				butterflySprites.add( 0, scratchX, scratchY );
			subState = 7;
		}
	}

	// the gems above the holes start falling.
	private void collapseGems()
	{
		// Rows are scanned from the bottom up. Lifting a gem empties its cell, so the gem above it
		// sees a hole in the same pass, and the whole column above a hole becomes falling sprites
		// at once. The sprite frame is the grid value minus one.
		for ( scratchY = 7; scratchY > -1; scratchY-- )
			for ( scratchX = 0; scratchX < 8; scratchX++ )
			if ( grid[ scratchX ][ scratchY + 1 ] == 0 && grid[ scratchX ][ scratchY ] != 0 ) {
				gemSprites.add( grid[ scratchX ][ scratchY ] - 1, scratchX * 10 + boardLeft, scratchY*10 );
				grid[ scratchX ][ scratchY ] = 0;
			}
		if ( gemSprites.count == 0 ) {
			if ( comboCount > 2 ) {
				addBonusScore();
			}
			subState = 1;
		} else {
			fastDrop();
		}
	}
	private void addBonusScore()
	{
		score += comboCount * 10;
		// starts the combo bonus message.
		if ( !bonusShowing ) {
			bonusShowing = true;
			bonusY = -7;
		}
	}

	// a life is lost, 1 on gem overflow, 2 when out of time.
	private void showFailure( final int kind )
	{
		// lives reaches 0 on the last try; then the game screen is redrawn under "game over".
		lives--;
		firePressed = false;
		// 'press fire to continue'
		while( !firePressed ) {
			frameStart = System.currentTimeMillis();
			if ( lives == 0 ) {
				drawGame();
				drawText( gameOverLabel, centerX, 21, 3 );
			}
			switch ( kind )
			{
				case 1:	drawText( gemOverflowLabel, centerX, 57, 3 ); break;
				case 2:	drawText( outOfTimeLabel, centerX, 57, 3 ); break;
			}
			flushGraphics();
			waitFrame();
		}
		firePressed = false;
		clearSprites();
		if ( lives == 0 )
		{
			state = 2;
			menuSelection = 1;
		}
		else subState = 9;
		System.gc();
	}

	// end of level.
	private void levelComplete()
	{
		// collapseGems() lifts the loose gems and may set subState; the value is replaced below.
		collapseGems();
		// time bonus points.
		score += ( timeLeft * difficulty );
		// Example: 12 seconds left on hard (difficulty 2) gives 24 points; easy gives none.
		level++; levelPending = true;
		// After level 50, sub state 11 shows the end screen; otherwise startLevel() sets up the next level.
		if ( level > 50 ) subState = 11;
		else subState = 9;
		hudText.delete( 0, hudText.length() );
		if ( difficulty != 0 )
			hudText.append( new StringBuffer().append( "time bonus:" ).append( timeLeft * difficulty ).toString() );
		// the loose gems fall down.
		while ( gemSprites.count > 0 ) {
			frameStart = System.currentTimeMillis();
			settleGems( 2 );
			drawGame();
			drawText( levelCompletedLabel, centerX, 21, 3 );
			drawText( hudText, centerX, 45, 3 );
			flushGraphics();
			waitFrame();
		}
		// press fire to continue; a press made while the gems fell doesn't count.
		firePressed = false;
		while( !firePressed ) {
			frameStart = System.currentTimeMillis();
			drawGame();
			drawText( levelCompletedLabel, centerX, 21, 3 );
			drawText( hudText, centerX, 45, 3 );
			flushGraphics();
			waitFrame();
		}
		firePressed = false;
		System.gc();
	}

	// the user successfully completed all of the levels.
	private void gameWon() {
		// additional points for the remaining lives.
		score += ( 100 * lives );
		// If the image can't be loaded, endscreenImage is left null.
		try {
			endscreenImage = Image.createImage( "/160/endscreen.png" );
		} catch ( IOException ioe )	{}
		firePressed = false;
		// 'press fire to continue'
		while( !firePressed ) {
			frameStart = System.currentTimeMillis();
			gfx.drawImage( endscreenImage, centerX, 0, 17 );
			hudText.delete( 0, hudText.length() );
			hudText.append( "congratulations!" );
			drawText( hudText, centerX, 40, 3 );
			hudText.delete( 0, hudText.length() );
			hudText.append( "bonus 100 point/lives" );
			drawText( hudText, centerX, 54, 3 );
			flushGraphics();
			waitFrame();
		}
		endscreenImage = null;
		state = 2;
		menuSelection = 1;
		firePressed = false;
		System.gc();
	}

	// the main menu.
	private void mainMenu()
	{
		frameStart = System.currentTimeMillis();
		if ( firePressed ) {
			switch( menuSelection ) {
				// Selections 0 to 6: load, start, vibration, sound, highscore, rules, quit.
				case 0:	state = 6; break;
				// Three lives are set here, before the difficulty menu, even if that menu is left
				// with back.
				case 1:	state = 5; lives = 3; break;
				case 2:	vibrationOn = !vibrationOn; break;
				case 3:
					musicOn = !musicOn;
					if ( musicOn )
						try {
							if ( music != null ) music.start();
						} catch ( MediaException ex ) {}
					else
						stopMusic();
					break;
				case 4: state = 3; break;
				case 5: state = 4; break;
				case 6: running = false;
			}
			firePressed = false;
			waitFrame();
		} else if ( downPressed ) {
			if ( menuSelection < 6 ) {
				menuSelection++;
				downPressed = false;
				waitFrame();
			}
		} else if ( upPressed ) {
			if ( menuSelection > 0 ) {
				menuSelection--;
				upPressed = false;
				waitFrame();
			}
		}
		// animation frame of the menu.
		if( ( phaseStart + 125 ) < frameStart ) {
			phaseStart = frameStart;
			scratchX++;
		}
		// scratchX steps every 125 ms and wraps at 4. The butterflies use scratchX/2, so they
		// change frame every 250 ms.
		scratchX %= 4;
		gfx.setColor(0x55685f);
		gfx.fillRect( 0, 0, screenWidth, screenHeight );
		// the menu logo.
		gfx.drawImage( menuImage, ( centerX - halfLogoWidth ), 0, 0 );
		gfx.drawImage( menuBabeImage1, ( centerX - halfLogoWidth ), ( menuImage.getHeight() - menuBabeImage1.getHeight() ), 0);
		gfx.drawImage( menuBabeImage2, ( ( centerX + halfLogoWidth ) - menuBabeImage1.getWidth() ), ( menuImage.getHeight() - menuBabeImage1.getHeight() ), 0);
		gfx.drawRegion( gemsImage, 20, (scratchX*10), 10, 10, 0, centerX - 48, 114, 0 );
		gfx.drawRegion( gemsImage, 10, (scratchX*10), 10, 10, 0, centerX + 38, 114, 0 );
		drawText( loadGameLabel, centerX, 45, 17 );
		drawText( startGameLabel, centerX, 55, 17 );
		if ( vibrationOn ) drawText( vibrationOnLabel, centerX, 65, 17 );
		else drawText( vibrationOffLabel, centerX, 65, 17 );
		if ( musicOn ) drawText( soundOnLabel, centerX, 75, 17 );
		else drawText( soundOffLabel, centerX, 75, 17 );
		drawText( highscoreLabel, centerX, 85, 17 );
		drawText( rulesLabel, centerX, 95, 17 );
		drawText( quitLabel, centerX, 105, 17 );
		// the two butterfly cursors move closer to the shorter labels.
		int cursorOffset = Math.abs( menuSelection - 1 ) * menuGap;
		// Example: "start a new game" (selection 1) has offset 0, and "quit" (6) has 35, so the
		// cursors close in on the shorter labels. A y of 44 + 10 * selection puts the cursor at
		// each label.
		gfx.drawRegion( butterflyImage, ( ( scratchX / 2 ) * 14 ), 0, 14, 14, 0, ( centerX - halfLogoWidth ) + cursorOffset, 44 + menuSelection*10, 0 );
		// The right butterfly is mirrored, so it faces the left one.
		gfx.drawRegion( butterflyImage, ( ( scratchX / 2 ) * 14 ), 0, 14, 14, Sprite.TRANS_MIRROR, ( centerX + halfLogoWidth - 14 ) - cursorOffset, 44 + menuSelection*10, 0 );
		flushGraphics();
		waitFrame();
	}

	// if the final score is a highscore, the player enters a 3 letter name.
	private void enterHighscore()
	{
		firePressed = false;
		// A score that doesn't qualify leaves the list untouched and goes straight back.
		if ( !highscores.qualifies( score ) ) return;
		int cursor = 0;
		// fire key press will continue
		while( !firePressed ) {
			frameStart = System.currentTimeMillis();
			gfx.setColor(0x55685f);
			gfx.fillRect( 0, 0, screenWidth, screenHeight );
			gfx.drawImage( menuImage, ( centerX - halfLogoWidth ), 0, 0);
			hudText.delete( 0, hudText.length() );
			hudText.append( "highscore!" );
			drawText( hudText, centerX, 45, 1 );
			hudText.delete( 0, hudText.length() );
			hudText.append( "enter your name:" );
			drawText( hudText, centerX, 55, 1 );
			hudText.delete( 0, hudText.length() );
			hudText.append( score );
			drawText( hudText, centerX, 95, 1 );
			// left and right select the letter, up and down change it between a and z.
			if ( leftPressed ) {
				cursor--;
				if ( cursor < 0 ) cursor = 2;
				leftPressed = false;
			} else if ( rightPressed ) {
				cursor++;
				if ( cursor > 2 ) cursor = 0;
				rightPressed = false;
			} else if ( upPressed ) {
				nameChars[ cursor ]++;
				// The letter wraps around within a to z.
				if ( nameChars[ cursor ] > 122 ) nameChars[ cursor ] = 97;
				upPressed = false;
			} else if ( downPressed ) {
				nameChars[ cursor ]--;
				if ( nameChars[ cursor ] < 97 ) nameChars[ cursor ] = 122;
				downPressed = false;
			}
			gfx.setColor( 0xffffff );
			// The centred name starts at centerX - 9, and each letter is 6 pixels wide. Example:
			// cursor 0 puts the box at centerX - 9.
			gfx.fillRect( centerX - 3 + ( cursor-1 ) * 6, 74, 6, 9 );
			hudText.delete( 0, hudText.length() );
			hudText.append( nameChars );
			drawText( hudText, centerX, 75, 1 );
			flushGraphics();
			waitFrame();
		}
		// the rank of the new entry is highlighted in the list.
		rankIndex = highscores.addEntry( score, String.valueOf( nameChars ) ) / 2 + 1;
		firePressed = false;
		state = 3;
	}

	// shows the list of highscores, highlighting the rank of the current player.
	private void showHighscores()
	{
		firePressed = false;

		final StringBuffer[] rows = new StringBuffer[5];
		final String[] entries = highscores.entries();
		// the entries come in pairs.
		scratchY = entries.length;
		while( scratchY != 0 ) {
			scratchY -= 2;
			rows[ scratchY / 2 ] = new StringBuffer();
			rows[ scratchY / 2 ].append( new StringBuffer().append( entries[ scratchY ] ).append( " - " ).append( entries[ scratchY + 1 ] ).toString() );
		}
		hudText.delete( 0, hudText.length() );
		hudText.append( "---highscores---" );
		while( !firePressed ) {
			frameStart = System.currentTimeMillis();
			gfx.setColor(0x55685f);
			gfx.fillRect( 0, 0, screenWidth, screenHeight );
			gfx.drawImage( menuImage, ( centerX - halfLogoWidth ), 0, 0 );
			gfx.setColor( 0xffffff );
			drawText( hudText, centerX, 45, 1 );
			if ( rankIndex != 0 ) {
				gfx.setColor( 0xffffff );
				// rankIndex 0 means no highlight. Row k is drawn at 65 + 10k and the box at 63 +
				// 10k, so rankIndex is row + 1.
				gfx.drawRect( ( centerX ) - ( centerX ) / 2, 45 + 8 + rankIndex * 10, centerX, 9 );
			}
			scratchY = rows.length;
			while( scratchY != 0 ) {
				scratchY--;
				drawText( rows[ scratchY ], centerX, 65 + scratchY * 10, 1 );
			}
			flushGraphics();
			waitFrame();
		}
		firePressed = false;
		rankIndex = 0;
		state = 2;
		System.gc();
	}

	// the rules pages.
	private void showRules()
	{
		firePressed = false;
		rulesPage = 0;
		int gemFrame = 0;
		while ( !firePressed ) {
			frameStart = System.currentTimeMillis();
			gfx.setColor(0x55685f);
			gfx.fillRect( 0, 0, screenWidth, screenHeight );
			gfx.drawImage( rulesImage, centerX, 0 + 10, 17 );
			scratchY = rulesText[ rulesPage ].length;
			while( scratchY > 0 ) {
				scratchY--;
				drawText( rulesText[ rulesPage ][ scratchY ], centerX, 26 + scratchY * 9, 17 );
			}
			// the special gems animation.
			if ( rulesPage == 3 ) {
				// The special gems change frame on every fourth frame.
				scratchX++;
				if ( scratchX > 3 ) {
					scratchX = 0;
					gemFrame++;
					gemFrame %= 4;
				}
				gfx.drawRegion( gemsImage, 90, (gemFrame*10), 10, 10, 0, centerX - 60, 53, 0 );
				gfx.drawRegion( gemsImage, 60, (gemFrame*10), 10, 10, 0, centerX - 60, 71, 0 );
				gfx.drawRegion( gemsImage, 80, (gemFrame*10), 10, 10, 0, centerX - 60, 89, 0 );
				gfx.drawRegion( gemsImage, 70, (gemFrame*10), 10, 10, 0, centerX - 60, 107, 0 );
			}
			
			
			drawText( pressLeftRightLabel, centerX, screenHeight - 18, 17 );
			drawText( keyReturnLabel, centerX, screenHeight - 9, 17 );
			if ( leftPressed ) {
				leftPressed = false;
				if ( rulesPage > 0 ) rulesPage--;
			} else if ( rightPressed ) {
				rightPressed = false;
				// The page stays within 0 and the last rules page.
				if ( rulesPage < rulesText.length-1 ) rulesPage++;
			}
			
			
			flushGraphics();
			waitFrame();
		}
		

		firePressed = false;
		state = 2;
	}

	// the pause menu.
	private void pauseMenu()
	{
		stopMusic();
		System.gc();
		long pauseStart = System.currentTimeMillis();
		boolean paused = true;
		menuSelection = 0;
		mapLayer.setVisible( false );
		while( paused ) {
			frameStart = System.currentTimeMillis();
			if ( menuPressed ) {
				paused = false;
				menuPressed = false;
				try {
					Thread.sleep( 150 );
				} catch ( InterruptedException ex ) {}
			} else if ( downPressed ) {
				// Selections 0 to 4: resume, sound, vibration, give up, save and quit.
				if ( menuSelection < 4 )
					menuSelection++;
				downPressed = false;
			} else if ( upPressed ) {
				if ( menuSelection != 0 )
					menuSelection--;
				upPressed = false;
			} else if ( firePressed ) {
				firePressed = false;
				switch ( menuSelection ) {
					case 0:	paused = false; break;
					case 1:
						musicOn = !musicOn;
						if ( musicOn )
							try {
								if ( music != null ) music.start();
							} catch ( MediaException e )
							{}
						else stopMusic();
						break;
					case 2:	vibrationOn = !vibrationOn; break;
					// save and quit saves, then quits like give up.
					case 4: saveGame();
					case 3: clearSprites();
						state = 2;
						paused = false;
						break;
				}
			}
			gfx.setColor( 0x98b8cd );
			gfx.fillRect( centerX - 40, 0, 80, 90 );
			drawText( pausedLabel, centerX, 7, 17 );
			gfx.setColor(0xcad6eb);
			// Selection 0 puts the bar at 35, under "resume"; each further entry is 10 pixels
			// lower.
			gfx.fillRect( centerX - 40, 45 + ( menuSelection -1 ) * 10, 80, 7 );
			drawText( resumeLabel, centerX, 35, 17 );
			if ( musicOn )	drawText( soundOnLabel, centerX, 45, 17 );
			else drawText( soundOffLabel, centerX, 45, 17 );
			if ( vibrationOn ) drawText( vibrationOnLabel, centerX, 55, 17 );
			else drawText( vibrationOffLabel, centerX, 55, 17 );
			drawText( giveUpLabel, centerX, 65, 17 );
			drawText( saveAndQuitLabel, centerX, 75, 17 );
			flushGraphics();
			waitFrame();
		}
		// moveGems() starts settling 1500 ms after dropStart. Setting it 1200 ms back lets the gems start
		// falling 300 ms after the pause ends.
		dropStart = System.currentTimeMillis() - 1200;
		mapLayer.setVisible( true );
		menuSelection = 0;
		// the paused time doesn't count for the level.
		phaseStart += System.currentTimeMillis() - pauseStart;
		if ( musicOn )
			try {
				music.start();
			} catch( Exception e ) {}
		System.gc();
	}

	// shows the splash screens while the resources load.
	private void showSplash()
	{
		Image splashImage;
		// Each splash is shown for at least 1.5 s. The loading in loadImages() and initGame() counts toward it,
		// because frameStart is set before.
		frameDelay = 1500;
		frameStart = System.currentTimeMillis();
		try {
			frameStart = System.currentTimeMillis();
			splashImage = Image.createImage( "/160/gameever.png" );
			gfx.setColor( 0x010203 );
			gfx.fillRect( 0, 0, screenWidth, screenHeight );
			gfx.drawImage( splashImage, centerX, screenHeight / 2, 3 );
			flushGraphics();
			// The images load while the first splash is shown; initGame() needs menuImage, gemsImage and
			// the other images.
			loadImages();
			waitFrame();
			frameStart = System.currentTimeMillis();
			splashImage = Image.createImage( "/160/Splash.png" );
			gfx.setColor( 0x010203 );
			gfx.fillRect( 0, 0, screenWidth, screenHeight );
			gfx.drawImage( splashImage, centerX, screenHeight / 2, 3 );
			flushGraphics();
			initGame();
			waitFrame();
			System.gc();
			// 42 ms a frame is about 24 frames a second for the rest of the game.
			frameDelay = 42;
		} catch ( Exception e ) {
			System.out.println( e.getMessage() );
			e.printStackTrace();
			gfx.setColor( 0xffffff );
			gfx.drawString( e.getMessage(), 0, 0, 0 );
			flushGraphics();
			midlet.destroyApp( true );
			midlet.notifyDestroyed();
		}
		state = 2;
	}

	// sleeps for the rest of the frame.
	private void waitFrame() {
		// A frame that took longer than frameDelay gets no sleep, so slow frames aren't made up.
		// keyPressed calls this on the key thread too, so the wait is worked out once, here.
		final long wait = frameDelay - ( frameElapsed = System.currentTimeMillis() - frameStart );
		if( wait > 0 ) {
			try {
				Thread.sleep( wait );
			} catch ( InterruptedException ex ) {
				stop();
			}
		}
	}

	// loads the images.
	private void loadImages()
		throws IOException
	{
		menuImage = Image.createImage( "/160/menu.png" );
		gemsImage = Image.createImage( "/160/gems.png" );
		bgImage = Image.createImage( "/160/background.png" );
		bgImage2 = Image.createImage( "/160/background2.png" );
		menuBabeImage1 = Image.createImage( "/160/menu_babe1.png" );
		menuBabeImage2 = Image.createImage( "/160/menu_babe2.png" );
		meltImage = Image.createImage( "/160/melt.png" );
		fontImage = Image.createImage( "/160/fonts.png" );
		barImage = Image.createImage( "/160/line.png" );
		babeHairImage = Image.createImage( "/160/babe_hair_frames.png" );
		babeHairImage2 = Image.createImage( "/160/babe_hair_frames2.png" );
		butterflyImage = Image.createImage( "/160/butterfly.png" );
		butterflyFlashImage = Image.createImage( "/160/butterfly_flash.png" );
		fireImage  = Image.createImage( "/160/fire.png" );
		rulesImage  = Image.createImage( "/160/rules.png" );
		// one image for each 10 pixel row of the gems image.
		gemIcons = new Image[ 4 ];
		scratchIndex = 4;
		while ( scratchIndex != 0 ) {
			scratchIndex--;
			gemIcons[ scratchIndex ] = Image.createImage( gemsImage, 0, scratchIndex * 10, gemsImage.getWidth(), 10, 0 );
		}
	}

	// creates the highscores, the music, the board and the sprite groups.
	private void initGame()
	{
		try {
			highscores = new HighscoreStore();
			music = Manager.createPlayer( getClass().getResourceAsStream( "1.mid" ), "audio/midi" );
			music.realize();
			music.prefetch();
			// A loop count of -1 makes the player repeat the music endlessly.
			music.setLoopCount( -1 );
		} catch(Exception ex) {}

		halfLogoWidth = menuImage.getWidth() / 2;
		// The name starts as "aaa" and is never reset, so the next highscore entry starts from the
		// last name entered.
		nameChars = new char[3];
		nameChars[ 0 ] = 'a';
		nameChars[ 1 ] = 'a';
		nameChars[ 2 ] = 'a';

		random.setSeed( System.currentTimeMillis() );
		explosionQueue = new CellQueue();
		// one queue for each depth of the recursive cluster search.
		scratchIndex = 64;
		while( scratchIndex != 0 ) {
			scratchIndex--;
			chainQueues[ scratchIndex ] = new CellQueue();
		}
		// The board is 8 columns by 9 rows with 10 pixel cells, so it is 80 pixels wide, from
		// boardLeft to boardRight.
		grid = new int[8][9];
		markGrid = new int[8][9];
		mapLayer = new TiledLayer( 8, 9, gemsImage, 10, 10 );
		mapLayer.setPosition( boardLeft, 0 );
		// one animated tile for each column of the gems image.
		scratchIndex = 0;
		while ( scratchIndex != gemsImage.getWidth() / 10 ) {
			scratchIndex++;
			// The animated tiles are numbered -1, -2, ... in creation order, one for each 10 pixel
			// column of the gems image.
			mapLayer.createAnimatedTile( scratchIndex );
		}
		meltSprites = new SpriteGroup( meltImage, 64, 10, 10 );
		gemSprites = new SpriteGroup( gemsImage, 64, 10, 10 );
		butterflySprites = new SpriteGroup( butterflyImage, 3, 14, 14 );
		flashSprites = new SpriteGroup( butterflyFlashImage, 4, butterflyFlashImage.getWidth()/6, butterflyFlashImage.getHeight() );
		rowFireSprites = new SpriteGroup( fireImage, 1, fireImage.getWidth(), fireImage.getHeight()/4 );
		// The mirrored and turned fire image turns the vertical fire into a column version, with
		// width and height swapped.
		columnFireSprites = new SpriteGroup( Image.createImage( fireImage, 0, 0, fireImage.getWidth(), fireImage.getHeight(), Sprite.TRANS_MIRROR_ROT90 ), 1, fireImage.getHeight()/4, fireImage.getWidth() );
		
		
		
		
		animateTiles();
	}

	// starts a new game from the first level.
	private void newGame()
	{
		// Sub state 9 makes playLoop() build the first level through startLevel().
		levelPending = true;
		score = 0;
		level = 1;
		// a load with nothing saved starts here too, so the lives are set for the new game.
		lives = 3;
		subState = 9;
	}

	private void syncBoardLayer()
	{
		scratchY = 0;
		while( scratchY < 9 ) {
			scratchX = 0;
			while( scratchX < 8 ) {
				// A grid value v is shown as animated tile -v, and 0 leaves the cell empty. Every
				// grid value therefore needs an animated tile created in initGame().
				mapLayer.setCell( scratchX, scratchY, -grid[ scratchX ][ scratchY ] );
				scratchX++;
			}
			scratchY++;
		}
	}

	// fills the grid for the start of a level: the bottom rows with random gems,
	// stones on random places and a few random holes.
	private void fillBoard( final int startRows )
	{

		// This fills startRows + 1 rows from the bottom. Example: startRows 3 fills rows 8 to 5,
		// and the loop leaves scratchY at 5 for the clearing below.
		for( scratchY = 9; scratchY > ( 9 - startRows - 1 ); ) {
			scratchY--;
			for ( scratchX = 8; scratchX != 0; ) {
				scratchX--;
				grid[ scratchX ][ scratchY ] = Math.abs( random.nextInt() ) % gemTypes + 1;
			}
		}

		// the rows above are empty.
		while( scratchY != 0 ) {
			scratchY--;
			for ( scratchX = 8; scratchX != 0; ) {
				scratchX--;
				grid[ scratchX ][ scratchY ] = 0;
			}
		}

		// the stones.
		if ( stoneCount != 0 ) {
			scratchX = stoneCount;
			while( scratchX != 0 ) {
				scratchX--;
				// Stones land only in the filled rows 8 down to 8 - startRows. They are placed
				// before the holes, so a hole may clear a stone.
				grid[ Math.abs( random.nextInt() % 8 ) ][ 8 - Math.abs( random.nextInt() % ( startRows + 1 ) ) ] = 10;
			}
		}
		
		// three random columns are cleared from a random row up.
		scratchIndex = 3;
		while( scratchIndex != 0 ) {
			scratchX = Math.abs( random.nextInt() % 8 );
			// The start row is the top filled row or the one below it. Example: startRows 3 gives
			// row 5 or 6, so the column loses one or two gems. A column may be chosen twice.
			scratchY = 9 - startRows - 1 + Math.abs( random.nextInt() % 2 );
			// Row 8 or lower is retried without counting, so the bottom row is never cleared.
			if ( scratchY >= 8 ) continue;
			while( scratchY != 0 ) {
				grid[ scratchX ][ scratchY ] = 0;
				scratchY--;
			}
			scratchIndex--;
		}
	}

	// draws the game screen.
	private void drawGame()
	{
		gfx.setColor( 0x364849 );
		gfx.fillRect( 0, 0, screenWidth, screenHeight );
		
		
		if ( bgVariant == 0 ) gfx.drawImage( bgImage, centerX, 0, 17 );
		else gfx.drawImage( bgImage2, centerX, 0, 17 );

		animateTiles();

		mapLayer.paint( gfx );
		gemSprites.paint( gfx );
		meltSprites.paint( gfx );

		drawEffects();

		// the texts are rebuilt only when their values change.
		if ( shownScore != score ) {
			scoreText.delete( 0, scoreText.length() );
			scoreText.append( score );
			shownScore = score;
		}
		drawText( scoreText, centerX - 12, 103, 10 );
		if ( shownSeconds != secondsLeft ) {
			timeText.delete( 0, timeText.length() );
			timeText.append( secondsLeft );
			shownSeconds = secondsLeft;
		}
		drawText( timeText, centerX, 96, 17 );
		// the goal and the progress.
		if ( shownCleared != clearedCount ) {
			clearedText.delete( 0, clearedText.length() );
			clearedText.append( clearedCount );
			shownCleared = clearedCount;
		}
		drawText( clearedText, centerX - 28, 120, 24 );
		drawText( slashLabel, centerX - 22, 120, 24 );
		drawText( goalText, centerX - 22, 120, 20 );

		// the level start message.
		if ( subState == 12 ) drawText( hudText, centerX, 45, 17 );

		// the combo bonus message slides down, then stays for a second.
		if ( bonusShowing )
		{
			// The text moves 3 pixels a frame from -7 to 65, which takes 24 frames, about 1 s at
			// 42 ms.
			if ( bonusY < 65 ) {
				bonusY += 3;
				if ( bonusY >= 65 )
					bonusEnd = System.currentTimeMillis() + 1000;
			} else {
				if ( frameStart > bonusEnd ) {
					bonusShowing = false;
				}
			}
			drawText( comboBonusLabel, centerX, bonusY, 17 );
		}
	}

	// draws the hair animation, the bars, the lives, the fire and the butterflies.
	private final void drawEffects()
	{
		// the hair frame changes on every 6th call.
		animTick++;
		if ( animTick > 5 ) {
			animTick = 0;
			animFrame++;
			if ( animFrame == 4 )
				animFrame = 0;
		}
		if ( bgVariant == 0 )
			gfx.drawRegion( babeHairImage, (animFrame*70), 0, 70, 53, 0, centerX - 6, bgImage.getHeight() - babeHairImage.getHeight(), 20 );
		else
			gfx.drawRegion( babeHairImage2, (animFrame*70), 0, 70, 53, 0, centerX - 6, bgImage2.getHeight() - babeHairImage2.getHeight(), 20 );

		// time bar
		scratchIndex = (int) ( barImage.getWidth() * ( timeLeft * 100 ) / ( timeLimit * 100 ) );
		// The width above is barWidth * timeLeft / timeLimit. Example: a 50 pixel bar with 30 of
		// 40 s left gives 37. A negative timeLeft draws nothing.
		if ( scratchIndex > 0 )
			gfx.drawRegion( barImage, 0, 0, scratchIndex, barImage.getHeight(), 0, centerX - 25, 96, 20 );

		// progress bar
		scratchIndex = barImage.getWidth() * ( clearedCount * 100 ) / ( targetCount * 100 );
		// clearedCount may exceed targetCount in the last melt, so the bar is clamped. targetCount
		// is set by startLevel() before the first draw.
		if ( scratchIndex > barImage.getWidth() ) scratchIndex = barImage.getWidth();
		if ( scratchIndex > 0 )
			gfx.drawRegion( barImage, 0, 0, scratchIndex, barImage.getHeight(), 0, centerX - 57, 120, 20 );

		// the lives
		scratchIndex = lives;
		while ( scratchIndex != 0 ) {
			// The lives are drawn from the top, 14 pixels each.
			gfx.drawRegion( butterflyImage, 0, 0, 14, 14, 0, boardLeft - 23, ( scratchIndex-1 ) * 14, 0 );
			scratchIndex--;
		}
		
		// the fire is removed when its animation ends.
		if ( rowFireSprites.count != 0 ) {
			rowFireSprites.update();
			// Frame 0 after update means the fire animation has wrapped.
			if ( rowFireSprites.sprites[ 0 ].getFrame() == 0 )
				rowFireSprites.remove( 0 );
			rowFireSprites.paint( gfx );
		}
		if ( columnFireSprites.count != 0 ) {
			columnFireSprites.update();
			if ( columnFireSprites.sprites[ 0 ].getFrame() == 0 )
				columnFireSprites.remove( 0 );
			columnFireSprites.paint( gfx );
		}
		
		// the butterflies fly to the bottom right, 1/16 of the distance horizontally and 1/8 vertically.
		scratchIndex	= butterflySprites.count;
		while( scratchIndex != 0 ) {
			scratchIndex--;
			scratchX = butterflySprites.sprites[ scratchIndex ].getX() + ( ( centerX + 52 ) - butterflySprites.sprites[ scratchIndex ].getX() )/16;
			scratchY = butterflySprites.sprites[ scratchIndex ].getY() + ( ( 80 + 60 ) - butterflySprites.sprites[ scratchIndex ].getY() )/8;
			// when reached, the butterfly is replaced by a flash.
			if ( ( ( scratchX > ( ( centerX + 52 ) - 16 ) ) & ( scratchY > 132 ) ) ) {
				flashSprites.add( 0, butterflySprites.sprites[ scratchIndex ].getX(), butterflySprites.sprites[ scratchIndex ].getY() );
				butterflySprites.remove( scratchIndex );
				continue;
			}
			
			butterflySprites.sprites[ scratchIndex ].setPosition( scratchX, scratchY );
		}
		// Butterflies and flashes animate on every 6th frame only, together with the hair.
		if ( animTick == 0 )
			butterflySprites.update();
		butterflySprites.paint( gfx );

		flashSprites.paint( gfx );
		if ( animTick == 0 ) {
			// the flashes drift left and are removed when their animation ends.
			flashSprites.update();
			scratchIndex = flashSprites.count;
			while( scratchIndex != 0 ) {
				scratchIndex--;
				// random.nextInt() % 3 - 2 lies between -4 and 0, so the flashes also rise a
				// little.
				if ( flashSprites.sprites[ scratchIndex ].getFrame() == 0 ) {
					flashSprites.remove( scratchIndex );
					continue;
				} else
				flashSprites.sprites[ scratchIndex ].setPosition( flashSprites.sprites[ scratchIndex ].getX() - 1, flashSprites.sprites[ scratchIndex ].getY() + ( random.nextInt() % 3 - 2 ) );
			}
		}
	}

	// on every 8th call the animated tiles and the gem sprites step to the next frame.
	private void animateTiles()
	{
		tileTick++;
		if ( tileTick == 8 ) {
			tileTick = 0;
			tileFrame++;
			if ( tileFrame > 3 ) tileFrame = 0;
			scratchIndex = gemsImage.getWidth()/ 10;
			scratchY = scratchIndex * tileFrame;
			while ( scratchIndex != 0 ) {
				// Animated tile -i shows static tile columns*tileFrame + i, that is column i in
				// row tileFrame of the gems image. Example: 10 columns, frame 2, gem 3 gives tile
				// 23, the third tile of the third row.
				mapLayer.setAnimatedTile( -scratchIndex, scratchY + scratchIndex );
				scratchIndex--;
			}
			scratchIndex = gemsImage.getWidth()/ 10;
			while ( scratchIndex != 0 )
			{
				gemSprites.update();
				scratchIndex--;
			}
		}
	}

	// empties the sprite groups.
	private void clearSprites() {
		// Only the counts are reset; the sprite arrays are kept for reuse.
		meltSprites.count = 0;
		gemSprites.count = 0;
		butterflySprites.count = 0;
		flashSprites.count = 0;
	}

	// the difficulty menu.
	private void difficultyMenu()
	{
		phaseStart = System.currentTimeMillis();
		firePressed = false;
		difficulty = 1;
		// the FIRE key press will continue
		while( !firePressed ) {
			frameStart = System.currentTimeMillis();
			gfx.setColor(0x55685f);
			gfx.fillRect( 0, 0, screenWidth, screenHeight );
			gfx.drawImage( menuImage, ( centerX - halfLogoWidth ), 0, 0 );

			gfx.setColor( 0xffffff );
			drawText( setDifficultyLabel, centerX, 45 + 10, 1 );

			if ( downPressed ) {
				// Difficulty 3 is the "back" entry, drawn 30 pixels below easy.
				if ( difficulty < 3 ) difficulty++;
				downPressed = false;
			} else if ( upPressed ) {
				if ( difficulty != 0 ) difficulty--;
				upPressed = false;
			}
			gfx.drawRegion( butterflyImage, (scratchX%2)*14, 0, 14, 14, 0, centerX - 30 - 14, 75 + difficulty*10, 0 );
			gfx.drawRegion( butterflyImage, (scratchX%2)*14, 0, 14, 14, Sprite.TRANS_MIRROR, centerX + 30, 75 + difficulty*10, 0 );
			// blink
			if ( ( phaseStart + 250 ) < frameStart ) {
				scratchX++;
				phaseStart = frameStart;
			}
			drawText( easyLabel, centerX, 75, 1 );
			drawText( normalLabel, centerX, 85, 1 );
			drawText( hardLabel, centerX, 95, 1 );
			drawText( backLabel, centerX, 105, 1 );
			flushGraphics();
			waitFrame();
		}
		firePressed = false;
		if ( difficulty == 3 ) {
			state = 2;
		} else {
			state = 1;
			newGame();
		}
	}

	// draws a text with the bitmap font, 6 pixels per character.
	private void drawText( final StringBuffer buff, final int x, final int y, final int style )
	{
		// drawText overwrites scratchIndex, so no caller may keep a count in it across this call.
		scratchIndex = buff.length();
		int xPos = x;
		int yPos = y;
		// Bit 1 centres the text, bit 8 aligns it right, and bit 2 centres it vertically; 4 and
		// 16 are ignored. Example: 17 centres, 20 aligns left, 24 aligns right.
		if ((style & 1) != 0 ) {
			// horizontal center anchor
			xPos -= ( scratchIndex * 6 ) / 2;
		} else if ( (style & 8) != 0 ) {
			// horizontal right anchor
			xPos -= scratchIndex * 6;
		}
		if ((style & 2) != 0) {
			// bit 2 moves the text up by half its 7 pixel height.
			yPos -= 3;
		}
		while( scratchIndex != 0 ) {
			scratchIndex--;
			// spaces are not drawn.
			if ( buff.charAt( scratchIndex ) == ' ' ) continue;
			// Only the characters of this string have glyphs, each 6 by 7 pixels; upper-case
			// letters are not among them.
			gfx.drawRegion( fontImage, "0123456789abcdefghijklmnopqrstuvwxyz,.:()!?-/".indexOf( buff.charAt( scratchIndex ) ) * 6, 0, 6, 7, 0, xPos + scratchIndex * 6, yPos, 20 );
		}
	}

	/**
	 * marks the cells to melt around the given position. bit 1 of markGrid means
	 * visited, bit 2 means to melt.
	 */
	private void markCluster( final int column, final int row ) {
		if ( ( markGrid[ column ][ row ] & 1 ) != 0 ) return;
		int sameNeighbours			= 0;
		final int gem	= grid[ column ][ row ];
		markGrid[ column ][ row ] |= 1;
		// stones don't melt by themselves.
		if ( gem == 10 ) return;
		// a normal gem: the same neighbours are searched recursively.
		else if ( gem < 7 ) {
			// Each recursion depth has its own queue, so the neighbours a deeper call collects
			// don't mix into the caller's list. chainDepth starts at -1, so the first call uses
			// queue 0.
			chainDepth++;

			if ( column > 0 ) {
				if( grid[ column-1 ][ row ] == gem ) {
					if ( ( markGrid[ column-1 ][ row ] & 1 ) == 0 ) markCluster( column - 1, row );
					sameNeighbours++;
					// The neighbour is queued after the recursion returns, and it is counted even
					// if it was already visited. This means one shared neighbour can be marked by
					// several centres.
					chainQueues[ chainDepth ].add( column - 1, row );
				}
			}
			if ( column < 7 ) {
				if( grid[ column+1 ][ row ] == gem ) {
					if ( ( markGrid[ column+1 ][ row ] & 1 ) == 0 ) markCluster( column + 1, row );
					sameNeighbours++;
					chainQueues[ chainDepth ].add( column + 1, row );
				}
			}
			if ( row > 0 ) {
				if( grid[ column ][ row-1 ] == gem ) {
					if ( ( markGrid[ column ][ row-1 ] & 1 ) == 0 ) markCluster( column, row - 1 );
					sameNeighbours++;
					chainQueues[ chainDepth ].add( column, row - 1 );
				}
			}
			if ( row < 8 ) {
				if( grid[ column ][ row+1 ] == gem ) {
					if ( ( markGrid[ column ][ row+1 ] & 1 ) == 0 ) markCluster( column, row + 1 );
					sameNeighbours++;
					chainQueues[ chainDepth ].add( column, row + 1 );
				}
			}
			// with at least two same neighbours, the cell and its neighbours melt.
			if ( sameNeighbours > 1 ) {
				// Example: in a straight line of three equal gems, the middle one has two
				// neighbours and marks itself and both ends. Each end has only one neighbour and
				// marks nothing on its own. An L shape of three melts the same way.
				markGrid[ column ][ row ] |= 2;
				for( int cell = 0; cell < chainQueues[ chainDepth ].count; cell++ )
					markGrid[ chainQueues[ chainDepth ].cells[ cell ].x ][ chainQueues[ chainDepth ].cells[ cell ].y ] |= 2;
			}
			// The queue is emptied before the depth is left, so the next call at this depth starts
			// with an empty list.
			chainQueues[ chainDepth ].count = 0;
			chainDepth--; return;
		// blows the adjacent gems.
		} else if ( gem == 7 ) {
			// The special gems mark any non-empty cell, stones included. Stones (value 10) are
			// only removed this way, never by matching.
			for( scratchY = -1; scratchY < 2; scratchY++ ) for ( scratchX = -1; scratchX < 2; scratchX++ )
				if ( ( ( ( column + scratchX ) > -1 ) & ( ( column + scratchX ) < 8 ) & ( ( row + scratchY ) > -1 ) & ( ( row + scratchY ) < 9 ) ) )
				if ( grid[ column + scratchX ][ row + scratchY ] != 0 ) markGrid[ column + scratchX ][ row + scratchY ] |= 2;
		// detonates the row.
		} else if ( gem == 9 ) {
			rowFireSprites.add( 0, boardLeft, row*10 );
			scratchX = 8; scratchY = row;
			while ( scratchX > 0 ) {
				scratchX--;
				if ( grid[ scratchX ][ scratchY ] != 0 ) markGrid[ scratchX ][ scratchY ] |= 2;
			}
		// takes down the column.
		} else if ( gem == 8 ) {
			columnFireSprites.add( 0, boardLeft + column*10, 0 );
			scratchX = column; scratchY = 8;
			while( scratchY >= 0 ) {
				if ( grid[ scratchX ][ scratchY ] != 0 ) markGrid[ scratchX ][ scratchY ] |= 2;
				scratchY--;
			}
		}
	}

	// updates the time left; at 0 the player runs out of time.
	private void updateTimer()
	{
		// Integer seconds reach 0 at timeLimit and turn negative one second later. Example: with
		// 40 s, time runs out once 41 s have passed.
		timeLeft = timeLimit - ( ( System.currentTimeMillis() - phaseStart ) /1000 );
		secondsLeft = (int)timeLeft;
		if ( secondsLeft < 0 ) {
			secondsLeft = 0;
			subState = 21;
		}
	}

	// stops the music.
	private final void stopMusic()
	{
		try {
			if ( music != null ) music.stop();
		} catch ( MediaException ex ) {}
	}

	public final void keyPressed(int keyCode)
	{
		handleKey( keyCode, true );
		waitFrame();
	}

	public final void keyReleased(int keyCode)
	{
		handleKey( keyCode, false );
	}

	public final void keyRepeated(int keyCode)
	{
		handleKey( keyCode, true );
	}

	// sets the key flags on press and clears them on release.
	private void handleKey( final int keyCode, final boolean pressed ) {
		if ( keyCode == -6 )	menuPressed = pressed;
		switch ( getGameAction( keyCode ) )
		{
			case LEFT:		leftPressed		= pressed; break;
			case RIGHT:		rightPressed	= pressed; break;
			case UP:		upPressed		= pressed; break;
			case DOWN:		downPressed		= pressed; break;
			case FIRE:		firePressed		= pressed; break;
			case GAME_A:	menuPressed		= pressed; break;
		}
		if ( keyCode == KEY_STAR )		menuPressed		= pressed;
		if ( keyCode == -5 )		firePressed		= pressed;
	}

	public final void hideNotify()
	{
		hidden = true;
		if ( musicOn ) try {
			if ( music != null ) music.stop();
		} catch ( MediaException ex ) {}
	}

	public final void showNotify()
	{
		hidden = false;
		if ( musicOn ) try {
			if ( music != null ) music.start();
		} catch ( MediaException ex ) {}
	}

	// starts the game thread.
	public final void start() {
		running = true;
		new Thread( this ).start();
	}

	// ends the game loop.
	public final void stop() {
		running = false;
	}

	// loads a saved game: level/score/lives/difficulty.
	private void loadGame() {
		try {
			// newGame() runs first, so the level counters start from level 1 if the data can't be read.
			newGame();
			final String values = highscores.loadData();
			scratchX = values.indexOf( "/" );
			// The data reads "level/score/lives/difficulty/"; each value ends at a slash.
			final int savedLevel = Integer.parseInt( values.substring( 0, scratchX ) );
			scratchIndex = values.indexOf( "/", scratchX + 1 );
			score = Integer.parseInt( values.substring( scratchX + 1, scratchIndex ) );
			scratchX = values.indexOf( "/", scratchIndex + 1 );
			final int savedLives = Integer.parseInt( values.substring( scratchIndex + 1, scratchX ) );
			scratchIndex = values.indexOf( "/", scratchX + 1 );
			difficulty = Integer.parseInt( values.substring( scratchX + 1, scratchIndex ) );
			// the levels are built up from the last 10th level to get their parameters.
			level = savedLevel - ( savedLevel % 10 );
			// Example: level 23 rebuilds levels 20 to 23; levels 1 to 9 start from level 1.
			if ( level == 0 ) level++;
			while ( true ) {
				startLevel();
				if ( level == savedLevel ) break;
				level++;
				levelPending = true;
			}
			// The extra lives from rebuilding a 10th level are replaced by the saved count.
			lives = savedLives;
		} catch ( Exception ex ) {
			state = 1;
			return;
		}
		finally {
			state = 1;
		}
	}

	// saves the game, for 20 points.
	private void saveGame() {
		try {
			hudText.delete( 0, hudText.length() );
			// Saving costs 20 points, and the score never drops below 0.
			score -= 20;
			if ( score < 1 ) score = 0;
			hudText.append( level );
			hudText.append( "/" );
			hudText.append( score );
			hudText.append( "/" );
			hudText.append( lives );
			hudText.append( "/" );
			hudText.append( difficulty );
			// The trailing slash is needed; loadGame() reads the difficulty up to it.
			hudText.append( "/" );
			highscores.saveData( hudText.toString().getBytes() );
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

}
